/*
 * One-step option flow. Step 0 is a size step built from the sorted options, and any other number
 * yields null.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.beans.productvariants.Option;

public class SizeStepsController extends BaseStepProvider {
	public SizeStepsController(StepHost input) {
		super(input);
	}
	
	@Override
	public int getStepCount() {
		return 1;
	}
	
	@Override
	protected OptionStep createStep(int number,List<Option> sortedOptions) {
		if(number == 0) {
			return new SizeStep(product,sortedOptions);
		}
		return null;
	}
	
	@Override
	protected List<String> getStepNames() {
		return Arrays.asList("Size","Count");
	}
}
