/*
 * Thin wrappers over Android's Log that fill in the tag "PictureApp" when none is given. debug
 * also turns a null message into "null" and splits the text so that a long message reaches logcat
 * as several entries.
 */
package unnamed;

import android.util.Log;

public class AppLog {
	
	public static void debug(Object msg) {
		debug("PictureApp", msg);
	}
	
	public static void verbose(String tag, String msg) {
		if(null == msg)
			msg = "null";
		Log.v(tag, msg);
	}
	
	public static void debug(String tag, Object msg) {
		String message = null == msg ? "null" : msg.toString();
		// Text over 4000 characters is cut into fixed 90-character slices. Shorter text (-1 here)
		// is split at newlines instead.
		int chunkSize = (message.length() > (4000)) ? 90 : -1;
		int position = -1;
		if (chunkSize == -1) {
			int previous = 0;
			int length = message.length();
			while (previous < length) {
				// The search starts after previous, so each later piece begins with its own
				// newline. For "a\nb" the pieces are "a" and "\nb".
				position = message.indexOf("\n", previous + 1);
				if (position == -1) {
					break;
				}
				Log.d(tag, message.substring(previous, position));
				previous = position;
			}
			Log.d(tag, message.substring(previous, length));
		} else {
			int position1 = 0;
			int length = message.length();
			if (length < chunkSize) {
				Log.d(tag, message);
			} else {
				// For 4005 characters, this logs 44 slices covering 3960 characters, and the line
				// after the loop logs the last 45.
				while (position1 + chunkSize <= message.length()) {
					Log.d(tag, message.substring(position1, position1 + chunkSize));
					position1 = position1 + chunkSize;
				}
				Log.d(tag, message.substring(position1));
			}
		}
	}
	
	public static void warn(String string) {
		warn("PictureApp", string);
	}
	
	public static void warn(String tag, String string) {
		Log.w(tag, string);
	}
	
	public static void error(String string) {
		error("PictureApp", string);
	}
	
	public static void error(String tag, String string) {
		Log.e(tag, string);
	}
}
