/*
 * A horizontal option step that differs only in using the small square item layout; everything
 * else is inherited from HorizontalOptionStep.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;

public class TabletModelStep extends HorizontalOptionStep {

    public TabletModelStep(StepHost context, List<Option> options, String optionName,
            int titleResId) {
        super(context, options, optionName, titleResId);
    }
    
    /**
     * Same binding as the base step, with the compact layout resource.
     */
    @Override
    protected View createOptionView(ViewGroup parent, Option option, ProductVariant variant) {
        return inflateItemView(R.layout.item_custom_step_list_item_square_small, parent, option, variant);
    }
}
