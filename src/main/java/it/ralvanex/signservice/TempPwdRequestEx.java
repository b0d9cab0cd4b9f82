/*
 * Asks for a temporary password like TempPwdRequest does, but proves the identity with a signed
 * blob instead of a typed value.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request of a temporary password proved by a signed blob (CNS login).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TempPwdRequestEx {

	private Auth identity;
	private String typeAuth;
	/**
	 * Raw bytes of the signed blob. Jackson writes them as a Base64 JSON string.
	 */
	private byte[] blobvalue;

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

	public byte[] getBlobvalue() {
		return blobvalue;
	}

	public void setBlobvalue(byte[] blobvalue) {
		this.blobvalue = blobvalue;
	}
}
