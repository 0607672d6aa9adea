/*
 * Maps swipes on the photobook's product view to page navigation: a left swipe goes to the next
 * page, a right swipe to the previous one.
 */
package unnamed;

import print.io.ActivityCustomizePhotobook;
import print.io.view.CustomizeProductView;

public class PhotobookCustomizeListener implements CustomizeProductView.SwipeListener {

    private ActivityCustomizePhotobook activity;

    public PhotobookCustomizeListener(ActivityCustomizePhotobook activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipeLeft() {
        activity.goToNextPage();
    }

    @Override
    public void onSwipeRight() {
        activity.goToPreviousPage();
    }
}
