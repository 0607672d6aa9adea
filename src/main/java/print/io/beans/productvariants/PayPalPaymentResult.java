/*
 * Keeps only the "response" part of a PayPal confirmation. A missing part becomes an empty object,
 * so getResponse is never null and its id is null.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * A PayPal payment confirmation as the PayPal SDK gives it in JSON:
 * {"client":{...}, "response":{"id", "state", "create_time"}, "response_type":"payment"}.
 */
public class PayPalPaymentResult {

	private PayPalResponse response;

	public PayPalPaymentResult(JSONObject json) {
		JSONObject responseJson = json.optJSONObject("response");
		response = new PayPalResponse(responseJson != null ? responseJson : new JSONObject());
	}

	public PayPalResponse getResponse() {
		return response;
	}
}
