/*
 * Pairs an identifier with a certificate kept as a string; both stay null until their setters run.
 */
package it.ralvanex.ca.pkcs11.card;

public class CertificateInfo {
	
	private String id;
	
	private String x509;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getX509() {
		return x509;
	}

	public void setX509(String x509) {
		this.x509 = x509;
	}

}
