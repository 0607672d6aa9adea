/*
 * Fabric step that shows a scrolling tip under itself the first time it is shown as mandatory. The
 * tip is positioned after layout and fades out when an option is clicked.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class PillowFabricStep extends HorizontalOptionStep {
	/**
	 * Field initializers run after the super constructor and before this constructor's body, so
	 * this keeps the inherited listener that the wrapper below delegates to.
	 */
	private View.OnClickListener clickListener2 = clickListener;
	private RelativeLayout tooltipView;
	
	public PillowFabricStep(StepHost input,List<Option> options) {
		super(input,options,"Fabric",R.string.step_choose_pillow_fabric);
		this.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.fadeOut(appContext, tooltipView);
				clickListener2.onClick(v);
			}
		};
	}
	
	@Override
	public void onShown(boolean mandatory) {
		super.onShown(mandatory);
		// The null check keeps the tooltip from being inflated more than once.
		if(mandatory && tooltipView == null) {
			final View view = inflater.inflate(R.layout.item_tooltip_balloon_up, context.getContainer());
			tooltipView = (RelativeLayout)view.findViewById(R.id.relativelayout_tooltip);
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					// Removed at once so the positioning runs on the first layout pass only.
					ViewUtils.removeLayoutListener(view, this);
					int[] loc = new int[2];
					View stepView = context.getStepView(PillowFabricStep.this);
					stepView.getLocationOnScreen(loc);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltipView.getLayoutParams();
					// Places the tip 10 px above the step view's bottom edge, e.g. top 400 and
					// height 200 give 590.
					params.topMargin = loc[1] + stepView.getHeight() + -10;
					// Centers the tip horizontally, e.g. a 1080 px screen and a 300 px tip give
					// 390.
					params.leftMargin = ViewUtils.getScreenWidth(appContext) / 2 - tooltipView.getWidth() / 2 ;
					((TextView)tooltipView.findViewById(R.id.textview_tooltip)).setText(R.string.tip_scroll_vertically_when_step_appears);
					ViewUtils.fadeIn(appContext, tooltipView);
				}
			});
		}
	}
}
