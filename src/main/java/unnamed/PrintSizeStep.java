/*
 * Option step that lists print sizes as a horizontal row of cards, each with an image, a size
 * label and, optionally, the price of a matching variant. createStepView walks the values of the
 * named product option and, for each value, filters the product variants by that value plus the
 * options already selected. A card is added only when at least one variant matches. Each card
 * carries its Option as its tag and uses the parent step's clickListener.
 */
package unnamed;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.Country;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;

public class PrintSizeStep extends HorizontalOptionStep {

    protected Country country;
    /**
     * Field initializers run after the superclass constructor, so appContext must already be set
     * there; each card is at least half the screen wide.
     */
    protected int itemWidth = ViewUtils.getScreenWidth(appContext) / 2;

    public PrintSizeStep(StepHost stepContext, List<Option> options, String value,
            int index) {
        super(stepContext, options, value, index);

        // Images are requested at the full screen width.
        this.imageSize = ViewUtils.getScreenWidth(appContext);
        this.country = stepContext.getCountry();
    }

    @Override
    protected View createStepView(int layoutId, ViewGroup parent, Spanned titleStr,
            String productOptionName) {
        View root = inflater.inflate(layoutId, parent, false);

        ((TextView) root.findViewById(R.id.textview_step_title)).setText(titleStr);
        LinearLayout container = (LinearLayout) root.findViewById(R.id.linearlayout_step_content);

        List<Option> selectedOptions = getAllOptions();
        ProductOption option = ProductOption.findByName(productOptions, productOptionName);
        // Sorted before the loop so the cards appear in that order; the option must exist and have
        // at least one value, because its first value fills slot 0.
        sortOptions(option);

        // Slot 0 holds the candidate value and is overwritten on each pass, while the rest are the
        // current selections, e.g. [Large, Round, Thick] and then [Small, Round, Thick].
        List<Option> variantOptions = new ArrayList<Option>(1 + selectedOptions.size());
        variantOptions.add(option.getValues().get(0));
        variantOptions.addAll(selectedOptions);

        for(Option productOptionEntry : option.getValues()) {
            variantOptions.set(0, productOptionEntry);
            List<ProductVariant> productVariants = ProductVariant.filterProductVariants(this.productVariants, variantOptions);
            if (ViewUtils.isNotEmpty(productVariants)) {
                View childView = createOptionView(container, productOptionEntry,
                        productVariants.get(0));
                childView.setTag(productOptionEntry);
                container.addView(childView);
                childView.setOnClickListener(clickListener);
            }
        }
        return root;
    }

    // The step title includes the step number
    @Override
    public View createView(ViewGroup parent) {
        return createStepView(R.layout.item_custom_step_couch, parent,
                getTitle(), optionName);
    }

    @Override
    protected View createOptionView(ViewGroup container, Option option,
            ProductVariant variant) {
        View optionView = inflater.inflate(R.layout.item_custom_step_couch_item, container,
                false);
        optionView.setMinimumWidth(itemWidth);
        MyImageView imageView = (MyImageView) optionView.findViewById(R.id.imageview_image);
        ImageLoader.load(appContext, option.getImageUrl(), imageView,
                R.drawable.placeholder_three_dots, imageSize, null);

        // Imperial text is used for US users or when there is no cm value; otherwise the cm value
        // is shown, followed by the localized word for print.
        boolean showImperial = usCountry || StringUtils.isBlank(option.getCmValue());
        ((TextView) optionView.findViewById(R.id.textview_title)).setText((showImperial ? option.getValue() : option.getCmValue()) + " " + appContext.getString(R.string.print));
        // The price stays hidden when no variant is given or when the step turns prices off.
        if (variant != null && showPrice()) {
            TextView priceView = (TextView) optionView.findViewById(R.id.textview_price);
            priceView.setText(variant.getPriceInfo().getFormattedPrice());
            priceView.setVisibility(View.VISIBLE);
        }
        return optionView;
    }
}
