/*
 * Sends an OTP of kind typeAuth for the given identity so it can be checked. The value field holds
 * the code as text, and blobvalue holds a second value, also as text.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A credential (OTP) to verify.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StrongCredential {

	private Auth identity;
	private String typeAuth;
	private String value;
	/**
	 * A String here, unlike the byte-array blobvalue of TempPwdRequestEx, so Jackson passes it as
	 * is instead of decoding Base64.
	 */
	private String blobvalue;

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

	public String getBlobvalue() {
		return blobvalue;
	}

	public void setBlobvalue(String blobvalue) {
		this.blobvalue = blobvalue;
	}
}
