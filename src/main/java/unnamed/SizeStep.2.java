/*
 * Builds a size selection page whose entries pair a size with a set count, grouped into a squares
 * section and a rectangles section. createStepView splits the Size option's values by whether they
 * contain "Square". createSizeSection crosses each size with every Count value and keeps only
 * pairs that some variant matches, and createOptionItem renders one pair. All entries share one
 * click listener, so a single entry across both sections is highlighted, and its variant SKU, kept
 * as the view tag, is reported to the host.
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

class SizeStep extends BaseStep {
    public SizeStep(StepHost host, List<Option> variants)
    {
        super(host, variants);
    }

    @Override
    public void onPageSelected(boolean isMovingForward)
    {
    }

    private View createSizeSection(ViewGroup container, ProductOption option)
    {
        View sectionView = inflater.inflate(R.layout.item_custom_step_section_options, container, false);
        TextView title = (TextView) sectionView.findViewById(R.id.textview_section_title);
        title.setText(option.getName());
        LinearLayout llOptions = (LinearLayout) sectionView.findViewById(R.id.linearlayout_section_options);
        ProductOption countOption = ProductOption.findByName(options, "Count");
        // Two-slot filter reused for every pair: slot 0 holds the size and slot 1 holds the count.
        List<Option> frameOptions = new ArrayList<Option>(2);

        for (Option shape : option.getValues()) {
            frameOptions.clear();
            frameOptions.add(shape);
            // The size is added twice so the list has two slots, which lets set(1, ...) below
            // overwrite the second slot without an index error.
            frameOptions.add(shape);

            // One item per size and count combination that has a matching variant
            for (Option count : countOption.getValues()) {
                frameOptions.set(1, count);
                // Only variants matching both the size and the count pass, and a pair with no
                // match gets no entry; the first match supplies the SKU and the price. For
                // example, two sizes and three counts with four matching pairs yield four entries.
                List<ProductVariant> productVariants = ProductVariant.filterProductVariants(variants, frameOptions);

                if (ViewUtils.isNotEmpty(productVariants)) {
                    View itemView = createOptionItem(llOptions, count, shape, productVariants.get(0));
                    itemView.setTag(productVariants.get(0).getSku());
                    itemView.setOnClickListener(selectListener);
                    llOptions.addView(itemView);
                }
            }
        }

        return sectionView;
    }

    @Override
    public View createStepView(ViewGroup container)
    {
        View stepView = inflater.inflate(R.layout.item_custom_step_section, container, false);
        // Step numbers shown to the user start at 1, so the host's zero-based index is
        // incremented; the string is parsed as HTML for its markup.
        Spanned title = Html.fromHtml(context.getString(R.string.step_choose_size_and_set, 1+host.getStepIndex(this)));
        ((TextView) stepView.findViewById(R.id.textview_step_title)).setText(title);
        LinearLayout llContent = (LinearLayout) stepView.findViewById(R.id.linearlayout_step_content);

        ProductOption sizeOption = ProductOption.findByName(options, "Size");
        ProductOption tiles = new ProductOption(context.getString(R.string.squares), new ArrayList<Option>());
        ProductOption boxes = new ProductOption(context.getString(R.string.rectangles), new ArrayList<Option>());

        // Split the sizes into squares and rectangles
        for (Option size : sizeOption.getValues()) {
            // The match is on the plain value text and is case-sensitive; any size without
            // "Square" goes to rectangles.
            if (size.getValue().contains("Square")) {
                tiles.getValues().add(size);
            } else {
                boxes.getValues().add(size);
            }
        }

        // Both sections are added even if one received no sizes, in which case that section shows
        // only its title.
        llContent.addView(createSizeSection(llContent, tiles));
        llContent.addView(createSizeSection(llContent, boxes));

        return stepView;
    }

    private OnClickListener selectListener = new OnClickListener() {
        // Last highlighted entry, remembered across clicks and across both sections.
        private View selectedView;

        @Override
        public void onClick(View v) {
            ViewUtils.setBackgroundResourceKeepPadding(v, R.drawable.bg_selection_global);

            // Clicking the entry that is already selected keeps its highlight instead of clearing
            // it.
            if (selectedView != null && selectedView != v) {
                selectedView.setBackgroundColor(Color.TRANSPARENT);
            }

            selectedView = v;
            String sku = (String) v.getTag();
            host.onOptionSelected(sku);
        }
    };

    protected View createOptionItem(final ViewGroup container, final Option option, final Option parentOption, final ProductVariant productVariant)
    {
        View view = inflater.inflate(R.layout.item_custom_step_list_item_square_subtitle, container, false);
        MyImageView ivImage = (MyImageView) view.findViewById(R.id.imageview_image);
        // The thumbnail comes from the size option, not from the count.
        ImageLoader.load(context, parentOption.getImageUrl(), ivImage, R.drawable.placeholder_three_dots, imageSize, null);
        // The plain value is shown in the US or when no centimetre value exists; otherwise the
        // centimetre value is used.
        boolean useValue = usCountry || StringUtils.isBlank(parentOption.getCmValue());
        String title = useValue ? parentOption.getValue() : parentOption.getCmValue();
        ((TextView) view.findViewById(R.id.textview_title)).setText(title);
        ((TextView) view.findViewById(R.id.textview_subtitle)).setText(context.getString(R.string.set_of, option.getValue()));

        // The price appears only when a variant is given and showPrice allows it; otherwise the
        // price view keeps the visibility set by the layout.
        if (productVariant != null && showPrice()) {
            TextView tvPrice = (TextView) view.findViewById(R.id.textview_price);
            tvPrice.setText(productVariant.getPriceInfo().getFormattedPrice());
            tvPrice.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
