/*
 * Builds one generic step per product option. When there is exactly one option with more than five
 * values, the step is a SizeStep; otherwise each step is a HorizontalOptionStep. There is one
 * page, and the review step is a four-column grid.
 */
package unnamed;

import java.util.List;

import print.io.R;
import print.io.beans.productvariants.ProductOption;

public class DefaultProductSteps implements ProductSteps {
    protected StepHost context;
    protected List<ProductOption> productOptions;
    protected boolean singleLargeOption;
    
    public DefaultProductSteps(StepHost context) {
        this.context = context;
        productOptions = context.getProductOptions();
        // For example, one option with 6 values gives true; 5 values, or two options, give false.
        singleLargeOption = productOptions.size() == 1 && productOptions.get(0).getValues().size() > 5;
    }

    @Override
    public int getStepCount() {
        return productOptions.size();
    }

    @Override
    public OptionStep getStep(int index) {
        if (singleLargeOption) {
            return new SizeStep(context, productOptions.get(index).getName(), R.string.step_title_generic);
        }
        else {
            return new HorizontalOptionStep(context, productOptions.get(index).getName(), R.string.step_title_generic);
        }
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public OptionStep createReviewStep(int index) {
        // The index is ignored; every review step is a fresh 4-column grid.
        return new GridOptionStep(context, 4, false);
    }

    @Override
    public int getStepGroup(int index) {
        // With a single large option, index 0 is in group 0 and every other index is in group 1;
        // without it, everything is in group 0.
        if (singleLargeOption && index != 0) {
            return 1;
        }
        return 0;
    };
}
