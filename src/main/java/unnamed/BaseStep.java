/*
 * Supplies the shared machinery for option-selection steps driven by a StepHost. The constructor
 * pulls the activity, product options and variants from the host once, and precomputes the
 * thumbnail size, whether the country is US, and whether all variants cost the same. Subclasses
 * build item views through createOptionView and inflateItemView, which show either the plain or
 * the cm value and show a price only when prices differ. findOnlyValidOption tests each value of
 * the named product option against the already selected options, and getDefaultOption feeds it the
 * host's selection plus this step's own options.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.CountryCode;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;

public abstract class BaseStep implements OptionStep {
    protected StepHost context;
    protected Context appContext;
    protected List<Option> options;
    protected List<ProductOption> productOptions;
    protected List<ProductVariant> productVariants;
    protected LayoutInflater inflater;
    /**
     * Thumbnail target size in pixels, a quarter of the screen width; for example, 1080 px wide
     * gives 270.
     */
    protected int imageSize;
    protected String optionName;
    protected int titleResId;
    /**
     * Computed once from all variants; when true, showPrice hides every price label.
     */
    protected boolean samePrice;
    protected boolean usCountry;
    
    public BaseStep(StepHost context, List<Option> options) {
        this(context, options, null, 0);
    }
    
    public BaseStep(StepHost context, List<Option> options, String optionName, int titleResId) {
        this.context = context;
        this.options = options;
        this.optionName = optionName;
        this.titleResId = titleResId;
        
        // appContext must be set first because the inflater and imageSize lookups below use it.
        appContext = context.getFragmentActivity();
        productOptions = context.getProductOptions();
        productVariants = context.getVariants();
        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageSize = ViewUtils.getScreenWidth(appContext) / 4;
        usCountry = CountryCode.US.equalsCode(context.getCountry().getCode());
        samePrice = ProductVariant.haveSamePrice(productVariants);
    }
    
    protected View inflateItemView(int layoutResId, ViewGroup parent, final Option option, final ProductVariant variant) {
        View view = inflater.inflate(layoutResId, parent, false);
        
        MyImageView image = (MyImageView) view.findViewById(R.id.imageview_image);
        ImageLoader.load(appContext, option.getImageUrl(), image, 
                R.drawable.placeholder_three_dots, imageSize, null);
        
        // True for US, or when there is no cm value; then the plain value is shown, otherwise the
        // cm value.
        boolean showCm = usCountry || StringUtils.isBlank(option.getCmValue());
        TextView textview = (TextView) view.findViewById(R.id.textview_title);
        textview.setText(showCm ? option.getValue() : option.getCmValue());
        
        // The price row is made visible only when a variant is given and prices differ; otherwise
        // the layout's own visibility is kept.
        if (variant != null && showPrice()) {
            textview = (TextView) view.findViewById(R.id.textview_price);
            textview.setText(variant.getPriceInfo().getFormattedPrice());
            textview.setVisibility(View.VISIBLE);
        }
        return view;
    }
    
    protected View createOptionView(ViewGroup parent, final Option option, final ProductVariant variant) {
        return inflateItemView(R.layout.item_custom_step_list_item_square, parent, option, variant);
    }

    /**
     * Returns this step's own options followed by the options of every earlier step in order; for
     * example, selection index 2 gives own options, then step 0's, then step 1's.
     */
    protected List<Option> getAllOptions() {
        int selIndex = context.getSelectionIndex(this);
        List<Option> allOptions = new ArrayList<Option>(10);
        if (options != null) allOptions.addAll(options);
        for (int i = 0; i < selIndex; i++) {
            allOptions.addAll(context.getOptionsForStep(i));
        }
        return allOptions;
    }
    
    /**
     * Slot 0 of the list is overwritten with each value in turn and the variants are filtered
     * against it; the first matching value is kept, and a second match returns null at once. With
     * values A, B and C where only B matches, the result is B; if both A and C match, the result
     * is null. The result is also null when nothing matches or no product option has this name.
     */
    @Override
    public Option findOnlyValidOption(List<Option> selectedOptions) {
        ProductOption productOption = ProductOption.findByName(productOptions, optionName);
        if (productOption != null) {
            List<Option> compatibleOptions = new ArrayList<Option>(1 + selectedOptions.size());
            // Placeholder only, so that set(0) below has a slot; this needs at least one value.
            compatibleOptions.add(productOption.getValues().get(0));
            compatibleOptions.addAll(selectedOptions);
            
            Option lastValid = null;
            
            for (Option option : productOption.getValues()) {
                compatibleOptions.set(0, option);
                List<ProductVariant> variants = ProductVariant.filterProductVariants(productVariants, compatibleOptions);
                
                if (ViewUtils.isNotEmpty(variants)) {
                    if (lastValid == null) {
                        lastValid = option;
                    }
                    else {
                        return null;
                    }
                }
            }
            
            return lastValid;
        }
        
        return null;
    }
    
    protected void sortOptions(ProductOption productOption) {
        Option.sortBySortValue(productOption.getValues());
    }
    
    protected boolean canSelectOptions(Option... newOptions) {
        return context.canSelect(this, newOptions);
    }
    
    /**
     * Copies the host's list, so adding this step's options leaves the host's selection unchanged.
     */
    protected List<Option> getSelectedOptionsWithExtras() {
        List<Option> selOptions = new ArrayList<Option>(context.getSelectedOptions());
        if (options != null) selOptions.addAll(options);
        return selOptions;
    }
    
    protected boolean showPrice() {
        return !samePrice;
    }
    
    protected Spanned getTitle() {
        // The format gets a 1-based step number and the option name, and the result is parsed as
        // HTML; step index 0 is shown as 1.
        return Html.fromHtml(appContext.getString(titleResId, 1 + context.getStepIndex(this), optionName));
    }
    
    @Override
    public Option getDefaultOption() {
        return findOnlyValidOption(getSelectedOptionsWithExtras());
    }
}
