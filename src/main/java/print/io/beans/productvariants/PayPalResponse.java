package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * The "response" part of a PayPal payment confirmation: {"id", "state", "create_time"}.
 */
public class PayPalResponse {

	private String id;
	private String state;
	private String createTime;

	public PayPalResponse(JSONObject json) {
		id = json.optString("id", null);
		state = json.optString("state", null);
		createTime = json.optString("create_time", null);
	}

	/**
	 * The PayPal payment id the server validates the payment with.
	 */
	public String getId() {
		return id;
	}

	public String getState() {
		return state;
	}

	public String getCreateTime() {
		return createTime;
	}
}
