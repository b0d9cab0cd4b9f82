/*
 * Turns a PKCS#11 library name into an existing file and loads it as a module: getModule rejects a
 * blank name, asks find for the file and throws IOException when no file is found.
 */
package it.ralvanex.ca.pkcs11;

import iaik.pkcs.pkcs11.Module;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a PKCS#11 library named as ModulesList names them: an absolute path, a file name
 * ("libbit4opki.so") or a name without its extension ("libcastle", "bit4opki").
 */
public final class PKCS11Utils {

	private static final String[] LINUX_DIRS = { "/usr/lib", "/usr/local/lib", "/usr/lib64",
			"/usr/lib/x86_64-linux-gnu", "/usr/lib/aarch64-linux-gnu", "/usr/lib/pkcs11", "/usr/lib/softhsm" };
	private static final String[] MAC_DIRS = { "/usr/local/lib", "/usr/lib", "/Library/Frameworks" };

	private PKCS11Utils() {
	}

	public static Module getModule(String lib) throws IOException {
		if (lib == null || lib.trim().equals("")) {
			throw new IOException("Nessuna libreria PKCS#11 indicata");
		}
		File found = find(lib);
		if (found == null) {
			throw new IOException("Libreria PKCS#11 non trovata: " + lib);
		}
		return Module.getInstance(found.getAbsolutePath());
	}

	static File find(String lib) {
		File f = new File(lib);
		// An absolute path is used as given, with no extension added and no search; it is accepted
		// only if it is a regular file.
		if (f.isAbsolute()) {
			return f.isFile() ? f : null;
		}
		String ext = Platform.isWindows() ? ".dll" : Platform.isMac() ? ".dylib" : ".so";
		List<String> dirs = new ArrayList<String>();
		// Directories from java.library.path come first, in their order; splitting an empty
		// property gives one empty entry, which is dropped.
		for (String d : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
			if (!d.equals("")) {
				dirs.add(d);
			}
		}
		if (Platform.isWindows()) {
			dirs.add(System.getenv("SystemRoot") + "\\System32");
		} else {
			for (String d : Platform.isMac() ? MAC_DIRS : LINUX_DIRS) {
				dirs.add(d);
			}
		}
		// On Linux, "bit4opki" becomes bit4opki.so and then libbit4opki.so, while "libbit4opki.so"
		// is tried only as given; every name is checked in one directory before the next, so the
		// first directory with a match wins.
		String[] names = lib.endsWith(ext) ? new String[] { lib } : new String[] { lib + ext, "lib" + lib + ext };
		for (String dir : dirs) {
			for (String name : names) {
				File c = new File(dir, name);
				if (c.isFile()) {
					return c;
				}
			}
		}
		return null;
	}
}
