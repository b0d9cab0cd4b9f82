/*
 * Sends JSON bodies by POST through a UrlClient and returns the response as a UTF-8 string or as
 * raw bytes. The constructor sets up certificate handling on the shared client once, and each send
 * method then builds its own RequestData of type JSON. Failures are logged, never thrown.
 */
package it.ralvanex.urlutils.rest;

import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient
{
  private static final org.slf4j.Logger defaultLogger = LoggerFactory.getLogger(RestClient.class.getName());
  private org.slf4j.Logger logger = null;
  private UrlClient client = null;
  boolean debug = false;
  
  public RestClient(UrlClient client, KeyStore truststore, boolean ignorecert)
  {
    this(client, truststore, ignorecert, null);
  }
  
  public RestClient(UrlClient client, KeyStore truststore, boolean ignorecert, org.slf4j.Logger logger)
  {
    if (logger == null) {
      this.logger = defaultLogger;
    } else {
      this.logger = logger;
    }
    this.client = client;
    // ignorecert takes precedence: when it is true, the truststore argument is ignored. The
    // settings are applied to the client that was passed in, so other users of that client see
    // them too.
    if (ignorecert)
    {
      client.setSSLTrustAllRoot(ignorecert);
      client.setSSLAllHostVerified(ignorecert);
    }
    else if (truststore != null)
    {
      client.setTrustStore(truststore);
    }
    // Logging of request bodies is on only when this system property is exactly "true".
    if (System.getProperties().getProperty("zalmeno.asb.gw.debug") != null) {
      this.debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
    }
  }
  
  public String sendJson(String url, String value, URLCredentials cred)
  {
    String strReturn = "";
    try
    {
      RequestData rdata = new RequestData();
      // A null value throws NullPointerException here, which the catch below logs, and sendJson
      // then returns "".
      rdata.setPostdata(value.getBytes("UTF8"));
      rdata.setType("JSON");
      
      if (this.debug) {
        logger.debug(value);
      }
      UrlReturn ret = client.downloadUrl(url, rdata, cred);
      // Any status beginning with "OK" counts as success. Failures return the initial "", so an
      // empty reply cannot be told apart from an error.
      if (ret.getStatus().startsWith("OK")) {
        strReturn = new String(ret.getData(), "UTF-8");
      } else {
        logger.error(ret.getStatusMessage());
      }
    }
    catch (Exception ex)
    {
      // Only the exception message is logged, without the stack trace.
      logger.error(ex.getMessage());
    }
    return strReturn;
  }
  
  public byte[] sendJsonByte(String url, byte[] value, URLCredentials cred)
  {
    byte[] arrReturn = null;
    try
    {
      RequestData rdata = new RequestData();
      rdata.setPostdata(value);
      rdata.setType("JSON");
      
      if (this.debug) {
        logger.debug(new String(value, "UTF-8"));
      }
      UrlReturn ret = client.downloadUrl(url, rdata, cred);
      // On failure or exception the result stays null, unlike sendJson, which returns an empty
      // string.
      if (ret.getStatus().startsWith("OK")) {
        arrReturn = ret.getData();
      } else {
        logger.error(ret.getStatusMessage());
      }
    }
    catch (Exception ex)
    {
      logger.error(ex.getMessage());
    }
    return arrReturn;
  }
}
