package it.ralvanex.urlutils;

/**
 * The outcome of a download: status "OK" or "KO", a message and the bytes received.
 */
public class UrlReturn {

  /**
   * SOAPConnection treats any status but "OK", null included, as a failure.
   */
  private String status;
  private String statusMessage;
  private byte[] data;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }
}
