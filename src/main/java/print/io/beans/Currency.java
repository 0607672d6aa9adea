/*
 * Parses a currency from JSON, writes it back with the same keys, and formats amounts by putting
 * them into the format string. A missing format falls back to the bare placeholder, so the amount
 * is shown unchanged. fromJson and toJson let the currency be stored as a string and restored.
 */
package print.io.beans;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormatUtils;
import unnamed.StringUtils;

/**
 * A currency the shop sells in: code (USD), name and display format, where "{1}" stands for the
 * amount (e.g. "${1}").
 */
public class Currency {

	private static final String JSON_CODE = "Code";
	private static final String JSON_NAME = "Name";
	private static final String JSON_FORMAT = "Format";

	private String code;
	private String name;
	private String format;

	public Currency(String code, String name, String format) {
		this.code = code;
		this.name = name;
		this.format = format;
	}

	public Currency(JSONObject json) {
		code = json.optString(JSON_CODE);
		name = json.optString(JSON_NAME);
		// The "{1}" default keeps format non-null for currencies built from JSON, so
		// format(String) has a placeholder to replace.
		format = json.optString(JSON_FORMAT, "{1}");
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * The amount put in place of "{1}" in the format.
	 */
	public String format(String amount) {
		// Every occurrence of the placeholder is replaced; a format without it comes back
		// unchanged.
		return format.replace("{1}", amount);
	}

	/**
	 * Whole amounts are shown without decimals (13), others as they are (0.5).
	 */
	public String format(Number amount) {
		// Converted to float before formatting; for example, 13 becomes "13" and, with the format
		// "${1}", "$13".
		return format(FormatUtils.formatNumber(amount.floatValue()));
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_CODE, code);
			json.putOpt(JSON_NAME, name);
			json.putOpt(JSON_FORMAT, format);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String toJson() {
		return toJsonObject().toString();
	}

	/**
	 * The currency stored by toJson, or null when the string is empty or can't be read.
	 */
	public static Currency fromJson(String json) {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new Currency(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The currency with the given code (ignoring case), or null.
	 */
	public static Currency findByCode(List<Currency> currencies, String code) {
		if (currencies != null) {
			for (Currency currency : currencies) {
				// Currencies without a code are skipped, and a null code argument matches nothing.
				if (currency.getCode() != null && currency.getCode().equalsIgnoreCase(code)) {
					return currency;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
