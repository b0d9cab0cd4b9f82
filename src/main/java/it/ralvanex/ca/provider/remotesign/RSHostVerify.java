/*
 * Checks TLS host names by delegating to the default HostnameVerifier captured when the class
 * loads.
 */
package it.ralvanex.ca.provider.remotesign;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Classe per la verifica ssl del nome host
 *
 */
public class RSHostVerify implements HostnameVerifier {
  private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

  @Override
  public boolean verify(String hostname, SSLSession session) {
    // If that default is this class, delegating would recurse through the same static field, so
    // false is returned.
    if (platformVerifier == null || platformVerifier instanceof RSHostVerify) {
      return false;
    }
    return platformVerifier.verify(hostname, session);
  }
}
