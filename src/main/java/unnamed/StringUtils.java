package unnamed;

import java.text.Normalizer;
import java.util.Locale;

public class StringUtils {
	
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
	
	/**
	 * True for null, empty, or whitespace only, per Character.isWhitespace.
	 */
	public static boolean isBlank(String str) {
		if (str == null || str.length() == 0) {
			return true;
		}
		
		for (int i = 0, len = str.length(); i < len; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
	
	/**
	 * Null passes through as null; case uses the default locale.
	 */
	public static String toUpper(String str) {
		return str != null ? str.toUpperCase() : null;
	}
	
	public static String toLower(String str) {
		return str != null ? str.toLowerCase() : null;
	}
	
	public static String trim(String str) {
		return str != null ? str.trim() : null;
	}
	
	/**
	 * Lower case (default locale) without accents, for matching typed filters: "Côte" gives "cote".
	 * Null gives "".
	 */
	public static String normalize(String str) {
		if (str == null) {
			return "";
		}
		return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase();
	}
	
	/**
	 * normalize, with runs of whitespace and punctuation made one space and the ends trimmed, so
	 * "T-Shirts" and "t shirts" match.
	 */
	public static String normalizeForSearch(String str) {
		return normalize(str).replaceAll("[\\p{Punct}\\s]+", " ").trim();
	}
	
	/**
	 * The first letter upper case, the rest as given. Null passes through as null.
	 */
	public static String capitalize(String str) {
		if (isEmpty(str)) {
			return str;
		}
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
	/**
	 * A country code as the country list has it: trimmed, upper case. Null passes through as null.
	 */
	public static String toCountryCode(String code) {
		return code != null ? code.trim().toUpperCase(Locale.US) : null;
	}
	
}
