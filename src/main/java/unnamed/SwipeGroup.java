/*
 * Keeps a set of registered swipe items so they can be opened or closed together. refreshOthers
 * closes every item except the current one and re-lays that one out. A shared touch listener
 * closes all items when a press lands outside every registered item.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;

import print.io.view.swipe.SwipeItemView;

@SuppressLint("UseSparseArrays")
public class SwipeGroup {
    /**
     * Stored in a set, so registering the same item twice has no effect; items are never removed.
     */
    private HashSet<SwipeItemView<?, ?>> swipeItems = new HashSet<SwipeItemView<?, ?>>();
    
    public void closeAll() {
        setAllOpen(false);
    }
    
    public void register(SwipeItemView<?, ?> item) {
        swipeItems.add(item);
    }
    
    public void setAllOpen(boolean open) {
        synchronized (this) {
            for (SwipeItemView<?, ?> item : swipeItems) {
                item.setOpen(open);
            }
        }
    }
    
    private View.OnTouchListener outsideTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Screen coordinates from getRawX and getRawY are tested against each item.
                float x = event.getRawX();
                float y = event.getRawY();
                boolean touchedInsideSwipeItem = false;
                
                for (SwipeItemView<?, ?> item : swipeItems) {
                    if (ViewUtils.isPointInView(x, y, item)) {
                        touchedInsideSwipeItem = true;
                        break;
                    }
                }
                
                if (!touchedInsideSwipeItem) {
                    closeAll();
                }
            }
            
            // Always returns false, so the touch still reaches the view's own handling after the
            // check.
            return false;
        }
    };
    
    public View.OnTouchListener getOutsideTouchListener() {
        return outsideTouchListener;
    }
    
    /**
     * The current item is re-laid out rather than closed, so it keeps its open state.
     */
    public void refreshOthers(SwipeItemView<?, ?> currentItem) {
        synchronized (this) {
            for (SwipeItemView<?, ?> item : swipeItems) {
                if (item != currentItem) {
                    item.close();
                } else {
                    item.requestLayout();
                }
            }
        }
    }
}
