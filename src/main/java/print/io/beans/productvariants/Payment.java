/*
 * Holds the payment part of an order and converts it to and from the JSON that Order sends under
 * "Payment".
 */
package print.io.beans.productvariants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment part of an order: for a card the encrypted number, expiry ("MM/YY") and CVV2, the
 * total and its currency. PayPal and zero-total orders carry only total and currency.
 */
public class Payment {

	private static final String JSON_TOKEN = "Token";
	private static final String JSON_CREDIT_CARD_NUMBER = "CreditCardNumber";
	private static final String JSON_EXPIRATION_DATE = "ExpirationDate";
	private static final String JSON_CVV2 = "Cvv2";
	private static final String JSON_TOTAL = "Total";
	private static final String JSON_CURRENCY_CODE = "CurrencyCode";

	private String token;
	private String creditCardNumber;
	private String expirationDate;
	private String cvv2;
	private double total;
	private String currencyCode;

	/**
	 * Pass null for the card fields of a PayPal or zero-total payment; toJson then leaves them
	 * out.
	 */
	public Payment(String token, String creditCardNumber, String expirationDate, String cvv2, double total, String currencyCode) {
		this.token = token;
		this.creditCardNumber = creditCardNumber;
		this.expirationDate = expirationDate;
		this.cvv2 = cvv2;
		this.total = total;
		this.currencyCode = currencyCode;
	}

	/**
	 * This mirrors toJson, so a Payment written out and read back keeps its fields, with absent
	 * ones as null.
	 */
	public Payment(JSONObject json) {
		token = json.optString(JSON_TOKEN, null);
		creditCardNumber = json.optString(JSON_CREDIT_CARD_NUMBER, null);
		expirationDate = json.optString(JSON_EXPIRATION_DATE, null);
		cvv2 = json.optString(JSON_CVV2, null);
		// A missing total reads as 0.
		total = json.optDouble(JSON_TOTAL, 0);
		currencyCode = json.optString(JSON_CURRENCY_CODE, null);
	}

	public double getTotal() {
		return total;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// putOpt leaves out null fields; for example, a payment with only total 12.5 and
			// currency "USD" gives {"Total":12.5,"CurrencyCode":"USD"}.
			json.putOpt(JSON_TOKEN, token);
			json.putOpt(JSON_CREDIT_CARD_NUMBER, creditCardNumber);
			json.putOpt(JSON_EXPIRATION_DATE, expirationDate);
			json.putOpt(JSON_CVV2, cvv2);
			// Total is always written, so a zero total is still sent.
			json.put(JSON_TOTAL, total);
			json.putOpt(JSON_CURRENCY_CODE, currencyCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
