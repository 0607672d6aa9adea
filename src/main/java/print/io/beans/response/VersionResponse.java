/*
 * Reads the Version string on top of the common error fields; it stays null when the key is
 * missing.
 */
package print.io.beans.response;

import org.json.JSONObject;

/**
 * The API's version.
 */
public class VersionResponse extends Response {

	private String version;

	public VersionResponse(JSONObject json) {
		super(json);
		version = json.optString("Version", null);
	}

	public String getVersion() {
		return version;
	}
}
