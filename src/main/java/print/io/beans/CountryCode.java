/*
 * Maps country codes, ignoring case, to the two constants; fromString returns null for any other
 * code, including null.
 */
package print.io.beans;

/**
 * Country codes the SDK treats specially (imperial units, states lists, required zip code).
 */
public enum CountryCode {
	US, CA;

	/**
	 * True when the given code names this country, ignoring case.
	 */
	public boolean equalsCode(String code) {
		return name().equalsIgnoreCase(code);
	}

	/**
	 * The constant for the given code, ignoring case, or null when none matches.
	 */
	public static CountryCode fromString(String code) {
		for (CountryCode countryCode : values()) {
			if (countryCode.equalsCode(code)) {
				return countryCode;
			}
		}
		return null;
	}
}
