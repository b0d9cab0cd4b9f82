/*
 * Holds one directory endpoint as five immutable strings set once in the constructor: a display
 * name, the server URL, the search base, and the bind user and password.
 */
package it.ralvanex.ca.ldap;

import java.io.Serializable;

/**
 * A directory to search for recipients' certificates; LDAPConfigure stores the list of them.
 */
public class LdapEndPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String url;
	private final String base;
	private final String user;
	private final String password;

	public LdapEndPoint(String name, String url, String base, String user, String password) {
		this.name = name;
		this.url = url;
		this.base = base;
		this.user = user;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getBase() {
		return base;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		// Returns only the name, so printing an endpoint never shows its URL or credentials.
		return name;
	}
}
