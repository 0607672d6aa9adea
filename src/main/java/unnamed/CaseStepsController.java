/*
 * Defines a two-step option flow for cases. Step 0 picks the tablet model and step 1 the case
 * style. Any other number yields null.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class CaseStepsController extends BaseStepProvider {
	public CaseStepsController(StepHost input) {
		super(input);
	}
	
	@Override
	public int getStepCount() {
		return 2;
	}
	
	@Override
	protected OptionStep createStep(int number,List<Option> sortedOptions) {
		if(number == 0) {
			return new TabletModelStep(product,sortedOptions,"Tablet Model for Case",R.string.step_choose_tablet_type);
		} else if(number == 1) {
			return new HorizontalOptionStep(product,sortedOptions,"Case Style",R.string.step_choose_case_style);
		}
		return null;
	}
	
	@Override
	protected List<String> getStepNames() {
		return Arrays.asList("Tablet Model for Case","Case Style");
	}
}
