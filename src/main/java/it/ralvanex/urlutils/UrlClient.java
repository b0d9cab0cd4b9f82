/*
 * Downloads the bytes behind a URL and wraps them in a UrlReturn whose status is OK or KO, without
 * throwing to the caller. downloadUrl waits on the NetworkConfig busy flag. It then calls
 * downloadWithFallback, which tries downloadFromUrl and, for ldap URLs that new URL rejects,
 * downloadLdapCrl. downloadFromUrl sends http and https to openHttpConnection, which picks
 * timeouts, an SSL socket factory, a proxy, headers and an optional POST body; other schemes are
 * read with a plain stream. The trust managers from setTrustStore and the trust-all flag feed a
 * cached socket factory that both setters clear, so a change takes effect on the next https call.
 */
package it.ralvanex.urlutils;

import it.ralvanex.ca.provider.remotesign.NullTrustManager;

import com.sun.jna.Platform;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.www.ParseUtil;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;

public class UrlClient {
  /**
   * Used whenever the constructor or setLogger leaves no logger.
   */
  private static final Logger defaultLogger = LoggerFactory.getLogger(UrlClient.class.getName());
  private Logger logger = null;
  private NetworkConfig networkConfig = null;
  /**
   * Set by setTrustStore; while null, SSLContext.init falls back to the JSSE default trust
   * managers.
   */
  private TrustManager[] trustManagers = null;
  /**
   * When true, openHttpConnection installs a verifier that accepts any host name, but only on
   * https connections that also got a socket factory.
   */
  private boolean sslAllHostVerified = false;
  /**
   * When true, socket factories are built with a NullTrustManager in place of trustManagers.
   */
  private boolean sslTrustAllRoot = false;
  /**
   * Looked up by the credentials' key store in openHttpConnection; on a miss a new factory is
   * built for that call.
   */
  private HashMap<KeyStore, SSLSocketFactory> socketFactoryCache = new HashMap();
  /**
   * Built lazily by createSslSocketFactory for calls without a client key store.
   * setSSLTrustAllRoot and setTrustStore reset it to null so it is rebuilt with the new trust
   * settings.
   */
  private SSLSocketFactory sslSocketFactory = null;

  /**
   * Uses a fresh NetworkConfig and the default logger, and also sets a JVM-wide system property
   * for the internal HTTP connection logging level.
   */
  public UrlClient() {
    this(new NetworkConfig(), defaultLogger);
    System.setProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
  }

  public UrlClient(NetworkConfig config) {
    this(config, defaultLogger);
  }

  /**
   * A null logger falls back to defaultLogger; the config is stored as given.
   */
  public UrlClient(NetworkConfig networkConf, Logger log) {
    networkConfig = networkConf;
    if (log == null) {
      logger = defaultLogger;
    } else {
      logger = log;
    }
  }

  public boolean isSSLTrustAllRoot() {
    return sslTrustAllRoot;
  }

  /**
   * Clears the cached factory so the next https call without a key store builds one with or
   * without the trust-all manager.
   */
  public void setSSLTrustAllRoot(boolean sslTrustAllRoot) {
    this.sslSocketFactory = null;
    this.sslTrustAllRoot = sslTrustAllRoot;
  }

  public boolean isSSLAllHostVerified() {
    return sslAllHostVerified;
  }

  /**
   * Read on each connection, so unlike the trust flag it needs no cache reset.
   */
  public void setSSLAllHostVerified(boolean sslAllHostVerified) {
    this.sslAllHostVerified = sslAllHostVerified;
  }

  /**
   * downloadFromUrl catches its own errors, so this catch only sees failures of new URL, such as a
   * scheme with no handler. URLs starting with ldap in any case are then retried through JNDI;
   * anything else becomes a KO result carrying the message.
   */
  private UrlReturn downloadWithFallback(String url, RequestData data, URLCredentials credentials) {
    UrlReturn out = new UrlReturn();
    out.setStatus("KO");
    try {
      out = downloadFromUrl(new URL(url), data, credentials);
      return out;
    } catch (Throwable ex) {
      if (url.toLowerCase().startsWith("ldap")) {
        out = downloadLdapCrl(url);
      } else {
        out.setStatus("KO");
        out.setStatusMessage(ex.getMessage());
        logger.error(ex.getMessage(), ex);
      }
      return out;
    }
  }

