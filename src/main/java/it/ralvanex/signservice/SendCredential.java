package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request that the server sends a credential (an OTP) to the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendCredential {

	private Auth identity;
	/**
	 * Null until set. Unknown properties are ignored when reading, so they do not make the mapping
	 * fail.
	 */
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
