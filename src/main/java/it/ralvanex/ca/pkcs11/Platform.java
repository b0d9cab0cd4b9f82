package it.ralvanex.ca.pkcs11;

/**
 * The operating system and word size the card libraries are chosen for.
 */
public final class Platform {

	/**
	 * Read once, at class load. Lowercased so that "Windows 10" and "Mac OS X" match the prefixes.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	private Platform() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean is64Bit() {
		// Any arch containing "64" counts, such as amd64, x86_64 or aarch64.
		return System.getProperty("os.arch", "").contains("64");
	}
}
