package it.ralvanex.ca.x509;

import java.util.Date;

/**
 * The revocation status of a certificate from OCSP or a CRL (X509Verify.CERT_STATUS_*).
 */
public class CertStatus {

	/**
	 * The status is unknown until OCSP or a CRL sets it. The date stays null until set.
	 */
	private int status = X509Verify.CERT_STATUS_UNKNOW;
	private Date revoke_suspend_date;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getRevoke_suspend_date() {
		return revoke_suspend_date;
	}

	public void setRevoke_suspend_date(Date revoke_suspend_date) {
		this.revoke_suspend_date = revoke_suspend_date;
	}
}
