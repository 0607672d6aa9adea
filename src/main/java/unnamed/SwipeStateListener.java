/*
 * Receives the view whose swipe has opened or closed.
 */
package unnamed;

import android.view.View;

public interface SwipeStateListener {
    public void onSwipeOpened(View view);
    public void onSwipeClosed(View view);
}
