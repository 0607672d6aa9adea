/*
 * Posted to the main thread by ProductDetailsV2PreviewThumbnailCallback after the preview
 * thumbnail is made. It reaches the click listener through the callback's owner to refresh the
 * dialog.
 */
package print.io;

class ProductDetailsV2PreviewReloader implements Runnable {

    final ProductDetailsV2PreviewThumbnailCallback owner;

    ProductDetailsV2PreviewReloader(ProductDetailsV2PreviewThumbnailCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The preview thumbnail file now exists, so an open preview dialog reloads its pages and
        // page 0 shows it.
        if (owner.owner.imagePreviewDialog != null) {
            owner.owner.imagePreviewDialog.reloadImages();
        }
    }
}
