package it.ralvanex.urlutils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a request carries: its type ("TSA", "SOAP", "JSON", "OCSP", "CRL" or none, which picks the
 * content type), the body to POST (null for a GET), the SOAPAction and extra headers.
 */
public class RequestData {

  private String type;
  private byte[] postdata;
  private String soapAction;
  /**
   * Starts empty and is never null. There is no setter, so headers are added to the list the
   * getter returns.
   */
  private List<Parameters> param = new ArrayList<Parameters>();

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public byte[] getPostdata() {
    return postdata;
  }

  public void setPostdata(byte[] postdata) {
    this.postdata = postdata;
  }

  public String getSoapAction() {
    return soapAction;
  }

  public void setSoapAction(String soapAction) {
    this.soapAction = soapAction;
  }

  public List<Parameters> getParam() {
    return param;
  }
}
