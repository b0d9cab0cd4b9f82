/*
 * Loads a list of LDAP endpoints serialized in a file under a hidden directory in the user home,
 * choosing the file by runtime type. The save method writes the list back. If the file cannot be
 * read, a single default endpoint is used instead.
 */
package it.ralvanex.ca.ldap;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Apri il file dei profili ldap attivi
 */
public class LDAPConfigure {

	private List<LdapEndPoint> endpoits = null;
	private File file = null;
	private ConfigParameter conf;

	public ConfigParameter getConf() {
		return conf;
	}

	public void setConf(ConfigParameter conf) {
		this.conf = conf;
	}

	public List<LdapEndPoint> getEndpoits() {
		return endpoits;
	}

	public void setEndpoits(List<LdapEndPoint> endpoits) {
		this.endpoits = endpoits;
	}

	/**
	 * Nothing is loaded when the directory is missing, so endpoits and file stay null. An
	 * unsupported runtime type is caught below and logged, and it also leaves both fields null.
	 */
	public LDAPConfigure(ConfigParameter conf) {
		this.conf = conf;

		String configdir = conf.getUserhome() + File.separator + ".arDigiSign";
		File objDir = new File(configdir);

		// The default URL comes from a system property. When the property is unset or empty,
		// built-in values for URL, base and name are used. A property value containing a certain
		// substring only changes the endpoint name.
		String def_url = System.getProperty("zalmeno.default.ldapurl");
		String def_base = "c=IT";
		String def_name = "Ldap Default";

		if (def_url == null || def_url.equals("")) {
			def_url = "ldap://ldap.ca.example:389";
			def_base = "c=IT,dc=ExampleCA";
			def_name = "ExampleCA";
		} else {
			if (def_url.contains("partnerca")) {
				def_name = "PartnerCA";
			}
		}

		if (objDir.exists()) {
			try {
				if (conf.getRuntimetype() == ConfigParameter.CONFIG_RUNTIMETYPE_APP) {
					file = new File(configdir + File.separator + "ldap.data");
				} else if (conf.getRuntimetype() == ConfigParameter.CONFIG_RUNTIMETYPE_APPLET) {
					file = new File(configdir + File.separator + "ldap_applet.data");
				} else if (conf.getRuntimetype() == ConfigParameter.CONFIG_RUNTIMETYPE_SRV) {
					file = new File(configdir + File.separator + "ldap_srv.data");
				} else {
					throw new Exception("Errore tipo runtime non supportato");
				}

				if (file.exists()) {
					try (ObjectInputStream objIn = new ObjectInputStream(new FileInputStream(file))) {
						endpoits = (ArrayList<LdapEndPoint>) objIn.readObject();
					} catch (Exception ex) {
						endpoits = new ArrayList<>();
						endpoits.add(new LdapEndPoint(def_name, def_url, def_base, "", ""));
					}
				} else {
					endpoits = new ArrayList<>();
					endpoits.add(new LdapEndPoint(def_name, def_url, def_base, "", ""));
				}
			} catch (Exception ex) {
				PellaVelLogger.get().error(null, ex);
			}
		}
	}

	/**
	 * Overwrites the file with the whole list; an IOException is logged, not thrown.
	 */
	public void save() {
		ObjectOutputStream objOut;
		try {
			objOut = new ObjectOutputStream(new FileOutputStream(file.getAbsolutePath()));
			objOut.writeObject(endpoits);
			objOut.close();
		} catch (IOException ex) {
			PellaVelLogger.get().error(null, ex);
		}
	}

}
