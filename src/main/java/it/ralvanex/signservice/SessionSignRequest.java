/*
 * Asks for one signature inside an open signing session. It carries the same fields as
 * SignRequest, adds session_id and has no requiredmark.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request of a signature within a signing session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionSignRequest {

	private Auth identity;
	/**
	 * Identifies the session the signature belongs to. CloseSessionRequest names a session with
	 * the same kind of value.
	 */
	private String session_id;
	private String certID;
	private String transport;
	/**
	 * What these bytes hold depends on transport, as in SignRequest. Jackson reads and writes them
	 * as a Base64 JSON string.
	 */
	private byte[] binaryinput;
	private String profile;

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

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public byte[] getBinaryinput() {
		return binaryinput;
	}

	public void setBinaryinput(byte[] binaryinput) {
		this.binaryinput = binaryinput;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}
}
