/*
 * Builds a horizontal list step for choosing a product build option for the front or the back
 * side. createView inflates one item per build option, with a leading solid-background item on the
 * back side. The matching click listener highlights the tapped item and reports its name through
 * host.selectItem. It then calls host.onComplete once the number of selected values equals the
 * host's option count. onShown taps the item automatically when the list has exactly one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.Option;
import print.io.imageloader.MyImageView;

class OptionListStep implements OptionStep {

	/**
	 * Counts the views added by createStepView. It is never reset, so repeated createView calls
	 * keep adding to it.
	 */
	private int childCount;
	private View firstView;
	private List<ProductBuildOption> buildOptions;
	private boolean frontSide;
	private int thumbnailSize;
	private Context context;
	/**
	 * Each listener keeps its own selectedView, so the front and back highlights are tracked
	 * separately. The view tag holds the build option index.
	 */
	private View.OnClickListener frontClickListener = new View.OnClickListener() {
		
		private View selectedView;
		@Override
		public void onClick(View view) {
			if(selectedView!=null) 
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			selectedView = view;
			ViewUtils.setBackgroundResourceKeepPadding(view, R.drawable.bg_selection_global);

			int selectedIndex = (Integer) view.getTag();
			host.selectItem(OptionListStep.this, buildOptions.get(selectedIndex).getName());
			if(host.getSelectedValues().size()==host.getOptionCount())
				host.onComplete();
		}
	};
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		
		private View selectedView;
		@Override
		public void onClick(View view) {
			if(selectedView!=null) 
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			selectedView = view;
			ViewUtils.setBackgroundResourceKeepPadding(view, R.drawable.bg_selection_global);

			int selectedIndex = (Integer) view.getTag();
			// The solid item carries tag -1 and selects the empty string instead of a build option
			// name.
			if(selectedIndex>=0)
				host.selectItem(OptionListStep.this, buildOptions.get(selectedIndex).getName());
			else
				host.selectItem(OptionListStep.this, "");
			if(host.getSelectedValues().size()==host.getOptionCount())
				host.onComplete();
		}
	};

	private LayoutInflater inflater;
	
	public OptionListStep(StepHost host, boolean frontSide) {
		this.host = host;
		this.context = host.getFragmentActivity();
		this.buildOptions = host.getBuildOptions();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Thumbnails are loaded at a quarter of the screen width.
		thumbnailSize = ViewUtils.getScreenWidth(context)/4;
		this.frontSide = frontSide;
	}

	private StepHost host;
	
	/**
	 * addSolid puts the solid item first, so it becomes firstView, and tag -1 comes before the
	 * indexes 0..n-1.
	 */
	private View createStepView(ViewGroup parent, Spanned title, View.OnClickListener clickListener, boolean addSolid) {
		View view = inflater.inflate(R.layout.item_custom_step_horizontal_list, parent, false);
		((TextView)view.findViewById(R.id.textview_step_title)).setText(title);
		LinearLayout scrollContainer = (LinearLayout)view.findViewById(R.id.linearlayout_step_content);
		if(addSolid) {
			View solidView = inflater.inflate(R.layout.item_custom_steps_throw_pillow_layout, scrollContainer, false);
			solidView.findViewById(R.id.progress).setVisibility(View.GONE);
			((ImageView)solidView.findViewById(R.id.imageview_phone_case)).setImageResource(R.drawable.throw_pillow_solid);
			((TextView)solidView.findViewById(R.id.textview_phone_photos_count)).setText(R.string.solid_background);
			solidView.setTag(-1);
			solidView.setOnClickListener(clickListener);
			scrollContainer.addView(solidView);
			childCount++;
			if(firstView==null) firstView = solidView;
		}
		for(int i=0; i< buildOptions.size(); i++) {
			View buildOptionView = inflater.inflate(R.layout.item_custom_steps_throw_pillow_layout,scrollContainer, false);
			MyImageView imageView      = (MyImageView)buildOptionView.findViewById(R.id.imageview_phone_case);
			TextView    photosCountView= (TextView)buildOptionView.findViewById(R.id.textview_phone_photos_count);
			imageView.setLoadingView(buildOptionView.findViewById(R.id.progress));
			ImageLoader.load(context, buildOptions.get(i).getImageUrl(), imageView, R.drawable.placeholder_three_dots, thumbnailSize, null);
			// The photo count comes from the first space response only, so every build option
			// needs at least one.
			int photosCount = buildOptions.get(i).getSpaceResponses().get(0).getImageLayersCount();
			photosCountView.setText(context.getResources().getQuantityString(R.plurals.Photos, photosCount, photosCount));
			buildOptionView.setTag(i);
			buildOptionView.setOnClickListener(clickListener);
			scrollContainer.addView(buildOptionView);
			childCount++;
			if(firstView==null) firstView = buildOptionView;
		}
		return view;
	}

	@Override
	public View createView(ViewGroup parent) {
		// Titles show the 1-based step position taken from host.getStepIndex.
		if(frontSide) return createStepView(parent
			, Html.fromHtml(context.getString(R.string.step_choose_front_side_template, 1+host.getStepIndex(this))), frontClickListener, false);
		return createStepView(parent
			, Html.fromHtml(context.getString(R.string.step_choose_back_side_template, 1+host.getStepIndex(this))), backClickListener, true);
	}

	@Override
	public void onShown(boolean shown) {
		// Because the solid item counts, the back side reaches 1 only when there are no build
		// options; with one build option it has 2 items and nothing is auto-selected. The
		// simulated tap runs 300 ms later through the same listener.
		if(shown && childCount==1) {
			firstView.postDelayed(new Runnable() {
				@Override
				public void run() {
					(frontSide? frontClickListener : backClickListener).onClick(firstView);
				}
			}, 300);
		}
	}

	/**
	 * A layout step has no product option value to preselect.
	 */
	@Override
	public Option findOnlyValidOption(List<Option> selectedOptions) {
		return null;
	}

	@Override
	public Option getDefaultOption() {
		return null;
	}

}
