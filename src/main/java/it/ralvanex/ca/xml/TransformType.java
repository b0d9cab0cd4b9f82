/*
 * Lists the transform kinds a Transform can carry: canonicalization, Base64, XPath2 set operations
 * and XSLT.
 */
package it.ralvanex.ca.xml;

public enum TransformType {
	
	CANONICAL_WITH_COMMENT,
	
	CANONICAL_OMIT_COMMENT,
	
	BASE64,
	
	XPATH2_INTERSECT,
	
	XPATH2_SUBTRACT,
	
	XPATH2_UNION,
	
	XSLT;
	
}
