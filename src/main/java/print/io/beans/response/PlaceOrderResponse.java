/*
 * Reads the new order's Id on top of the common error fields; the id stays null when the answer
 * has none.
 */
package print.io.beans.response;

import org.json.JSONObject;

/**
 * The answer to placing an order: the new order's id, or the errors.
 */
public class PlaceOrderResponse extends Response {

	private String id;

	public PlaceOrderResponse(JSONObject json) {
		super(json);
		id = json.optString("Id", null);
	}

	public String getId() {
		return id;
	}
}
