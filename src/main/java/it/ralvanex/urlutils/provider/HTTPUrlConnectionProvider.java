/*
 * Downloads the content of an HTTP or HTTPS URL through HttpURLConnection and wraps the bytes in a
 * UrlReturn. downloadHttp works in a fixed order: it works out the timeouts, registers the config
 * and credentials in the shared auth object, builds or reuses an SSL socket factory, picks a
 * proxy, sets the request headers, optionally sends POST data, and reads the whole response. When
 * automatic proxy discovery is on, getNewHttpClient opens a test connection to each candidate
 * proxy, and the first one that connects is used.
 */
package it.ralvanex.urlutils.provider;

import it.ralvanex.urlutils.InternaAuthCache;
import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.ca.provider.remotesign.NullTrustManager;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlReturn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

import sun.net.www.ParseUtil;
import sun.net.www.http.HttpClient;

public class HTTPUrlConnectionProvider extends HTTPProvider {

	public HTTPUrlConnectionProvider(NetworkConfig conf, Logger logger) {
		super(conf, logger);
	}

	@Override
	public UrlReturn downloadHttp(URL url, RequestData rdata,URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		// The status starts as "KO" and becomes "OK" only after the whole body has been read;
		// exceptions from connecting or reading go to the caller rather than into this object.
		UrlReturn ret = new UrlReturn();
		ret.setStatus("KO");
		byte[] arrReturn = null;
		Proxy proxy = null;
		int connectionTimeOut = 3000;
		int readTimeOut = 5000;
		// The configured values count only when both are set, and only values at or above the
		// minimums replace the defaults. For example, connect "1500" keeps 3000, "4000" gives
		// 4000, "0" gives 0, and non-numeric text keeps the default.
		if ((conf.getConnectionTimeOut() != null) && (conf.getReadTimeOut() != null)) {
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
				if (val >= 2000) {
					readTimeOut = val;
				}
			} catch (Exception ex) {
			}
		}
		SSLSocketFactory sf = null;
		// Stores this config under the current thread id in the shared auth object, so code
		// running later on the same thread can find it.
		conf.getAuth().getConfig_forthread().put("" + Thread.currentThread().getId(), conf);
		if ((credentials != null) && (credentials.getUser() != null) && (!credentials.getUser().equals(""))) {
			logger.debug("Aggiute Credenziali per utente :{} thread id {}", 
			        credentials.getUser(),Thread.currentThread().getId());
			String t_name=Thread.currentThread().getName();
			String urlpath=t_name+ url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
			conf.getAuth().getCredentials().put(urlpath, credentials);
		}
		if (url.getProtocol().equals("https")) {
			if ((credentials != null) && (credentials.getKeystore() != null)) {
				// Socket factories are cached per keystore. A cache miss, or no default factory,
				// leaves sf null and a new one is built below.
				sf = sfactorymap.get(credentials.getKeystore());
			} else {
				sf = getDefaultSF();
			}
			if (sf == null) {
				KeyManager[] km = null;
				if ((credentials != null) && (credentials.getKeystore() != null) && 
				        (!credentials.getKeystore().equals(""))) {
					KeyManagerFactory kmf = null;
					try {
						// Tries the SunJSSE key manager first. On any failure it falls back to
						// IbmX509, and a failure there propagates.
						kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509", "SunJSSE");
						kmf.init(credentials.getKeystore(), 
						        credentials.getKeystorepwd().toCharArray());
						km = kmf.getKeyManagers();
					} catch (Exception ex) {
						logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
						kmf = javax.net.ssl.KeyManagerFactory.getInstance("IbmX509");
						kmf.init(credentials.getKeystore(), 
						        credentials.getKeystorepwd().toCharArray());
						km = kmf.getKeyManagers();
					}
				}
				SSLContext sc = SSLContext.getInstance("SSL");
				// sslTrustAllRoot replaces the inherited trust managers (tm) with a
				// NullTrustManager.
				if (sslTrustAllRoot) {
					TrustManager[] trustAll = new TrustManager[1];
					trustAll[0] = new NullTrustManager();
					sc.init(km, trustAll, null);
				} else {
					sc.init(km, tm, null);
				}
				sf = sc.getSocketFactory();
			}
		}
		// Requests to these two literal host names never use a proxy; other names that resolve to
		// the loopback address are not matched.
		if ((!url.getHost().equals("localhost")) && (!url.getHost().equals("127.0.0.1"))) {
			if (conf.isAutomaticProxyDiscovery()) {
				logger.debug("Tenattivo selezione proxy automatica");
				HttpClient http = null;
				ProxySelector sel = conf.getDefaultproxyselector();
				proxy = null;
				if (sel != null) {
					URI uri = ParseUtil.toURI(url);
					Iterator<Proxy> it1 = sel.select(uri).iterator();
					// Each candidate is tested by opening a connection and closing it at once. The
					// first one that works stops the loop and stays in proxy.
					while (it1.hasNext()) {
						proxy = it1.next();
						try {
							http = getNewHttpClient(url, proxy, connectionTimeOut, false);
							http.setReadTimeout(readTimeOut);
							// the probe only tests the route
							http.closeServer();
							break;
						} catch (IOException ioex) {
							logger.error("Errore connessione proxy:" + proxy.address(), ioex);
							// A failed real proxy is reported back to the selector. If it was the
							// last candidate, proxy is cleared so the request goes direct; a
							// failed NO_PROXY candidate is cleared and the loop goes on.
							if (proxy != Proxy.NO_PROXY) {
								sel.connectFailed(uri, proxy.address(), ioex);
								if (!it1.hasNext()) {
									proxy = null;
									break;
								}
							} else {
								proxy = null;
							}
						}
					}
				}
			} else if ((conf.getProxy() != null) && (!conf.getProxy().equals(""))) {
				if ((conf.getProxyPort() != null) && (!conf.getProxyPort().equals(""))) {
					if (logger.isDebugEnabled())
						logger.debug("Richiesta poroxy non automatica:" + conf.getProxy() + ":" + conf.getProxyPort());
					// parseInt throws NumberFormatException on a non-numeric port, and that goes
					// to the caller. When no port is given, 8080 is used.
					proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(conf.getProxy(), Integer.parseInt(conf.getProxyPort())));
				} else {
					if (logger.isDebugEnabled())
						logger.debug("Richiesta poroxy non automatica:" + conf.getProxy() + ":8080");
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(conf.getProxy(), 8080));
				}
			}
		}
		URL objDownload = url;
		URLConnection objConn = null;
		// A null proxy means a direct connection. If discovery picked NO_PROXY, that is also
		// direct, only through the openConnection(proxy) overload.
		if (proxy == null) {
			logger.debug("Connessione diretta.");
			objConn = objDownload.openConnection();
		} else {
			objConn = objDownload.openConnection(proxy);
		}
		// The cast fails with ClassCastException for URLs whose connection is not HTTP-based, such
		// as file: URLs.
		HttpURLConnection httpConn = (HttpURLConnection) objConn;
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setConnectTimeout(connectionTimeOut);
		httpConn.setReadTimeout(readTimeOut);
		if ((sf != null) && ((httpConn instanceof HttpsURLConnection))) {
			((HttpsURLConnection) httpConn).setSSLSocketFactory(sf);
			// sslAllHostVerified is applied only together with an SSL factory, so it affects only
			// https connections.
			if (sslAllHostVerified) {
				HostnameVerifier allHostsValid = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};
				((HttpsURLConnection) httpConn).setHostnameVerifier(allHostsValid);
			}
		}
		HashMap<String, String> lstProperty = new HashMap<String, String>();
		if ((rdata != null) && (rdata.getType() != null)) {
			// The request type picks the Content-Type. TSA also adds the host to the shared
			// ignore-host set, once per host.
			if (rdata.getType().equals("TSA")) {
				lstProperty.put("Content-Type", "application/timestamp-query");
				if (!InternaAuthCache.getIgnorehost().contains(url.getHost())) {
					InternaAuthCache.getIgnorehost().add(url.getHost());
				}
			} else if (rdata.getType().equals("SOAP")) {
				lstProperty.put("Content-Type", "text/xml;charset=UTF-8");
			} else if (rdata.getType().equals("JSON")) {
				lstProperty.put("Content-Type", "application/json");
			} else if (rdata.getType().equals("OCSP")) {
				lstProperty.put("Content-Type", "application/ocsp-request");
			}
			if ((rdata.getSoapAction() != null) && (!rdata.getSoapAction().equals(""))) {
				// The value "empty" sends a SOAPAction header with an empty string, because an
				// empty value in rdata means no header at all.
				if (rdata.getSoapAction().equals("empty"))
					lstProperty.put("SOAPAction", "");
				else
					lstProperty.put("SOAPAction", rdata.getSoapAction());
			}
		}
		for (String strKey : lstProperty.keySet()) {
			httpConn.setRequestProperty(strKey, lstProperty.get(strKey));
		}
		// Custom parameters are set after the type headers, so a parameter such as Content-Type
		// replaces the value chosen above.
		if (rdata != null) {
			for (Parameters p : rdata.getParam()) {
				httpConn.setRequestProperty(p.getName(), p.getValue());
			}
		}
		// Only a non-null body turns the request into a POST; otherwise the connection's default
		// method is used.
		if ((rdata != null) && (rdata.getPostdata() != null)) {
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			OutputStream objStream = objConn.getOutputStream();
			objStream.write(rdata.getPostdata());
			objStream.close();
		}
		InputStream objIn = objConn.getInputStream();
		if (objIn != null) {
			byte[] buffer = new byte[64000];
			int letti = objIn.read(buffer);
			ByteArrayOutputStream objOut = new ByteArrayOutputStream();
			// Reads in chunks of up to 64000 bytes until end of stream, so the body can be of any
			// size that fits in memory.
			for (; letti != -1; letti = objIn.read(buffer)) {
				objOut.write(buffer, 0, letti);
			}
			objIn.close();
			arrReturn = objOut.toByteArray();
			ret.setStatus("OK");
			ret.setStatusMessage("OK");
			ret.setData(arrReturn);
			// This key leaves out the thread-name prefix used when the credentials were stored
			// above.
			String urlpath= url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
			conf.getAuth().getOldCredential().remove(urlpath);
		}
		return ret;
	}

	// The JDK-internal HttpClient.New factory has a different signature across JDK versions, so it is looked up reflectively.
	private HttpClient getNewHttpClient(URL url, Proxy p, int connectTimeout, boolean useCache) throws IOException {
		// Tries the four-argument factory first. If that lookup or call fails, it tries the
		// five-argument form, which also takes a JDK-internal connection object.
		try {
			Method old = HttpClient.class.getMethod("New", new Class[] { URL.class, Proxy.class, Integer.TYPE,
					Boolean.TYPE });
			return (HttpClient) old.invoke(null, new Object[] { url, p, Integer.valueOf(connectTimeout),
					Boolean.valueOf(useCache) });
		} catch (Exception e) {
			try {
				sun.net.www.protocol.http.HttpURLConnection conn = new sun.net.www.protocol.http.HttpURLConnection(url,
						p);
				Method newm = HttpClient.class.getMethod("New", new Class[] { URL.class, Proxy.class, Integer.TYPE,
						Boolean.TYPE, sun.net.www.protocol.http.HttpURLConnection.class });
				return (HttpClient) newm.invoke(null, new Object[] { url, p, Integer.valueOf(connectTimeout),
						Boolean.valueOf(useCache), conn });
			} catch (Exception e2) {
				// Both attempts failing is reported as IOException wrapping the first failure, so
				// the proxy test loop treats it as a failed proxy.
				throw new IOException("IOExcetion", e);
			}
		}
	}

}
