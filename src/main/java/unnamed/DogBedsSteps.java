/*
 * Step provider with a single step: index 0 builds a SectionOptionsStep sectioned by Material, and
 * any other index yields null.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class DogBedsSteps extends BaseStepProvider {

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList(new String[]{"Material", "Size"});
    }

    public DogBedsSteps(StepHost context) {
        super(context);
    }

    @Override
    public int getStepCount() {
        return 1;
    }

    @Override
    protected OptionStep createStep(int stepIndex, List<Option> options) {
        switch (stepIndex) {
            case 0:
                // Material values become the sections, and the step takes the product's first
                // other option to list inside each one.
                return new SectionOptionsStep(product, options, "Material", R.string.step_choose_type_and_size);

            default:
                return null;
        }
    }
}
