/*
 * Handles a click on a product image by logging an analytics event, building the list of image
 * paths to preview and opening ImagePreviewDialog at the pager's current page. When the config has
 * a screen product image url, a square thumbnail path for it goes first. If that file is missing,
 * a ThumbnailTask is started, and its callback later asks the open dialog to reload. The dialog is
 * kept in imagePreviewDialog so ProductDetailsV2PreviewReloader can reach it.
 * ProductDetailsV2PreviewSelectionListener moves the pager when the user picks an image.
 */
package print.io;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.ImageStorage;
import unnamed.ImagePreviewDialog;
import unnamed.StringUtils;
import unnamed.ThumbnailTask;
import unnamed.ViewUtils;

/**
 * Opens the image preview dialog when a product image is clicked.
 */
class ProductDetailsV2ImageClickListener implements View.OnClickListener {

    /**
     * Assigned only in onClick, so it stays null until the first click; the thumbnail reloader
     * checks it for null before use.
     */
    ImagePreviewDialog imagePreviewDialog;

    final ActivityProductDetailsV2 activity;

    ProductDetailsV2ImageClickListener(ActivityProductDetailsV2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The event is sent on every click, whether or not a preview url is configured.
        Analytics.sendEvent(activity, new AnalyticsEvent("Product Details V2",
                "Product Details - Show Image Preview",
                "Product Details - Show Image Preview", 0L));

        // Parent context
        final ActivityProductDetailsV2 ctx = activity;
        final String previewUrl = activity.getPIOConfig().getScreenProductImageUrl();

        /*
         * If a preview image url is set, its thumbnail is shown as the first image and is created
         * in the background if it does not exist yet
         */
        List<String> list = new ArrayList<>(1 + activity.imageUrls.size());
        // With a preview url, index 0 of the list is the preview thumbnail and imageUrls follow
        // it; otherwise the list is just imageUrls.
        if (StringUtils.isNotBlank(previewUrl)) {
            String path = ImageStorage.getProductPreviewPath(ctx, previewUrl);

            // Create thumbnail 1:1
            int width = ViewUtils.getScreenWidth(ctx);
            // Reads the product that ProductDetailsV2ProductsCallback stored during loading.
            int productId = activity.product.getId();
            // The thumbnail is square at the screen width; e.g. a width of 1080 gives a 1080 by
            // 1080 path.
            String preview = ImageStorage.buildImagePath(path, width, width, productId);
            boolean fileExists = ImageStorage.fileExists(preview);

            // The task runs only when the file is missing, but the path is added either way, so
            // the dialog can open before the file exists.
            if (!fileExists) {
                // Create thumbnail
                ThumbnailTask task = new ThumbnailTask(ctx, new ProductDetailsV2PreviewThumbnailCallback(this),
                        activity.imageLoader, productId, width, path, width, previewUrl);
                // The task runs on its own thread; ProductDetailsV2PreviewThumbnailCallback
                // reloads the dialog once the task succeeds.
                ViewUtils.startThread(task);
            }

            list.add(preview);
        }

        // Add rest of images
        list.addAll(activity.imageUrls);
		
		// The dialog opens at the pager's current item.
		imagePreviewDialog = new ImagePreviewDialog(list, activity.viewPager.getCurrentItem());
		imagePreviewDialog.setListener(new ProductDetailsV2PreviewSelectionListener(this));
		
		
		
		// The activity class name is used as the fragment tag.
		imagePreviewDialog.show(activity.getSupportFragmentManager(), ctx.getClass().getName());
    }
}
