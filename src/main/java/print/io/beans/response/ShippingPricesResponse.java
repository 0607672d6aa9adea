/*
 * Turns the Result array into ShipItem objects after the superclass has read the error fields.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.productvariants.ShipItem;

/**
 * The shipping options and prices for the items of a cart, one ship item per shipment.
 */
public class ShippingPricesResponse extends Response {

	private List<ShipItem> result;

	public ShippingPricesResponse(JSONObject json) {
		super(json);
		result = new ArrayList<ShipItem>();
		JSONArray array = json.optJSONArray("Result");
		// Without a Result array the list is empty; entries that are not objects are skipped, so
		// indexes may not match the array.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				result.add(new ShipItem(item));
			}
		}
	}

	public List<ShipItem> getResult() {
		return result;
	}
}
