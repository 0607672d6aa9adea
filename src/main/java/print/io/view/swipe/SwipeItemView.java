/*
 * Builds a list row whose content fills the screen width and slides sideways inside a horizontal
 * scroll view to reveal edit and delete buttons on its right. The constructor sets up three paths:
 * click listeners on the buttons, a touch listener that tells taps from swipes and reports them to
 * the ItemListener, and a scroll listener that snaps the row fully open or closed when scrolling
 * ends. The touch handler and open/setOpen lock on the shared SwipeGroup and call its
 * refreshOthers with this row, so setSwipeGroup must be called before the row receives touches.
 * item and listener are read only when a click fires, so they can be replaced when the row is
 * reused.
 */
package print.io.view.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import print.io.R;

import unnamed.CloseListener;
import unnamed.SwipeGroup;
import unnamed.ViewUtils;

@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
abstract public class SwipeItemView<I, L extends SwipeItemView.ItemListener<I>> extends LinearLayout {

    // Static, so every row shares one width and one slop; -1 marks "not yet measured" and is
    // replaced on the first construction.
    private static Integer screenWidth = -1;
    private static int     touchSlop   = -1;

    protected L            listener;
    protected I            item;
    protected ViewGroup    content;

    private View           editButton;
    private View           deleteButton;

    private SwipeGroup     swipeGroup;

    // Sum of the widths of the visible buttons; it is also the content's right margin and the base
    // of the snap threshold.
    private int            buttonsWidth;
    // swiping is true from a press until the gesture ends or the row is opened or closed;
    // pressedView is the part highlighted by that press.
    private boolean        swiping     = false;
    private View           pressedView;

    private CustomHorizontalScrollView scrollView;

    public interface ItemListener<T> {

        public void attachTouchListener(View.OnTouchListener swipeTouchListener);

        public void onDeleteClick(T item);
        public void onEditClick(T item);
        public void onContentClick(T item);

    }

    public SwipeItemView(Context context) {
        this(context, null);
    }

