/*
 * Static holder of the core version string and a configuration version number.
 */
package it.ralvanex.ca.utils;

public class CoreVersion {
	private static int confVersion=1;
	
	public static int getConfVersion() {
		return confVersion;
	}
	
	public static String getVersion() {		
		return "2.7.1";
	}

}
