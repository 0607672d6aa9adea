/*
 * Defines the four option steps of the phone-case flow. createStep turns position 0 into a
 * device-sorted step and positions 1 to 3 into horizontal steps, using the same option names, in
 * the same order, that getStepNames returns.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class PhoneCasesSteps extends BaseStepProvider {

	public PhoneCasesSteps(StepHost parent) {
		super(parent);
	}

	@Override
	public int getStepCount() {
		return 4;
	}

	@Override
	protected OptionStep createStep(int pos, List<Option> singleVariant) {
		if (pos == 0)
			return new DeviceSortedStep(product, singleVariant, "Phone Model for Case", R.string.step_choose_phone_type);
		if (pos == 1)
			return new HorizontalOptionStep(product, singleVariant, "Case Color", R.string.step_choose_case_color);
		if (pos == 2)
			return new HorizontalOptionStep(product, singleVariant, "Case Style", R.string.step_choose_case_style);
		if (pos == 3)
			return new HorizontalOptionStep(product, singleVariant, "Hardness", R.string.step_choose_case_hardness);
		// Positions outside 0 to 3 yield no step.
		return null;
	}

	@Override
	protected List<String> getStepNames() {
		return Arrays.asList(
				"Phone Model for Case",
				"Case Color",
				"Case Style",
				"Hardness"
		);
	}
}
