/*
 * Renders one product thumbnail on a background thread and saves it at size by size. The source
 * bitmap is shared through the callback so several tasks can reuse one load, and it is loaded from
 * the image source only when absent or recycled. The bitmap is placed into the first space of the
 * first build option of the product's template, rendered and saved. Each run reports onSuccess or
 * onFailed once with its index, and the rendered bitmap is recycled in every case.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;

public class ThumbnailTask implements Runnable {

    private static final TaggedLogger log = new TaggedLogger(ThumbnailTask.class);

    private Callback callback;
    private Context context;
    private int index;
    private ImageSource loader;
    private int size;
    private String outputPath;
    private int imageSize;
    private String imageKey;

    /**
     * Volatile because the load callback may set it on another thread; an interrupt also sets it
     * to end the wait.
     */
    private volatile boolean loaded;


    public ThumbnailTask(Context context, Callback callback, ImageSource loader, int index, int size, String outputPath, int imageSize, String imageKey) {
        this.context = context;
        this.callback = callback;
        this.loader = loader;
        this.index = index;
        this.size = size;
        this.outputPath = outputPath;
        this.imageSize = imageSize;
        this.imageKey = imageKey;
    }

    /**
     * Polls every 10 ms until the loader's callback fires or another task stores a usable bitmap,
     * giving up after 600000 ms. The result is true only if a non-recycled bitmap is available at
     * the end.
     */
    private boolean waitForBitmap() {
        RecyclableBitmapDrawable bitmapWrapper = callback.getBitmap();
        if (bitmapWrapper == null || bitmapWrapper.getBitmap().isRecycled()) {
            loader.loadBitmap(imageKey, imageSize, imageSize, new BitmapLoadCallback() {

                @Override
                public void onBitmapLoaded(RecyclableBitmapDrawable bitmapWrapper) {
                    callback.setBitmap(bitmapWrapper);
                    loaded = true;
                }
            });
            long started = System.currentTimeMillis();
            while (!loaded && (bitmapWrapper == null || bitmapWrapper.getBitmap().isRecycled())) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, and the check on the final bitmap decides the
                    // result.
                    loaded = true;
                }
                bitmapWrapper = callback.getBitmap();

                // gives up after ten minutes
                if (started + 600000L < System.currentTimeMillis()) {
                    log.info("Waiting for bitmap to load - timed out. #" + index);
                    break;
                }
            }
            // Re-read after the loop, because the callback may have stored the bitmap after the
            // last poll or after a timeout.
            bitmapWrapper = callback.getBitmap();
        }
        return (bitmapWrapper != null && !bitmapWrapper.getBitmap().isRecycled());
    }

    @Override
    public void run() {

        log.info("Thumbnail creation started. #" + index);

        Bitmap bmp = null;

        try {
            if (!waitForBitmap()) {
                callback.onFailed(index);
                log.info("Creating thumbnail aborted. Failed to load passed in image. #" + index);
                return;
            }

            // The product type comes from the index, and only the first build option and its first
            // space are used. An empty list throws, and that exception is reported as a failure
            // below.
            String path = TemplateStore.getTemplatePath(ViewUtils.getProductType(index));
            String string = TemplateStore.readTemplate(path);
            ProductBuildOption defaultBuildOption = ResponseParsers.productBuildInfo.deserialize(string).getOptions().get(0);
            Space space = new Space(defaultBuildOption.getSpaceResponses().get(0));

            // Reads the shared bitmap again, so rendering uses whatever bitmap is current at this
            // moment.
            bmp = SpaceRenderer.renderSpace(context, space, callback.getBitmap(), size, size);

            ImageStorage.saveSizedImage(context, bmp, outputPath, size, size, index);

            log.info("Thumbnail created. #" + index);

            callback.onSuccess(index);
        } catch (Exception e) {
            log.debugWithException("Failed to create thumbnail.", e);
            callback.onFailed(index);
        } finally {
            // Frees only the rendered bitmap; the shared source bitmap stays held by the callback.
            ViewUtils.recycleBitmap(bmp);
        }


    }

    public interface Callback {
        public RecyclableBitmapDrawable getBitmap();

        public void setBitmap(RecyclableBitmapDrawable bitmap);
        
        public void onSuccess(int index);
        
        public void onFailed(int index);
    }

}
