/*
 * Defines a three-step canvas option flow: shape first, then wrap type, then canvas size.
 * createStep builds the step for indices 0 to 2 and returns null for any other index. getStepGroup
 * places shape and wrap type in group 0 and canvas size in group 1.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class ShapeWrapSizeFlow extends BaseStepProvider {

    public ShapeWrapSizeFlow(StepHost host) {
        super(host);
    }

    @Override
    protected OptionStep createStep(int stepIndex, List<Option> mappings) {
        if (stepIndex == 0)
            return new HorizontalOptionStep(product,  mappings, "Shape", R.string.step_choose_shape);
        if (stepIndex == 1)
            return new HorizontalOptionStep(product, mappings, "Wrap Type", R.string.step_choose_wrap_style);
        if (stepIndex == 2)
            return new PrintSizeStep(product, mappings, "Canvas Size", R.string.step_choose_size);
        return null;
    }

    @Override
    protected List<String> getStepNames() {
        // The names are listed in this order: shape, canvas size, wrap type.
        return Arrays.asList(new String[]{"Shape",  "Canvas Size", "Wrap Type"});
    }

    @Override
    public int getStepCount() {
        return 3;
    }

    @Override
    public int getStepGroup(int stepIndex) {
        if (stepIndex == 0 || stepIndex == 1) {
            return 0;
        } else if (stepIndex == 2) {
            return 1;
        }
        // Any other index, negative ones included, maps to group 2.
        return 2;
    }
}
