/*
 * Receives the result of the preview ThumbnailTask started by ProductDetailsV2ImageClickListener.
 * The task hands a bitmap in through setBitmap and reads it back through getBitmap. On success a
 * reloader is posted to the UI thread so the open dialog shows the new thumbnail file.
 */
package print.io;

import unnamed.RecyclableBitmapDrawable;
import unnamed.ThumbnailTask;
import unnamed.ViewUtils;

class ProductDetailsV2PreviewThumbnailCallback implements ThumbnailTask.Callback {

    /**
     * Holds the bitmap passed to setBitmap until the task ends; both outcomes recycle it and clear
     * the reference.
     */
    RecyclableBitmapDrawable pendingResult;

    /**
     * The click listener whose dialog is reloaded; its activity supplies the UI thread.
     */
    final ProductDetailsV2ImageClickListener owner;

    ProductDetailsV2PreviewThumbnailCallback(ProductDetailsV2ImageClickListener owner) {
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
        owner.activity.runOnUiThread(new ProductDetailsV2PreviewReloader(this));
    }
}
