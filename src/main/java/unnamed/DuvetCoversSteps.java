/*
 * Keeps the default product steps but replaces the review step with a GridOptionStep built with 4
 * and true, whatever the index.
 */
package unnamed;

public class DuvetCoversSteps extends DefaultProductSteps {
    public DuvetCoversSteps(StepHost stepContext) {
        super(stepContext);
    }

    @Override
    public OptionStep createReviewStep(int index) {
        return new GridOptionStep(context, 4, true);
    }
}
