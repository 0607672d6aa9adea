/*
 * Wraps one layer's raw JSON object, tells whether it is an image layer, and hands out a copy of
 * that JSON.
 */
package print.io.beans.producttemplate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layer of a build option's space as the server sends it ("Id", "Type", "ZIndex", "X1".."Y2",
 * text settings, "BackgroundImageUrl", "OverlayImageUrl", "IncludeInPrint"). Layer(LayerResponse)
 * reads it through toJson.
 */
public class LayerResponse {
	private JSONObject json;


	public LayerResponse(JSONObject layerJSON) {
		json = layerJSON;
	}


	public boolean isImageLayer() {
		// The type check ignores case, and a missing "Type" gives an empty string, so such a layer
		// is not counted as an image layer.
		return "image".equalsIgnoreCase(json.optString("Type"));
	}


	/**
	 * Returns a copy, so a Layer built from it can't change the response.
	 */
	public JSONObject toJson() {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}
}
