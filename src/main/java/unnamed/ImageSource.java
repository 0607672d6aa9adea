/*
 * Merges concurrent bitmap loads for the same path and size. loadBitmap queues each callback under
 * a key and starts one ImageLoader load per key, and that load's ImageLoadCallback hands its
 * result to every queued callback. Both sides lock the ImageSource, so queueing and draining never
 * interleave.
 */
package unnamed;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSource {

	private static final TaggedLogger LOG = new TaggedLogger(ImageSource.class);

	private Context context;
	private AbstractMap<String, List<BitmapLoadCallback>> pendingRequests;
	public ImageSource(Context context) {
		this.context = context;
		pendingRequests = new HashMap<String, List<BitmapLoadCallback>>();
	}
	
	/**
	 * The key is the MD5 hex of the path plus the size, e.g. "<hash>-200x150", so one path
	 * requested at two sizes loads twice.
	 */
	private String buildCacheKey(String path, int w, int h) {
		StringBuilder sb = new StringBuilder(String.valueOf(ViewUtils.md5Hex(path))).append("-")
				.append(w).append("x").append(h);
		return sb.toString();
	}
	
	public void loadBitmap(String url, int width, int height, BitmapLoadCallback callback) {
		synchronized (this) {
			String key = buildCacheKey(url, width, height);
			LOG.info("Bitmap load requested. Request:" + ViewUtils.toIdentityString(key));
			List<BitmapLoadCallback> requests = pendingRequests.get(key);
			// The size is read before the new callback is added, and an empty list left by a
			// finished load also counts as 0, so it starts a fresh load.
			int size = requests == null ? 0 : requests.size();
			if (requests == null) {
				requests = new ArrayList<BitmapLoadCallback>(5);
				pendingRequests.put(key, requests);
			}
			requests.add(callback);
			// Only the first pending request for a key starts the actual load.
			if (size == 0) {
				ImageLoader.loadBitmap(context, url, width, height, new ImageLoadCallback(this, key));
			}
		}
	}

	static class ImageLoadCallback implements BitmapLoadCallback {

		private String cacheKey;
		private ImageSource loader;

		public ImageLoadCallback (ImageSource loader, String key) {
			this.loader = loader;
			cacheKey = key;
		}

		@Override
		public void onBitmapLoaded(RecyclableBitmapDrawable input) {
			if (input == null) {
				LOG.debug("Bitmap download finished unsuccessfully.");
			}
			LOG.info("Bitmap load finished " + (input == null ? "unsuccessfully" : "successfully")
					+ ". Request:" + ViewUtils.toIdentityString(cacheKey));
			synchronized (loader) {
				List<BitmapLoadCallback> requests = loader.pendingRequests.get(cacheKey);
				for (BitmapLoadCallback request : requests) {
					request.onBitmapLoaded(input);
				}
				// Clearing instead of removing keeps the list in the map. All callbacks run while
				// the lock is held.
				requests.clear();
			}
		}
	}
}
