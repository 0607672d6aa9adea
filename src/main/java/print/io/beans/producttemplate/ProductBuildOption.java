/*
 * Reads one build option from the server's JSON into its name, its preview image URL and a list of
 * SpaceResponse objects, one for each object entry of "Spaces".
 */
package print.io.beans.producttemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One layout (template) of a product from the build info: its name, a preview image and the
 * spaces to be filled ("Name", "ImageUrl", "Spaces").
 */
public class ProductBuildOption {
	private String name;
	private String imageUrl;
	private List<SpaceResponse> spaceResponses;


	public ProductBuildOption(JSONObject optionJSON) {
		// A missing name becomes an empty string, while a missing image URL becomes null.
		name = optionJSON.optString("Name");
		imageUrl = optionJSON.optString("ImageUrl", null);

		// The spaces list is never null. Entries that are not JSON objects are skipped, so list
		// positions can differ from positions in the array.
		spaceResponses = new ArrayList<SpaceResponse>();
		JSONArray spacesJSON = optionJSON.optJSONArray("Spaces");
		if (spacesJSON != null) {
			for (int i=0; i<spacesJSON.length(); i++) {
				JSONObject spaceJSON = spacesJSON.optJSONObject(i);
				if (spaceJSON != null) {
					spaceResponses.add(new SpaceResponse(spaceJSON));
				}
			}
		}
	}


	public String getImageUrl() {
		return imageUrl;
	}


	public String getName() {
		return name;
	}


	public List<SpaceResponse> getSpaceResponses() {
		return spaceResponses;
	}
}
