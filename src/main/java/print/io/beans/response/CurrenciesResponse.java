/*
 * Reads the "Currencies" array into Currency objects after Response has read the common fields.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.Currency;

/**
 * The currencies prices can be shown and paid in.
 */
public class CurrenciesResponse extends Response {

	private List<Currency> currencies;

	public CurrenciesResponse(JSONObject json) {
		super(json);
		currencies = new ArrayList<Currency>();
		JSONArray array = json.optJSONArray("Currencies");
		// A missing array gives an empty list and non-object entries are skipped, so getCurrencies
		// never returns null.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				currencies.add(new Currency(item));
			}
		}
	}

	public List<Currency> getCurrencies() {
		return currencies;
	}
}
