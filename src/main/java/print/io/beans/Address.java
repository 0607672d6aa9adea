/*
 * Plain holder of address form values with public fields. ContactInfo.toAddress fills it from the
 * first entries of a contact and never sets street2.
 */
package print.io.beans;

/**
 * An address as a picked contact or a place lookup gives it, used to fill the address form.
 * Any field may be null.
 */
public class Address {

	public String firstName;
	public String lastName;
	public String street;
	public String street2;
	public String city;
	public String state;
	public String postalCode;
	/** Country name (e.g. "United States"). */
	public String country;
	public String phoneNumber;
	public String emailAddress;
}
