/*
 * Reads the estimated shipping days as text and the cheapest shipping price on top of the common
 * error fields.
 */
package print.io.beans.response;

import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * The cheapest shipping of a product to the shopper's country and how many days it takes.
 */
public class ShipPriceEstimateResponse extends Response {

	private String estShipDays;
	private PriceInfo minPrice;

	public ShipPriceEstimateResponse(JSONObject json) {
		super(json);
		// Missing days give an empty string, not null, unlike the string fields of the other
		// answers.
		estShipDays = json.optString("EstShipDays", "");
		minPrice = PriceInfo.opt(json, "MinPrice");
	}

	public String getEstShipDays() {
		return estShipDays;
	}

	public PriceInfo getMinPrice() {
		return minPrice;
	}
}
