/*
 * Supplies a fixed sequence of three option steps: shape and thickness as horizontal option steps,
 * then print size as a PrintSizeStep. Shape and thickness share step group 0, and print size forms
 * group 1.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class ProductOptionStepProvider extends BaseStepProvider {

    public ProductOptionStepProvider(StepHost stepContext) {
        super(stepContext);
    }

    @Override
    public int getStepCount() {
        return 3;
    }

    @Override
    protected OptionStep createStep(int index, List<Option> selectedOptions) {
        // Any index outside 0 to 2 yields null.
        if(index == 0) {
            return new HorizontalOptionStep(product, selectedOptions, "Shape", R.string.step_choose_shape);
        }
        if(index == 1) {
            return new HorizontalOptionStep(product, selectedOptions, "Thickness", R.string.step_choose_thickness);
        }
        if(index == 2) {
            return new PrintSizeStep(product, selectedOptions, "Print Size", R.string.step_choose_size);
        }
        return null;
    }

    @Override
    public int getStepGroup(int index) {
        // Any index beyond 2 falls into group 2.
        if(index == 0 || index == 1) {
            return 0;
        }
        if(index == 2) {
            return 1;
        }
        return 2;
    }

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList("Shape", "Print Size", "Thickness");
    }

}
