/*
 * Exposes the library version as a fixed string constant.
 */
package it.ralvanex.cms;

public class Version {

    private final static String version = "1.5.0";


    public static String getVersion() {
        return version;
    }
}
