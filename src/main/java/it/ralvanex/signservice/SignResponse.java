/*
 * Carries the signature bytes the server computed, with the status, return code and description
 * that every reply here shares.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A signature computed by the server, and the outcome.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignResponse {

	private String status;
	private String return_code;
	private String description;
	/**
	 * Bound from a Base64 JSON string. Jackson leaves it null if the reply has no binaryoutput
	 * property.
	 */
	private byte[] binaryoutput;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getBinaryoutput() {
		return binaryoutput;
	}

	public void setBinaryoutput(byte[] binaryoutput) {
		this.binaryoutput = binaryoutput;
	}
}
