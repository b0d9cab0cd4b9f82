package it.ralvanex.ca.xml;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Indica la tipologia di firma XMLDSIG da voler produrre
 * 
 */
@XmlEnum
public enum XMLSignatureType
{
	/**
	 * Firma Enveloped
	 */
	XMLENVELOPED,
	/**
	 * Firma enveloping
	 */
	XMLENVELOPING,
	/**
	 * Firma detached
	 */
	XMLDETACHED_INTERNAL
	
}
