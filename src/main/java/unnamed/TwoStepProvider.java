/*
 * Defines two fixed steps: Print Type as a horizontal step and Print Size as a SizeStep. The names
 * in getStepNames follow the same order.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class TwoStepProvider extends BaseStepProvider {
    public TwoStepProvider(StepHost context) {
        super(context);
    }

    @Override
    public int getStepCount() {
        return 2;
    }

    @Override
    protected OptionStep createStep(int index, List<Option> options) {
        if (index == 0) {
            return new HorizontalOptionStep(product, options, "Print Type", R.string.step_choose_material);
        }
        else if (index == 1) {
            return new SizeStep(product, options, "Print Size", R.string.step_choose_size);
        }
        // Any index other than 0 or 1 yields no step.
        return null;
    }

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList("Print Type", "Print Size");
    }

    @Override
    public int getStepGroup(int index) {
        // Both steps share group 0; any other index is group 1.
        return index == 0 || index == 1 ? 0 : 1;
    }
}
