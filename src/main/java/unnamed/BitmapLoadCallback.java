/*
 * Callback for ImageLoader results, where a null drawable marks a failed load.
 */
package unnamed;

/**
 * Receives a bitmap fetched by ImageLoader, on the main thread; null means the load failed.
 */
public interface BitmapLoadCallback {
	public void onBitmapLoaded(RecyclableBitmapDrawable bitmap);
}
