/*
 * Reads a server price object and writes it back under the same keys. When the server sends no
 * formatted price, one is built by passing the amount with two decimals to a Currency made from
 * the code and format. opt is the null-tolerant entry point that Product uses for its optional
 * price keys.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A price as the server sends it: the amount, the amount formatted in the shopper's currency and
 * that currency's format ("{1}" stands for the amount).
 */
public class PriceInfo {

	private static final String JSON_PRICE = "Price";
	private static final String JSON_FORMATTED_PRICE = "FormattedPrice";
	private static final String JSON_CURRENCY_FORMAT = "CurrencyFormat";
	private static final String JSON_CURRENCY_CODE = "CurrencyCode";

	private double price;
	private String formattedPrice;
	private String currencyFormat;
	private String currencyCode;

	public PriceInfo(JSONObject json) {
		price = json.optDouble(JSON_PRICE, 0);
		currencyFormat = json.optString(JSON_CURRENCY_FORMAT, "{1}");
		currencyCode = json.optString(JSON_CURRENCY_CODE, null);
		formattedPrice = json.optString(JSON_FORMATTED_PRICE, null);
		if (formattedPrice == null) {
			// Locale.US keeps a dot as the decimal separator whatever the device locale. For
			// example, a price of 12.5 becomes "12.50" before it is handed to the Currency's
			// format.
			formattedPrice = getCurrencyFormat().format(String.format(java.util.Locale.US, "%.2f", price));
		}
	}

	public double getPrice() {
		return price;
	}

	public String getFormattedPrice() {
		return formattedPrice;
	}

	/**
	 * The currency this price is given in, for formatting other amounts the same way.
	 */
	public Currency getCurrencyFormat() {
		// A new Currency is built on every call, with the currency code passed as both of its
		// first two arguments.
		return new Currency(currencyCode, currencyCode, currencyFormat);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_PRICE, price);
			json.putOpt(JSON_FORMATTED_PRICE, formattedPrice);
			json.putOpt(JSON_CURRENCY_FORMAT, currencyFormat);
			json.putOpt(JSON_CURRENCY_CODE, currencyCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The price read from the given key, or null when the key holds no object.
	 */
	public static PriceInfo opt(JSONObject json, String key) {
		// A missing key, or a key holding something other than an object, gives null instead of an
		// empty price.
		JSONObject priceJson = json.optJSONObject(key);
		return priceJson == null ? null : new PriceInfo(priceJson);
	}
}
