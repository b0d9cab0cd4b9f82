package it.ralvanex.ca.provider.remotesign;

/**
 * A SOAP reply and the server that gave it.
 */
public class sendXmlReturn {

	private String xml;
	/**
	 * The server that actually gave the reply.
	 */
	private String url;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
