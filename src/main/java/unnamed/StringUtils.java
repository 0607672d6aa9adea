package unnamed;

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
	
}
