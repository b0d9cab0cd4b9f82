/*
 * Asks the server for a credential of the kind named by typeAuth, for the given identity. In the
 * tests, ASUtils.retrive_credential takes one of these and answers with a RetriveCredentialReturn.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request of a credential of the given kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetriveCredential {

	private Auth identity;
	private String typeAuth;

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
}
