// Stands in for the SlidingMenu library's SlidingFragmentActivity (com.slidingmenu.lib.app), which no registry
// serves as a usable jar. Called members only: a FragmentActivity whose content sits above a SlidingMenu.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		// The layout params are dropped in this stub; the library passes them on together with the
		// content view.
		getSlidingMenu().setContent(view);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
	}

	/** The action bar slides with the content or stays put: nothing to do, no action bar is used. */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showContent(boolean animate) {
		getSlidingMenu().showContent(animate);
	}
}
