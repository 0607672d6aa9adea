/*
 * Reads the converted amount from "Price" on top of the common Response fields, giving 0 when it
 * is missing.
 */
package print.io.beans.response;

import org.json.JSONObject;

/**
 * An amount converted into another currency.
 */
public class ConvertedCurrencyResponse extends Response {

	private double price;

	public ConvertedCurrencyResponse(JSONObject json) {
		super(json);
		price = json.optDouble("Price", 0);
	}

	public double getPrice() {
		return price;
	}
}
