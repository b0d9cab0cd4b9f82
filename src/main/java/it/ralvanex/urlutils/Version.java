/*
 * Returns the library version and caches it in a static field. It reads the Maven pom.properties
 * from the classpath first, then the package's implementation or specification version, and else
 * uses DEBUG VERSION.
 */
package it.ralvanex.urlutils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Utility per leggere la versione della libreria.
 */
public class Version {

    private static String cachedVersion = null;

    /**
     * Restituisce la versione della libreria.
     *
     * @return la versione
     */
    public static String getVersion() {

        // Only null triggers another lookup, so a cached empty string counts as found.
        if (cachedVersion != null) {
            return cachedVersion;
        }

        // Read errors are ignored so the package fallbacks still run.
        try {
            Properties prop = new Properties();
            InputStream in = Version.class.getClassLoader().getResourceAsStream(
                    "META-INF/maven/zalmeno/urlutils/pom.properties");
            if (in != null) {
                try {
                    prop.load(in);
                } finally {
                    in.close();
                }
                // A file without a version key yields an empty string, which is kept and skips the
                // fallbacks.
                cachedVersion = prop.getProperty("version", "");
            }
        } catch (Exception ex) {
        }

        if (cachedVersion == null) {
            Package p = Version.class.getPackage();
            if (p != null) {
                cachedVersion = p.getImplementationVersion();
                if (cachedVersion == null) {
                    cachedVersion = p.getSpecificationVersion();
                }
            }
        }

        //da usare nel caso non riuscisse a leggere la versione
        if (cachedVersion == null) {
            cachedVersion = "DEBUG VERSION";
        }

        return cachedVersion;
    }
}
