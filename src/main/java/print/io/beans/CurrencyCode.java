/*
 * Names USD as a constant and matches codes against it ignoring case; getCode returns the
 * constant's name, so USD.getCode() is "USD".
 */
package print.io.beans;

/**
 * Currency codes the SDK treats specially (payments are made in USD).
 */
public enum CurrencyCode {
	USD;

	public String getCode() {
		return name();
	}

	/**
	 * True when the given code names this currency, ignoring case.
	 */
	public boolean equalsCode(String code) {
		return name().equalsIgnoreCase(code);
	}

	/**
	 * The constant for the given code, ignoring case, or null when none matches.
	 */
	public static CurrencyCode fromString(String code) {
		for (CurrencyCode currencyCode : values()) {
			if (currencyCode.equalsCode(code)) {
				return currencyCode;
			}
		}
		return null;
	}
}
