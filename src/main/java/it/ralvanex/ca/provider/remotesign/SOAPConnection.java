package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.urlutils.ArubaTrustStore;

import java.io.IOException;
import java.net.URL;
import java.util.Random;

/**
 * Classe per la connessione SOAP ai server di firma remota
 *
 */
public class SOAPConnection {
  private static Random random = null;
  static {
    random = new Random();
  }

  /**
   * Connessione ai Server e restituzione del messaggio XML
   *
   * @param strMessage
   *          messaggio da inviare
   * @param objConf
   *          parametri di configurazione caricati per la signature remota
   * @return xml di risposta e url del server che ha risposto
   */
  public static sendXmlReturn sendXML(String strMessage, ConfigParameter objConf, String type) {
    String strAuxUrl1 = "";
    String strAuxUrl2 = "";
    sendXmlReturn sxr = new sendXmlReturn();
    sxr.setUrl("");
    sxr.setXml("");

    // Picks the first server at random so the load spreads over both; the other is tried only when
    // the first gives an empty reply.
    if (random.nextInt(2) == 0) {
      strAuxUrl1 = objConf.getServerAS();
      strAuxUrl2 = objConf.getServerAS2();
    }
    else {
      strAuxUrl2 = objConf.getServerAS();
      strAuxUrl1 = objConf.getServerAS2();
    }

    sxr.setXml(sendXMLUrl(strAuxUrl1, strMessage, objConf, type));

    // An empty string means failure, because sendXMLUrl logs every exception and returns "". The
    // url stays "" if both servers fail.
    if (sxr.getXml().equals("")) {
      sxr.setXml(sendXMLUrl(strAuxUrl2, strMessage, objConf, type));
      if (!sxr.getXml().equals("")) {
        sxr.setUrl(strAuxUrl2);
      }
    }
    else {
      sxr.setUrl(strAuxUrl1);
    }
    return sxr;
  }

  /**
   * gestione chiamate SOAP verso Remote Server
   *
   * @param strServerAS
   * @param XML: dati da inviare al server
   * @param objConf: oggetto con i parametri di connessione
   * @return xml di risposta dal server
   */
  public static String sendXMLUrl(String strServerAS, String XML, ConfigParameter objConf, String type) {
    String strReturn = "";
    try {
      if (type.equals("RS")) {
        // verifico che l'url sia sicuro
        URL theUrl = new URL(strServerAS);
        if (strServerAS.toUpperCase().startsWith("HTTPS") || (objConf.getEnforceMode().equals("S") && (theUrl.getHost().equals("localhost") || theUrl.getHost().equals("127.0.0.1")))) {
          strReturn = it.ralvanex.soaputils.SOAPConnection.sendXMLUrl2(strServerAS, XML, objConf.getNetConf(), "\"\"", null, ArubaTrustStore.getTSRS(), false);
        }
        else {
          PellaVelLogger.get().error("Tentativo di connessione a un GW non sicuro");
          // Caught below, so the caller sees an empty reply rather than an exception.
          throw new IOException("Remote signature Must Be Secure...");
        }
      }
      else {
        // Non-RS calls pass no trust store.
        strReturn = it.ralvanex.soaputils.SOAPConnection.sendXMLUrl2(strServerAS, XML, objConf.getNetConf(), "\"\"", null, null, false);
      }
    }
    catch (Exception ex) {
      PellaVelLogger.get().error(null, ex);
    }
    return (strReturn);
  }
 }
