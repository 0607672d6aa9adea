/*
 * Shows a static how-it-works layout, reports the screen to analytics on each resume, and leaves
 * with a slide animation.
 */
package print.io;

import android.os.Bundle;
import android.view.View;

import unnamed.Analytics;

public class ActivityHowItWorks extends ActivitySideMenu {

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The transition applies to the finish that super.onBackPressed starts.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_how_it_works);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.sendScreen(this, "How It Works");
	}

}
