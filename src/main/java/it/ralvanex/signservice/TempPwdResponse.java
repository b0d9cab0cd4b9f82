/*
 * Carries a temporary password with the status, return code and description that the other replies
 * share. tmppwd stays null when the reply leaves it out.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A temporary password, and the outcome.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TempPwdResponse {

	private String status;
	private String return_code;
	private String description;
	/**
	 * The temporary password as text; treat it as a secret, like textvalue in
	 * RetriveCredentialReturn.
	 */
	private String tmppwd;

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

	public String getTmppwd() {
		return tmppwd;
	}

	public void setTmppwd(String tmppwd) {
		this.tmppwd = tmppwd;
	}
}
