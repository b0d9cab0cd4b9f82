/*
 * Pairs an identifier with a data file's content kept as a string; both stay null until their
 * setters run.
 */
package it.ralvanex.ca.pkcs11.card;

public class DataFileInfo {
	
	private String id;
	
	private String content;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}


}
