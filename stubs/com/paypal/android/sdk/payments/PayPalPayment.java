// Stand-in for the PayPal Android SDK's PayPalPayment (billing can't be had here; see PaymentActivity).
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class PayPalPayment implements Parcelable {

	public static final String PAYMENT_INTENT_SALE = "sale";

	private final BigDecimal amount;
	private final String currencyCode;
	private final String shortDescription;
	private final String paymentIntent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}

	public String getPaymentIntent() {
		return paymentIntent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(amount != null ? amount.toPlainString() : null);
		dest.writeString(currencyCode);
		dest.writeString(shortDescription);
		dest.writeString(paymentIntent);
	}

	public static final Parcelable.Creator<PayPalPayment> CREATOR = new Parcelable.Creator<PayPalPayment>() {
		@Override
		public PayPalPayment createFromParcel(Parcel in) {
			String amount = in.readString();
			return new PayPalPayment(amount != null ? new BigDecimal(amount) : null, in.readString(), in.readString(), in.readString());
		}

		@Override
		public PayPalPayment[] newArray(int size) {
			return new PayPalPayment[size];
		}
	};
}
