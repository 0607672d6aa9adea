/*
 * Parses a country from the server's JSON and writes it back with the same keys, so the output of
 * toJson can be stored and read again with fromJson. The nested currency object is optional and
 * round-trips through Currency's own JSON form. findByCode looks a country up in a list.
 */
package print.io.beans;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringUtils;

/**
 * A country the shop ships to: code (US), name, flag image and the currency used there.
 */
public class Country {

	private static final String JSON_CODE = "Code";
	private static final String JSON_NAME = "Name";
	private static final String JSON_FLAG_URL = "FlagUrl";
	private static final String JSON_CURRENCY = "Currency";

	private String code;
	private String name;
	private String flagUrl;
	private Currency currency;

	public Country(JSONObject json) {
		// A missing code or name becomes an empty string, while a missing flag url stays null.
		code = json.optString(JSON_CODE);
		name = json.optString(JSON_NAME);
		flagUrl = json.optString(JSON_FLAG_URL, null);
		JSONObject currencyJson = json.optJSONObject(JSON_CURRENCY);
		if (currencyJson != null) {
			currency = new Currency(currencyJson);
		}
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getFlagUrl() {
		return flagUrl;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			// putOpt skips null values, so a null flag url is left out and reads back as null.
			json.putOpt(JSON_CODE, code);
			json.putOpt(JSON_NAME, name);
			json.putOpt(JSON_FLAG_URL, flagUrl);
			if (currency != null) {
				json.put(JSON_CURRENCY, currency.toJsonObject());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * The country stored by toJson, or null when the string is empty or can't be read.
	 */
	public static Country fromJson(String json) {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new Country(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The country with the given code (ignoring case), or null.
	 */
	public static Country findByCode(List<Country> countries, String code) {
		if (countries != null) {
			for (Country country : countries) {
				// Countries without a code are skipped, and a null code argument matches nothing,
				// because equalsIgnoreCase returns false for null.
				if (country.getCode() != null && country.getCode().equalsIgnoreCase(code)) {
					return country;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
