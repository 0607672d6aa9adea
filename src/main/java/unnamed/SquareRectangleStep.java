/*
 * Builds the size step for a product sold in sets. The "Size" values are split into a squares
 * section and a rectangles section. Within each section, one tappable item is added for each size
 * and "Set Count" pair that matches at least one product variant. Each item is tagged with the SKU
 * of the first matching variant. The click listener uses that tag to highlight the item and report
 * the SKU to the host through setTitle, after an optional photo-count message.
 */
package unnamed;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.PIO;
import print.io.R;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;

class SquareRectangleStep extends BaseStep {

	public SquareRectangleStep(StepHost viewProductSelection, List<Option> vp) {
		super(viewProductSelection, vp);
	}

	/**
	 * Holds the selection across clicks: the previously highlighted view is made transparent when
	 * another item is picked, and selectedSku is read later by the dialog callback.
	 */
	private View.OnClickListener optionClickListener = new View.OnClickListener() {
		private String selectedSku;
		private View selectedView;

		private ResultDialogs.ResultListener photoSourceCallback = new ResultDialogs.ResultListener() {
			@Override
			public void onDismissed(boolean backPressed) {
				// Dismissing with back leaves the selection unreported, so the host title only
				// changes on a confirmed dismissal.
				if (!backPressed)
					context.setTitle(selectedSku);
			}
		};

		@Override
		public void onClick(View v) {
			ViewUtils.setBackgroundResourceKeepPadding(v, R.drawable.bg_selection_global);
			if (selectedView != null && selectedView != v)
				selectedView.setBackgroundColor(Color.TRANSPARENT);

			selectedView = v;
			selectedSku = (String) v.getTag();

			// When photo sources are enabled, the SKU is sent only after the user has seen how
			// many images that variant takes. Otherwise it is sent at once.
			boolean goToPhotoSource = PIO.getConfig().isPhotosourcesDisabled() == false;
			if (goToPhotoSource) {
				ProductVariant targetVariant = ProductVariant.findBySku(productVariants, selectedSku);

				String message1 = appContext.getString(R.string.number_photo_info, context.getProduct().getName(), Integer.toString(targetVariant.getMaxImages()));
				String message2 = appContext.getString(R.string.number_prints_info_pt2, targetVariant.getMaxImages());
				DialogUtils.showMessage(context.getFragmentActivity(), message1, message2, photoSourceCallback);

			} else {
				context.setTitle(selectedSku);
			}
		}
	};

	@Override
	public View createView(ViewGroup container) {
		View result = inflater.inflate(R.layout.item_custom_step_section, container, false);

		// The step index is zero-based, so it is shifted by one for display, and the title string
		// is rendered as HTML.
		String title = appContext.getString(R.string.step_choose_size_and_set, 1 + context.getStepIndex(this));
		((TextView) result.findViewById(R.id.textview_step_title)).setText(Html.fromHtml(title));

		LinearLayout container2 = (LinearLayout) result.findViewById(R.id.linearlayout_step_content);

		ProductOption size = ProductOption.findByName(productOptions, "Size");

		ProductOption optionSquares = new ProductOption(appContext.getString(R.string.squares), new ArrayList<Option>());
		ProductOption optionRectangles = new ProductOption(appContext.getString(R.string.rectangles), new ArrayList<Option>());

		for (Option opt : size.getValues()) {
			// Values must start with a "WxH" token before the first space. For example, "8x8 in"
			// splits into 8 and 8 and is filed as a square, while "4x6" is a rectangle.
			String[] parts = opt.getValue().split(" ")[0].split("x");
			if (parts[0].equals(parts[1])) {
				optionSquares.getValues().add(opt);
			} else {
				optionRectangles.getValues().add(opt);
			}
		}

		container2.addView(createOptionSection(container2, optionSquares));
		container2.addView(createOptionSection(container2, optionRectangles));

		return result;
	}

	private View createOptionSection(ViewGroup container, ProductOption section) {
		View view = inflater.inflate(R.layout.item_custom_step_section_options, container, false);

		TextView textViewSectionTitle = (TextView) view.findViewById(R.id.textview_section_title);
		textViewSectionTitle.setText(section.getName());

		LinearLayout llSectionOptions = (LinearLayout) view.findViewById(R.id.linearlayout_section_options);
		ProductOption setCount = ProductOption.findByName(productOptions, "Set Count");
		// The list is reused for each size. Slot 0 holds the size, and slot 1 is overwritten with
		// each set count before filtering.
		List<Option> searchCriteria = new ArrayList<Option>(2);

		for (Option opt : section.getValues()) {
			searchCriteria.clear();
			searchCriteria.add(opt);
			searchCriteria.add(opt); // placeholder for set count

			for (Option counts : setCount.getValues()) {
				searchCriteria.set(1, counts);
				List<ProductVariant> filteredVariants = ProductVariant.filterProductVariants(productVariants, searchCriteria);

				// Size and count pairs with no matching variant are skipped, so a section can end
				// up with no items.
				if (ViewUtils.isNotEmpty(filteredVariants)) {
					View optionView = createOptionItem(llSectionOptions, counts, opt, filteredVariants.get(0));
					optionView.setTag(filteredVariants.get(0).getSku());
					optionView.setOnClickListener(optionClickListener);

					llSectionOptions.addView(optionView);
				}
			}
		}

		return view;
	}

	/**
	 * The image and title come from the size option, and the subtitle comes from the set count.
	 * The price comes from the given variant and is shown only when a variant is passed and
	 * showPrice() allows it.
	 */
	protected View createOptionItem(ViewGroup container, Option groupOption, Option option, ProductVariant pv) {
		View view = inflater.inflate(R.layout.item_custom_step_list_item_square_subtitle, container, false);

		MyImageView imageView = (MyImageView) view.findViewById(R.id.imageview_image);
		ImageLoader.load(appContext, option.getImageUrl(), imageView, R.drawable.placeholder_three_dots, imageSize, null);

		TextView textViewTitle = (TextView) view.findViewById(R.id.textview_title);
		textViewTitle.setText(option.getValue());

		TextView textViewSubtitle = (TextView) view.findViewById(R.id.textview_subtitle);
		textViewSubtitle.setText(appContext.getString(R.string.set_of, groupOption.getValue()));

		if (pv != null && showPrice()) {
			TextView textViewPrice = (TextView) view.findViewById(R.id.textview_price);
			textViewPrice.setText(pv.getPriceInfo().getFormattedPrice());
			textViewPrice.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onShown(boolean firstTime) {

	}

}
