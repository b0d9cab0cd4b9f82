package it.ralvanex.soaputils;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.io.IOException;
import java.security.KeyStore;

/**
 * SOAP over HTTP(S) through UrlClient.
 */
public class SOAPConnection {

  /**
   * POSTs a SOAP envelope.
   *
   * @param trustStore the roots a TLS server must chain to (null: the platform's)
   * @param trustAll accept any TLS server
   * @return the reply text
   */
  public static String sendXMLUrl2(String url, String xml, NetworkConfig conf, String soapAction,
      URLCredentials credentials, KeyStore trustStore, boolean trustAll) throws IOException {
    UrlClient client = new UrlClient(conf);
    // Only a non-null store is passed on. Otherwise the client keeps its own trust setting.
    if (trustStore != null) {
      client.setTrustStore(trustStore);
    }
    client.setSSLTrustAllRoot(trustAll);
    RequestData data = new RequestData();
    data.setType("SOAP");
    data.setSoapAction(soapAction);
    // The body is always UTF-8 bytes, and the reply is decoded as UTF-8 too, whatever charset the
    // server declares.
    data.setPostdata(xml.getBytes("UTF-8"));
    UrlReturn ret = client.downloadUrl(url, data, credentials);
    // Any status but "OK", null included, becomes an IOException carrying the client's message.
    if (!"OK".equals(ret.getStatus())) {
      throw new IOException(ret.getStatusMessage());
    }
    return new String(ret.getData(), "UTF-8");
  }
}
