/*
 * Copies an input stream into memory in 8 KB chunks and decodes the bytes only once at the end, so
 * multi-byte characters are never split at chunk edges.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end as text.
 */
public class StreamUtil {

	public static String readString(InputStream in) throws IOException {
		return readString(in, "UTF-8");
	}

	public static String readString(InputStream in, String charset) throws IOException {
		// A null stream gives null, not an empty string. The stream is not closed here; the caller
		// closes it.
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toString(charset);
	}
}
