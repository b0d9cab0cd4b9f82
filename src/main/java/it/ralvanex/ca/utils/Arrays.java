package it.ralvanex.ca.utils;

/**
 * java.util.Arrays.copyOfRange under the name the card code imports.
 */
public final class Arrays {

	private Arrays() {
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return java.util.Arrays.copyOfRange(original, from, to);
	}
}
