/*
 * Defines three fixed steps in order: Size and Paper Finish as horizontal steps, and Page Count as
 * a SizeStep. Steps 0 and 1 share group 0 and step 2 is group 1. The review step is a two-column
 * grid.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class ThreeStepProvider extends BaseStepProvider {
    public ThreeStepProvider(StepHost context) {
        super(context);
    }

    @Override
    public int getStepCount() {
        return 3;
    }

    @Override
    protected OptionStep createStep(int index, List<Option> options) {
        switch (index) {
            case 0: return new HorizontalOptionStep(product, options, "Size", R.string.step_choose_size);
            case 1: return new HorizontalOptionStep(product, options, "Paper Finish", 
                    R.string.step_choose_paper_finish);
            case 2: return new SizeStep(product, options, "Page Count", R.string.step_choose_page_count);
        }
        // Any index outside 0 to 2 yields no step.
        return null;
    }

    @Override
    protected List<String> getStepNames() {
        // The names must match createStep's order and option names.
        return Arrays.asList("Size", "Paper Finish", "Page Count");
    }

    @Override
    public OptionStep createReviewStep(int index) {
        return new GridOptionStep(product, 2, true);
    }

    @Override
    public int getStepGroup(int index) {
        switch (index) {
            case 0:
            case 1: return 0;
            case 2: return 1;
        }
        // Any index other than 0 to 2 falls into group 2.
        return 2;
    }
}
