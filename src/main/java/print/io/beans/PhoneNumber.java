/*
 * Holds one phone number of a contact and passes it between Android components as a Parcel;
 * toString returns the bare number, so the object can be shown directly in a list.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone number of a phone contact; type is the contacts provider's phone type.
 */
public class PhoneNumber implements Parcelable {

	public String number;
	public int type;

	@Override
	public String toString() {
		return number;
	}

	public PhoneNumber() {
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, number first and then type.
	 */
	private PhoneNumber(Parcel in) {
		number = in.readString();
		type = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
		@Override
		public PhoneNumber createFromParcel(Parcel source) {
			return new PhoneNumber(source);
		}

		@Override
		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};
}
