/*
 * Immutable bug-report value that converts to and from a JSON object with the keys
 * applicationName, title and description.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bug report: the application it comes from, a title (grouping reports of the same cause) and
 * the full description text. Stored as a JSON object in PIOReports.json.
 */
public class CrashReport {
	private final String applicationName;
	private final String title;
	private final String description;

	public CrashReport(String applicationName, String title, String description) {
		this.applicationName = applicationName;
		this.title = title;
		this.description = description;
	}

	public CrashReport(JSONObject json) {
		// optString with a null fallback turns a missing key into a null field instead of an
		// error.
		this(json.optString("applicationName", null), json.optString("title", null), json.optString("description", null));
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The report as JSON text, keys always in the same order, so equal reports give equal text.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("applicationName", applicationName);
			json.put("title", title);
			// A null value removes the key from a JSONObject, so a report with a null description
			// writes no such key and reads back as null.
			json.put("description", description);
		} catch (JSONException e) {
			// The keys are fixed literals, so this path is not expected; it is rethrown unchecked
			// so that toJson declares no checked exception.
			throw new IllegalStateException(e);
		}
		return json.toString();
	}
}
