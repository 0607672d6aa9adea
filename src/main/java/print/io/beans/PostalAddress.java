/*
 * Holds one postal address of a contact, passes it between components as a Parcel, and renders it
 * as a single line through toString. Each of the five string parts may be null or blank.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A postal address of a phone contact; type is the contacts provider's address type.
 */
public class PostalAddress implements Parcelable {

	public String street;
	public String city;
	public String state;
	public String postalCode;
	public String country;
	public int type;

	/**
	 * The non-empty parts joined with commas, e.g. "1 Main St, Springfield, IL, 62701".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each part is trimmed, and parts that are null or only whitespace are skipped, so no
		// empty segments or doubled commas appear. For example, with only city " Paris " set, the
		// result is "Paris"; with every part empty, the result is an empty string.
		for (String part : new String[] { street, city, state, postalCode, country }) {
			if (part != null && part.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(part.trim());
			}
		}
		return sb.toString();
	}

	public PostalAddress() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, with the five strings first
	 * and type last.
	 */
	private PostalAddress(Parcel in) {
		street = in.readString();
		city = in.readString();
		state = in.readString();
		postalCode = in.readString();
		country = in.readString();
		type = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(postalCode);
		dest.writeString(country);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<PostalAddress> CREATOR = new Parcelable.Creator<PostalAddress>() {
		@Override
		public PostalAddress createFromParcel(Parcel source) {
			return new PostalAddress(source);
		}

		@Override
		public PostalAddress[] newArray(int size) {
			return new PostalAddress[size];
		}
	};
}
