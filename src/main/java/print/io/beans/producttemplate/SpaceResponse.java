/*
 * Reads one space of a build option from JSON: its id, index, final rectangle corners, default
 * rotation and description, plus its raw layers, each wrapped in a LayerResponse.
 * getImageLayersCount reports how many of those layers are image layers.
 */
package print.io.beans.producttemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One space of a build option as the server sends it; Space(SpaceResponse) turns it into an
 * editable space.
 */
public class SpaceResponse {
	private String id;
	private int index;
	private int finalX1;
	private int finalX2;
	private int finalY1;
	private int finalY2;
	private int defaultRotation;
	private String description;
	private List<LayerResponse> layerResponses;


	/**
	 * Every missing number reads as 0 and every missing string as an empty string. A missing
	 * "Layers" array leaves an empty list, and entries that are not objects are skipped.
	 */
	public SpaceResponse(JSONObject spaceJSON) {
		id = spaceJSON.optString("Id");
		index = spaceJSON.optInt("Index");
		finalX1 = spaceJSON.optInt("FinalX1");
		finalX2 = spaceJSON.optInt("FinalX2");
		finalY1 = spaceJSON.optInt("FinalY1");
		finalY2 = spaceJSON.optInt("FinalY2");
		defaultRotation = spaceJSON.optInt("DefaultRotation");
		description = spaceJSON.optString("Description");

		layerResponses = new ArrayList<LayerResponse>();
		JSONArray layersJSON = spaceJSON.optJSONArray("Layers");
		if (layersJSON != null) {
			for (int i=0; i<layersJSON.length(); i++) {
				JSONObject layerJSON = layersJSON.optJSONObject(i);
				if (layerJSON != null) {
					layerResponses.add(new LayerResponse(layerJSON));
				}
			}
		}
	}


	public int getDefaultRotation() {
		return defaultRotation;
	}


	public String getDescription() {
		return description;
	}


	public int getFinalX1() {
		return finalX1;
	}


	public int getFinalX2() {
		return finalX2;
	}


	public int getFinalY1() {
		return finalY1;
	}


	public int getFinalY2() {
		return finalY2;
	}


	public String getId() {
		return id;
	}


	/**
	 * The count is recomputed on every call by asking each LayerResponse. For example, layers of
	 * type "Image", "text" and "image" give 2, because the type check ignores case.
	 */
	public int getImageLayersCount() {
		int imageLayersCount = 0;
		for (LayerResponse layerResponse : layerResponses) {
			if (layerResponse.isImageLayer()) {
				imageLayersCount ++;
			}
		}

		return imageLayersCount;
	}


	public int getIndex() {
		return index;
	}


	public List<LayerResponse> getLayerResponses() {
		return layerResponses;
	}
}
