/*
 * Holds the state shared by HTTP download providers: the network config, a logger, the SSL trust
 * flags, trust managers and cached socket factories used by downloadHttp in subclasses.
 * getDefaultSF builds the default socket factory lazily and caches it. setSslTrustAllRoot and
 * setTrustStore clear that cache, so the next call rebuilds it with the new trust choice.
 * setTrustStore fills tm, which every context built without the trust-all flag uses.
 */
package it.ralvanex.urlutils.provider;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.ca.provider.remotesign.NullTrustManager;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlReturn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HTTPProvider {

    protected NetworkConfig conf;
    /**
     * Static and reassigned by every constructor, so all instances log through the logger given
     * most recently.
     */
    protected static Logger logger;
    /**
     * The default {@link Logger}.
     */
    protected final static Logger defaultLogger = LoggerFactory.getLogger(HTTPProvider.class.getName());
    /**
     * Null means getDefaultSF builds a new factory on its next call.
     */
    protected SSLSocketFactory defaultSocketFactory = null;
    protected boolean sslAllHostVerified = false;
    protected boolean sslTrustAllRoot = false;

    /**
     * Stays null until setTrustStore succeeds; a null array makes SSLContext.init use the default
     * trust managers.
     */
    protected TrustManager[] tm = null;
    /**
     * Keyed by KeyStore so downloadHttp can reuse a factory built for the same client keystore.
     */
    protected HashMap<KeyStore, SSLSocketFactory> sfactorymap = new HashMap<>();

    public HTTPProvider(NetworkConfig conf, Logger logger) {
        this.conf = conf;
        if (logger == null) {
            HTTPProvider.logger = defaultLogger;
        } else {
            HTTPProvider.logger = logger;
        }
    }

    public boolean isSslAllHostVerified() {
        return sslAllHostVerified;
    }

    public void setSslAllHostVerified(boolean sslAllHostVerified) {
        this.sslAllHostVerified = sslAllHostVerified;
    }

    public boolean isSslTrustAllRoot() {
        return sslTrustAllRoot;
    }

    public void setSslTrustAllRoot(boolean sslTrustAllRoot) {
        // Clearing the cache stops a factory built under the old flag from being reused.
        this.defaultSocketFactory = null;
        this.sslTrustAllRoot = sslTrustAllRoot;
    }

    protected SSLSocketFactory getDefaultSF() {

        // A build failure is logged and the field stays null, so null is returned and the caller
        // builds its own context.
        if (this.defaultSocketFactory == null) {
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                if (this.sslTrustAllRoot) {
                    TrustManager[] trustAll = new TrustManager[1];
                    trustAll[0] = new NullTrustManager();
                    sc.init(null, trustAll, null);
                } else {
                    sc.init(null, this.tm, null);
                }
                this.defaultSocketFactory = sc.getSocketFactory();

            } catch (Exception ex) {
                logger.error(null, ex);
            }
        }

        return this.defaultSocketFactory;

    }

    public void setTrustStore(KeyStore store) {
        TrustManagerFactory tmf = null;
        // The cache is cleared first, so even a failed load forces a rebuild; if both factories
        // fail, tm keeps its previous value.
        this.defaultSocketFactory = null;
        try {

            // SunX509 from SunJSSE is tried first, and IbmX509 is the fallback.
            tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
            tmf.init(store);
            this.tm = tmf.getTrustManagers();

        } catch (Exception ex) {
            try {
                logger.error(null, ex);

                logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
                tmf = TrustManagerFactory.getInstance("IbmX509");
                tmf.init(store);
                this.tm = tmf.getTrustManagers();

            } catch (Exception ex2) {
                logger.error(null, ex2);
            }
        }

    }

    public abstract UrlReturn downloadHttp(URL url, RequestData rdata, URLCredentials credentials) throws MalformedURLException,
            IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
            UnrecoverableKeyException, KeyManagementException, URISyntaxException;
}
