/*
 * Builds one step of a product option picker as a horizontal row of choices. There is one choice
 * for each value of the step's option that still matches at least one product variant, given the
 * earlier selections. createStepView fills the container and tags each row with its Option. The
 * shared click listener highlights the tapped row, reports the selection to the host and, when
 * canSelectOptions allows, shows the first matching variant's SKU as the title. onShown taps the
 * only row automatically when there is just one.
 */
package unnamed;

import android.graphics.Color;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

public class HorizontalOptionStep extends BaseStep {

    /**
     * Incremented for each row added by createStepView; onShown uses it to detect a single-choice
     * step.
     */
    private int optionCount;
    /**
     * First row added, the one onShown taps automatically.
     */
    private View firstView;

    public HorizontalOptionStep(StepHost parent, String optionId, int listItemTitle) {
        super(parent, null, optionId, listItemTitle);
    }

    public HorizontalOptionStep(StepHost parent, List<Option> options, String optionId,
                                int listItemTitle) {
        super(parent, options, optionId, listItemTitle);
    }

    protected View createStepView(int layoutId, ViewGroup listAdapter, Spanned title,
                                  String optionId) {
        View stepView = inflater.inflate(layoutId, listAdapter, false);

        TextView tvTitle = (TextView) stepView.findViewById(R.id.textview_step_title);

        tvTitle.setText(title);

        final LinearLayout vContainer =
                (LinearLayout) stepView.findViewById(R.id.linearlayout_step_content);

        // Get all selected options before this step's option
        List<Option> optionsForFiltering = getAllOptions();

        ProductOption option = ProductOption.findByName(productOptions, optionId);

        sortOptions(option);

        // As compatible option list we take all the same selected
        // plus the currently added option values

        List<Option> compatibleOptions = new ArrayList<>(optionsForFiltering.size() + 1);

        // Slot 0 is a placeholder overwritten for each value below; seeding it with the first
        // value requires the option to have at least one value.
        compatibleOptions.add(option.getValues().get(0));
        compatibleOptions.addAll(optionsForFiltering);

        // foreach possible value for this step's option
        for (Option optionValue : option.getValues()) {
            // Replace first option in the list
            compatibleOptions.set(0, optionValue);

            // E.g. earlier selections {Size: A4} plus value Color: Red keep only variants having
            // both; with no match, the value is not offered.
            List<ProductVariant> products =
                    ProductVariant.filterProductVariants(productVariants, compatibleOptions);

            if (ViewUtils.isNotEmpty(products)) {
                Option optionValueForThisProduct = optionValue;

                // The row gets a product only when this single value can complete the selection;
                // otherwise createOptionView receives null.
                ProductVariant productMatchingThisOptionValue =
                        canSelectOptions(new Option[]{optionValueForThisProduct})
                        ? products.get(0) : null;

                View rowLayout = createOptionView(vContainer, optionValue,
                        productMatchingThisOptionValue);
                // The tag is how the click listener learns which value a row stands for.
                rowLayout.setTag(optionValue);

                rowLayout.setOnClickListener(clickListener);

                vContainer.addView(rowLayout);

                ++optionCount;

                if (firstView == null) {
                    firstView = rowLayout;
                }
            }

        }

        return stepView;
    }

    @Override
    public View createView(ViewGroup listAdapter) {
        return createStepViewWithTitle(listAdapter, getTitle(), optionName);
    }

    protected View createStepViewWithTitle(ViewGroup listAdapter, Spanned title, String optionId) {
        return createStepView(R.layout.item_custom_step_horizontal_list, listAdapter, title, optionId);
    }

    protected View.OnClickListener clickListener = new View.OnClickListener() {

        // Last highlighted row, kept inside the listener so that only one row stays highlighted.
        private View selectedView;

        @Override
        public void onClick(View v) {
            ViewUtils.setBackgroundResourceKeepPadding(v, R.drawable.bg_selection_global);

            if (selectedView != null && selectedView != v) {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
            }

            selectedView = v;

            Option newSelection = (Option) v.getTag();

            context.selectOptions(HorizontalOptionStep.this, newSelection);

            // Auto select the first matching SKU if last option
            if (canSelectOptions(new Option[]{newSelection})) {
                // Filters by all selected options plus extras rather than this value alone, so the
                // SKU shown matches the full choice.
                List<ProductVariant> filteredProducts = ProductVariant.filterProductVariants(
                        productVariants, getSelectedOptionsWithExtras());

                if (ViewUtils.isNotEmpty(filteredProducts)) {
                    ProductVariant autoSelectedProduct = filteredProducts.get(0);

                    context.setTitle(autoSelectedProduct.getSku());
                }
            }
        }
    };

    @Override
    public void onShown(boolean isCurrentStep) {
        // The tap is posted with a 300 ms delay and happens only for the current step with a
        // single row, and only when canSelectOptions with no options returns false.
        if (isCurrentStep && optionCount == 1 && !canSelectOptions(Option.NULL_ARRAY)) {
            firstView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickListener.onClick(firstView);
                }
            }, 300);
        }
    }
}
