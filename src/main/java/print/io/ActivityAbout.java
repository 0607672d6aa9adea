/*
 * Shows the about screen, reports it to analytics on each resume, and plays the slide-right
 * transition when the user leaves with the back key or the back button.
 */
package print.io;

import android.os.Bundle;
import android.view.View;

import unnamed.Analytics;

public class ActivityAbout extends ActivitySideMenu {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	public void onClickBack(View v) {
		onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.sendScreen(this, "About");
	}
}
