/*
 * Supplies a one-step option flow for acrylic blocks: index 0 builds a sectioned step for the
 * "Acrylic Block Thickness" option, and any other index yields null.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class AcrylicBlocksSteps extends BaseStepProvider {

	public AcrylicBlocksSteps(StepHost productSelection) {
		super(productSelection);
	}

	@Override
	public int getStepCount() {
		return 1;
	}

	@Override
	public OptionStep createStep(int stepIndex, List<Option> productVariants) {
		switch (stepIndex) {
		case 0:
			return new SectionOptionsStep(product, productVariants, "Acrylic Block Thickness", R.string.step_choose_size_and_thickness);
		}

		return null;
	}

	@Override
	protected List<String> getStepNames() {
		// The names list has two entries while getStepCount reports one, so "Block Size" is never
		// turned into its own step here.
		return Arrays.asList("Acrylic Block Thickness", "Block Size");
	}

}
