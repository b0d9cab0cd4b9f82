/*
 * Trusts X.509 chains accepted either by the platform's default trust store or by one certificate
 * embedded as PEM text. A static initializer parses that certificate, then builds two trust
 * managers through loadTrustManager: one over the default store and one over a key store holding
 * only the embedded certificate. Client and server checks both go through checkChain, which tries
 * the platform manager first and falls back to the embedded one. All state is static and set once
 * at class load, so every instance shares the same managers.
 */
package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust TLS and SSL Certificates issued by the platform CAs or by the embedded CA
 *
 */
public class NullTrustManager implements X509TrustManager, TrustManager {
  /**
   * Set to null when parsing fails; that leaves embeddedTrustManager unset and makes
   * getAcceptedIssuers return null.
   */
  private static X509Certificate[] trustedCertificates = null;
  /**
   * Either manager stays null if loadTrustManager fails, and checkChain skips null managers.
   */
  private static X509TrustManager platformTrustManager = null;
  private static X509TrustManager embeddedTrustManager = null;
  static {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // The array is created before parsing, so the catch block must null it out to avoid keeping
      // an empty slot.
      trustedCertificates = new X509Certificate[1];
      X509Certificate ca = (X509Certificate)cf.generateCertificate(
        new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n"+
                                   "MIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\n"+
                                   "MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\n"+
                                   "DB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\n"+
                                   "YVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\n"+
                                   "CzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\n"+
                                   "H1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\n"+
                                   "UEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n"+
                                   "3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n"+
                                   "1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\n"+
                                   "EfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\n"+
                                   "I+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\n"+
                                   "yuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\n"+
                                   "Oyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\n"+
                                   "AQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\n"+
                                   "HRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\n"+
                                   "AQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\n"+
                                   "MGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\n"+
                                   "aXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\n"+
                                   "Q1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\n"+
                                   "WBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n"+
                                   "9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\n"+
                                   "gZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\n"+
                                   "V4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\n"+
                                   "a0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\n"+
                                   "eGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n"+
                                   "-----END CERTIFICATE-----\n").getBytes()));
      trustedCertificates[0] = ca;
    }
    catch (CertificateException e) {
      PellaVelLogger.get().error(null, e);
      trustedCertificates = null;
    }
    // Passing null gives the factory a null key store, which makes it use the JVM's default trust
    // store.
    platformTrustManager = loadTrustManager(null);
    // Built only when parsing succeeded, so a bad embedded certificate leaves just the platform
    // manager in use.
    if (trustedCertificates != null) {
      embeddedTrustManager = loadTrustManager(trustedCertificates);
    }

  }

  /**
   * With certs null the factory gets a null key store. Otherwise a fresh in-memory store of the
   * default type holds each certificate under the aliases "ca0", "ca1", and so on. Returns the
   * first X509TrustManager the factory yields, or null after logging a failure or when none is
   * found.
   */
  private static X509TrustManager loadTrustManager(X509Certificate[] certs) {
    try {
      KeyStore ks = null;
      if (certs != null) {
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initializes an empty store; setCertificateEntry fails on a
        // store that was never loaded.
        ks.load(null, null);
        for (int i = 0; i < certs.length; i++) {
          ks.setCertificateEntry("ca" + i, certs[i]);
        }
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    }
    catch (Exception e) {
      PellaVelLogger.get().error(null, e);
    }
    return null;
  }

  /**
   * Returns as soon as one manager accepts the chain. If every non-null manager rejects it, the
   * exception from the last one tried is rethrown; that is the embedded manager when both exist.
   * If both managers are null, a generic CertificateException is thrown. Example: the platform
   * store rejects the chain and the embedded one accepts it, so the method returns normally.
   */
  private static void checkChain(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
    CertificateException failure = null;
    X509TrustManager[] managers = new X509TrustManager[] { platformTrustManager, embeddedTrustManager };
    for (X509TrustManager tm : managers) {
      if (tm == null) {
        continue;
      }
      try {
        if (server) {
          tm.checkServerTrusted(chain, authType);
        }
        else {
          tm.checkClientTrusted(chain, authType);
        }
        return;
      }
      catch (CertificateException e) {
        failure = e;
      }
    }
    if (failure != null) {
      throw failure;
    }
    throw new CertificateException("No trust manager available");
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    checkChain(chain, authType, false);
  }
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    checkChain(chain, authType, true);
  }
  /**
   * Reports only the embedded certificate as an accepted issuer, not the platform's CAs; returns
   * null when that certificate failed to parse.
   */
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return trustedCertificates;
  }
}
