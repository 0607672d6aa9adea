/*
 * Encodes bytes as lower-case hexadecimal text.
 */
package unnamed;

/**
 * Text forms of raw bytes.
 */
public class ByteEncoder {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex, two digits per byte; null gives null.
	 */
	public static String encodeHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift drops sign extension. Byte 0xff gives index 15 twice, so
			// "ff", and 0x3c gives "3c".
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
