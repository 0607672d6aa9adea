/*
 * An option step that shows either a vertical list of one product option's values or, when no
 * option name is given, a Size x Count picker grouped into squares and rectangles. The list offers
 * only values that still match a product variant together with the other chosen options. A tap
 * forwards the choice to the host and shows the SKU of the first matching variant as the title. In
 * Size x Count mode each item carries its SKU as tag, and a tap only highlights it and sets that
 * SKU as the title.
 */
package unnamed;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;

public class SizeStep extends BaseStep {

	/**
	 * Passes null options to the four-argument constructor.
	 */
	public SizeStep(StepHost context, String optionName, int titleId) {
		this(context, null, optionName, titleId);
	}
	
	public SizeStep(StepHost context, List<Option> options, String optionName, int titleId) {
		super(context, options, optionName, titleId);
	}

	/**
	 * The Size x Count step: sizes split into squares and rectangles, one item per size and count
	 * that has a variant ("set of N").
	 */
	public SizeStep(StepHost host, List<Option> variants) {
		super(host, variants);
	}

	/**
	 * Assigned only by createOptionView, so it stays null in Size x Count mode and onShown then
	 * does nothing.
	 */
	private ListView optionsList;
	@Override
	public View createView(ViewGroup parent) {
		// Without an option name this is the Size x Count step.
		if (optionName == null)
			return createSizeSetView(parent);
		return createOptionView(parent, getTitle(), optionName);
	}
	protected View createOptionView(ViewGroup parent, Spanned title, String optionLabel) {
		View view = inflater.inflate(R.layout.item_custom_step_vertical_list, parent, false);
		((TextView)view.findViewById(R.id.textview_step_title)).setText(title);
		final List<Option> staticOptions = getAllOptions();

		// Requires an option named optionLabel with at least one value, since findByName's result
		// is used without a null check and get(0) below needs a value.
		ProductOption stepOption = ProductOption.findByName(productOptions, optionLabel);
		// Sorting first makes the list follow the sorted order of the values.
		sortOptions(stepOption);
		final List<Option> options = new ArrayList<Option>(stepOption.getValues().size());
		// Slot 0 is a placeholder swapped for each candidate. With values A and B and static
		// options [S], variants are filtered with [A, S], then [B, S].
		List<Option> validationOptions = new ArrayList<Option>(1+staticOptions.size()); 
		validationOptions.add(stepOption.getValues().get(0));
		validationOptions.addAll(staticOptions);
		for(Option opt: stepOption.getValues()) {
			// Keep only the values that still match at least one product variant.
			validationOptions.set(0, opt);
			if(ViewUtils.isNotEmpty(ProductVariant.filterProductVariants(productVariants, validationOptions)))
				options.add(opt);
		}
		optionsList = (ListView)view.findViewById(R.id.listview_options);
		optionsList.setAdapter(new OptionStripAdapter(appContext, options, context));
		optionsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(true);
				context.selectOptions(SizeStep.this, options.get(position));
				// The title changes only when canSelectOptions accepts the tapped value and some
				// variant matches the selections with extras.
				if(canSelectOptions(options.get(position))) {
					List<ProductVariant> variants = ProductVariant.filterProductVariants(productVariants, getSelectedOptionsWithExtras());
					if(ViewUtils.isNotEmpty(variants))
						context.setTitle(variants.get(0).getSku());
				}
			}
		});
		return view;
	}
	@Override
	public void onShown(boolean shown) {
		if(shown && optionsList != null && optionsList.getAdapter().getCount()==1) {
			// The unbraced if governs the postDelayed call. The single row is selected after 300
			// ms only when canSelectOptions rejects an empty option array.
			if(!canSelectOptions(Option.NULL_ARRAY)) 
			optionsList.postDelayed(new Runnable() {
				@Override
				public void run() {
					optionsList.setSelection(0);
				}
			}, 300);
		}
	}

	/**
	 * Builds one section titled with the group name, holding an item for each size and count pair
	 * that has a variant, with sizes as the outer loop and counts as the inner one. E.g. sizes A
	 * and B with counts 1 and 2, where variants exist only for A-1 and B-2, yield two items.
	 */
	private View createSizeSection(ViewGroup container, ProductOption option) {
		View sectionView = inflater.inflate(R.layout.item_custom_step_section_options, container, false);
		TextView title = (TextView) sectionView.findViewById(R.id.textview_section_title);
		title.setText(option.getName());
		LinearLayout llOptions = (LinearLayout) sectionView.findViewById(R.id.linearlayout_section_options);
		// Assumes a "Count" option exists; without one, countOption is null and the inner loop
		// throws.
		ProductOption countOption = ProductOption.findByName(productOptions, "Count");
		// One list is reused for every size and cleared at the start of each outer pass.
		List<Option> frameOptions = new ArrayList<Option>(2);

		for (Option shape : option.getValues()) {
			frameOptions.clear();
			frameOptions.add(shape);
			// Second slot is a placeholder; the inner loop overwrites index 1 with each count.
			frameOptions.add(shape);

			// One item per size and count combination that has a matching variant
			for (Option count : countOption.getValues()) {
				frameOptions.set(1, count);
				List<ProductVariant> matching = ProductVariant.filterProductVariants(productVariants, frameOptions);

				if (ViewUtils.isNotEmpty(matching)) {
					// The first matching variant supplies the price and the SKU tag.
					View itemView = createOptionItem(llOptions, count, shape, matching.get(0));
					itemView.setTag(matching.get(0).getSku());
					itemView.setOnClickListener(selectListener);
					llOptions.addView(itemView);
				}
			}
		}

		return sectionView;
	}

	/**
	 * Requires a "Size" option. Both sections are always added, even when one has no sizes and so
	 * shows only its title.
	 */
	private View createSizeSetView(ViewGroup container) {
		View stepView = inflater.inflate(R.layout.item_custom_step_section, container, false);
		Spanned title = Html.fromHtml(appContext.getString(R.string.step_choose_size_and_set, 1 + context.getStepIndex(this)));
		((TextView) stepView.findViewById(R.id.textview_step_title)).setText(title);
		LinearLayout llContent = (LinearLayout) stepView.findViewById(R.id.linearlayout_step_content);

		ProductOption sizeOption = ProductOption.findByName(productOptions, "Size");
		ProductOption tiles = new ProductOption(appContext.getString(R.string.squares), new ArrayList<Option>());
		ProductOption boxes = new ProductOption(appContext.getString(R.string.rectangles), new ArrayList<Option>());

		// Split the sizes into squares and rectangles: any size without "Square" in its value is a
		// rectangle.
		for (Option size : sizeOption.getValues()) {
			if (size.getValue().contains("Square")) {
				tiles.getValues().add(size);
			} else {
				boxes.getValues().add(size);
			}
		}

		llContent.addView(createSizeSection(llContent, tiles));
		llContent.addView(createSizeSection(llContent, boxes));

		return stepView;
	}

	private OnClickListener selectListener = new OnClickListener() {
		// Only the last clicked item shows the selection background.
		private View selectedView;

		@Override
		public void onClick(View v) {
			ViewUtils.setBackgroundResourceKeepPadding(v, R.drawable.bg_selection_global);

			// The new item is highlighted first, so re-tapping the same item must not clear it;
			// this check keeps that highlight.
			if (selectedView != null && selectedView != v) {
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			}

			selectedView = v;
			// The tag is the SKU set in createSizeSection, and no option is passed to the host
			// here.
			String sku = (String) v.getTag();
			context.setTitle(sku);
		}
	};

	/**
	 * option is the count and parentOption the size. The image and title come from the size, and
	 * the "set of" subtitle from the count.
	 */
	protected View createOptionItem(final ViewGroup container, final Option option, final Option parentOption, final ProductVariant productVariant) {
		View view = inflater.inflate(R.layout.item_custom_step_list_item_square_subtitle, container, false);
		MyImageView ivImage = (MyImageView) view.findViewById(R.id.imageview_image);
		ImageLoader.load(appContext, parentOption.getImageUrl(), ivImage, R.drawable.placeholder_three_dots, imageSize, null);
		// Falls back to the plain value when no cm value is set.
		boolean useValue = usCountry || StringUtils.isBlank(parentOption.getCmValue());
		String title = useValue ? parentOption.getValue() : parentOption.getCmValue();
		((TextView) view.findViewById(R.id.textview_title)).setText(title);
		((TextView) view.findViewById(R.id.textview_subtitle)).setText(appContext.getString(R.string.set_of, option.getValue()));

		// A null variant, or showPrice() returning false, leaves the price view as the layout
		// defines it.
		if (productVariant != null && showPrice()) {
			TextView tvPrice = (TextView) view.findViewById(R.id.textview_price);
			tvPrice.setText(productVariant.getPriceInfo().getFormattedPrice());
			tvPrice.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
