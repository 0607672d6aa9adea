/*
 * A swipeable list row. A horizontal scroll container holds a delete button and a content pane
 * that is as wide as the screen. Scrolling to the end pushes the button off screen, and scrolling
 * to the start brings it back. A touch listener on the container turns taps into press
 * highlighting and into onContentClick or onDelete calls on the item listener, while a move past a
 * small threshold cancels the tap. Subclasses inflate their own views into contentView. open and
 * close post scrolls and set the animating flag, which blocks content taps while the row is
 * closed.
 */
package print.io.view.deletablelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import print.io.R;
import print.io.view.swipe.CustomHorizontalScrollView;

import unnamed.ViewUtils;

@SuppressLint({"NewApi", "ClickableViewAccessibility"})
abstract public class DeletableItemView<I, IL extends DeletableItemView.ItemListener<I>> extends LinearLayout {

	// onDelete comes from the delete button's click listener or from a tap released over the
	// button. onContentClick comes only from a tap released over the content pane while not
	// animating.
	public static interface ItemListener<I> {
		public void onDelete(I item);
		public void onContentClick(I item);
	}

	protected ViewGroup contentView;
	protected I item;
	protected IL itemListener;

	// The swipe threshold is measured once per process and shared by every row; the screen width
	// is measured again by each row as it is built.
	private static Integer contentWidth = -1;
	private static int swipeThreshold = -1;

	private View deleteButton;
	private CustomHorizontalScrollView scrollView;
	// The view highlighted by the current touch: contentView, deleteButton or null. clearPressed
	// resets it.
	private View pressedView;

	// The left margin last applied to contentView. It is the delete button's width while that
	// button is shown, else 0.
	private int margin;
	// close sets this and open clears it. While it is true, a touch on the content pane neither
	// highlights it nor fires onContentClick.
	private boolean animating;

	public DeletableItemView(Context context) {
		this(context, null);
	}

	public DeletableItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeletableItemView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(getContext(), R.layout.deletable_item_view, this);
		deleteButton = findViewById(R.id.swipe_delete);
		contentView = (ViewGroup)findViewById(R.id.swipe_content);

		// The first constructed view fills the threshold, every view measures the screen width; the
		// content pane is then sized to the full screen width so the delete button, under its left
		// margin, can be scrolled off screen to the left.
		if (swipeThreshold == -1) {
			swipeThreshold = ViewUtils.dpToPx(context, 10);
		}
		contentWidth = ViewUtils.getScreenWidth(context);
		((LayoutParams)contentView.getLayoutParams()).width = contentWidth;

		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemListener != null) {
					itemListener.onDelete(item);
				}
			}
		});

		scrollView = (CustomHorizontalScrollView)findViewById(R.id.scrollview_container);

		scrollView.setOnTouchListener(new OnTouchListener() {

			private Rect containerBounds = new Rect();
			private Rect buttonBounds = new Rect();
			private boolean pressing;
			private float downX;
			private float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Bounds are read again on every event, in screen coordinates, so they match
				// getRawX and getRawY after the row has scrolled.
				contentView.getGlobalVisibleRect(containerBounds);
				deleteButton.getGlobalVisibleRect(buttonBounds);
				int x = (int)event.getRawX();
				int y = (int)event.getRawY();
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pressing = true;
					downX = event.getRawX();
					downY = event.getRawY();
					// The content pane is tested first, then the button. A down outside both
					// highlights nothing.
					if (containerBounds.contains(x, y)) {
						if (!animating) {
							pressedView = contentView;
						} else {
							break;
						}
					} else if (buttonBounds.contains(x, y)) {
						pressedView = deleteButton;
					} else {
						pressedView = null;
						break;
					}
					pressedView.setPressed(pressing);
					break;
				case MotionEvent.ACTION_UP:
					// pressing is false once a move passed the threshold, so a swipe never fires a
					// callback. The release point is tested again, so lifting outside both views
					// does nothing.
					if (pressing && itemListener != null) {
						if (containerBounds.contains(x, y)) {
							if (!animating) {
								itemListener.onContentClick(item);
							}
						} else if (buttonBounds.contains(x, y)) {
							itemListener.onDelete(item);
						}
					}
					// fall through to clear the pressed state
				case MotionEvent.ACTION_CANCEL:
					clearPressed();
					// Returning false lets the scroll view's own onTouchEvent see the up or
					// cancel.
					return false;
				case MotionEvent.ACTION_MOVE:
					if (pressing) {
						// &= means that once a drift exceeds the threshold, pressing stays false
						// until the next down. With a 30 px threshold, a drift of 31 px in x ends
						// the tap.
						pressing &= Math.abs(event.getRawX() - downX) <= swipeThreshold;
						pressing &= Math.abs(event.getRawY() - downY) <= swipeThreshold;
					}
					if (pressedView != null) {
						pressedView.setPressed(pressing);
					}
					// Returning true consumes the move, so the scroll view's onTouchEvent is not
					// called for it.
					return true;
				}
				return false;
			}
		});

		addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The listener removes itself, so only the first layout opens the row and sets the
				// margin, once sizes are known.
				removeOnLayoutChangeListener(this);
				open(true);
				// This runs right away, using the button width from the layout just done, while
				// open is posted to run later.
				updateMargin();
			}
		});
	}

	private void clearPressed() {
		if (pressedView != null) {
			pressedView.setPressed(false);
			pressedView = null;
		}
	}

	private void updateMargin() {
		// isShown is false if the button or any ancestor is not visible, which gives a margin of
		// 0.
		setMargin(deleteButton.isShown() ? deleteButton.getWidth() : 0);
	}

	public void close(final boolean animate) {
		post(new Runnable() {

			@Override
			public void run() {
				animating = true;
				// True for animate makes the scroll view jump instead of smooth scrolling.
				scrollView.scrollToStart(animate);
				clearPressed();
			}
		});
	}

	public void open(final boolean animate) {
		post(new Runnable() {

			@Override
			public void run() {
				animating = false;
				// The animate argument is not used here; scrollToEnd always smooth scrolls.
				scrollView.scrollToEnd();
				clearPressed();
			}
		});
	}

	public I getItem() {
		return item;
	}

	public int getMargin() {
		return margin;
	}

	public void setDeleteButtonVisibility(boolean visible) {
		ViewUtils.setVisibleOrGone(visible, deleteButton);
		updateMargin();
	}

	public void setItem(I item) {
		this.item = item;
	}

	public void setItemListener(IL itemListener) {
		this.itemListener = itemListener;
	}

	public void setMargin(int margin) {
		// Only the layout params field changes, so the new margin shows on the next layout pass.
		if (this.margin != margin) {
			this.margin = margin;
			((LayoutParams)contentView.getLayoutParams()).leftMargin = this.margin;
		}
	}
}
