package it.ralvanex.ca.xml;

/**
 * Classe che contiene info sulla versione del pacchetto XML
 */
public class XmlVersion {
	public final static int major = 1;
	public final static int minor = 5;
	public final static int bugfix = 0;
	public final static String note = "";

	public static String getVersion() {
		// Always ends with a space, since note is empty; for example "1.5.0 ".
		return ""+major+"."+minor+"."+bugfix+" "+note;
	}
}
