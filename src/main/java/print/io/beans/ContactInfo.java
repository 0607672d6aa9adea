/*
 * Holds a phone contact's names and lists, travels between components as a Parcelable and turns
 * into an Address for the form. Every list may be null; size treats null as empty, so the checks
 * and toAddress never dereference a null list. The parcel constructor reads fields in exactly the
 * order writeToParcel writes them.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * What a picked phone contact holds: its names and its postal addresses, phone numbers and email
 * addresses. The form asks the user to choose while a list has more than one entry.
 */
public class ContactInfo implements Parcelable {

	public String firstName;
	public String lastName;
	public List<PostalAddress> postalAdresses;
	public List<PhoneNumber> phoneNumbers;
	public List<EmailAddress> emailAddresses;

	public ContactInfo() {
	}

	private ContactInfo(Parcel in) {
		firstName = in.readString();
		lastName = in.readString();
		// Must match the order in writeToParcel: the names, then postal addresses, phone numbers
		// and email addresses.
		postalAdresses = in.createTypedArrayList(PostalAddress.CREATOR);
		phoneNumbers = in.createTypedArrayList(PhoneNumber.CREATOR);
		emailAddresses = in.createTypedArrayList(EmailAddress.CREATOR);
	}

	/**
	 * True when any of the lists has more than one entry to choose from.
	 */
	public boolean hasMultipleInfo() {
		// For example, one address, two phone numbers and no emails gives true, because of the
		// phone list.
		return size(postalAdresses) > 1 || size(phoneNumbers) > 1 || size(emailAddresses) > 1;
	}

	public boolean hasAddress() {
		return size(postalAdresses) > 0;
	}

	/**
	 * The names with the first entry of each list.
	 */
	public Address toAddress() {
		Address address = new Address();
		address.firstName = firstName;
		address.lastName = lastName;
		// Only the first entry of each list is used, and street2 is never filled from a contact.
		if (size(postalAdresses) > 0) {
			PostalAddress postalAddress = postalAdresses.get(0);
			address.street = postalAddress.street;
			address.city = postalAddress.city;
			address.state = postalAddress.state;
			address.postalCode = postalAddress.postalCode;
			address.country = postalAddress.country;
		}
		if (size(phoneNumbers) > 0) {
			address.phoneNumber = phoneNumbers.get(0).number;
		}
		if (size(emailAddresses) > 0) {
			address.emailAddress = emailAddresses.get(0).address;
		}
		return address;
	}

	/**
	 * Null-safe size, so a contact with a missing list counts as having zero entries.
	 */
	private static int size(List<?> list) {
		return list == null ? 0 : list.size();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(firstName);
		dest.writeString(lastName);
		// writeTypedList accepts a null list, and the matching createTypedArrayList then reads
		// back null.
		dest.writeTypedList(postalAdresses);
		dest.writeTypedList(phoneNumbers);
		dest.writeTypedList(emailAddresses);
	}

	public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
		@Override
		public ContactInfo createFromParcel(Parcel source) {
			return new ContactInfo(source);
		}

		@Override
		public ContactInfo[] newArray(int size) {
			return new ContactInfo[size];
		}
	};
}
