/*
 * Review steps become GridOptionSteps; indexes below getStepCount() form group 0 and every later
 * index group 1.
 */
package unnamed;

public class FlatCardsSteps extends DefaultProductSteps {

	public FlatCardsSteps(StepHost context) {
		super(context);
	}

	@Override
	public OptionStep createReviewStep(int optionIndex) {
		return new GridOptionStep(context, 2, true);
	}
	
	@Override
	public int getStepGroup(int stepIndex) {
		if(stepIndex<getStepCount()) return 0;
		return 1;
	}

}
