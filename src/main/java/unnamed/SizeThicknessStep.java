/*
 * Step that lists each Size and Frame thickness pair for which a product variant exists, as a
 * tappable item with the size's image, both values as text and, optionally, a price. The filter
 * list passed to ProductVariant.filterProductVariants holds the current size in slot 0 and the
 * current thickness in slot 1, followed by the options from getAllOptions. Those extra options
 * narrow the match as well. One shared click listener keeps a single item highlighted and sends
 * the SKU stored in the item's tag to the host's setTitle.
 */
package unnamed;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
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

public class SizeThicknessStep extends BaseStep {
    private int columnWidth;
    private OnClickListener itemClickListener;

    public SizeThicknessStep(StepHost context, List<Option> selectedOptions) {
        super(context, selectedOptions);
        // Items get a minimum width of half the screen, while their images are requested at the
        // full screen width through the inherited imageSize field.
        columnWidth = ViewUtils.getScreenWidth(appContext) / 2;
        imageSize = ViewUtils.getScreenWidth(appContext);
        itemClickListener = new OnClickListener() {

            private View selectedView;

            @Override
            public void onClick(View view) {
                ViewUtils.setBackgroundResourceKeepPadding(view, R.drawable.bg_selection_global);

                // reset background on previously selected view
                if (selectedView != null && selectedView != view) {
                    selectedView.setBackgroundColor(Color.TRANSPARENT);
                }

                selectedView = view;

                String sku = (String) view.getTag();
                SizeThicknessStep.this.context.setTitle(sku);
            }
        };
    }

    @Override
    public void onShown(boolean isVisible) {
    }

    @Override
    public View createView(ViewGroup container) {
        // The title's step number is getStepIndex(this) plus one, formatted into the HTML title
        // string.
        View view = inflater.inflate(R.layout.item_custom_step_couch, container, false);

        // title
        Spanned title = Html.fromHtml(appContext.getString(R.string.step_choose_size_and_thickness,
                (1 + context.getStepIndex(this))));
        TextView titleText = (TextView) view.findViewById(R.id.textview_step_title);
        titleText.setText(title);

        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.linearlayout_step_content);

        // available options
        ProductOption sizeProductOption = ProductOption.findByName(productOptions, "Size");
        ProductOption thicknessProductOption = ProductOption.findByName(productOptions, "Frame thickness");

        // Sized for the two loop slots plus the extra options; the first values seeded below are
        // placeholders for set to overwrite.
        List<Option> options = new ArrayList<Option>(2 + getAllOptions().size());
        options.add(sizeProductOption.getValues().get(0)); // size will be replaced in the loop
        options.add(thicknessProductOption.getValues().get(0)); // thickness also
        options.addAll(getAllOptions()); // append the extra options


        // Nested loops group items by size: sizes S1, S2 and thicknesses T1, T2 give S1T1, S1T2,
        // S2T1, S2T2, skipping any pair with no variant.
        for (Option size : sizeProductOption.getValues()) {
            options.set(0, size);

            for (Option thickness : thicknessProductOption.getValues()) {
                options.set(1, thickness);

                List<ProductVariant> filteredProductVariants = ProductVariant.filterProductVariants(productVariants, options);
                if (ViewUtils.isNotEmpty(filteredProductVariants)) {
                    View imageView = createItemView(contentLayout, size, thickness, filteredProductVariants.get(0));
                    imageView.setTag(filteredProductVariants.get(0).getSku());
                    // Every item shares this listener, so selecting one clears the highlight on
                    // the item selected before it.
                    imageView.setOnClickListener(itemClickListener);

                    contentLayout.addView(imageView);
                }
            }
        }

        return view;
    }

    protected View createItemView(ViewGroup contentLayout, Option size, Option thickness,
                                  ProductVariant productVariant) {
        View view = inflater.inflate(R.layout.item_custom_step_couch_item, contentLayout, false);
        view.setMinimumWidth(columnWidth);

        // image
        MyImageView imageView = (MyImageView) view.findViewById(R.id.imageview_image);
        // Each item shows the size's image rather than the thickness's, with the three-dots
        // placeholder while it loads.
        ImageLoader.load(appContext, size.getImageUrl(), imageView,
                R.drawable.placeholder_three_dots, imageSize, null);

        // text
        boolean imperial = usCountry || StringUtils.isBlank(size.getCmValue());

        // title
        TextView titleText = (TextView) view.findViewById(R.id.textview_title);
        // Imperial text is used when usCountry is set or the size has no centimetre value; that
        // one check, based on the size alone, also selects the thickness text.
        titleText.setText((imperial ? thickness.getValue() : thickness.getCmValue()) + " "
                + appContext.getString(R.string.thickness));

        // subtitle
        TextView subtitleText = (TextView) view.findViewById(R.id.textview_subtitle);

        subtitleText.setText((imperial ? size.getValue() : size.getCmValue()) + " "
                + appContext.getString(R.string.print));

		// The subtitle is forced visible, while the price view keeps its layout state unless a
		// variant is given and showPrice returns true.
		subtitleText.setVisibility(View.VISIBLE);
		
		/* Price */
		if (productVariant != null && showPrice()) {
			TextView priceText = (TextView) view.findViewById(R.id.textview_price);
			priceText.setText(productVariant.getPriceInfo().getFormattedPrice());
			priceText.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
