/*
 * Defines the two-step option flow for mementos: a horizontal picker for "Size" followed by a
 * size-style picker for "Pack Size". Both steps belong to group 0, and indices outside 0 and 1
 * produce no step.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class MementosSteps extends BaseStepProvider {

	public MementosSteps(StepHost productSelection) {
		super(productSelection);
	}

	@Override
	public int getStepCount() {
		return 2;
	}

	@Override
	protected OptionStep createStep(int stepIndex, List<Option> productVariants) {
		switch (stepIndex) {
		case 0:
			return new HorizontalOptionStep(product, productVariants, "Size", R.string.step_choose_size_and_shape);
		case 1:
			return new SizeStep(product, productVariants, "Pack Size", R.string.step_choose_pack_size);
		}

		return null;
	}

	@Override
	public int getStepGroup(int index) {
		// Indices 0 and 1 share group 0; any other index falls through to group 1.
		switch (index) {
		case 0:
		case 1:
			return 0;
		}

		return 1;
	}

	@Override
	protected List<String> getStepNames() {
		return Arrays.asList("Size", "Pack Size");
	}

}
