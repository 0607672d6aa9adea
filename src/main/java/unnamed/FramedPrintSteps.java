/*
 * Step provider for a five-step framed print option flow. createStep maps each index from 0 to 4
 * to a titled option step, and getStepGroup puts the first four indexes in group 0 and the last
 * one in group 1. getStepNames supplies the display names.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class FramedPrintSteps extends BaseStepProvider {
    public FramedPrintSteps(StepHost stepContext) {
        super(stepContext);
    }

    @Override
    public int getStepCount() {
        return 5;
    }

    @Override
    protected OptionStep createStep(int stepIndex, List<Option> options) {
        // Indexes 0 to 3 use horizontal option steps and index 4 uses a CouchStepAdapter; any
        // other index yields null, which fits getStepCount returning 5.
        if (stepIndex == 0) return new HorizontalOptionStep(product, options, "Print Type", R.string.step_choose_print_type);
        else if (stepIndex == 1) return new HorizontalOptionStep(product, options, "Frame Color", R.string.step_choose_frame_color);
        else if (stepIndex == 2) return new HorizontalOptionStep(product, options, "Mat Size", R.string.step_choose_mat_size);
        else if (stepIndex == 3) return new HorizontalOptionStep(product, options, "Frame Type", R.string.step_choose_frame_type);
        else if (stepIndex == 4) return new CouchStepAdapter(product, options, "Print Size", R.string.step_choose_print_size);
        else return null;
    }

    @Override
    public int getStepGroup(int stepIndex) {
        // Any index outside 0 to 4 keeps this default of 2. For example, index 2 (mat size) gives
        // 0 and index 4 (print size) gives 1.
        int type = 2;

        switch (stepIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                type = 0;
                break;
            case 4:
                type = 1;
                break;
            default:
                break;
        }

        return type;
    }

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList("Print Type", "Print Size", "Frame Color", "Frame Type", "Mat Size");
    }
}
