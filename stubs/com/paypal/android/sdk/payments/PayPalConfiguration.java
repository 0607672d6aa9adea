// Stand-in for the PayPal Android SDK's PayPalConfiguration (billing can't be had here; see PaymentActivity).
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPalConfiguration implements Parcelable {

	private String environment;
	private String clientId;
	private boolean acceptCreditCards = true;

	public PayPalConfiguration() {
	}

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public PayPalConfiguration acceptCreditCards(boolean acceptCreditCards) {
		this.acceptCreditCards = acceptCreditCards;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(environment);
		dest.writeString(clientId);
		dest.writeInt(acceptCreditCards ? 1 : 0);
	}

	public static final Parcelable.Creator<PayPalConfiguration> CREATOR = new Parcelable.Creator<PayPalConfiguration>() {
		@Override
		public PayPalConfiguration createFromParcel(Parcel in) {
			PayPalConfiguration config = new PayPalConfiguration();
			config.environment = in.readString();
			config.clientId = in.readString();
			config.acceptCreditCards = in.readInt() != 0;
			return config;
		}

		@Override
		public PayPalConfiguration[] newArray(int size) {
			return new PayPalConfiguration[size];
		}
	};
}
