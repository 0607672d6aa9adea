package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * A PayPal payment confirmation as the PayPal SDK gives it in JSON:
 * {"client":{...}, "response":{"id", "state", "create_time"}, "response_type":"payment"}.
 */
public class PayPalPaymentResult {

	private String responseType;
	private PayPalResponse response;

	public PayPalPaymentResult(JSONObject json) {
		responseType = json.optString("response_type", null);
		JSONObject responseJson = json.optJSONObject("response");
		response = new PayPalResponse(responseJson != null ? responseJson : new JSONObject());
	}

	public String getResponseType() {
		return responseType;
	}

	public PayPalResponse getResponse() {
		return response;
	}
}
