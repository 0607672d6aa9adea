/*
 * Reads a server error from JSON; a missing message becomes an empty string, which toString then
 * returns, and a missing code becomes 0.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * An error the server reports for a request: {"ErrorCode", "ErrorMessage"}.
 */
public class Error {

	private int errorCode;
	private String errorMessage;

	public Error(JSONObject json) {
		errorCode = json.optInt("ErrorCode");
		errorMessage = json.optString("ErrorMessage");
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return errorMessage;
	}
}
