/*
 * Defines a two-step option flow: print material as a horizontal option step, then print size as a
 * size step.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class MaterialSizeSteps extends BaseStepProvider {

    public MaterialSizeSteps(StepHost host) {
        super(host);
    }

    @Override
    public int getStepCount() {
        return 2;
    }

    @Override
    protected OptionStep createStep(int stepIndex, List<Option> options) {
        // Index 0 and 1 map to those steps; any other index yields null.
        if (stepIndex == 0) {
            return new HorizontalOptionStep(product, options, "Print Material", R.string.step_choose_material);
        } else if (stepIndex == 1) {
            return new SizeStep(product, options, "Print Size", R.string.step_choose_size);
        }

        return null;
    }

    @Override
    public int getStepGroup(int step) {
        // Both steps share group 0; any other index is group 1.
        return (step == 0 || step == 1) ? 0 : 1;
    }

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList("Print Material", "Print Size");
    }

}
