/*
 * Reads only the payment id from the response JSON, leaving it null when "id" is missing.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * The "response" part of a PayPal payment confirmation: {"id", "state", "create_time"}.
 */
public class PayPalResponse {

	private String id;

	public PayPalResponse(JSONObject json) {
		id = json.optString("id", null);
	}

	/**
	 * The PayPal payment id the server validates the payment with.
	 */
	public String getId() {
		return id;
	}
}
