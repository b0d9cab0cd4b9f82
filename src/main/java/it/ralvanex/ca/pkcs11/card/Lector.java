/*
 * Describes one reader: its description, an ATR string and the Card inside it, each null until its
 * setter runs.
 */
package it.ralvanex.ca.pkcs11.card;

public class Lector {

	/**
	 * Stays null while no Card is set, so callers must check it before they use it.
	 */
	private Card smartcard;
	
	private String description;

	private String atr;

	public Card getSmartcard() {
		return smartcard;
	}
	
	public void setSmartcard(Card smartcard) {
		this.smartcard = smartcard;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

    public String getAtr() {
        return atr;
    }

    public void setAtr(String atr) {
        this.atr = atr;
    }
}
