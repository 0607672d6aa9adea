/*
 * Two static checks used around image loading. isLocalFile classifies an address by its URI
 * scheme. getPath turns a local URI into a file system path, asking the media store for content
 * URIs.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Tells local image addresses (file paths, file: and content: URIs) from remote ones and finds
 * the file behind them.
 */
public class UriHelper {

	public static boolean isLocalFile(String url) {
		if (url == null) {
			return false;
		}
		// No scheme means a bare path such as /sdcard/a.jpg, which counts as local; http and https
		// count as remote.
		String scheme = Uri.parse(url).getScheme();
		return scheme == null || "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme);
	}

	/**
	 * The file path of a local URI; a content URI is looked up in the media store, and one with no
	 * known file gives its own path (which then reads as a missing file).
	 */
	public static String getPath(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				// Only the DATA column is requested, so column index 0 is that column.
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (RuntimeException e) {
				// Resolver errors are logged, and the method falls through to uri.getPath().
				AppLog.error("PictureApp", "No file for " + uri + ": " + e);
			} finally {
				// Closed on every path, including the early return with the found file.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}
}
