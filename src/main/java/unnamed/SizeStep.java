package unnamed;

import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

/**
 * Lists one product option's values vertically. It offers only values that still match some
 * variant when combined with the options already selected.
 */
public class SizeStep extends BaseStep {

	public SizeStep(StepHost context, String optionName, int titleId) {
		this(context, null, optionName, titleId);
	}
	
	public SizeStep(StepHost context, List<Option> options, String optionName, int titleId) {
		super(context, options, optionName, titleId);
	}

	private ListView optionsList;
	@Override
	public View createView(ViewGroup parent) {
		return createOptionView(parent, getTitle(), optionName);
	}
	protected View createOptionView(ViewGroup parent, Spanned title, String optionLabel) {
		View view = inflater.inflate(R.layout.item_custom_step_vertical_list, parent, false);
		((TextView)view.findViewById(R.id.textview_step_title)).setText(title);
		final List<Option> staticOptions = getSelectedOptions();

		// findByName must find the option and it must have at least one value, or the following
		// lines throw.
		ProductOption stepOption = ProductOption.findByName(productOptions, optionLabel);
		selectProductOption(stepOption);
		final List<Option> options = new ArrayList<Option>(stepOption.getValues().size());
		List<Option> validationOptions = new ArrayList<Option>(1+staticOptions.size()); 
		// Slot 0 holds the candidate value and the rest hold the current selection. Each value is
		// tested together with that selection; get(0) only seeds the slot the loop overwrites.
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
				// The choice is recorded before canSelect runs. The title becomes the SKU of the
				// first variant matching the full selection.
				context.selectOptions(SizeStep.this, options.get(position));
				if(canSelect(options.get(position))) {
					List<ProductVariant> variants = ProductVariant.filterProductVariants(productVariants, getCurrentSelection());
					if(ViewUtils.isNotEmpty(variants))
						context.setTitle(variants.get(0).getSku());
				}
			}
		});
		return view;
	}
	@Override
	public void onShown(boolean shown) {
		// With a single entry, and canSelect with no options returning false, the list moves to
		// that entry after 300 ms.
		if(shown && optionsList.getAdapter().getCount()==1) {
			if(!canSelect(Option.NULL_ARRAY)) 
			optionsList.postDelayed(new Runnable() {
				@Override
				public void run() {
					optionsList.setSelection(0);
				}
			}, 300);
		}
	}
}
