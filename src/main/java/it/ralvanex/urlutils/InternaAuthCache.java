package it.ralvanex.urlutils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JVM's Authenticator. The connections of UrlClient and the providers leave here the network
 * settings of their thread and the credentials of their server (keyed by thread name, host, port,
 * default port and protocol); a proxy challenge is answered from the thread's proxy settings, a
 * server challenge from the credentials. A credential is given once per server until a download
 * from it succeeds, so wrong credentials end in an error instead of a loop.
 */
public class InternaAuthCache extends Authenticator {

  /**
   * Static, so it is shared by every instance and thread. The wrapper locks single calls only, so
   * iterating the list needs a synchronized block on it.
   */
  private static final List<String> ignorehost = Collections.synchronizedList(new ArrayList<String>());

  private final Map<String, NetworkConfig> config_forthread = new ConcurrentHashMap<String, NetworkConfig>();
  private final Map<String, URLCredentials> credentials = new ConcurrentHashMap<String, URLCredentials>();
  private final Map<String, URLCredentials> oldCredential = new ConcurrentHashMap<String, URLCredentials>();

  /** Hosts (the TSAs) for which nobody is asked for a password. */
  public static List<String> getIgnorehost() {
    return ignorehost;
  }

  public Map<String, NetworkConfig> getConfig_forthread() {
    return config_forthread;
  }

  public Map<String, URLCredentials> getCredentials() {
    return credentials;
  }

  public Map<String, URLCredentials> getOldCredential() {
    return oldCredential;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // Proxy settings are keyed by the thread id as text, for example "17". Credentials below are
    // keyed by thread name, so each writer must use the matching key.
    NetworkConfig conf = config_forthread.get(Thread.currentThread().getId() + "");
    if (getRequestorType() == RequestorType.PROXY) {
      if (conf == null) {
        return null;
      }
      if (conf.getUserProxy() != null && !conf.getUserProxy().equals("")) {
        // A null proxy password is sent as an empty one.
        String pwd = conf.getPasswordProxy() == null ? "" : conf.getPasswordProxy();
        return new PasswordAuthentication(conf.getUserProxy(), pwd.toCharArray());
      }
      if (conf.getProxyauthenticator() != null) {
        // Hands the whole challenge to the configured authenticator, which returns its answer
        // unchanged.
        return Authenticator.requestPasswordAuthentication(conf.getProxyauthenticator(),
            getRequestingHost(), getRequestingSite(), getRequestingPort(), getRequestingProtocol(),
            getRequestingPrompt(), getRequestingScheme(), getRequestingURL(), getRequestorType());
      }
      return null;
    }
    URL url = getRequestingURL();
    if (url == null) {
      return null;
    }
    String server = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
    URLCredentials cred = credentials.get(Thread.currentThread().getName() + server);
    // The oldCredential key has no thread name, so once a credential was given for a server, every
    // thread gets null here. The connection then ends with the server's refusal instead of asking
    // again.
    if (cred == null || oldCredential.containsKey(server)) {
      return null;
    }
    // Recorded before returning, so a second challenge for a wrong password gets null.
    oldCredential.put(server, cred);
    String pwd = cred.getPassword() == null ? "" : cred.getPassword();
    return new PasswordAuthentication(cred.getUser(), pwd.toCharArray());
  }
}
