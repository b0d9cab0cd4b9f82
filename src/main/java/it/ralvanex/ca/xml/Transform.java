/*
 * Pairs a transform kind from TransformType with a string value. Both fields start null and are
 * set independently.
 */
package it.ralvanex.ca.xml;

public class Transform {

	private TransformType type;

	private String value;
	
	public TransformType getType() {
		return type;
	}

	public void setType(TransformType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
