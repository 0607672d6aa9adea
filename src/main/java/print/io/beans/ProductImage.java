/*
 * Reads a product image's URL and its list of type names from JSON, and writes both back with
 * toJson.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonUtils;

/**
 * An image of a product with the places it is meant for ("AppDetails" ...).
 */
public class ProductImage {

	private static final String JSON_URL = "Url";
	private static final String JSON_TYPES = "Types";

	private String url;
	private List<String> types;

	public ProductImage(JSONObject json) {
		url = json.optString(JSON_URL, null);
		types = JsonUtils.toStringList(json.optJSONArray(JSON_TYPES));
		// When toStringList yields null, an empty list takes its place, so getTypes never returns
		// null and callers can iterate it without a check.
		if (types == null) {
			types = new ArrayList<String>(0);
		}
	}

	public String getUrl() {
		return url;
	}

	public List<String> getTypes() {
		return types;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_URL, url);
			json.putOpt(JSON_TYPES, JsonUtils.toJsonArray(types));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
