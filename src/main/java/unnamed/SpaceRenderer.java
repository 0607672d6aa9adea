/*
 * Renders a print space into a bitmap that fits the screen while keeping the print's aspect ratio.
 * computeFitSize picks the render size and a layer scale. The design overlay loads asynchronously
 * while the layers, including the cropped order image, are drawn at that scale. A latch then waits
 * for the design so it is painted last, on top of the layers. Intermediate bitmaps go to a
 * BitmapRecycler on a separate thread, and only the composed bitmap is returned.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.Space;

public class SpaceRenderer {

  public static Bitmap renderSpace(Context context, Space space,
      RecyclableBitmapDrawable croppedOrderImage, int screenWidth, int screenHeight) {

    // required holds render width, render height and the print-to-pixel scale, in that order.
    float[] required = computeFitSize(space, screenWidth, screenHeight);
    final int renderWidth = (int) required[0];
    final int renderHeight = (int) required[1];
    float globalLayerScale = required[2];

    final ValueHolder<Bitmap> unscaledDesignHolder = new ValueHolder<Bitmap>();
    final List<Bitmap> unreferencedBitmaps = new ArrayList<Bitmap>(5);
    // A count of one: the load callback counts it down, or it is counted down at once when there
    // is no design URL, so the await below returns in that case.
    final CountDownLatch latch = new CountDownLatch(1);

    String designUrl = findImageUrl(space);
    if (StringUtils.isNotBlank(designUrl)) {
      ImageLoader.loadBitmap(context, designUrl,
          ViewUtils.getScreenWidth(context), new BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(RecyclableBitmapDrawable designInThumbnailSize) {
              if (designInThumbnailSize != null) {
                final Bitmap unscaledDesign = designInThumbnailSize.getBitmap();
                // The design is stretched to exactly renderWidth by renderHeight, regardless of
                // its own aspect ratio.
                unscaledDesignHolder.value = Bitmap.createScaledBitmap(unscaledDesign, renderWidth,
                    renderHeight, true);
                // only recycle the original when scaling produced a new bitmap
                if (unscaledDesign != unscaledDesignHolder.value) {
                  unreferencedBitmaps.add(unscaledDesign);
                }
              }
              latch.countDown();
            }
          });
    } else
      latch.countDown();

    // The image layer is filled with the cropped order image at the same scale used for
    // positioning below.
    space.setGlobalScale(globalLayerScale);
    Layer imageLayer = space.getFirstImageLayer();
    imageLayer.populateLayerWithBitmap(croppedOrderImage, globalLayerScale);
    Bitmap scaledForeground = Bitmap.createBitmap(renderWidth, renderHeight,
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(scaledForeground);

    for (int i = 0; i < space.getLayers().size(); i++) {
      Layer layer = space.getLayers().get(i);
      LayerImageContainer container = layer.getContainer();
      if (container != null && container.bitmap != null) {
        // Layer coordinates are in print units; scaled and rounded, an x1 of 250 at scale 0.36
        // becomes 90.
        float x1 = (float) Math.round(layer.getX1() * globalLayerScale);
        float y1 = (float) Math.round(layer.getY1() * globalLayerScale);
        canvas.drawBitmap(container.bitmap, x1, y1, null);
        // Each drawn layer bitmap is queued for recycling, which starts only after all drawing is
        // done.
        unreferencedBitmaps.add(container.bitmap);
      }
    }

    try {
      // An interrupt is only printed; the design is then drawn only if it had already loaded.
      latch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (unscaledDesignHolder.value != null) {
      canvas.drawBitmap(unscaledDesignHolder.value, 0f, 0f, null);
      unreferencedBitmaps.add(unscaledDesignHolder.value);
    }
    ViewUtils.startThread(new BitmapRecycler(unreferencedBitmaps));

    return scaledForeground;
  }

  private static String findImageUrl(Space space) {
    // The result is used without a null check, so the space is expected to hold a DESIGN layer;
    // its overlay URL is preferred when not blank.
    Layer designLayer = Layer.findByType(space.getLayers(), Layer.LayerType.DESIGN);
    if (StringUtils.isNotBlank(designLayer.getOverlayImageUrl()))
      return designLayer.getOverlayImageUrl();

    // The XOR combined with the negation reduces to an overlay URL that is set and a background
    // URL that is blank; the first such layer wins.
    for (Layer l : space.getLayers()) {
      /* exactly one of the urls must be set, and it must be the overlay url */
      if ((StringUtils.isNotBlank(l.getBackgroundImageUrl()) ^ StringUtils.isNotBlank(l
          .getOverlayImageUrl())) && !StringUtils.isNotBlank(l.getBackgroundImageUrl()))
        return l.getOverlayImageUrl();
    }
    return null;
  }

  /**
   * Example: a 3000x2000 print (aspect 1.5) on a 1080x1920 screen (0.5625) is wider, so width
   * 1080, height round(1080 / 1.5) = 720, scale 1080 / 3000 = 0.36; a 2000x3000 print on 1920x1080
   * gives height 1080, width 720, scale 0.36.
   */
  private static float[] computeFitSize(Space space, int screenwidth, int screenheight) {
    float[] result = new float[3];
    int realwidth = space.getPrintWidth();
    int realheight = space.getPrintHeight();
    float rendered_aspect = (float) realwidth / (float) realheight;
    float screen_aspect = (float) screenwidth / (float) screenheight;
    if (rendered_aspect > screen_aspect) {
      result[0] = screenwidth;
      result[1] = Math.round((float) screenwidth / rendered_aspect);
    } else {
      result[1] = screenheight;
      result[0] = Math.round((float) screenheight * rendered_aspect);
    }
    // The scale comes from width alone; the height was derived with the same aspect ratio, so it
    // matches up to rounding.
    result[2] = result[0] / realwidth;
    return result;
  }

}
