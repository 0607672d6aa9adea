/*
 * Extends ImageView so that a RecyclableBitmapDrawable is marked in use while shown and released
 * when replaced. It reloads its image through ImageLoader with the stored LoadRequest when it is
 * attached again after a detach, or when the shown bitmap turns out to be recycled. Every drawable
 * change goes through the overridden setters, which keep the in-use marks correct. cacheKey is
 * cleared whenever a recyclable drawable is released or a reload starts.
 */
package print.io.imageloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import unnamed.ImageLoader;
import unnamed.RecyclableBitmapDrawable;
import unnamed.SizedImageKey;

public class MyImageView extends ImageView {

  private SizedImageKey cacheKey;
  /**
   * Set on detach and read on attach to decide whether the image was dropped and must be loaded
   * again.
   */
  private boolean needsReload;
  private ImageLoader.LoadRequest loadRequest;
  private View loadingView;

  public MyImageView(Context context) {
    super(context);
  }

  public MyImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A first attach does nothing; a reload happens only after a detach, and only if a load
    // request was set.
    if (needsReload && loadRequest != null) {
      reloadBitmap();
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Going through the overridden setImageDrawable releases the in-use mark on the shown drawable
    // before the view leaves the window.
    setImageDrawable(null);
    needsReload = true;
  }

  @Override public void onDraw(Canvas canvas) {
    Drawable drawable = getDrawable();
    // A recycled bitmap cannot be drawn; drop it and load it again
    if (drawable instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      if (bitmapDrawable.getBitmap() != null && bitmapDrawable.getBitmap().isRecycled()) {
        setImageDrawable(null);
        if (loadRequest != null) {
          reloadBitmap();
        }
      }
    }
    super.onDraw(canvas);
  }

  public SizedImageKey getCacheKey() {
    return cacheKey;
  }

  public View getLoadingView() {
    return loadingView;
  }

  private void reloadBitmap() {
    // The key of the old image is dropped, so getCacheKey gives null until a caller sets a new
    // one.
    cacheKey = null;
    // The view itself is passed to ImageLoader; the callback only logs the outcome.
    ImageLoader.load(getContext(), this, loadRequest, new ImageLoader.ImageLoadCallback() {
      @Override public void onImageLoaded(boolean success, RecyclableBitmapDrawable bitmapDrawable) {
        Log.d("MyImageView", "Bitmap reloaded: " + (success ? "successfully" : "unsuccessfully"));
      }
    });
  }

  private void retainDrawable(Drawable drawable) {
    // Only RecyclableBitmapDrawable carries an in-use flag; any other drawable, and null, is
    // ignored.
    if (drawable instanceof RecyclableBitmapDrawable) {
      ((RecyclableBitmapDrawable) drawable).setInUse(true);
    }
  }

  private void releaseDrawable(Drawable drawable) {
    if (drawable instanceof RecyclableBitmapDrawable) {
      ((RecyclableBitmapDrawable) drawable).setInUse(false);
      cacheKey = null;
    }
  }

  public void setCacheKey(SizedImageKey cacheKey) {
    this.cacheKey = cacheKey;
  }

  public void setImageBitmap(RecyclableBitmapDrawable bitmapDrawable) {
    setImageDrawable(bitmapDrawable);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    Drawable oldDrawable = getDrawable();
    super.setImageDrawable(drawable);
    // Setting the drawable already shown is skipped, so it is not released while still on screen.
    // Passing null releases the old drawable without retaining anything.
    if (drawable != oldDrawable) {
      retainDrawable(drawable);
      releaseDrawable(oldDrawable);
    }
  }

  @Override
  public void setImageResource(int resId) {
    Drawable oldDrawable = getDrawable();
    super.setImageResource(resId);
    // There is no retain step here; only the previously shown drawable is released.
    releaseDrawable(oldDrawable);
  }

  @Override
  public void setImageURI(Uri uri) {
    Drawable oldDrawable = getDrawable();
    super.setImageURI(uri);
    releaseDrawable(oldDrawable);
  }

  public void setLoadRequest(ImageLoader.LoadRequest loadRequest) {
    this.loadRequest = loadRequest;
  }

  public void setLoadingView(View loadingView) {
    this.loadingView = loadingView;
  }
}
