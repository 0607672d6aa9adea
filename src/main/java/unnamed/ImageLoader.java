/*
 * Runs every load on a pool of three daemon threads and posts results through one main-thread
 * Handler. For views, bind records the request in BINDINGS and serves a memory-cache hit at once.
 * Otherwise it sets the placeholder and loading view, then decodes on the pool and caches the
 * result. The result is applied only if the view's latest request is still that same object.
 * Decoding reads all bytes into memory, measures the bounds, picks a power-of-two sample size,
 * decodes, and turns local files by their EXIF orientation.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import print.io.imageloader.MyImageView;

/**
 * Loads images from http(s) URLs, local files (plain paths or file://) and content URIs on worker
 * threads, decoded down (by powers of two) to the size asked for. Images bound to views are kept in
 * BitmapMemoryCache; fetched bitmaps are decoded fresh for the caller. Callbacks run on the main
 * thread.
 */
public class ImageLoader {

	private static final TaggedLogger LOG = new TaggedLogger(ImageLoader.class);

	/**
	 * These timeouts apply only to http(s) reads. Content and file streams have no timeout.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * At most three loads run at once and further ones wait in the queue. Daemon threads don't
	 * keep the process alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** The request each view shows last; a load finishing for an older request leaves the view alone. */
	private static final Map<ImageView, LoadRequest> BINDINGS = new WeakHashMap<ImageView, LoadRequest>();

	private static Handler mainHandler;

