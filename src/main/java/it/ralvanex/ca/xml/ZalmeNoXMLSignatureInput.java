/*
 * Subclasses XMLSignatureInput without adding behaviour. Each constructor hands its byte array,
 * stream, node or node set straight to the matching superclass constructor. The local-file
 * resolver builds one from a buffered file stream.
 */
package it.ralvanex.ca.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.w3c.dom.Node;

public class ZalmeNoXMLSignatureInput extends XMLSignatureInput {
    
    public ZalmeNoXMLSignatureInput(byte[] input) {
        super(input);
    }
    
    public ZalmeNoXMLSignatureInput(InputStream input) throws IOException {
        super(input);
    }
    
    public ZalmeNoXMLSignatureInput(Node node) throws TransformerException {
        super(node);
    }
    
    public ZalmeNoXMLSignatureInput(Set input) {
        super(input);
    }
}
