/*
 * Holds how one image is placed on an order item and writes it as JSON for OrderItem's "Images"
 * array; it is only built from values, never read from JSON.
 */
package print.io.beans.productvariants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image of an ordered item: its index in the product, the URL of the uploaded image, the
 * script that places it (crop, rotation, layers) and a thumbnail URL.
 */
public class Image {

	private int index;
	private String url;
	private String manipCommand;
	private String thumbnailUrl;

	public Image(int index, String url, String manipCommand, String thumbnailUrl) {
		this.index = index;
		this.url = url;
		this.manipCommand = manipCommand;
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getIndex() {
		return index;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * {"Index", "Url", "ManipCommand", "ThumbnailUrl"}.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Index is always written, 0 included; the other three fields are dropped by putOpt
			// when they are null.
			json.put("Index", index);
			json.putOpt("Url", url);
			json.putOpt("ManipCommand", manipCommand);
			json.putOpt("ThumbnailUrl", thumbnailUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
