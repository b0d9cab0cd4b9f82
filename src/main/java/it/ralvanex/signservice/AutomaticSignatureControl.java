/*
 * Holds a request to turn on automatic signing: the user's identity, a kind of authentication and
 * its value. Jackson binds it from JSON and drops any property the class does not declare.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request to enable automatic signing for a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutomaticSignatureControl {

	private Auth identity;
	private String typeAuth;
	private String value;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public String getTypeAuth() {
		return typeAuth;
	}

	public void setTypeAuth(String typeAuth) {
		this.typeAuth = typeAuth;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
