/*
 * attach registers a global layout listener on the first child of the activity's content frame. On
 * each layout pass the listener measures the window's visible frame and sets that height on the
 * child. The listener holds the only reference to the instance.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * With the status bar hidden (full screen) the window is not resized for the soft keyboard, so
 * the screen's content view is given the visible height itself whenever that height changes.
 */
public class ContentHeightAdjuster {

	private final View content;
	private int usableHeight;

	private ContentHeightAdjuster(Activity activity) {
		FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
		content = frame.getChildAt(0);
		// An empty content frame leaves nothing to resize, so no listener is added.
		if (content != null) {
			content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					adjustHeight();
				}
			});
		}
	}

	public static void attach(Activity activity) {
		new ContentHeightAdjuster(activity);
	}

	private void adjustHeight() {
		Rect visible = new Rect();
		content.getWindowVisibleDisplayFrame(visible);
		int height = visible.bottom - visible.top;
		// Setting the height triggers another layout pass, and comparing with the stored height
		// ends that loop. For example, a visible height dropping from 1920 to 1120 when the
		// keyboard opens sets 1120 once, and the next pass sees no change.
		if (height > 0 && height != usableHeight) {
			ViewGroup.LayoutParams params = content.getLayoutParams();
			params.height = height;
			content.requestLayout();
			usableHeight = height;
		}
	}
}
