/*
 * Result holder filled by BASE64Utils: the open binary file, the parsed root pointer, the temp
 * path, and the detected input format as one of the FORMAT_ constants.
 */
package it.ralvanex.ca.base64;

import it.ralvanex.ca.ber.BerObjectPointer;

import java.io.RandomAccessFile;

public class SecureOpen {

	RandomAccessFile objFile;
	BerObjectPointer objPointer;
	String tmpname = null;
	/**
	 * Starts at 0, which equals FORMAT_PEM until it is set.
	 */
	int originalformat = 0;
	public static final int FORMAT_PEM = 0;
	public static final int FORMAT_DER = 1;
	public static final int FORMAT_B64 = 2;

	public int getOriginalformat() {
		return originalformat;
	}

	public void setOriginalformat(int originalformat) {
		this.originalformat = originalformat;
	}

	public String getTmpname() {
		return tmpname;
	}

	public void setTmpname(String tmpname) {
		this.tmpname = tmpname;
	}

	public RandomAccessFile getObjFile() {
		return objFile;
	}

	public void setObjFile(RandomAccessFile objFile) {
		this.objFile = objFile;
	}

	public BerObjectPointer getObjPointer() {
		return objPointer;
	}

	public void setObjPointer(BerObjectPointer objPointer) {
		this.objPointer = objPointer;
	}

}
