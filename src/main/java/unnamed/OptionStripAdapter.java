/*
 * Adapter for a strip of option tiles. Each tile shows the option's image, a name chosen by
 * country, and the price of the first product variant that matches the host's current selections
 * plus that option. When no variant matches, the price is hidden.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.CountryCode;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;

public class OptionStripAdapter extends BaseListAdapter<Option> {
	protected List<ProductVariant> productVariants;
	/**
	 * Holds the host's already selected options, not the option list passed to the constructor,
	 * which goes to the base adapter's items.
	 */
	protected List<Option> options;
	protected int imageSize;
	/**
	 * A scratch list reused on every bind, sized for the selections plus one candidate.
	 */
	private List<Option> selectedOptions;
	private boolean usCountry;
	
	public OptionStripAdapter(Context context,List<Option> options,StepHost input) {
		super(context,options);
		this.options = input.getSelectedOptions();
		this.productVariants = input.getVariants();
		// Tiles load at a quarter of the screen width, e.g. 270 px on a 1080 px screen.
		this.imageSize = ViewUtils.getScreenWidth(context) / 4;
		this.selectedOptions = new ArrayList<Option>(1 + this.options.size());
		this.usCountry = CountryCode.US.equalsCode(input.getCountry().getCode());
	}
	
	@Override
	protected View createItemView(LayoutInflater inflater,ViewGroup parent) {
		return inflater.inflate(R.layout.item_custom_step_list_item_strip, parent,false);
	}
	
	@Override
	protected ViewHolder createViewHolder(View view) {
		return new OptionViewHolder(view);
	}
	
	class OptionViewHolder implements ViewHolder {
		private MyImageView image;
		private TextView titleText;
		private TextView priceText;
		
		public OptionViewHolder(View view) {
			image = (MyImageView)view.findViewById(R.id.imageview_image);
			titleText = (TextView)view.findViewById(R.id.textview_title);
			priceText = (TextView)view.findViewById(R.id.textview_price);
		}
		
		@Override
		public void bind(int position) {
			Option option = items.get(position);
			ImageLoader.load(context, option.getImageUrl(), image, 0,imageSize, null);
			// The US uses the plain value. Elsewhere the cm value is used when it is non-empty.
			boolean useDefaultName = usCountry || StringUtils.isEmpty(option.getCmValue());
			titleText.setText(useDefaultName ? option.getValue() : option.getCmValue());
			// Rebuilt on every bind so the previous row's candidate option does not remain.
			selectedOptions.clear();
			selectedOptions.addAll(options);
			selectedOptions.add(option);
			List<ProductVariant> variants = ProductVariant.filterProductVariants(productVariants, selectedOptions);
			if(ViewUtils.isNotEmpty(variants)) {
				priceText.setText(variants.get(0).getPriceInfo().getFormattedPrice());
				priceText.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the price's space, so rows with and without prices stay the same
				// height.
				priceText.setVisibility(View.INVISIBLE);
			}
		}
	}
}
