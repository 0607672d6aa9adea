/*
 * Base of every parsed server answer: the constructor reads HadError and the Errors array, and
 * each subclass calls it first and then reads its own keys from the same JSON object.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.productvariants.Error;

/**
 * What every answer of the API server carries: whether the request had an error and the errors.
 */
public class Response {

	private static final String JSON_HAD_ERROR = "HadError";
	private static final String JSON_ERRORS = "Errors";

	private boolean hadError;
	/**
	 * Error is the imported bean class from print.io.beans.productvariants, not java.lang.Error.
	 */
	private List<Error> errors;

	public Response(JSONObject json) {
		// A missing flag means no error.
		hadError = json.optBoolean(JSON_HAD_ERROR, false);
		errors = new ArrayList<Error>();
		JSONArray array = json.optJSONArray(JSON_ERRORS);
		// Errors stays an empty list, never null, when the key is absent, and entries that are not
		// objects are dropped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				errors.add(new Error(item));
			}
		}
	}

	public boolean isHadError() {
		return hadError;
	}

	public List<Error> getErrors() {
		return errors;
	}
}
