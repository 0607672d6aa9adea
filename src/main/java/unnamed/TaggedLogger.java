/*
 * Logger that prefixes each message with the bracketed simple names of the given classes. For
 * example, classes A and B give "[A.B] ". It forwards messages to AppLog only when enabled.
 */
package unnamed;

import android.util.Log;

public class TaggedLogger {
	private boolean enabled;
	private String tagPrefix;

	public TaggedLogger(boolean enabled, Class<?>... tags) {
		this.enabled = enabled;

		// At least one class is required; a null or empty varargs array throws.
		if (tags == null || tags.length <= 0) throw new IllegalArgumentException("Logger creation failed. You must provide at least one class.");

		tagPrefix = tags[0].getSimpleName();

		for (int i = 1; i < tags.length; ++i) {
			tagPrefix += "." + tags[i].getSimpleName();
		}
		tagPrefix = "[" + tagPrefix + "] ";
	}

	public TaggedLogger(Class<?>... tags) {
		this(true, tags);
	}

	public void debug(String message) {
		if (enabled) AppLog.debug(tagPrefix + message);
	}

	public void debugWithException(String message, Throwable t) {
		// Appends the stack trace and logs through info; infoWithException likewise logs through
		// error.
		info(message + '\n' + Log.getStackTraceString(t));
	}

	public void info(String message) {
		if (enabled) AppLog.debug((Object) (tagPrefix + message));
	}

	public void infoWithException(String message, Throwable t) {
		error(message + '\n' + Log.getStackTraceString(t));
	}

	public void error(String message) {
		if (enabled) AppLog.error(tagPrefix + message);
	}
}
