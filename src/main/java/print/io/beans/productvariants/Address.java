/*
 * Holds one address as eleven fields and moves it between three forms: the server's JSON object,
 * an Android Parcel and the saved list file. toJson and the JSON constructor mirror each other,
 * and every other path goes through them. saveAddresses writes an array of toJson results, and
 * loadAddresses reads each entry back with the JSON constructor. A Parcel carries the same JSON as
 * one string. A null field is left out of the JSON and comes back as null.
 */
package print.io.beans.productvariants;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ImageStorage;
import unnamed.StringUtils;

/**
 * A shipping or billing address as the server takes it. The shopper's saved addresses are kept
 * as a JSON array of these in the app's private file PIOAddresses.json.
 */
public class Address implements Parcelable {

	/**
	 * The same name is used for reading and for writing, so renaming it leaves addresses saved
	 * under the old name unread.
	 */
	private static final String ADDRESSES_FILE = "PIOAddresses.json";

	/**
	 * These keys are shared by toJson and the JSON constructor; a key changed on one side only
	 * would make saved or parcelled addresses lose that field.
	 */
	private static final String JSON_FIRST_NAME = "FirstName";
	private static final String JSON_LAST_NAME = "LastName";
	private static final String JSON_LINE1 = "Line1";
	private static final String JSON_LINE2 = "Line2";
	private static final String JSON_CITY = "City";
	private static final String JSON_STATE = "State";
	private static final String JSON_COUNTRY_CODE = "CountryCode";
	private static final String JSON_POSTAL_CODE = "PostalCode";
	private static final String JSON_BUSINESS_ADDRESS = "IsBusinessAddress";
	private static final String JSON_PHONE = "Phone";
	private static final String JSON_EMAIL = "Email";

	private String firstName;
	private String lastName;
	private String line1;
	private String line2;
	private String city;
	private String state;
	private String countryCode;
	private String postalCode;
	private boolean businessAddress;
	private String phone;
	private String email;

	/**
	 * The arguments are positional and mostly Strings, so swapped arguments still compile. Only
	 * line1, city, state and postalCode can be changed later through setters.
	 */
	public Address(String firstName, String lastName, String line1, String line2, String city, String state, String countryCode,
			String postalCode, boolean businessAddress, String phone, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.line1 = line1;
		this.line2 = line2;
		this.city = city;
		this.state = state;
		this.countryCode = countryCode;
		this.postalCode = postalCode;
		this.businessAddress = businessAddress;
		this.phone = phone;
		this.email = email;
	}

	public Address(JSONObject json) {
		// A missing key gives null rather than an empty string, which matches toJson leaving null
		// fields out.
		firstName = json.optString(JSON_FIRST_NAME, null);
		lastName = json.optString(JSON_LAST_NAME, null);
		line1 = json.optString(JSON_LINE1, null);
		line2 = json.optString(JSON_LINE2, null);
		city = json.optString(JSON_CITY, null);
		state = json.optString(JSON_STATE, null);
		countryCode = json.optString(JSON_COUNTRY_CODE, null);
		postalCode = json.optString(JSON_POSTAL_CODE, null);
		// A missing flag reads as false.
		businessAddress = json.optBoolean(JSON_BUSINESS_ADDRESS);
		phone = json.optString(JSON_PHONE, null);
		email = json.optString(JSON_EMAIL, null);
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public boolean isBusinessAddress() {
		return businessAddress;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_FIRST_NAME, firstName);
			json.putOpt(JSON_LAST_NAME, lastName);
			json.putOpt(JSON_LINE1, line1);
			json.putOpt(JSON_LINE2, line2);
			json.putOpt(JSON_CITY, city);
			json.putOpt(JSON_STATE, state);
			json.putOpt(JSON_COUNTRY_CODE, countryCode);
			json.putOpt(JSON_POSTAL_CODE, postalCode);
			// The flag is always written, unlike the String fields, which putOpt skips when they
			// are null.
			json.put(JSON_BUSINESS_ADDRESS, businessAddress);
			json.putOpt(JSON_PHONE, phone);
			json.putOpt(JSON_EMAIL, email);
		} catch (JSONException e) {
			// On failure the object is still returned, holding whatever was filled in before the
			// error.
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The saved addresses, or null when none were saved or the file can't be read.
	 */
	public static List<Address> loadAddresses(Context context) {
		// A missing or empty file is treated the same as having no saved addresses.
		String json = ImageStorage.readTextFile(context, ADDRESSES_FILE);
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			List<Address> addresses = new ArrayList<Address>(array.length());
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws for an entry that isn't an object, so one bad entry makes
				// the whole load return null instead of being skipped.
				addresses.add(new Address(array.getJSONObject(i)));
			}
			return addresses;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the saved addresses with the given list.
	 */
	public static boolean saveAddresses(Context context, List<Address> addresses) {
		JSONArray array = new JSONArray();
		// A null list writes "[]". Because "[]" isn't blank, loadAddresses later reads it as an
		// empty list rather than null.
		if (addresses != null) {
			for (Address address : addresses) {
				array.put(address.toJson());
			}
		}
		// The result is whatever ImageStorage reports for the write.
		return ImageStorage.writeTextFile(context, ADDRESSES_FILE, array.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole address travels as one JSON string, so createFromParcel must read it back with
		// a single readString.
		dest.writeString(toJson().toString());
	}

	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
		@Override
		public Address createFromParcel(Parcel source) {
			try {
				return new Address(new JSONObject(source.readString()));
			} catch (JSONException e) {
				// A parcelled string that isn't valid JSON can't become an Address, so it surfaces
				// as an unchecked exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};
}
