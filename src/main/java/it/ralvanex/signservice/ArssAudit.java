/*
 * A plain bean of three properties, mapped by Jackson. ignoreUnknown lets JSON with extra fields
 * still map onto it instead of failing.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An audit record sent to the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArssAudit {

	private Auth identity;
	private String operation;
	private String detail;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
