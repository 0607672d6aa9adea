/*
 * Reuses the default product steps, but builds the review step as a GridOptionStep constructed
 * with 2 and true.
 */
package unnamed;

public class WallCalendarsSteps extends DefaultProductSteps {

	public WallCalendarsSteps(StepHost productSelection) {
		super(productSelection);
	}

	@Override
	public OptionStep createReviewStep(int stepIndex) {
		return new GridOptionStep(context, 2, true);
	}

}
