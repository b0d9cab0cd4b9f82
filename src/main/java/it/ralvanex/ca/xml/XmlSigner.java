/*
 * Extends Signer with XML-specific state: the DOM document, the signature node and its parent, an
 * id, the encoding, and the references with per-reference check flags. The accessors only store
 * and return these, with no copying or checks.
 */
package it.ralvanex.ca.xml;

import it.ralvanex.cms.Signer;

import org.w3c.dom.Node;

public class XmlSigner extends Signer
{
	private String encoding;
	private Node dsParent;
	/**
	 * Package-private, unlike the other fields, so same-package code can set it without going
	 * through setDsNode.
	 */
	Node dsNode;
	private org.w3c.dom.Document doc;
	private String id;
	private org.apache.xml.security.signature.Reference[] reference;
	/**
	 * Set separately from reference, so nothing here keeps the two arrays the same length.
	 */
	private boolean[] referencedIsVerified;
	public XmlSigner()
	{
		super();
		// The only constructor, so every instance starts with sign type "Xades" until setSignType
		// is called again.
		setSignType("Xades");
	}
	public Node getDsNode()
	{
		return dsNode;
	}
	public void setDsNode(Node dsNode)
	{
		this.dsNode = dsNode;
	}
	public boolean[] getReferencedIsVerified()
	{
		return referencedIsVerified;
	}
	public void setReferencedIsVerified(boolean[] referencedIsVerified)
	{
		this.referencedIsVerified = referencedIsVerified;
	}
	
	public org.apache.xml.security.signature.Reference[] getReference()
	{
		return reference;
	}
	public void setReference(org.apache.xml.security.signature.Reference[] reference)
	{
		this.reference = reference;
	}
	public String getEncoding()
	{
		return encoding;
	}
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	public Node getDsParent()
	{
		return dsParent;
	}
	public void setDsParent(Node dsParent)
	{
		this.dsParent = dsParent;
	}
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public org.w3c.dom.Document getDoc()
	{
		return doc;
	}
	public void setDoc(org.w3c.dom.Document doc)
	{
		this.doc = doc;
	}
}
