/*
 * Describes one card library: its name, a library name or path, a default PIN and PUK, a support
 * type code, the regex patterns for the ATRs of its cards, and the loaded PKCS#11 module. Callers
 * set an init flag on it once that module is loaded.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.LinkedList;
import java.util.List;

public class Module {
	
	private String name;

	private String lib;

	private String defaultPin;

	private String defaultPuk;

	private int supportType;
	
	private List<String> atrList = null;
	
	/**
	 * False until setInit(true). ModulesList.releaseModules finalizes only modules flagged here
	 * and reads getPkcs11() for them, so set this flag only after setPkcs11.
	 */
	private boolean init;

	private iaik.pkcs.pkcs11.Module pkcs11Module;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public iaik.pkcs.pkcs11.Module getPkcs11() {
		return pkcs11Module;
	}

	public void setPkcs11(iaik.pkcs.pkcs11.Module pkcs11Module) {
		this.pkcs11Module = pkcs11Module;
	}


	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public String getDefaultPIN() {
		return defaultPin;
	}
	
	public void setDefaultPIN(String defaultPin) {
		this.defaultPin = defaultPin;
	}

	public String getDefaultPUK() {
		return defaultPuk;
	}
	
	public void setDefaultPUK(String defaultPuk) {
		this.defaultPuk = defaultPuk;
	}

	public int getTipoSupporto() {
		return supportType;
	}

	public void setTipoSupporto(int supportType) {
		this.supportType = supportType;
	}
		
	/**
	 * Builds the module with no ATR list, init false and no PKCS#11 module; those are filled in
	 * later through getAtr, setInit and setPkcs11.
	 */
	public Module(final String name, String lib, final String defaultPin, String defaultPuk, int supportType) {
		this.name   	   = name;
		this.lib    	   = lib;
		this.defaultPin    = defaultPin;
		this.defaultPuk    = defaultPuk;
		this.supportType   = supportType;
	}
	
	/**
	 * Makes the list on the first call and returns that same list, so ModulesList adds its
	 * patterns straight into it. After setAtr(null), the next call starts a new empty list.
	 */
	public List<String> getAtr() {
		if (atrList == null) {
			atrList = new LinkedList<String>();
		}
		return atrList;
	}

	public void setAtr(List<String> atrList) {
		this.atrList = atrList;
	}

	public String getLib() {
		return lib;
	}

	public void setLib(String lib) {
		this.lib = lib;
	}
	
}
