/*
 * The constructor picks as secondary option the first product option whose name differs from the
 * main one, ignoring case. createView adds one section per main value, and each section tries
 * every secondary value paired with it. A row is added only when
 * ProductVariant.filterProductVariants returns a variant. The row carries that variant's SKU as
 * its tag. All rows in all sections share one click listener, which highlights the tapped row,
 * resets the previous one and passes the SKU to the host's setTitle.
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

/**
 * Step showing one section per value of the main option, each listing the values of the
 * other product option that have a matching variant.
 */
public class SectionOptionsStep extends BaseStep {
    private String optionName2;
    private int titleResId2;
    private OnClickListener optionClickListener;
    private String secondaryOptionName;

    public SectionOptionsStep(StepHost context, List<Option> selectedOptions, String optionName, int titleResId) {
        super(context, selectedOptions);
        this.optionName2 = optionName;
        this.titleResId2 = titleResId;

        // If every product option has the main option's name, secondaryOptionName stays null.
        for (ProductOption op : context.getProductOptions()) {
            if (!optionName.equalsIgnoreCase(op.getName())) {
                secondaryOptionName = op.getName();
                break;
            }
        }

        // One listener instance serves every section, so its selectedView field keeps a single
        // selection across the whole step.
        optionClickListener = new OnClickListener() {

            private View selectedView;

            @Override
            public void onClick(View view) {
                ViewUtils.setBackgroundResourceKeepPadding(view, R.drawable.bg_selection_global);

                // reset background on previously selected view
                if (selectedView != null && selectedView != view) {
                    selectedView.setBackgroundColor(Color.TRANSPARENT);
                }

                selectedView = view;

                // The tag is the SKU string set in createSectionView.
                String sku = (String) view.getTag();
                SectionOptionsStep.this.context.setTitle(sku);
            }
        };
    }

    @Override
    public View createView(ViewGroup container) {
        // The title's step number is getStepIndex(this) plus one, formatted into the HTML title
        // resource.
        View view = inflater.inflate(R.layout.item_custom_step_section, container, false);

        // title
        Spanned title = Html
                .fromHtml(appContext.getString(titleResId2,
                        (1 + context.getStepIndex(this))));
        TextView titleText = (TextView) view.findViewById(R.id.textview_step_title);
        titleText.setText(title);

        // content
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.linearlayout_step_content);

        // available options
        ProductOption mainProductOption = ProductOption.findByName(productOptions, optionName2);
        for (Option mainOption : mainProductOption.getValues()) {
            View sectionView = createSectionView(contentLayout, mainOption);
            contentLayout.addView(sectionView);
        }

        return view;
    }

    @Override
    public void onShown(boolean isVisible) {
    }

    private View createSectionView(ViewGroup contentLayout, Option mainOption) {
        View view = inflater.inflate(R.layout.item_custom_step_section_options, contentLayout, false);

        // title
        TextView titleText = (TextView) view.findViewById(R.id.textview_section_title);
        titleText.setText(mainOption.getValue());

        // content
        LinearLayout contentLayoutSection = (LinearLayout) view.findViewById(R.id.linearlayout_section_options);

        // fill options and filter variants
        ProductOption optionProductOption = ProductOption.findByName(productOptions, secondaryOptionName);

        List<Option> options = new ArrayList<Option>(2);
        options.add(mainOption);
        options.add(mainOption); // added second time because we need list with at least two elements and one will be replaced within the loop

        // The same list is reused each pass, so the filter sees the section's main value paired
        // with one secondary value at a time; secondary values with no matching variant produce no
        // row.
        for (Option option : optionProductOption.getValues()) {
            options.set(1, option);
            List<ProductVariant> filteredProductVariants = ProductVariant.filterProductVariants(productVariants, options);
            if (ViewUtils.isNotEmpty(filteredProductVariants)) {
                // Only the first matching variant is used, both for the row's content and for its
                // SKU.
                View sectionOptionView = createOptionView(contentLayoutSection, option, filteredProductVariants.get(0));
                sectionOptionView.setTag(filteredProductVariants.get(0).getSku());
                sectionOptionView.setOnClickListener(optionClickListener);

                contentLayoutSection.addView(sectionOptionView);
            }
        }

        return view;
    }
}
