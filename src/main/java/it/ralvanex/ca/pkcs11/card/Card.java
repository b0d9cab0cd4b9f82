/*
 * Holds one card as found in a slot: its slot number, its serial and the Module that drives it.
 */
package it.ralvanex.ca.pkcs11.card;

public class Card {

    public static final int KEY_DS = 0;

    public static final int KEY_AUTH = 1;

    public static final int KEY_CNS = 2;

    public static final int KEY_P11 = 3;

	private long slot;
	
	private String serial;
	
	private Module module;
	
	public Module getModule(){
		return module;
	}
	
	public void setModule(Module module){
		this.module = module;
	}

	public long getSlot() {
		return slot;
	}

	public void setSlot(long slot) {
		this.slot = slot;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * Needs a Module to be set first, because a null module throws here; a Module named OCS with
	 * serial 1234 gives OCS_1234.
	 */
	@Override
	public String toString() {
		return module.getName() + "_" + serial;
	}	
}
