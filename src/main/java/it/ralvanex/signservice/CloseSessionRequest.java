/*
 * Names the signing session to close, together with the caller's identity. Jackson ignores
 * undeclared properties when binding it.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request to close a signing session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloseSessionRequest {

	private Auth identity;
	private String session_id;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}
}