  /**
   * When the config reports busy, one attempt is made at once and returned if OK. Otherwise the
   * thread polls isBusy every second until it clears, then makes the final attempt. With a null
   * config it downloads straight away.
   */
  public UrlReturn downloadUrl(String url, RequestData data, URLCredentials credentials) {
    UrlReturn out;
    if (this.networkConfig != null) {
      if (this.networkConfig.isBusy()) {
        out = downloadWithFallback(url, data, credentials);
        if (out.getStatus().equals("OK")) {
          return out;
        }
      }
      while (this.networkConfig.isBusy()) {
        try {
          // An interrupt is logged and the wait goes on, so only the busy flag ends the loop.
          Thread.sleep(1000L);
        } catch (InterruptedException ex) {
          java.util.logging.Logger.getLogger(UrlClient.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
    out = downloadWithFallback(url, data, credentials);

    return out;
  }

  /**
   * http and https in any case go to openHttpConnection. Every other scheme is read whole with a
   * 512-byte buffer, through the configured HTTP proxy when one is set. Any Throwable becomes a KO
   * result with its message.
   */
  private UrlReturn downloadFromUrl(URL urlc, RequestData data, URLCredentials credentials) {
    UrlReturn out = new UrlReturn();
    out.setStatus("KO");
    try {
      String protocol = urlc.getProtocol();

      if (protocol.toLowerCase().startsWith("http")) {
        out = openHttpConnection(urlc, data, credentials);
        return out;

      } else {

        URL url = urlc;
        UrlClient uc = this;
        UrlReturn out2 = new UrlReturn();
        out2.setStatus("KO");
        InputStream in = null;

        Proxy proxy = null;
        NetworkConfig conf = uc.getConf();

        // A proxy host with no port uses port 8080. A port that is not a number throws
        // NumberFormatException, which the catch below turns into KO.
        if (conf.getProxy() != null && !conf.getProxy().equals("")) {
          if (conf.getProxyPort() != null && !conf.getProxyPort().equals("")) {
            proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(conf.getProxy(), Integer.parseInt(conf.getProxyPort())));
          } else {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(conf.getProxy(), 8080));
          }

        }

        URL serverAddress = url;
        // The file part is URL-decoded, so file:/C:/a%20b gives /C:/a b.
        String path = URLDecoder.decode(url.getFile(), "UTF-8");

        // On Windows the leading slash is dropped, so /C:/a b becomes C:/a b, which
        // FileInputStream can open.
        if (Platform.isWindows()) {
          path = path.substring(1);
        }

        // file URLs are read from disk and never go through the proxy; other schemes use a
        // URLConnection.
        if (url.getProtocol().toLowerCase().startsWith("file")) {
          in = new FileInputStream(path);
        } else {
          URLConnection connection;

          if (proxy == null) {
            connection = serverAddress.openConnection();
          } else {
            connection = serverAddress.openConnection(proxy);
          }
          in = connection.getInputStream();
        }

        if (in != null) {

          int i;
          byte[] b = new byte[512];
          i = in.read(b);
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          while (i != -1) {
            bout.write(b, 0, i);
            i = in.read(b);
          }

          in.close();
          byte[] data2 = bout.toByteArray();

          out2.setStatus("OK");
          out2.setStatusMessage("OK");
          out2.setData(data2);
        }

        out = out2;

      }

    } catch (Throwable ex) {

      out.setStatus("KO");
      out.setStatusMessage(ex.getMessage());
      logger.error(ex.getMessage(), ex);
      getLogger().error("impossible contattare l''url :{}", urlc);
    }

    return out;
  }

  // tries both known signatures of the internal HttpClient.New factory
  private static HttpClient newHttpClient(URL url, Proxy proxy, int to, boolean useCache)
      throws IOException {
    HttpClient httpclient = null;
    try {
      Method met;
      // Reflection lets this code run whether HttpClient exposes the four- or the five-argument
      // New; a direct call would bind to one form.
      met = HttpClient.class.getMethod("New", new Class[] {URL.class, Proxy.class, int.class,
          boolean.class});
      httpclient =
          (HttpClient) met.invoke(null, new Object[] {url, proxy, to, Boolean.FALSE});
      return httpclient;

    } catch (Exception ex) {
      // If the four-argument form is missing or fails, a throwaway HttpURLConnection fills the
      // fifth argument of the other form.
      try {
        HttpURLConnection conn = new HttpURLConnection(url, proxy);
        Method met2 = null;
        met2 = HttpClient.class.getMethod("New", new Class[] {URL.class, Proxy.class, int.class,
            boolean.class, HttpURLConnection.class});
        httpclient =
            (HttpClient) met2.invoke(null, new Object[] {url, proxy, to, Boolean.FALSE, conn});
        return httpclient;

      } catch (Exception e) {
        // When both forms fail, the IOException wraps the first failure, not the second.
        throw new IOException("IOExcetion", ex);
      }
    }
  }

  /**
   * On an exception this logs and returns null, which openHttpConnection treats as a cache miss
   * and then builds a factory itself.
   */
  private SSLSocketFactory createSslSocketFactory() {
    if (this.sslSocketFactory == null) {
      try {
        SSLContext sc = SSLContext.getInstance("SSL");

        // the trust-all manager is used for this factory only, so turning the flag off restores
        // the trust store
        TrustManager[] tms = this.trustManagers;
        if (this.sslTrustAllRoot) {
          tms = new TrustManager[1];
          tms[0] = new NullTrustManager();
        }

        // No key managers are given, so this factory offers no client certificate.
        sc.init(null, tms, null);
        this.sslSocketFactory = sc.getSocketFactory();
      } catch (Exception ex) {
        this.logger.error(null, ex);
      }
    }

    return this.sslSocketFactory;
  }

  /**
   * Exceptions propagate to downloadFromUrl, which turns them into KO. A normal return carries OK
   * and the full response body.
   */
  private UrlReturn openHttpConnection(URL urlc, RequestData data, URLCredentials credentials)
      throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, CertificateException, UnrecoverableKeyException,
      KeyManagementException {
    UrlReturn out = new UrlReturn();
    out.setStatus("KO");

    Proxy proxy = null;
    // Defaults are 3000 ms to connect and 5000 ms to read.
    int to = 3000;
    int reto = 5000;

    // Both settings must be present for either to apply. "0" means no timeout; other numbers
    // replace a default only at or above a floor. For example, connect 1500 keeps 3000, and read
    // 2500 replaces 5000. Text that is not a number is ignored.
    if ((getConf().getConnectionTimeOut() != null) && (getConf().getReadTimeOut() != null)) {
      if (getConf().getConnectionTimeOut().equals("0")) {
        to = 0;
      }
      if (getConf().getReadTimeOut().equals("0")) {
        reto = 0;
      }
      try {
        int t = Integer.parseInt(getConf().getConnectionTimeOut());
        if (t >= 3000)
          to = t;
      } catch (Exception ex) {
      }
      try {
        int rt = Integer.parseInt(getConf().getReadTimeOut());
        if (rt >= 2000)
          reto = rt;
      } catch (Exception ex) {
      }
    }

    SSLSocketFactory sslFactory = null;

    URL url = urlc;

    // Stores the config in the auth object's map, keyed by this thread's id as a decimal string.
    this.networkConfig.getAuth().getConfig_forthread()
        .put(Thread.currentThread().getId() + "", this.networkConfig);
    String keyConf;
    if ((credentials == null)
        || (credentials.getUser() == null || credentials.getUser().equals("")))
      this.logger.info("Nessuna Credenziale da specificare.");
    else {
      this.logger.info("Aggiute Credenziali per utente :{} thread id {}", credentials.getUser(),
          Long.valueOf(Thread.currentThread().getId()));
      keyConf = Thread.currentThread().getName() + url.getHost() + url.getPort()
          + url.getDefaultPort() + url.getProtocol();

      this.networkConfig.getAuth().getCredentials().put(keyConf, credentials);
    }

    // Without a client key store the shared cached factory is used; with one, the per-key-store
    // cache is tried first.
    if (url.getProtocol().equals("https")) {
      if ((credentials == null) || (credentials.getKeystore() == null)) {
        sslFactory = createSslSocketFactory();
      } else {
        sslFactory = this.socketFactoryCache.get(credentials.getKeystore());
      }

      if (sslFactory == null) {
        KeyManager[] kms = null;

        // Key managers come from SunJSSE's SunX509 and, if that fails, from IbmX509; an exception
        // there propagates to the caller.
        if ((credentials != null) && (credentials.getKeystore() != null)
            && (!credentials.getKeystore().equals(""))) {
          try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());

            kms = kmf.getKeyManagers();
          } catch (Exception ex) {
            this.logger
                .info("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("IbmX509");
            kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());

            kms = kmf.getKeyManagers();
          }
        }

        // Trust is chosen as in createSslSocketFactory, but this factory also carries the client
        // key managers and is kept only for this call.
        SSLContext sc = SSLContext.getInstance("SSL");

        TrustManager[] tms = this.trustManagers;
        if (this.sslTrustAllRoot) {
          tms = new TrustManager[1];
          tms[0] = new NullTrustManager();
        }
        sc.init(kms, tms, null);
        sslFactory = sc.getSocketFactory();
      }

    }

    if ((!url.getHost().equals("localhost")) && (!url.getHost().equals("127.0.0.1"))) {
      // With automatic discovery, each proxy the selector offers is probed in order with an
      // internal HttpClient, and the first one that connects is kept.
      if (this.networkConfig.isAutomaticProxyDiscovery()) {
        ProxySelector defaultproxyselector = this.networkConfig.getDefaultproxyselector();
        if (defaultproxyselector == null) {
          proxy = null;
        } else {
          URI toURI = ParseUtil.toURI(url);
          for (Iterator it = defaultproxyselector.select(toURI).iterator(); it
              .hasNext();) {
            proxy = (Proxy) it.next();
            try {
              HttpClient httpclient = newHttpClient(url, proxy, to, false);
              httpclient.setReadTimeout(reto);
              // the probe only tests the route
              httpclient.closeServer();
              break;
            } catch (IOException ex) {
              this.logger.error("Errore connessione proxy:" + proxy.address(), ex);
              // A failed real proxy is reported to the selector, and if it was the last candidate
              // no proxy is used. A failed NO_PROXY entry clears the choice and the loop moves on.
              if (proxy != Proxy.NO_PROXY) {
                defaultproxyselector.connectFailed(toURI, proxy.address(), ex);
                if (!it.hasNext()) {
                  proxy = null;
                  break;
                }
              } else {
                proxy = null;
              }
            }
          }

        }
      } else if ((getConf().getProxy() != null) && (!getConf().getProxy().equals(""))) {
        // Without discovery, a configured proxy host is used, on port 8080 when no port is set.
        if ((getConf().getProxyPort() != null) && (!getConf().getProxyPort().equals(""))) {
          proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getConf().getProxy(),
              Integer.parseInt(getConf().getProxyPort())));
        } else {
          proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getConf().getProxy(), 8080));
        }
      }
    }
    URL serverAddress = url;
    URLConnection connection;
    // A null proxy means the URL's default route.
    if (proxy == null) {
      connection = serverAddress.openConnection();
    } else {
      connection = serverAddress.openConnection(proxy);
    }
    // The cast holds because only schemes starting with http reach this method.
    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) connection;

    conn.setInstanceFollowRedirects(true);
    conn.setConnectTimeout(to);
    conn.setReadTimeout(reto);

    if ((sslFactory != null) && ((conn instanceof HttpsURLConnection))) {
      ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);

      if (this.sslAllHostVerified) {
        HostnameVerifier allHostsValid = new HostnameVerifier() {
          public final boolean verify(String hostname, SSLSession session) {
            return true;
          }
        };
        ((HttpsURLConnection) conn).setHostnameVerifier(allHostsValid);
      }
    }

    Map<String, String> reqpro = new HashMap();

    // The request type picks the Content-Type; an unknown type sets none. A TSA request also adds
    // its host once to InternaAuthCache's ignore list.
    if ((data != null) && (data.getType() != null)) {
      if (data.getType().equals("TSA")) {
        reqpro.put("Content-Type", "application/timestamp-query");
        if (!InternaAuthCache.getIgnorehost().contains(url.getHost()))
          InternaAuthCache.getIgnorehost().add(url.getHost());
      } else if (data.getType().equals("SOAP")) {
        reqpro.put("Content-Type", "text/xml;charset=UTF-8");
      } else if (data.getType().equals("JSON")) {
        reqpro.put("Content-Type", "application/json");
      } else if (data.getType().equals("OCSP")) {
        reqpro.put("Content-Type", "application/ocsp-request");
      }

      // The literal "empty" sends a blank SOAPAction header, because an empty value here means no
      // header at all.
      if ((data.getSoapAction() != null) && (!data.getSoapAction().equals(""))) {
        if (data.getSoapAction().equals("empty")) {
          reqpro.put("SOAPAction", "");
        } else {
          reqpro.put("SOAPAction", data.getSoapAction());
        }
      }
    }

    for (String h : reqpro.keySet()) {
      conn.setRequestProperty(h, reqpro.get(h));
    }

    // Custom parameters are set after the type headers, so one named Content-Type overrides the
    // type's value.
    if (data != null) {
      for (it.ralvanex.urlutils.Parameters par : data.getParam()) {
        String nome = par.getName();
        String value = par.getValue();

        conn.setRequestProperty(nome, value);
      }
    }

    InputStream in;
    // Any non-null post body switches the request to POST. The body is written before the response
    // is read because getInputStream sends the request.
    if ((data != null) && (data.getPostdata() != null)) {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setDoInput(true);
      OutputStream out2 = connection.getOutputStream();
      out2.write(data.getPostdata());
      out2.close();
    }

    // The body is read in 64000-byte chunks until the end of the stream.
    if ((in = connection.getInputStream()) != null) {
      int i;
      byte[] b = new byte[64000];
      i = in.read(b);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      while (i != -1) {
        bout.write(b, 0, i);
        i = in.read(b);
      }
      in.close();
      byte[] data2 = bout.toByteArray();
      out.setStatus("OK");
      out.setStatusMessage("OK");
      out.setData(data2);

      // This key is the credentials key without the thread name: host, port, default port and
      // protocol.
      keyConf = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();

      this.networkConfig.getAuth().getOldCredential().remove(keyConf);
    }

    return out;
  }

  /**
   * Fetches a CRL over LDAP with anonymous JNDI access. It searches from the URL for entries that
   * carry certificateRevocationList;binary, and no match leaves the result KO.
   */
  private UrlReturn downloadLdapCrl(String ldapurl) {
    UrlReturn out = new UrlReturn();
    DirContext ctx = null;
    byte[] crl = null;
    try {
      out.setStatus("KO");
      NetworkConfig conf = getConf();

      // The SOCKS settings are JVM-wide system properties, so they affect every later socket in
      // the process. The first SOCKS proxy from the selector is applied, then explicit config
      // values override it.
      if ((this.networkConfig.isAutomaticProxyDiscovery())
          && (this.networkConfig.getDefaultproxyselector() != null)) {
        for (Iterator it = this.networkConfig.getDefaultproxyselector()
            .select(new URI(ldapurl)).iterator(); it.hasNext();) {
          Proxy p = (Proxy) it.next();
          if (p.type() == Proxy.Type.SOCKS) {
            String host = ((InetSocketAddress) p.address()).getAddress().getHostAddress();
            String port = ((InetSocketAddress) p.address()).getPort() + "";

            System.setProperty("socksProxyHost", host);
            System.setProperty("socksProxyPort", port);
            break;
          }
        }
      }

      if ((conf.getSocksProxy() != null) && (!conf.getSocksProxy().equals(""))) {
        System.setProperty("socksProxyHost", conf.getSocksProxy());
      }
      if ((conf.getSocksProxyPort() != null) && (!conf.getSocksProxyPort().equals(""))) {
        System.setProperty("socksProxyPort", conf.getSocksProxyPort());
      }

      // Pooling is disabled for this context, and the connect timeout is 5000 ms.
      Properties properties = new Properties();
      properties.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

      properties.put("java.naming.provider.url", ldapurl);

      properties.put("java.naming.security.authentication", "none");

      properties.put("com.sun.jndi.ldap.connect.pool", "false");
      properties.put("com.sun.jndi.ldap.connect.pool.maxsize", "20");
      properties.put("com.sun.jndi.ldap.connect.pool.timeout", "5000");
      properties.put("com.sun.jndi.ldap.connect.timeout", "5000");
      properties.put("com.sun.jndi.ldap.connect.pool.debug", "fine");

      // userCertificate is declared binary, while the CRL attribute is requested with the ;binary
      // option in its name.
      properties.put("java.naming.ldap.attributes.binary", "userCertificate");

      ctx = new InitialDirContext(properties);
      String searchFilter = "(certificateRevocationList;binary=*)";

      // Passing null controls returns every attribute. When several entries match, each later one
      // overwrites crl, so the last one is returned.
      NamingEnumeration<SearchResult> results = ctx.search(ldapurl, searchFilter, null);
      while (results.hasMore()) {
        SearchResult searchResult = results.next();
        Attributes attributes = searchResult.getAttributes();
        Attribute attr = attributes.get("certificateRevocationList;binary");
        if (attr != null) {
          System.out.println(" CRL = " + ((byte[]) attr.get()).length);
          crl = (byte[]) attr.get();
        }
      }
      ctx.close();
      ctx = null;

      if (crl != null) {
        out.setStatus("OK");
        out.setStatusMessage("OK");

        out.setData(crl);
      }
      return out;
    } catch (Exception ex) {
      out.setStatus("KO");
      out.setStatusMessage(ex.getMessage());
      getLogger().error(ex.getMessage(), ex);
      getLogger().error("impossible contattare l''url :{}", ldapurl);
    } finally {
      // The close here only matters when an exception skipped the close above, since that path
      // sets ctx to null.
      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException ex) {
          this.logger.error(null, ex);
        }
      }
    }

    return out;
  }

  public NetworkConfig getConf() {
    return this.networkConfig;
  }

  public void setConf(NetworkConfig conf) {
    this.networkConfig = conf;
  }

  /**
   * Trust managers come from SunJSSE's SunX509, with IbmX509 as the fallback. If both fail, the
   * previous trust managers stay and only logs are written. A null store makes the factory use its
   * default trust.
   */
  public void setTrustStore(KeyStore trustStore) {
    this.sslSocketFactory = null;
    try {
      TrustManagerFactory tmf;

      tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
      tmf.init(trustStore);
      this.trustManagers = tmf.getTrustManagers();

    } catch (Exception ex) {

      try {
        TrustManagerFactory tmf;
        logger.error(null, ex);
        logger.info("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");

        tmf = TrustManagerFactory.getInstance("IbmX509");
        tmf.init(trustStore);
        this.trustManagers = tmf.getTrustManagers();

      } catch (Exception e) {
        logger.error(null, e);
      }

    }
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Falls back to defaultLogger because setLogger accepts null.
   */
  public Logger getLogger() {
    if (logger == null) {
      return defaultLogger;
    }
    return logger;
  }

}
