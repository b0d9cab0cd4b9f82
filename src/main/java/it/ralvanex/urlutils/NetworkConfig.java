package it.ralvanex.urlutils;

import java.net.Authenticator;
import java.net.ProxySelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network settings of a connection: HTTP and SOCKS proxies, timeouts (milliseconds, as text),
 * automatic proxy discovery, the HTTP provider's name and enforceMode ("S": a plain-HTTP server
 * is accepted on localhost only; otherwise remote signing asks for HTTPS). All configs share one
 * InternaAuthCache, installed as the JVM's Authenticator.
 */
public class NetworkConfig {

  private static final InternaAuthCache AUTH = new InternaAuthCache();

  static {
    // Runs once, when the class is first used. It replaces any default Authenticator set before.
    // One set later replaces this, and the shared cache is no longer asked.
    Authenticator.setDefault(AUTH);
  }

  private final Logger logger;
  private final boolean applet;
  private String proxy = "";
  private String proxyPort = "";
  private String userProxy = "";
  private String passwordProxy = "";
  private String socksProxy = "";
  private String socksProxyPort = "";
  private String socksUserProxy = "";
  private String socksPasswordProxy = "";
  /**
   * Milliseconds as text: 4 seconds to connect and 14 seconds to read. Nothing here checks that
   * they parse as numbers.
   */
  private String connectionTimeOut = "4000";
  private String readTimeOut = "14000";
  /**
   * Default "S": plain HTTP is accepted on localhost only.
   */
  private String enforceMode = "S";
  private String providername = "HTTPUrlConnectionProvider";
  private boolean automaticProxyDiscovery = false;
  /**
   * Volatile so that threads polling isBusy see the change made by the discovering thread.
   */
  private volatile boolean busy = false;
  private ProxySelector defaultproxyselector = null;
  private Authenticator proxyauthenticator = null;

  public NetworkConfig() {
    this(LoggerFactory.getLogger(NetworkConfig.class.getName()), false);
  }

  /**
   * @param applet true in the applet runtime, where the browser's proxy settings are the system's
   */
  public NetworkConfig(Logger logger, boolean applet) {
    // A null logger falls back to this class's logger.
    this.logger = logger == null ? LoggerFactory.getLogger(NetworkConfig.class.getName()) : logger;
    this.applet = applet;
  }

  public InternaAuthCache getAuth() {
    return AUTH;
  }

  /** True while the system proxy settings are being discovered; downloads wait for it. */
  public boolean isBusy() {
    return busy;
  }

  public boolean isAutomaticProxyDiscovery() {
    return automaticProxyDiscovery;
  }

  /**
   * On: the proxies come from the system settings (java.net.useSystemProxies) through the JVM's
   * ProxySelector, read once here.
   */
  public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) {
    this.automaticProxyDiscovery = automaticProxyDiscovery;
    // The selector is read only the first time discovery is turned on. Turning it off keeps the
    // stored selector, and turning it on again does not read it again.
    if (automaticProxyDiscovery && defaultproxyselector == null) {
      busy = true;
      try {
        // In the applet runtime the browser's proxy settings already are the system's, so the
        // JVM-wide property is left alone.
        if (!applet) {
          System.setProperty("java.net.useSystemProxies", "true");
        }
        defaultproxyselector = ProxySelector.getDefault();
      } catch (Exception ex) {
        // On failure the selector stays null, so a later call with true tries again.
        logger.error("Proxy discovery failed", ex);
      } finally {
        // Cleared even on failure, since downloads wait while busy is true.
        busy = false;
      }
    }
  }

  public ProxySelector getDefaultproxyselector() {
    return defaultproxyselector;
  }

  /** Basic authentication is preferred when a server offers several schemes. */
  public void setPreferBasic(boolean preferBasic) {
    if (preferBasic) {
      // A JVM-wide property, so it applies to every config and connection in the process, not only
      // this one.
      System.setProperty("http.auth.preference", "basic");
    } else {
      System.clearProperty("http.auth.preference");
    }
  }

  public Authenticator getProxyauthenticator() {
    return proxyauthenticator;
  }

  /** Asked for the proxy credentials when none are configured. */
  public void setProxyauthenticator(Authenticator proxyauthenticator) {
    // Asked only for proxy challenges when userProxy is null or empty.
    this.proxyauthenticator = proxyauthenticator;
  }

  public String getProvidername() {
    return providername;
  }

  public void setProvidername(String providername) {
    this.providername = providername;
  }

  public String getEnforceMode() {
    return enforceMode;
  }

  public void setEnforceMode(String enforceMode) {
    this.enforceMode = enforceMode;
  }

  public String getConnectionTimeOut() {
    return connectionTimeOut;
  }

  public void setConnectionTimeOut(String connectionTimeOut) {
    this.connectionTimeOut = connectionTimeOut;
  }

  public String getReadTimeOut() {
    return readTimeOut;
  }

  public void setReadTimeOut(String readTimeOut) {
    this.readTimeOut = readTimeOut;
  }

  public String getProxy() {
    return proxy;
  }

  public void setProxy(String proxy) {
    this.proxy = proxy;
  }

  public String getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(String proxyPort) {
    this.proxyPort = proxyPort;
  }

  public String getUserProxy() {
    return userProxy;
  }

  public void setUserProxy(String userProxy) {
    this.userProxy = userProxy;
  }

  public String getPasswordProxy() {
    return passwordProxy;
  }

  public void setPasswordProxy(String passwordProxy) {
    this.passwordProxy = passwordProxy;
  }

  public String getSocksProxy() {
    return socksProxy;
  }

  public void setSocksProxy(String socksProxy) {
    this.socksProxy = socksProxy;
  }

  public String getSocksProxyPort() {
    return socksProxyPort;
  }

  public void setSocksProxyPort(String socksProxyPort) {
    this.socksProxyPort = socksProxyPort;
  }

  public String getSocksUserProxy() {
    return socksUserProxy;
  }

  public void setSocksUserProxy(String socksUserProxy) {
    this.socksUserProxy = socksUserProxy;
  }

  public String getSocksPasswordProxy() {
    return socksPasswordProxy;
  }

  public void setSocksPasswordProxy(String socksPasswordProxy) {
    this.socksPasswordProxy = socksPasswordProxy;
  }
}
