/*
 * A horizontal scroll view that reports flings and the end of a scroll to a CloseListener, and
 * offers scrolls to either end on request. A GestureDetector, fed from both touch entry points,
 * sorts flings into a direction and records that a scroll happened. onTouchEvent reports that end
 * on up or cancel. The scroll jobs are kept as fields, so each request removes any pending ones
 * before posting and only the latest request runs.
 */
package print.io.view.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import unnamed.CloseListener;

@SuppressLint({ "ClickableViewAccessibility", "InlinedApi" })
public class CustomHorizontalScrollView extends HorizontalScrollView {

	class GestureListener extends SimpleOnGestureListener {

		/**
		 * onFling uses this in place of its first event when that event is null.
		 */
		private MotionEvent downEvent = null;

		@Override
		public boolean onDown(MotionEvent e) {
			downEvent = e;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null) {
				e1 = downEvent;
			}
			if (e1 != null && e2 != null) {
				// A leftward fling needs more than 5 px of travel and a velocity below -300. For
				// example, x going from 200 to 100 at -800 gives notifyFling(true). The mirror
				// case gives false.
				if ((e1.getX() - e2.getX()) > 5 && velocityX < -300) {
					notifyFling(true);
					return true;
				}
				if ((e2.getX() - e1.getX()) > 5 && velocityX > 300) {
					notifyFling(false);
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// This is set by any scroll and cleared in onTouchEvent, so each scrolled gesture
			// reports its end once.
			scrolled = true;
			// Returns true only for mostly vertical moves. For example, distanceY 40 against
			// distanceX 10 gives 40 > 30, which is true.
			return Math.abs(distanceY) > 3 * Math.abs(distanceX);
		}
	}

	private GestureDetector gestureDetector;
	private CloseListener scrollListener;
	private boolean scrolled = false;
	private Runnable smoothScrollToEnd;
	private Runnable smoothScrollToStart;
	private Runnable jumpToStart;

	public CustomHorizontalScrollView(Context context) {
		this(context, null);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.horizontalScrollViewStyle);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, new GestureListener());

		setFadingEdgeLength(0);

		smoothScrollToStart = new Runnable() {

			@Override
			public void run() {
				smoothScrollTo(0, 0);
			}
		};
		jumpToStart = new Runnable() {

			@Override
			public void run() {
				scrollTo(0, 0);
			}
		};
		smoothScrollToEnd = new Runnable() {

			@Override
			public void run() {
				// The target is the view width; HorizontalScrollView clamps it to its maximum
				// scroll.
				smoothScrollTo(getWidth(), 0);
			}
		};
	}

	private void notifyScrollEnd() {
		if (scrollListener != null) {
			scrollListener.onClosed();
		}
	}

	private void notifyFling(boolean next) {
		if (scrollListener != null) {
			scrollListener.onClosedWithResult(next);
		}
	}

	public void scrollToEnd() {
		if (getScrollX() != getWidth()) {
			synchronized(this) {
				removeCallbacks(smoothScrollToEnd);
				removeCallbacks(smoothScrollToStart);
				removeCallbacks(jumpToStart);
				post(smoothScrollToEnd);
			}
		}
	}

	public void scrollToStart(boolean jump) {
		if (getScrollX() != 0) {
			removeCallbacks(smoothScrollToEnd);
			removeCallbacks(smoothScrollToStart);
			removeCallbacks(jumpToStart);
			if (!jump) {
				post(smoothScrollToStart);
			} else {
				// A view that is not attached has no handler, so post queues the jump. Otherwise
				// postAtFrontOfQueue runs it before other pending messages.
				if (getHandler() == null) {
					post(jumpToStart);
				} else {
					getHandler().postAtFrontOfQueue(jumpToStart);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Because of short-circuiting, the detector sees an intercepted event only when the
		// superclass chose to intercept it.
		if (super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolled) {
				scrolled = false;
				notifyScrollEnd();
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	public void setScrollListener(CloseListener listener) {
		scrollListener = listener;
	}

}
