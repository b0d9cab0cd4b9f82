package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request of the certificates of a user (certlistop).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertsListRequest {

	/**
	 * The only field sent. It stays null until set.
	 */
	private Auth identity;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}
}
