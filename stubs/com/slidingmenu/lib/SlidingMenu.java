// Stands in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu), which no registry serves as a usable jar.
// Called members only: a menu view behind the content, shown by sliding the content aside (left or right),
// toggle / showContent, behind offset, touch modes and the closed listener.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Width of the content edge (px) that starts a drag in TOUCHMODE_MARGIN. */
	private static final int MARGIN_WIDTH = 48;
	/** Horizontal distance (px) a drag must cover to open or close the menu. */
	private static final int DRAG_THRESHOLD = 60;

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int mode = LEFT;
	private int behindOffset;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;
	private boolean menuShowing;
	private OnClosedListener onClosedListener;
	private float downX;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		above.setClickable(true);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(above, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		updateBehindLayout();
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Only LEFT and RIGHT are taken here; the library also accepts LEFT_RIGHT, a menu on each
	 * side, which throws in this stub.
	 */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
		}
		this.mode = mode;
		updateBehindLayout();
		updateContentPosition();
	}

	/** The part of the content (px) that stays visible while the menu is open. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		updateBehindLayout();
		updateContentPosition();
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setTouchModeBehind(int touchMode) {
		touchModeBehind = touchMode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	/**
	 * Private in this stub though public in the library, and the animate flag is ignored: the
	 * content jumps aside at once instead of scrolling there.
	 */
	private void showMenu(boolean animate) {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		updateContentPosition();
	}

	public void showContent() {
		showContent(true);
	}

	/**
	 * The animate flag is ignored here too, so the closed listener fires at once, where the
	 * library calls it only when its closing scroll has ended.
	 */
	public void showContent(boolean animate) {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		updateContentPosition();
		behind.setVisibility(View.INVISIBLE);
		if (onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateContentPosition();
	}

	private void updateBehindLayout() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) behind.getLayoutParams();
		params.leftMargin = mode == RIGHT ? behindOffset : 0;
		params.rightMargin = mode == LEFT ? behindOffset : 0;
		behind.setLayoutParams(params);
	}

	private void updateContentPosition() {
		float shift = 0;
		if (menuShowing) {
			int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
			shift = Math.max(0, width - behindOffset);
			if (mode == RIGHT) {
				shift = -shift;
			}
		}
		above.setTranslationX(shift);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!slidingEnabled) {
			return false;
		}
		int touchMode = menuShowing ? touchModeBehind : touchModeAbove;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragging = false;
			// A touch on the content that is still visible beside the open menu closes the menu.
			if (menuShowing && isOnContent(event.getX())) {
				return true;
			}
			dragging = touchMode != TOUCHMODE_NONE && (menuShowing || touchMode == TOUCHMODE_FULLSCREEN || isOnMargin(event.getX()));
			return false;
		case MotionEvent.ACTION_MOVE:
			return dragging && Math.abs(event.getX() - downX) > DRAG_THRESHOLD;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
			float dx = event.getX() - downX;
			boolean towardsMenu = mode == LEFT ? dx > DRAG_THRESHOLD : dx < -DRAG_THRESHOLD;
			boolean towardsContent = mode == LEFT ? dx < -DRAG_THRESHOLD : dx > DRAG_THRESHOLD;
			if (menuShowing && (towardsContent || (action == MotionEvent.ACTION_UP && isOnContent(event.getX()) && Math.abs(dx) <= DRAG_THRESHOLD))) {
				showContent();
			} else if (!menuShowing && dragging && towardsMenu) {
				showMenu(true);
			}
		}
		return true;
	}

	private boolean isOnContent(float x) {
		int width = getWidth();
		return mode == LEFT ? x >= width - behindOffset : x <= behindOffset;
	}

	private boolean isOnMargin(float x) {
		int width = getWidth();
		return mode == LEFT ? x <= MARGIN_WIDTH : x >= width - MARGIN_WIDTH;
	}
}
