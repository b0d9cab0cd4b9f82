package it.ralvanex.urlutils;

import java.security.KeyStore;

/**
 * Credentials for a server: user and password for HTTP authentication, and a client key store
 * with its password for TLS client authentication.
 */
public class URLCredentials {

  private String user;
  /**
   * InternaAuthCache sends a null password as an empty one.
   */
  private String password;
  /**
   * Used for TLS client authentication only. It can be set with or without user and password, and
   * the no-argument constructor leaves all four fields null.
   */
  private KeyStore keystore;
  private String keystorepwd;

  public URLCredentials() {
  }

  public URLCredentials(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public KeyStore getKeystore() {
    return keystore;
  }

  public void setKeystore(KeyStore keystore) {
    this.keystore = keystore;
  }

  public String getKeystorepwd() {
    return keystorepwd;
  }

  public void setKeystorepwd(String keystorepwd) {
    this.keystorepwd = keystorepwd;
  }
}
