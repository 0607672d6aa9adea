// Stand-in for card.io's io.card.payment.CreditCard (no camera scan here): formats a typed number the way
// card.io groups it (4-6-5 for 15-digit Amex numbers, else groups of 4) and redacts it.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCard implements Parcelable {

	public String cardNumber;
	public int expiryMonth;
	public int expiryYear;
	public String cvv;
	public String zip;

	public CreditCard(String number, int month, int year, String code, String postalCode) {
		cardNumber = number;
		expiryMonth = month;
		expiryYear = year;
		cvv = code;
		zip = postalCode;
	}

	public String getFormattedCardNumber() {
		return format(cardNumber);
	}

	public String getRedactedCardNumber() {
		if (cardNumber == null) {
			return "";
		}
		int keep = Math.min(4, cardNumber.length());
		StringBuilder redacted = new StringBuilder();
		for (int i = 0; i < cardNumber.length() - keep; i++) {
			redacted.append('\u2022');
		}
		redacted.append(cardNumber.substring(cardNumber.length() - keep));
		return format(redacted.toString());
	}

	public boolean isExpiryValid() {
		// Checks only the month range and a positive year; card.io's check also rejects an expiry
		// date that has already passed.
		return expiryMonth >= 1 && expiryMonth <= 12 && expiryYear > 0;
	}

	private static String format(String number) {
		if (number == null) {
			return "";
		}
		int[] groups = number.length() == 15 ? new int[] { 4, 6, 5 } : null;
		StringBuilder out = new StringBuilder();
		int pos = 0;
		int group = 0;
		while (pos < number.length()) {
			int size = groups != null ? groups[Math.min(group, groups.length - 1)] : 4;
			if (out.length() > 0) {
				out.append(' ');
			}
			out.append(number, pos, Math.min(number.length(), pos + size));
			pos += size;
			group++;
		}
		return out.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNumber);
		dest.writeInt(expiryMonth);
		dest.writeInt(expiryYear);
		dest.writeString(cvv);
		dest.writeString(zip);
	}

	public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
		@Override
		public CreditCard createFromParcel(Parcel in) {
			return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString());
		}

		@Override
		public CreditCard[] newArray(int size) {
			return new CreditCard[size];
		}
	};
}
