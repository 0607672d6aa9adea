/*
 * Reads the "Countries" array into Country objects after Response has read the common fields.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.Country;

/**
 * The countries the shop ships to.
 */
public class CountriesResponse extends Response {

	private List<Country> countries;

	public CountriesResponse(JSONObject json) {
		super(json);
		countries = new ArrayList<Country>();
		JSONArray array = json.optJSONArray("Countries");
		// A missing array gives an empty list and non-object entries are skipped, so getCountries
		// never returns null.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				countries.add(new Country(item));
			}
		}
	}

	public List<Country> getCountries() {
		return countries;
	}
}
