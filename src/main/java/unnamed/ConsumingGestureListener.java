/*
 * Gesture listener that returns true from onScroll and onFling, so every scroll and fling is
 * reported as handled; other callbacks keep SimpleOnGestureListener's defaults.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class ConsumingGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

}
