/*
 * Reads the country and currency codes on top of the common error fields. Either code stays null
 * when its key is missing, so callers need their own fallback.
 */
package print.io.beans.response;

import org.json.JSONObject;

/**
 * The country and currency the server guesses for the shopper, used when none is chosen yet.
 */
public class UserInfoResponse extends Response {

	private String countryCode;
	private String currencyCode;

	public UserInfoResponse(JSONObject json) {
		super(json);
		countryCode = json.optString("CountryCode", null);
		currencyCode = json.optString("CurrencyCode", null);
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
}
