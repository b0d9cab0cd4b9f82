/*
 * Asks the server to sign binaryinput with the certificate named by certID, for the given
 * identity. Transport says how the bytes are to be read, and profile and requiredmark are sent as
 * given.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request of a signature of a hash (transport HASH) or of data (BYTEARRAY).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignRequest {

	private Auth identity;
	private String certID;
	private String transport;
	private String requiredmark;
	/**
	 * Read together with transport: a digest for HASH, the whole content for BYTEARRAY. Jackson
	 * carries the bytes as Base64 in JSON.
	 */
	private byte[] binaryinput;
	private String profile;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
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

	public String getRequiredmark() {
		return requiredmark;
	}

	public void setRequiredmark(String requiredmark) {
		this.requiredmark = requiredmark;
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