    public SwipeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.swipe_item_view, this);

        editButton = findViewById(R.id.swipe_edit);
        deleteButton = findViewById(R.id.swipe_delete);

        content = (ViewGroup) findViewById(R.id.swipe_content);
        // Measured on the first construction only; the content is then given the full screen
        // width, so it covers the viewport and the buttons start off-screen to the right.
        if(screenWidth == -1) {
            screenWidth = ViewUtils.getScreenWidth(context);
            touchSlop = ViewUtils.dpToPx(context, 10);
        }
        ((LinearLayout.LayoutParams)content.getLayoutParams()).width = screenWidth;

        // Button widths are zero until the first layout, so the margin is computed once after it,
        // and the listener removes itself so it runs only that once.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);
                updateContentMargin();
            }
        });

        editButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onEditClick(item);
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onDeleteClick(item);
                }
            }
        });

        scrollView = (CustomHorizontalScrollView) findViewById(R.id.scrollview_container);
        // Detects taps on the content and the buttons while the scroll view handles swiping
        scrollView.setOnTouchListener(new OnTouchListener() {

            // Kept between events of one gesture; moved starts true on a press and stays true only
            // while the pointer remains within touchSlop of the press point on both axes, so at
            // release it means the gesture was a tap.
            private float startX;
            private float startY;
            private boolean moved;
            private Rect contentBounds = new Rect();
            private Rect editBounds = new Rect();
            private Rect deleteBounds = new Rect();

            @Override public boolean onTouch(View v, MotionEvent ev) {
                // Bounds are refreshed on every event in screen coordinates so they can be
                // compared with getRawX and getRawY.
                content.getGlobalVisibleRect(contentBounds);
                editButton.getGlobalVisibleRect(editBounds);
                deleteButton.getGlobalVisibleRect(deleteBounds);

                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                    synchronized(swipeGroup) {
                    switch(ev.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        if(swiping) {
                            if(moved) {
                                // Once the pointer strays past touchSlop, moved stays false for
                                // the rest of the gesture; with a slop of 30 px, a 31 px drift
                                // clears it even if the finger comes back.
                                moved &= Math.abs(ev.getRawX() - startX) <= touchSlop;
                                moved &= Math.abs(ev.getRawY() - startY) <= touchSlop;
                            }
                            if(pressedView != null) {
                                // The highlight drops as soon as the gesture turns into a swipe.
                                pressedView.setPressed(swiping && moved);
                            }
                        }
                        // During a gesture, moves return false so the scroll view performs the
                        // swipe; after a release, open or close they return true until the next
                        // press.
                        return !swiping;

                    case MotionEvent.ACTION_DOWN:
                        // refreshOthers is given this row on every press, under the group lock.
                        swipeGroup.refreshOthers(SwipeItemView.this);
                        swiping = true;
                        moved = true;
                        startX = ev.getRawX();
                        startY = ev.getRawY();

                        if(contentBounds.contains(x, y)) {
                            pressedView = content;
                        } else if(editBounds.contains(x, y)) {
                            pressedView = editButton;
                        } else if(deleteBounds.contains(x, y)) {
                            pressedView = deleteButton;
                        } else {
                            // A press outside all three areas highlights nothing; the event still
                            // reaches the scroll view, so swiping works but no tap is reported.
                            pressedView = null;
                            return false;
                        }
                        pressedView.setPressed(moved);
                        return false;

                    case MotionEvent.ACTION_UP:
                        // A click fires only if the gesture never left the slop, and it is matched
                        // against where the finger lifts, so lifting over a different part reports
                        // that part.
                        if(swiping && moved && listener != null) {
                            if(contentBounds.contains(x, y)) {
                                listener.onContentClick(item);
                            } else if(editBounds.contains(x, y)) {
                                listener.onEditClick(item);
                            } else if(deleteBounds.contains(x, y)) {
                                listener.onDeleteClick(item);
                            }
                        }
                        // no break
                    case MotionEvent.ACTION_CANCEL:
                        // Also reached by falling through from ACTION_UP, so every end of a
                        // gesture clears the highlight.
                        resetSwipe();
                        return false;
                    }
                }
                return false;
            }
        });

        scrollView.setScrollListener(new CloseListener() {

            @Override public void onClosed() {
                // Snap rule: with buttonsWidth 240 the threshold is 120, so scrollX 130 opens the
                // row and scrollX 100 closes it.
                if(scrollView.getScrollX() > buttonsWidth / 2) {
                    open();
                } else {
                    close();
                }
            }

            @Override public void onClosedWithResult(boolean scrolled) {
                if(scrolled) {
                    open();
                } else {
                    close();
                }
            }
        });

        // The row is built through setOpen(true), which also clears any gesture state.
        setOpen(true);
    }

    // Ends the current gesture and removes the highlight from whichever part was pressed.
    private void resetSwipe() {
        swiping = false;
        if(pressedView != null) {
            pressedView.setPressed(false);
            pressedView = null;
        }
    }

    private void updateContentMargin() {
        // Only shown buttons count; with edit shown at 120 px and delete gone, the total is 120.
        int buttonsWidth = 0;
        if(editButton.isShown()) {
            buttonsWidth += editButton.getWidth();
        }
        if(deleteButton.isShown()) {
            buttonsWidth += deleteButton.getWidth();
        }
        // Layout is requested only when the total changes, so repeated calls with the same
        // visibility cost nothing.
        if(this.buttonsWidth != buttonsWidth) {
            this.buttonsWidth = buttonsWidth;
            ((LinearLayout.LayoutParams)content.getLayoutParams()).rightMargin = buttonsWidth;
            scrollView.requestLayout();
        }
    }

    // Scrolls to the end to show the buttons and ends any gesture; with a group set, refreshOthers
    // gets this row first, under the group's lock.
    public void open() {
        if(swipeGroup != null) {
            synchronized(swipeGroup) {
                swipeGroup.refreshOthers(SwipeItemView.this);
                scrollView.scrollToEnd();
                resetSwipe();
            }
        } else {
            scrollView.scrollToEnd();
            resetSwipe();
        }
    }

    // Passes the flag to scrollToStart and clears gesture state, holding the group lock when a
    // group is set.
    public void setOpen(boolean open) {
        if(swipeGroup != null) {
            synchronized(swipeGroup) {
                scrollView.scrollToStart(open);
                resetSwipe();
            }
        } else {
            scrollView.scrollToStart(open);
            resetSwipe();
        }
    }

    public void close() {
        setOpen(false);
    }

    public I getItem() {
        return item;
    }

    // A visibility change alters the button total, so the margin is recomputed right away.
    public void setDeleteButtonVisibility(boolean visible) {
        ViewUtils.setVisibleOrGone(visible, deleteButton);
        updateContentMargin();
    }

    public void setEditButtonVisibility(boolean visible) {
        ViewUtils.setVisibleOrGone(visible, editButton);
        updateContentMargin();
    }

    public void setItem(I item) {
        this.item = item;
    }

    public void setItemListener(L itemListener) {
        listener = itemListener;
    }

    public void setSwipeGroup(SwipeGroup swipeGroup) {
        this.swipeGroup = swipeGroup;
    }
}
