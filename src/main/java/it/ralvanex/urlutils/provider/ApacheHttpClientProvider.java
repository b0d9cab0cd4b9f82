/*
 * Downloads a URL with Apache HttpClient and returns the body in a UrlReturn. downloadHttp works
 * out timeouts from the config and picks an SSL socket factory: one looked up per keystore in
 * sfactorymap, the shared one from getDefaultSF, or a freshly built one. It then chooses a proxy,
 * either by probing the selector's candidates through getNewHttpClient or from fixed config
 * values, and builds a client carrying proxy and server credentials. It sends a POST when post
 * data is present and a GET otherwise, adds a content type by request type, and reads a 200
 * response fully into memory, closing response and client in the finally block.
 */
package it.ralvanex.urlutils.provider;

import com.sun.jna.Platform;

import it.ralvanex.urlutils.InternaAuthCache;
import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.ca.provider.remotesign.NullTrustManager;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlReturn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.WinHttpClients;
import org.slf4j.Logger;

import sun.net.www.ParseUtil;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;

/**
 * Sends requests through Apache HttpClient, and uses the JDK internal HttpClient only to test
 * proxy routes before the real request.
 */
public class ApacheHttpClientProvider extends HTTPProvider {

    /**
     * A null logger makes the base class use its default logger; either way the logger field is
     * static, so the choice applies to all providers.
     */
    public ApacheHttpClientProvider(NetworkConfig conf, Logger logger) {
        super(conf, logger);
    }

