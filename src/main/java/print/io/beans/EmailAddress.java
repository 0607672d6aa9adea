/*
 * Holds one email address of a phone contact and passes it between Android components as a Parcel;
 * toString returns the bare address, so a list or text view can show the object directly.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An email address of a phone contact; type is the contacts provider's email type.
 */
public class EmailAddress implements Parcelable {

	public String address;
	public int type;

	@Override
	public String toString() {
		return address;
	}

	public EmailAddress() {
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, address first and then type;
	 * changing one order without the other mixes up the values.
	 */
	private EmailAddress(Parcel in) {
		address = in.readString();
		type = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
		@Override
		public EmailAddress createFromParcel(Parcel source) {
			return new EmailAddress(source);
		}

		@Override
		public EmailAddress[] newArray(int size) {
			return new EmailAddress[size];
		}
	};
}