	/**
	 * Created on first use under the class lock and then reused. Every result and callback is
	 * posted through it to the main looper.
	 */
	private static synchronized Handler getMainHandler() {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	/** What a view is to show: kept by MyImageView so it can load the image again. */
	public static class LoadRequest {
		private final String url;
		private final int placeholderResId;
		private final int maxSize;

		public LoadRequest(String url, int placeholderResId, int maxSize) {
			this.url = url;
			this.placeholderResId = placeholderResId;
			this.maxSize = maxSize;
		}

		public String getUrl() {
			return url;
		}

		public int getPlaceholderResId() {
			return placeholderResId;
		}

		public int getMaxSize() {
			return maxSize;
		}
	}

	/** Told (on the main thread) when an image bound to a view has loaded or failed. */
	public interface ImageLoadCallback {
		public void onImageLoaded(boolean success, RecyclableBitmapDrawable drawable);
	}

	/**
	 * Shows the image in the view: at once from the memory cache, else the placeholder (0: none)
	 * until it is loaded at about maxSize pixels. The callback may be null.
	 */
	public static void load(Context context, String url, ImageView view, int placeholderResId, int maxSize, ImageLoadCallback callback) {
		LoadRequest request = new LoadRequest(url, placeholderResId, maxSize);
		// A plain ImageView gets no stored request; only its BINDINGS entry tracks it.
		if (view instanceof MyImageView)
			((MyImageView) view).setLoadRequest(request);
		bind(context, view, request, callback);
	}

	public static void load(Context context, MyImageView view, LoadRequest request, ImageLoadCallback callback) {
		bind(context, view, request, callback);
	}

	private static void bind(Context context, final ImageView view, final LoadRequest request, final ImageLoadCallback callback) {
		// The worker keeps the application context, so a short-lived activity context isn't held
		// during the load. The given context is used only when there is no application context.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Width and height are both maxSize, so the cache key and the decode use a square bound.
		final SizedImageKey key = new SizedImageKey(request.getUrl(), request.getMaxSize(), request.getMaxSize());
		// Recorded before any early return, so a newer request always replaces the one that a
		// pending load will compare against.
		BINDINGS.put(view, request);

		// An empty url never looks in the cache.
		RecyclableBitmapDrawable cached = StringUtils.isEmpty(request.getUrl()) ? null : BitmapMemoryCache.get(key);
		if (cached != null) {
			setLoadingVisible(view, false);
			show(view, cached, key);
			// A cache hit calls back synchronously on the caller's thread, before load returns.
			if (callback != null)
				callback.onImageLoaded(true, cached);
			return;
		}

		if (request.getPlaceholderResId() != 0)
			view.setImageResource(request.getPlaceholderResId());
		else
			view.setImageDrawable(null);
		// An empty url keeps the placeholder, reports failure at once and queues no work.
		if (StringUtils.isEmpty(request.getUrl())) {
			if (callback != null)
				callback.onImageLoaded(false, null);
			return;
		}
		setLoadingVisible(view, true);

		EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread. It returns null on any read, decode or out-of-memory
				// failure.
				final RecyclableBitmapDrawable drawable = decode(appContext, request.getUrl(), request.getMaxSize(), request.getMaxSize());
				// Cached even when the view has since moved to another request, so a later bind of
				// the same url and size still hits.
				if (drawable != null)
					BitmapMemoryCache.put(key, drawable);
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// Compared by identity, not by equals. A second load of the same url
						// creates a new request, so only the latest one updates the view.
						if (BINDINGS.get(view) == request) {
							setLoadingVisible(view, false);
							if (drawable != null)
								show(view, drawable, key);
						}
						// The callback runs even when the view has moved on. Callers such as
						// FeaturedImageAdapter still learn the outcome and can record it.
						if (callback != null)
							callback.onImageLoaded(drawable != null, drawable);
					}
				});
			}
		});
	}

	private static void show(ImageView view, RecyclableBitmapDrawable drawable, SizedImageKey key) {
		view.setImageDrawable(drawable);
		if (view instanceof MyImageView)
			((MyImageView) view).setCacheKey(key);
	}

	private static void setLoadingVisible(ImageView view, boolean visible) {
		if (view instanceof MyImageView) {
			View loadingView = ((MyImageView) view).getLoadingView();
			if (loadingView != null)
				loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/** Fetches the bitmap decoded to about maxSize x maxSize pixels (0: full size). */
	public static Future<?> loadBitmap(Context context, String url, int maxSize, BitmapLoadCallback callback) {
		return loadBitmap(context, url, maxSize, maxSize, callback);
	}

	/**
	 * Fetches the bitmap decoded to at least width x height where the image allows (0 x 0: full
	 * size). The callback gets it on the main thread, or null when it could not be loaded; a
	 * cancelled load calls nothing.
	 */
	public static Future<?> loadBitmap(Context context, final String url, final int width, final int height, final BitmapLoadCallback callback) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				// The result is never put into BitmapMemoryCache, so the caller can recycle it
				// without affecting views that show cached images.
				final RecyclableBitmapDrawable drawable = StringUtils.isEmpty(url) ? null : decode(appContext, url, width, height);
				// Future.cancel(true) interrupts this thread. The decoded bitmap is then recycled
				// here so it doesn't linger, and nothing is posted.
				if (Thread.currentThread().isInterrupted()) {
					if (drawable != null)
						ViewUtils.recycleBitmap(drawable.getBitmap());
					return;
				}
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if (callback != null)
							callback.onBitmapLoaded(drawable);
					}
				});
			}
		});
	}

	/** The decoded image with its sample size as index, or null when it can't be read. */
	private static RecyclableBitmapDrawable decode(Context context, String url, int width, int height) {
		try {
			byte[] data = readAll(context, url);
			if (data == null)
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only pass that reads the dimensions without allocating pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Data that isn't a decodable image gives no positive size and is rejected before the
			// real decode.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				LOG.info("Not an image: " + url);
				return null;
			}
			int sampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
			// New options, so inJustDecodeBounds is off for the real decode.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapDecoder.decodeStreamRegion(new ByteArrayInputStream(data), null, options);
			if (bitmap == null)
				return null;
			// Only local files are checked for EXIF orientation. http and content sources are
			// shown as stored.
			String path = toLocalPath(url);
			if (path != null) {
				int orientation = ImageOrientationUtils.getExifOrientation(path);
				if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED)
					bitmap = ImageOrientationUtils.rotateBitmap(bitmap, orientation);
			}
			return new RecyclableBitmapDrawable(context.getResources(), bitmap, sampleSize);
		} catch (IOException e) {
			LOG.info("Image load failed: " + url + " " + e);
			return null;
		} catch (OutOfMemoryError e) {
			LOG.info("Out of memory loading " + url);
			return null;
		}
	}

	/** The largest power of two that keeps the image at least width x height (both when given). */
	private static int computeSampleSize(int imageWidth, int imageHeight, int width, int height) {
		int sampleSize = 1;
		if (width <= 0 && height <= 0)
			return sampleSize;
		// Doubles while the next halving still meets both bounds. For example, a 4000x3000 image
		// asked at 1000x1000 gives 2: halving to 2000x1500 fits, but 1000x750 is too short. A
		// bound of 0 on one side never limits.
		while (imageWidth / (sampleSize * 2) >= width && imageHeight / (sampleSize * 2) >= height)
			sampleSize *= 2;
		return sampleSize;
	}

	private static String toLocalPath(String url) {
		if (url.startsWith("file://"))
			return url.substring("file://".length());
		if (url.startsWith("/"))
			return url;
		return null;
	}

	private static byte[] readAll(Context context, String url) throws IOException {
		InputStream in;
		HttpURLConnection connection = null;
		// The url's scheme picks the source. Anything other than http(s), content or
		// android.resource must be a local path.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			// Redirects are followed before this check. Any status outside 2xx, such as 404 or
			// 500, means no image rather than an exception.
			if (connection.getResponseCode() / 100 != 2) {
				LOG.info("Image load failed: HTTP " + connection.getResponseCode() + " " + url);
				connection.disconnect();
				return null;
			}
			in = connection.getInputStream();
		} else if (url.startsWith("content://") || url.startsWith("android.resource://")) {
			in = context.getContentResolver().openInputStream(android.net.Uri.parse(url));
		} else {
			String path = toLocalPath(url);
			// A missing file or a directory gives null instead of throwing.
			if (path == null || !new File(path).isFile())
				return null;
			in = new FileInputStream(path);
		}
		// Covers a content resolver that opens no stream.
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Checked after each chunk is read, so a cancelled loadBitmap stops early. The
				// finally block still closes the stream and the connection.
				if (Thread.currentThread().isInterrupted())
					return null;
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
			if (connection != null)
				connection.disconnect();
		}
	}
}
