/*
 * Checked exception that carries no message, cause or fields of its own.
 */
package it.ralvanex.ca.xml;

public class XMLSignatureException extends Exception {

}