    /**
     * Returns status "KO" unless a 200 response with a readable body arrives; a non-200 status or
     * a failure while executing throws IOException instead of returning.
     */
    @Override
    public UrlReturn downloadHttp(URL url, RequestData rdata, URLCredentials credentials) throws MalformedURLException,
            IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
            UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;
        UrlReturn ret = new UrlReturn();
        // Starting at "KO" makes any path that skips the body read return a failure status.
        ret.setStatus("KO");
        try {
            byte arrReturn[] = null;
            HttpHost proxy = null;
            // These millisecond defaults stay in force when the config values are missing,
            // unparsable or below their floors.
            int connectionTimeOut = 3000;
            int readTimeOut = 5000;
            // Neither timeout is read from config unless both values are non-null.
            if (conf.getConnectionTimeOut() != null && conf.getReadTimeOut() != null) {
                // "0" is taken separately because the parse below keeps only values at or above
                // the floor; for example "0" gives 0, "2500" leaves 3000, and "4000" gives 4000.
                if (conf.getConnectionTimeOut().equals("0")) {
                    connectionTimeOut = 0;
                }
                if (conf.getReadTimeOut().equals("0")) {
                    readTimeOut = 0;
                }
                try {
                    int val = Integer.parseInt(conf.getConnectionTimeOut());
                    if (val >= 3000) {
                        connectionTimeOut = val;
                    }
                } catch (Exception ex) {
                }
                try {
                    int val = Integer.parseInt(conf.getReadTimeOut());
                    // The read floor is 2000, so "1500" keeps 5000 while "2000" gives 2000.
                    if (val >= 2000) {
                        readTimeOut = val;
                    }
                } catch (Exception ex) {
                }
            }

            SSLSocketFactory sf = null;
            // For plain http, sf stays null and no SSL socket factory is set on the builder later.
            if (url.getProtocol().equals("https")) {
                // A request with a keystore uses the factory cached for that keystore; one without
                // uses the shared default.
                if (credentials != null && credentials.getKeystore() != null) {
                    sf = this.sfactorymap.get(credentials.getKeystore());
                } else {
                    sf = getDefaultSF();
                }
                // Null here means a cache miss or a failed default build, so a new context is
                // built for this request.
                if (sf == null) {
                    KeyManagerFactory kmf = null;
                    KeyManager[] km = null;
                    // Client key managers are built only when a keystore is given; otherwise km
                    // stays null and the context offers no client key.
                    if (credentials != null && credentials.getKeystore() != null && !credentials.getKeystore().equals("")) {
                        try {
                            // SunX509 from SunJSSE is tried first, and any failure falls back to
                            // IbmX509; a failure in the fallback propagates out of downloadHttp.
                            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                            kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
                            km = kmf.getKeyManagers();
                        } catch (Exception ex) {
                            this.logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
                            kmf = KeyManagerFactory.getInstance("IbmX509");
                            kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
                            km = kmf.getKeyManagers();
                        }
                    }

                    // With sslTrustAllRoot a NullTrustManager is used; otherwise tm from
                    // setTrustStore, and if tm is null SSLContext.init uses the default trust
                    // managers.
                    SSLContext sc = SSLContext.getInstance("SSL");
                    if (this.sslTrustAllRoot) {
                        TrustManager[] trustAll = new TrustManager[1];
                        trustAll[0] = new NullTrustManager();
                        sc.init(km, trustAll, null);
                    } else {
                        sc.init(km, this.tm, null);
                    }
                    sf = sc.getSocketFactory();
                }
            }
            if (!url.getHost().equals("localhost") && !url.getHost().equals("127.0.0.1")) {
                if (conf.isAutomaticProxyDiscovery()) {

                    this.logger.debug("Tenattivo selezione proxy automatica");
                    HttpClient http = null;
                    // With no selector in the config, ProxSel stays null and the request goes
                    // direct.
                    ProxySelector sel = conf.getDefaultproxyselector();
                    Proxy ProxSel = null;
                    if (sel != null) {
                        java.net.URI uri = ParseUtil.toURI(url);
                        Iterator<Proxy> it = sel.select(uri).iterator();
                        // try each proxy offered by the selector until one accepts a connection
                        while (it.hasNext()) {
                            ProxSel = it.next();
                            try {
                                // getNewHttpClient opens a real connection to the candidate with
                                // the connect timeout; an IOException moves on to the next
                                // candidate.
                                http = this.getNewHttpClient(url, ProxSel, connectionTimeOut, false);
                                http.setReadTimeout(readTimeOut);
                                // the probe only tests the route
                                http.closeServer();
                                break;
                            } catch (IOException ioex) {
                                this.logger.error("Errore connessione proxy:" + ProxSel.address(), ioex);
                                // A failed real proxy is reported through connectFailed; if it was
                                // the last candidate, ProxSel is cleared so the request goes
                                // direct.
                                if (ProxSel != Proxy.NO_PROXY) {
                                    sel.connectFailed(uri, ProxSel.address(), ioex);
                                    if (it.hasNext()) {
                                        continue;
                                    } else {
                                        ProxSel = null;
                                        break;
                                    }
                                } else {
                                    // A failed direct route clears ProxSel, and the loop goes on
                                    // with any remaining candidates.
                                    ProxSel = null;
                                }
                            }
                        }
                    }
                    // a direct route has no address: no proxy then
                    if (ProxSel != null && ProxSel.address() != null) {
                        InetSocketAddress sa = (InetSocketAddress) ProxSel.address();

                        // The HttpHost takes the host name and port of the chosen proxy, with the
                        // default scheme.
                        proxy = new HttpHost(sa.getHostName(), sa.getPort());
                    }
                } else if (conf.getProxy() != null && !conf.getProxy().equals("")) {

                    // A missing or empty port means 8080; a non-numeric port throws
                    // NumberFormatException out of downloadHttp.
                    if (conf.getProxyPort() != null && !conf.getProxyPort().equals("")) {
                        if (this.logger.isDebugEnabled()) {
                            this.logger.debug("Richiesta poroxy non automatica:" + conf.getProxy() + ":" + conf.getProxyPort());
                        }
                        proxy = new HttpHost(conf.getProxy(), Integer.parseInt(conf.getProxyPort()), "http");
                    } else {
                        if (this.logger.isDebugEnabled()) {
                            this.logger.debug("Richiesta poroxy non automatica:" + conf.getProxy() + ":" + 8080);
                        }
                        proxy = new HttpHost(conf.getProxy(), 8080, "http");
                    }
                }
            }

            HttpClientBuilder cb = null;

            // If integrated Windows auth is unavailable this is only logged, and the
            // WinHttpClients builder is still used.
            if (Platform.isWindows()) {
                if (!WinHttpClients.isWinAuthAvailable()) {
                    this.logger.debug("Integrated Win auth is not supported!!!");
                }
                cb = WinHttpClients.custom();

            } else {
                cb = HttpClients.custom();
            }
            // One credentials provider holds both the proxy and the server credentials.
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            if (proxy != null) {
                // Proxy credentials are added only when the proxy password is non-empty; the user
                // name may still be null.
                if (conf.getPasswordProxy() != null && !conf.getPasswordProxy().isEmpty()) {
                    Credentials proxy_creds = new UsernamePasswordCredentials(conf.getUserProxy(), conf.getPasswordProxy());
                    AuthScope authScope = new AuthScope(proxy);
                    credsProvider.setCredentials(authScope, proxy_creds);
                    cb.setProxy(proxy).setDefaultCredentialsProvider(credsProvider);

                } else {
                    cb.setProxy(proxy);
                }
            }

            if (credentials != null && credentials.getUser() != null && !credentials.getUser().equals("")) {
                Credentials creds = new UsernamePasswordCredentials(credentials.getUser(), credentials.getPassword());
                // The scope uses the URL's host and port; a URL without an explicit port gives -1,
                // which AuthScope treats as any port.
                AuthScope authScope = new AuthScope(new HttpHost(url.getHost(), url.getPort()));
                credsProvider.setCredentials(authScope, creds);
            }

            // Applies the proxy (null when none) and the credentials provider in every case, so
            // server credentials take effect even without a proxy.
            cb.setProxy(proxy).setDefaultCredentialsProvider(credsProvider);
            // The browser-compatible verifier is the default, and sslAllHostVerified switches to
            // the allow-all verifier.
            X509HostnameVerifier hostNameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            if (this.sslAllHostVerified) {
                hostNameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
            }
            // The chosen factory is wrapped together with the verifier; without a factory only the
            // verifier is set on the builder.
            if (sf != null && url.toString().startsWith("https:")) {
                org.apache.http.conn.ssl.SSLSocketFactory sfa = new org.apache.http.conn.ssl.SSLSocketFactory(sf, hostNameVerifier);
                cb.setSSLSocketFactory(sfa);
            } else if (url.toString().startsWith("https:")) {
                cb.setHostnameVerifier(hostNameVerifier);
            }

            httpclient = cb.build();
            HttpRequestBase req = null;

            // Post data selects POST; parameters go into the query string in both branches, and
            // here rdata.getParam() must be non-null.
            if (rdata != null && rdata.getPostdata() != null) {
                URIBuilder builder = new URIBuilder(url.toURI());
                for (Parameters p : rdata.getParam()) {
                    builder.addParameter(p.getName(), p.getValue());
                }
                HttpPost preq = new HttpPost(builder.build());
                // BufferedHttpEntity reads the posted bytes into memory, which makes the entity
                // repeatable with a known length.
                BufferedHttpEntity entity = new BufferedHttpEntity(new InputStreamEntity(new ByteArrayInputStream(rdata.getPostdata())));
                preq.setEntity(entity);
                req = preq;
            } else {
                URIBuilder builder = new URIBuilder(url.toURI());
                if (rdata != null) {
                    for (Parameters p : rdata.getParam()) {
                        builder.addParameter(p.getName(), p.getValue());
                    }
                }
                req = new HttpGet(builder.build());
            }
            // Both timeouts are in milliseconds, and 0 means no limit in HttpClient.
            RequestConfig.Builder builder = RequestConfig.custom();
            builder.setConnectTimeout(connectionTimeOut);
            builder.setSocketTimeout(readTimeOut);
            builder.setRedirectsEnabled(true);
            RequestConfig config = builder.build();

            req.setConfig(config);
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Executing request " + req.getRequestLine() + " to " + req + " via " + proxy);
            }
            // The type chooses the Content-Type, and an unknown type adds none; "TSA" also adds
            // the host once to the InternaAuthCache ignore set.
            if (rdata != null && rdata.getType() != null) {
                if (rdata.getType().equals("TSA")) {
                    req.addHeader("Content-Type", "application/timestamp-query");
                    if (!InternaAuthCache.getIgnorehost().contains(url.getHost())) {
                        InternaAuthCache.getIgnorehost().add(url.getHost());
                    }
                } else if (rdata.getType().equals("SOAP")) {
                    req.addHeader("Content-Type", "text/xml;charset=UTF-8");
                } else if (rdata.getType().equals("JSON")) {
                    req.addHeader("Content-Type", "application/json");
                } else if (rdata.getType().equals("OCSP")) {
                    req.addHeader("Content-Type", "application/ocsp-request");
                }

                if (rdata.getSoapAction() != null && !rdata.getSoapAction().equals("")) {
                    // The sentinel "empty" sends a SOAPAction header with an empty value, because
                    // an empty string here means no header at all.
                    if (rdata.getSoapAction().equals("empty")) {
                        req.addHeader("SOAPAction", "");
                    } else {
                        req.addHeader("SOAPAction", rdata.getSoapAction());
                    }
                }

            }

