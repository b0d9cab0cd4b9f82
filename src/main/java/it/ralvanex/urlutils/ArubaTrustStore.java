/*
 * Builds a single process-wide JKS trust store once, when the class is initialized, and hands it
 * out through a static getter. The static initializer checks a system property: if it names an
 * existing file, that keystore is loaded from disk; otherwise two PEM certificates embedded as
 * string constants are parsed and put into a new in-memory keystore. Any failure during
 * initialization is logged rather than thrown, so the getter can return whatever state was
 * reached.
 */
package it.ralvanex.urlutils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

public class ArubaTrustStore {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ArubaTrustStore.class.getName());
    /**
     * Set only by the static initializer or initDefault; it stays null if an exception is thrown
     * before KeyStore.getInstance returns.
     */
    private static KeyStore trustStoreRs;

    /**
     * PEM text parsed by initDefault and stored under the alias "root1"; the header and footer
     * lines and the line breaks must stay intact for CertificateFactory to read it.
     */
    private final static String root = "-----BEGIN CERTIFICATE-----\n" +
    "MIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\n" +
    "MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\n" +
    "DB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\n" +
    "YVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\n" +
    "CzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\n" +
    "H1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\n" +
    "UEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n" +
    "3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n" +
    "1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\n" +
    "EfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\n" +
    "I+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\n" +
    "yuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\n" +
    "Oyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\n" +
    "AQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\n" +
    "HRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\n" +
    "AQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\n" +
    "MGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\n" +
    "aXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\n" +
    "Q1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\n" +
    "WBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n" +
    "9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\n" +
    "gZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\n" +
    "V4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\n" +
    "a0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\n" +
    "eGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n" +
    "-----END CERTIFICATE-----\n";

    /**
     * Second embedded PEM certificate, stored under the alias "root2" by initDefault.
     */
    private final static String root1 = "-----BEGIN CERTIFICATE-----\n" +
    "MIIEQzCCAyugAwIBAgIEBydiAjANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJ\n" +
    "RTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYD\n" +
    "VQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTExMTEwNzIwMDEzNVoX\n" +
    "DTE4MTEwNzIwMDAyN1owaTELMAkGA1UEBhMCSVQxDjAMBgNVBAcMBU1pbGFuMSMw\n" +
    "IQYDVQQKDBpBY3RhbGlzIFMucC5BLi8wMzM1ODUyMDk2NzElMCMGA1UEAwwcQWN0\n" +
    "YWxpcyBBdXRoZW50aWNhdGlvbiBDQSBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEP\n" +
    "ADCCAQoCggEBANpdmTyb5Dw0Ap9AHF5VkHEVZAbKV9VDsZZ5K06y1w+TTCEXeLKU\n" +
    "rg66lnMPPPPnrOkVoYQIgwx/WHYP2cA8s98gpyi/mVIf1PmZ1kkXBKQX61oqUb5g\n" +
    "+WLLn2mJzLQak9faN3YTCrGbMiYTZSB/hkcgJkxeN1XGQ2/9CRa0fF9Ix4kgvnUj\n" +
    "htf8kdrfubqHWmeQ+I8WtUUR19Q9IDPOJZw9Z/hivVojiRGKC7B3flf53m2PqIrj\n" +
    "0ZsYZkpWVZyunxU1LXRWf9l2tbu4HqxYiAA0Im9Zt8ihnZLeqILbBYiJ3SgfdLqK\n" +
    "gcggr02HfubvKC1CrvjJqytP/elKH7VXlV8CAwEAAaOCAQAwgf0wEgYDVR0TAQH/\n" +
    "BAgwBgEB/wIBADBTBgNVHSAETDBKMEgGCSsGAQQBsT4BADA7MDkGCCsGAQUFBwIB\n" +
    "Fi1odHRwOi8vY3liZXJ0cnVzdC5vbW5pcm9vdC5jb20vcmVwb3NpdG9yeS5jZm0w\n" +
    "DgYDVR0PAQH/BAQDAgEGMB8GA1UdIwQYMBaAFOWdWTCCR1jMrPoIVDaGezq1BE3w\n" +
    "MEIGA1UdHwQ7MDkwN6A1oDOGMWh0dHA6Ly9jZHAxLnB1YmxpYy10cnVzdC5jb20v\n" +
    "Q1JML09tbmlyb290MjAyNS5jcmwwHQYDVR0OBBYEFN1EikC37vTLDL3TXacAKODz\n" +
    "MUapMA0GCSqGSIb3DQEBBQUAA4IBAQCdZBugeIzk5qXaMQLehpQi+RsM7HvOpYwd\n" +
    "SMx2x9uehe+n14sBTvJRt1C/OYTPM+n6uES5+IEBMBcJ8A2y9a9aLf0Gl/bZ+rZb\n" +
    "Q954T8Y1GcbTeAnveRjVtmkWdR7Y+xCwKKFxvnN3M750Lkfj5CxFIcc2wQPlb8/g\n" +
    "ytFOnpIqPCoGeBibNH2z3Dso9aWIH00g54m5zOEpculGqbggwCE1i+MTtjZfhS0b\n" +
    "Nf53nHiYXxPX9bYdtIQeXAvQPAG2fKqpEW0usv3GLua19+cj/Ksc0oLeHpzjugzY\n" +
    "x50GTy6LKPtgzu0A19lLUEGAvltcksw0TRaREwTh28cTHDEWl7N1\n" +
    "-----END CERTIFICATE-----\n" ;

    /**
     * Filled only on the default path, so it remains null when the trust store comes from a file.
     */
    private static X509Certificate[]roots = null;

    // Uses the JKS file named by the "zalmeno.rsts" property, otherwise the embedded roots
    static {
        FileInputStream is = null;
        try {
            String s = System.getProperty("zalmeno.rsts");
            // An empty property value is treated the same as an unset one and leads to the
            // embedded roots.
            if (s != null && !s.equals("")) {
                File f = new File(s);
                // A path that does not exist is not an error; it falls back to initDefault after a
                // debug message.
                if (f.exists()) {
                    trustStoreRs = KeyStore.getInstance("JKS");
                    is = new FileInputStream(f);
                    // Loads the file as JKS with a fixed password, so a file of another type or
                    // with another password fails here and the exception is only logged below.
                    trustStoreRs.load(is, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
                    logger.debug("Caricato root file custom");
                } else {
                    logger.debug("File delle root specificato non esiste caricamento default.");
                    initDefault();
                }
                logger.debug("File :" + s);
            } else {
                initDefault();
            }
        } catch (Exception ex) {
            // Errors are swallowed here, so class loading still succeeds and callers of getTSRS
            // must cope with a null or partially initialized keystore.
            logger.error(null, ex);
        }finally {
            // Only the file branch opens a stream, so is stays null on the default path and
            // nothing is closed.
            if(is!=null){
                try {
                    is.close();
                } catch (IOException ex) {
                    // A close failure is reported through java.util.logging at SEVERE, not through
                    // the slf4j logger used elsewhere.
                    Logger.getLogger(ArubaTrustStore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Both certificates are parsed before trustStoreRs is assigned, so a parse error leaves the
     * field null instead of holding an empty keystore.
     */
    private static void initDefault() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        roots = new X509Certificate[2];

        ByteArrayInputStream rootIn = new ByteArrayInputStream(root.getBytes());
        ByteArrayInputStream root1In = new ByteArrayInputStream(root1.getBytes());

        X509Certificate rootCert = (X509Certificate) cf.generateCertificate(rootIn);
        X509Certificate root1Cert = (X509Certificate) cf.generateCertificate(root1In);

        roots[0] = rootCert;
        roots[1] = root1Cert;

        trustStoreRs = KeyStore.getInstance("JKS");
        // Loading with a null stream initializes an empty keystore; without this call
        // setCertificateEntry would throw KeyStoreException.
        trustStoreRs.load(null);
        // The alias numbering is offset from the array: roots[0], parsed from root, becomes
        // "root1", and roots[1], parsed from root1, becomes "root2".
        trustStoreRs.setCertificateEntry("root1", roots[0]);
        trustStoreRs.setCertificateEntry("root2", roots[1]);
    }


    /**
     * Returns the shared instance itself, so changes made by a caller are seen by every other
     * caller.
     */
    public static KeyStore getTSRS() {
        return trustStoreRs;
    }
}
