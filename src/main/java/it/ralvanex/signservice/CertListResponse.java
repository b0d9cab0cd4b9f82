/*
 * Carries the reply to a certificate listing: the outcome fields that every reply class here
 * shares, a key, and the user's certificates. Jackson ignores any reply property that is not
 * declared.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import java.util.List;

/**
 * The certificates of a user (Base64 DER) and the outcome.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertListResponse {

	private String status;
	private String return_code;
	private String description;
	private String key;
	/**
	 * One element per certificate, each holding the raw DER bytes. Jackson carries a byte array as
	 * a Base64 JSON string, so no decoding is needed after binding.
	 */
	private List<byte[]> certlist;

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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<byte[]> getCertlist() {
		return certlist;
	}

	public void setCertlist(List<byte[]> certlist) {
		this.certlist = certlist;
	}
}
