package it.ralvanex.ca.utils;

/**
 * Plain lowercase hex, as the ATR patterns of ModulesList and the CRL cache names expect.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	public static String getHex(byte[] data) {
		if (data == null)
			return null;
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask after the shift undoes sign extension: byte 0xA5 gives "a5" instead of a
			// negative index.
			sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
		}
		return sb.toString();
	}
}
