/*
 * Checks TLS server certificates against one root CA certificate that is embedded as PEM text and
 * parsed once when the class loads. The parsed CA is kept in a static array shared by every
 * instance. Server checks use only the first certificate of the chain, requiring a signature by
 * that CA's key and a current validity period.
 */
package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager gestito da PellaVel
 *
 */
public class ASTrustManager implements TrustManager, X509TrustManager {
    /**
     * One-element array holding the embedded root CA, or null if parsing failed;
     * getAcceptedIssuers returns it as is.
     */
    private static X509Certificate[] caCertificates;

    static {
        caCertificates = null;
        /**
         * Certificato di root CA
         */
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The array is created before parsing, so a parse failure leaves it holding a null
            // slot until the catch block resets it.
            caCertificates = new X509Certificate[1];
            X509Certificate ca = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\nMQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\nDB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\nYVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\nCzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\nH1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\nUEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\nEfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\nI+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\nyuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\nOyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\nAQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\nHRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\nAQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\nMGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\naXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\nQ1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\nWBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\ngZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\nV4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\na0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\neGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n-----END CERTIFICATE-----\n".getBytes()));
            caCertificates[0] = ca;
        } catch(CertificateException e) {
        	PellaVelLogger.get().error(null, e);
        	// Resetting to null avoids keeping an array whose only slot is null.
        	caCertificates = null;
        }
    }

    /**
     * @see X509TrustManager#checkClientTrusted
     */
    @Override
    public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
        // Trust all client certificates in server, aka "Blind trust"
    }

    /**
     * @see X509TrustManager#checkServerTrusted
     */
    @Override
    public void checkServerTrusted(X509Certificate[] cert, String s) throws CertificateException {
        // The server certificate must be signed directly by the root CA
        try {
        	// Only cert[0], the leaf, is verified, and it must be signed directly by the root key,
        	// since intermediates are ignored. A null CA array or an empty chain raises an
        	// exception here that is also caught and reported as an invalid server certificate.
        	cert[0].verify(caCertificates[0].getPublicKey());
        } catch(Exception e) {
                // The original cause is not attached, so only this message reaches the caller.
                throw new CertificateException("Certificato server non valido");
        }
        // Runs only after the signature passes, and throws a CertificateException subtype if the
        // leaf is expired or not yet valid at the current time.
        cert[0].checkValidity();
    }

    /**
     * @see X509TrustManager#getAcceptedIssuers
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the shared static array itself, or null when the CA failed to load.
        return caCertificates;
    }
}
