/*
 * Reads the server's IsValid flag on top of the common error fields; a missing flag counts as not
 * valid.
 */
package print.io.beans.response;

import org.json.JSONObject;

/**
 * Whether the payment made for an order was accepted.
 */
public class PaymentValidationResponse extends Response {

	private boolean valid;

	public PaymentValidationResponse(JSONObject json) {
		super(json);
		valid = json.optBoolean("IsValid", false);
	}

	public boolean isValid() {
		return valid;
	}
}
