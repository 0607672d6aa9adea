package print.io;

import unnamed.RecyclableBitmapDrawable;
import unnamed.ThumbnailTask;
import unnamed.ViewUtils;

class ActivityProductDetailsV2$4$1 implements ThumbnailTask.Callback {

    /**
     * Holds the bitmap passed to setBitmap until the task ends; both outcomes recycle it and clear
     * the reference.
     */
    RecyclableBitmapDrawable pendingResult;

    final ActivityProductDetailsV2$4 owner;

    ActivityProductDetailsV2$4$1(ActivityProductDetailsV2$4 owner) {
        this.owner = owner;
    }

    @Override
    public RecyclableBitmapDrawable getBitmap() {
        return pendingResult;
    }

    @Override
    public void onFailed(int index) {
        ViewUtils.recycleHeldBitmap(pendingResult);
        pendingResult = null;
    }

    @Override
    public void setBitmap(RecyclableBitmapDrawable bitmap) {
        pendingResult = bitmap;
    }

    @Override
    public void onSuccess(int index) {
        ViewUtils.recycleHeldBitmap(pendingResult);
        pendingResult = null;

        // The thumbnail task runs on its own thread, so UI work is posted to the main thread.
        owner.activity.runOnUiThread(new ActivityProductDetailsV2$4$1$1(this));
    }
}
