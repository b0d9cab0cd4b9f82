/*
 * Supplies the fixed version string shown in the update window's label.
 */
package it.ralvanex.ca.update;

public class Version {

    public static String getVersione() {
        return "1.1.1";
    }

}
