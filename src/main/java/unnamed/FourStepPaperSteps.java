/*
 * Defines a four-step option flow: shape, paper type and paper finish are shown as horizontal
 * option steps, followed by size as a size step. The steps are grouped so that the first three
 * fall together.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class FourStepPaperSteps extends BaseStepProvider {

    public FourStepPaperSteps(StepHost host) {
        super(host);
    }

    @Override
    public int getStepCount() {
        return 4;
    }

    @Override
    protected OptionStep createStep(int stepIndex, List<Option> options) {
        // Indexes 0 to 3 map to the steps in that order; any other index yields null.
        if (stepIndex == 0) {
            return new HorizontalOptionStep(product, options, "Shape", R.string.step_choose_shape);
        } else if (stepIndex == 1) {
            return new HorizontalOptionStep(product, options, "Paper Type", R.string.step_choose_paper_type);
        } else if (stepIndex == 2) {
            return new HorizontalOptionStep(product, options, "Paper Finish", R.string.step_choose_paper_finish);
        } else if (stepIndex == 3) {
            return new SizeStep(product, options, "Size", R.string.step_choose_size);
        }

        return null;
    }

    @Override
    public int getStepGroup(int step) {
        // The first three steps share group 0, the size step is group 1, and any other index falls
        // through to group 2.
        switch (step) {
            case 0:
            case 1:
            case 2:
                // shape, paper type, paper finish
                return 0;

            case 3:
                return 1;
        }

        return 2;
    }

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList("Shape", "Size", "Paper Type", "Paper Finish");
    }

}
