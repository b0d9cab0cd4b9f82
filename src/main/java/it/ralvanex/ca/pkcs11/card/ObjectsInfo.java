/*
 * Groups an outcome string, a type string and a list of IDs; getEsito and getTipo read the outcome
 * and type fields.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.ArrayList;

public class ObjectsInfo {
	private String outcome;
	private String type;
	private ArrayList<String> ids;

	public String getEsito() {
		return outcome;
	}

	public void setEsito(String esito) {
		this.outcome = esito;
	}

	public String getTipo() {
		return type;
	}

	public void setTipo(String tipo) {
		this.type = tipo;
	}

	/**
	 * Makes the list on the first call and returns that same list, so callers can add IDs to it
	 * directly.
	 */
	public ArrayList<String> getIDs() {
		if (ids == null) {
        	ids = new ArrayList<String>();
        }
		return ids;
	}

	public void setIDs(ArrayList<String> iDs) {
		ids = iDs;
	}
	
}
