/*
 * Builds a step screen with one section per pillow type. Each section lists, two per row, the
 * sizes for which a product variant matches that type, the current size and the options already
 * selected, showing image, size and price. Clicking an option highlights it, selects its variant's
 * type and size options in the context, and sets the title to the SKU of the first variant that
 * matches the full selection. createView drives createSectionView, which calls createOptionView
 * for each kept size.
 */
package unnamed;

import android.graphics.Color;
import android.text.Html;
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
import print.io.imageloader.MyImageView;

class PillowTypeSizeStep extends BaseStep {

    /**
     * One listener serves every option view in all sections. selectedView remembers the last
     * highlighted view, so only one option stays highlighted.
     */
    private View.OnClickListener variantClickListener = new View.OnClickListener() {

        private View selectedView;

        @Override
        public void onClick(View view) {
            ViewUtils.setBackgroundResourceKeepPadding(view, R.drawable.bg_selection_global);

            // Clicking the already highlighted view keeps its highlight.
            if (selectedView != null && selectedView != view) {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
            }

            selectedView = view;

            // The tag is the SKU of the first matching variant, stored when the section was built.
            String sku = (String) view.getTag();
            ProductVariant selectedProductVariant = ProductVariant.findBySku(productVariants, sku);

            List<Option> productVariantOptions = selectedProductVariant.getOptions();
            Option typeOption = Option.findByName(productVariantOptions, "Pillow Type");
            Option sizeOption = Option.findByName(productVariantOptions, "Pillow Size");

            // Type and size are selected together in one call, from the clicked variant's own
            // options.
            context.selectOptions(PillowTypeSizeStep.this, typeOption, sizeOption);

            // The title changes only when both options can be selected and at least one variant
            // matches the selection plus extras. The first match supplies the SKU.
            if (canSelectOptions(typeOption, sizeOption)) {
                List<ProductVariant> selectedProductVariants = ProductVariant.filterProductVariants(productVariants, getSelectedOptionsWithExtras());

                if (ViewUtils.isNotEmpty(selectedProductVariants)) {
                    sku = selectedProductVariants.get(0).getSku();
                    context.setTitle(sku);
                }
            }
        }
    };

    public PillowTypeSizeStep(StepHost host, List<Option> initialOptions) {
        super(host, initialOptions);
    }


    /**
     * Returns null when no size of this type has a matching variant, and createView then skips the
     * section. fabricOption receives a pillow type value from createView.
     */
    private View createSectionView(ViewGroup parent, Option fabricOption) {
        View view = inflater.inflate(R.layout.item_custom_step_section_throw_pillows, parent, false);

        TextView sectionTitleTextView = (TextView) view.findViewById(R.id.textview_section_title);
        sectionTitleTextView.setText(fabricOption.getValue());

        ViewGroup optionsLayout = (ViewGroup) view.findViewById(R.id.linearlayout_section_options);

        LinearLayout optionsContainerLayout = new LinearLayout(appContext);
        optionsContainerLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.bottomMargin = ViewUtils.dpToPx(appContext, 30);
        optionsContainerLayout.setLayoutParams(containerLayoutParams);

        int padding = ViewUtils.dpToPx(appContext, 16);
        optionsContainerLayout.setPadding(padding, 0, padding, 0);

        LinearLayout optionsRowLayout = null;

        ProductOption sizeOptionType = ProductOption.findByName(productOptions, "Pillow Size");

        // Slot 0 holds the section's option and slot 1 holds the size being tested. The context's
        // selected options follow, for example the fabric from the earlier step. The list grows
        // beyond its initial capacity of 2.
        List<Option> productVariantOptions = new ArrayList<>(2);

        productVariantOptions.add(fabricOption);
        // Added twice only so that slot 1 exists for the set call in the loop.
        productVariantOptions.add(fabricOption);
        productVariantOptions.addAll(context.getSelectedOptions());

        // counts only sizes that have a matching product variant
        int count = 0;
        for (Option option : sizeOptionType.getValues()) {
            productVariantOptions.set(1, option);

            List<ProductVariant> productVariants2 = ProductVariant.filterProductVariants(productVariants, productVariantOptions);

            if (ViewUtils.isNotEmpty(productVariants2)) {
                // A new row starts on every even count. With kept sizes A, B and C, A starts row
                // one, B joins it, and C starts row two alone.
                if (count % 2 == 0) {
                    optionsRowLayout = new LinearLayout(appContext);
                    optionsRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    optionsRowLayout.setLayoutParams(rowParams);
                    // A weight sum of 2, with each option at weight 1 and width 0, makes each
                    // option half the row. A lone last option also takes half.
                    optionsRowLayout.setWeightSum(2f);
                }

                // The first matching variant supplies the price and the SKU tag.
                View optionView = createOptionView(optionsRowLayout, productVariants2.get(0), option);
                optionView.setTag(productVariants2.get(0).getSku());
                optionView.setOnClickListener(variantClickListener);

                optionsRowLayout.addView(optionView);

                // Adds a row with its first item; the second item joins the same row, so a row
                // holding a single kept size is shown too.
                if (count % 2 == 0) {
                    optionsContainerLayout.addView(optionsRowLayout);
                }

                count++;
            }
        }

        optionsLayout.addView(optionsContainerLayout);

        return count == 0
                ? null
                : view;
    }

    private View createOptionView(ViewGroup parent, ProductVariant productVariant, Option option) {
        View view = inflater.inflate(R.layout.item_custom_step_throw_pillow_size_type, parent, false);
        // Zero width with weight 1 lets the row's weight sum decide the width.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        MyImageView imageView = (MyImageView) view.findViewById(R.id.imageview_pillow);
        TextView sizeTextView = (TextView) view.findViewById(R.id.textview_pillow_size);
        TextView priceTextView = (TextView) view.findViewById(R.id.textview_pillow_price);

        // The three-dots placeholder shows until the option image loads at imageSize.
        ImageLoader.load(appContext, option.getImageUrl(), imageView, R.drawable.placeholder_three_dots, imageSize, null);

        // Shows the stored value when imperial units are on or no cm value exists, otherwise the cm
        // value.
        boolean showImperialValue = usCountry || StringUtils.isBlank(option.getCmValue());

        String size = showImperialValue
                ? option.getValue()
                : option.getCmValue();

        sizeTextView.setText(size);

        // The price comes from the variant, so it reflects the full option combination rather than
        // the size alone.
        priceTextView.setText(productVariant.getPriceInfo().getFormattedPrice());

        return view;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_custom_step_section, parent, false);

        // The step index is shown one-based, so index 1 appears as step 2.
        Spanned text = Html.fromHtml(appContext.getString(R.string.step_choose_pillow_type_and_size, 1 + context.getStepIndex(this)));
        TextView titleTextView = (TextView) view.findViewById(R.id.textview_step_title);
        titleTextView.setText(text);

        LinearLayout containerLayout = (LinearLayout) view.findViewById(R.id.linearlayout_step_content);

        ProductOption typeOption = ProductOption.findByName(productOptions, "Pillow Type");

        // Sections appear in the order of the type option's values. Types with no matching variant
        // are left out.
        for (Option option : typeOption.getValues()) {
            View sectionView = createSectionView(containerLayout, option);

            if (sectionView != null) {
                containerLayout.addView(sectionView);
            }
        }

        return view;
    }


    @Override
    public void onShown(boolean selected) {
        // nothing to do
    }
}
