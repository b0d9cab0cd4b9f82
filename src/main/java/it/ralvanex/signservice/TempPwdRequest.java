/*
 * Asks for a temporary password for the given identity, using the authentication of kind typeAuth.
 * It carries no blob, unlike TempPwdRequestEx.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request of a temporary password.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TempPwdRequest {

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
