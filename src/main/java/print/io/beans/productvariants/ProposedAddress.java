/*
 * Parses a validation suggestion from JSON into fields that are only read afterwards.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONObject;

import unnamed.JsonUtils;

/**
 * The address the server's validation proposes instead of the one entered.
 */
public class ProposedAddress {

	private String[] streetLines;
	private String city;
	private String stateOrProvinceCode;
	private String postalCode;
	private String countryCode;

	/**
	 * Reads {"StreetLines":[...], "City", "StateOrProvinceCode", "PostalCode", "CountryCode"}.
	 */
	public ProposedAddress(JSONObject json) {
		List<String> lines = JsonUtils.toStringList(json.optJSONArray("StreetLines"));
		// When no list comes back, an empty array is used, so getStreetLines never returns null.
		streetLines = lines == null ? new String[0] : lines.toArray(new String[lines.size()]);
		// Missing keys leave these fields null.
		city = json.optString("City", null);
		stateOrProvinceCode = json.optString("StateOrProvinceCode", null);
		postalCode = json.optString("PostalCode", null);
		countryCode = json.optString("CountryCode", null);
	}

	public String[] getStreetLines() {
		// The array itself is returned, so a caller that changes it changes this object.
		return streetLines;
	}

	public String getCity() {
		return city;
	}

	public String getStateOrProvinceCode() {
		return stateOrProvinceCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
