/*
 * Holds a length value and sizeLength together, both zero until set; it has no other logic.
 */
package it.ralvanex.ca.ber;

public class LengthInfo {

	long length;
	int sizeLength;

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public int getSizeLength() {
		return sizeLength;
	}

	public void setSizeLength(int sizeLength) {
		this.sizeLength = sizeLength;
	}

}
