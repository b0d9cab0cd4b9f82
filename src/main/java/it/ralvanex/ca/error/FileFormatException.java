/*
 * Checked exception carrying only a message, passed unchanged to Exception.
 */
package it.ralvanex.ca.error;

public class FileFormatException extends Exception {

	public FileFormatException(String msg) {
		super(msg);
	}

}
