package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.signservice.CertListResponse;

/**
 * The certificate list of a user, with the server that served it.
 */
public class CertListResponseInfo extends CertListResponse {

	/**
	 * The address of the server that answered. Every key in the list signs there.
	 */
	private String serviceurl;

	public String getServiceurl() {
		return serviceurl;
	}

	public void setServiceurl(String serviceurl) {
		this.serviceurl = serviceurl;
	}
}
