/*
 * An X509Verify built from one certificate, with the current time as the check date.
 */
package it.ralvanex.ca.ldap;

import it.ralvanex.ca.x509.X509Verify;

import java.security.cert.X509Certificate;
import java.util.Date;

public class LDAPItem extends X509Verify {

	public LDAPItem(X509Certificate cert) {
	        // Verifica alla data corrente
	        super(cert, new Date());
	    }

}
