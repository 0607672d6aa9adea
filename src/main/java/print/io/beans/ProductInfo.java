/*
 * Reads one block of product specifications from JSON into a key, a content type and an array of
 * lines. It writes the block back with toJson and can count the blocks of a given type in a list.
 */
package print.io.beans;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonUtils;

/**
 * A block of product specifications: a "Text" block (paragraphs) or a "List" block (a key with
 * its lines).
 */
public class ProductInfo {

	private static final String JSON_KEY = "Key";
	private static final String JSON_CONTENT_TYPE = "ContentType";
	private static final String JSON_CONTENT = "Content";

	private String key;
	private String contentType;
	private String[] content;

	public ProductInfo(JSONObject json) {
		// A list block without a key may send null for it.
		key = json.isNull(JSON_KEY) ? null : json.optString(JSON_KEY);
		contentType = json.optString(JSON_CONTENT_TYPE, null);
		List<String> contentList = JsonUtils.toStringList(json.optJSONArray(JSON_CONTENT));
		// content is never null: a missing array becomes an empty array, so callers of getContent
		// can loop over it without a check.
		content = contentList == null ? new String[0] : contentList.toArray(new String[contentList.size()]);
	}

	public String getKey() {
		return key;
	}

	public String getContentType() {
		return contentType;
	}

	public String[] getContent() {
		return content;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_KEY, key);
			json.putOpt(JSON_CONTENT_TYPE, contentType);
			json.putOpt(JSON_CONTENT, JsonUtils.toJsonArray(java.util.Arrays.asList(content)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * How many entries have the given content type, ignoring case.
	 */
	public static int countWhereContentType(List<ProductInfo> infos, String contentType) {
		int count = 0;
		if (infos != null) {
			for (ProductInfo info : infos) {
				// Calling equalsIgnoreCase on the argument means entries with a null content type
				// simply fail to match; the argument itself must not be null.
				if (contentType.equalsIgnoreCase(info.getContentType())) {
					count++;
				}
			}
		}
		return count;
	}
}
