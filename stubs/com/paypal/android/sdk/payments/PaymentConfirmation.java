// Stand-in for the PayPal Android SDK's PaymentConfirmation: only made by a test's own call (see
// PaymentActivity.setTestConfirmation); its JSON has the SDK's shape (client, response, response_type).
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

	private final String environment;
	private final String paymentId;
	private final String state;
	private PayPalPayment payment;

	public PaymentConfirmation(String environment, String paymentId, String state) {
		this.environment = environment;
		this.paymentId = paymentId;
		this.state = state;
	}

	void setPayment(PayPalPayment payment) {
		this.payment = payment;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject client = new JSONObject();
			client.put("environment", environment);
			client.put("platform", "Android");
			client.put("product_name", "PayPal-Android-SDK");
			// The response carries only id, state and intent; the SDK's confirmation JSON also
			// gives the payment's create_time.
			JSONObject response = new JSONObject();
			response.put("id", paymentId);
			response.put("state", state);
			response.put("intent", payment != null ? payment.getPaymentIntent() : PayPalPayment.PAYMENT_INTENT_SALE);
			JSONObject json = new JSONObject();
			json.put("client", client);
			json.put("response", response);
			json.put("response_type", "payment");
			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(environment);
		dest.writeString(paymentId);
		dest.writeString(state);
		dest.writeParcelable(payment, 0);
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		@Override
		public PaymentConfirmation createFromParcel(Parcel in) {
			PaymentConfirmation confirmation = new PaymentConfirmation(in.readString(), in.readString(), in.readString());
			confirmation.payment = in.readParcelable(PayPalPayment.class.getClassLoader());
			return confirmation;
		}

		@Override
		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
