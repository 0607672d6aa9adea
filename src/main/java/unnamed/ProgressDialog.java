/*
 * Full-window dialog with an animated progress bar and an optional message line, which starts with
 * a default text.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import print.io.R;

public class ProgressDialog extends Dialog { 
	private TextView messageView;

	public ProgressDialog(Context context, boolean solidBackground) { 
		// A solid background selects the fullscreen translucent theme, otherwise the translucent
		// no-title theme.
		super(context,solidBackground ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.progress_layout);
		ProgressBar bar = (ProgressBar)findViewById(R.id.progressbar_load);
		bar.setIndeterminateDrawable(context.getResources().getDrawable(R.anim.progress_anim_multicolor));
		messageView = (TextView)findViewById(R.id.textview_progress_text_2);
		setMessage(context.getString(R.string.progress_text_pt2));
		
		// In landscape, the content is as wide as the screen height minus 30 dp on each side. For
		// example, a 720 px height at density 3 gives 720 - 180 = 540 px.
		int orientation = context.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout content = (LinearLayout)findViewById(R.id.progress_dialog_content);
			ViewGroup.LayoutParams params = content.getLayoutParams();
			int padding = ViewUtils.dpToPx(context, 30);
			int height = ViewUtils.getScreenHeight(context); 
			params.width = height - (2 * padding);
			content.setLayoutParams(params);
		}
	} 

	public void resetMessage() {
		setMessage(getContext().getString(R.string.progress_text_pt2));
	}
	
	public void setMessage(String message) {
		messageView.setText(message);
		// An empty message collapses the line with GONE rather than leaving a blank gap.
		ViewUtils.setVisibleOrGone(StringUtils.isNotEmpty(message),messageView);
	}
}