            try {
                response = httpclient.execute(req);
                this.logger.debug("----------------------------------------");
                this.logger.debug(response.getStatusLine().toString());
            } catch (Throwable ex) {

                this.logger.error(ex.getMessage(), ex);
                throw new IOException("Errore http");
            }
            // Only 200 counts as success; any other status throws with the status line, and the
            // response is still closed in finally.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(response.getStatusLine().toString());
            }
            InputStream objIn = response.getEntity().getContent();

            if (objIn != null) {
                // The body is copied in 64000-byte chunks until read returns -1, so the whole
                // response is held in memory.
                byte[] buffer = new byte[64000];
                int letti = objIn.read(buffer);
                ByteArrayOutputStream objOut = new ByteArrayOutputStream();
                while (letti != -1) {
                    objOut.write(buffer, 0, letti);
                    letti = objIn.read(buffer);
                }
                objIn.close();

                arrReturn = objOut.toByteArray();
                ret.setStatus("OK");
                ret.setStatusMessage("OK");
                ret.setData(arrReturn);
                // The key joins its parts without separators; for example host "example.org", port
                // -1, default port 443 and "https" give "example.org-1443https".
                String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
                this.conf.getAuth().getOldCredential().remove(urlpath);
            }

        } finally {

            // Closes the response and then the client on every path, including thrown exceptions.
            if (response != null) {
                response.close();
            }
            if (httpclient != null) {
                httpclient.close();
            }
        }
        return ret;
    }

    /**
     * Creates a JDK internal HttpClient through reflection, trying the older
     * factory signature first and then the one that also takes a connection.
     */
    private HttpClient getNewHttpClient(URL url, Proxy p, int connectTimeout, boolean useCache) throws IOException {
        try {
            // Tries the four-argument New first; if it is absent or fails, a second attempt passes
            // a new HttpURLConnection as a fifth argument.
            Method old = HttpClient.class.getMethod("New", new Class[]{URL.class, Proxy.class, int.class, boolean.class});
            Object httpobj = old.invoke(null, new Object[]{url, p, connectTimeout, useCache});
            return (HttpClient) httpobj;
        } catch (Exception e) {
            try {
                HttpURLConnection conn = new HttpURLConnection(url, p);
                Method newm = HttpClient.class.getMethod("New", new Class[]{URL.class, Proxy.class, int.class, boolean.class, HttpURLConnection.class});
                Object httpobj = newm.invoke(null, new Object[]{url, p, connectTimeout, useCache, conn});
                return (HttpClient) httpobj;

            } catch (Exception e2) {

                // When both attempts fail, the IOException wraps the first attempt's exception,
                // not the second's.
                throw new IOException("IOExcetion", e);
            }
        }
    }

}
