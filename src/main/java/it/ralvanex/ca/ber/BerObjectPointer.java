/*
 * Plain data node for one parsed element, with BerUtils.parseBer returning the root. It carries
 * tag fields, flags, start and end offsets, length and header length, and the decoded
 * ASN1Primitive. Parent and child links let the nodes form a tree. The class has no logic beyond
 * its accessors.
 */
package it.ralvanex.ca.ber;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;

public class BerObjectPointer {

	int tag;
	int tagNo;
	boolean complex;
	boolean cont;
	int contindex;
	boolean undeflen;
	int classtype;
	ASN1Primitive obj;
	/**
	 * These are long, so values beyond the int range fit.
	 */
	long startoffset;
	long endoffset;
	long length;
	int headerlength;
	/**
	 * Null until setParent is called.
	 */
	BerObjectPointer Parent = null;
	List<BerObjectPointer> Childs;
	String externalfilevalue;
	boolean Change;

	public int getTagNo() {
		return tagNo;
	}

	public void setTagNo(int tagNo) {
		this.tagNo = tagNo;
	}

	public int getHeaderlength() {
		return headerlength;
	}

	public void setHeaderlength(int headerlength) {
		this.headerlength = headerlength;
	}

	public boolean isChange() {
		return Change;
	}

	public void setChange(boolean Change) {
		this.Change = Change;
	}

	public String getExternalfilevalue() {
		return externalfilevalue;
	}

	public void setExternalfilevalue(String externalfilevalue) {
		this.externalfilevalue = externalfilevalue;
	}

	public BerObjectPointer getParent() {
		return Parent;
	}

	public void setParent(BerObjectPointer Parent) {
		this.Parent = Parent;
	}

	/**
	 * Creates an empty ArrayList on the first call, so callers can add children without a null
	 * check. If setChilds stores null, the next call replaces it with a fresh empty list.
	 */
	public List<BerObjectPointer> getChilds() {
		if (Childs == null)
			Childs = new ArrayList<>();
		return Childs;
	}

	public void setChilds(List<BerObjectPointer> Childs) {
		this.Childs = Childs;
	}

	public long getEndoffset() {
		return endoffset;
	}

	public void setEndoffset(long endoffset) {
		this.endoffset = endoffset;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getStartoffset() {
		return startoffset;
	}

	public void setStartoffset(long startoffset) {
		this.startoffset = startoffset;
	}

	public int getClasstype() {
		return classtype;
	}

	public void setClasstype(int classtype) {
		this.classtype = classtype;
	}

	public boolean isComplex() {
		return complex;
	}

	public void setComplex(boolean complex) {
		this.complex = complex;
	}

	public boolean isCont() {
		return cont;
	}

	public void setCont(boolean cont) {
		this.cont = cont;
	}

	public int getContindex() {
		return contindex;
	}

	public void setContindex(int contindex) {
		this.contindex = contindex;
	}

	public ASN1Primitive getObj() {
		return obj;
	}

	public void setObj(ASN1Primitive obj) {
		this.obj = obj;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public boolean isUndeflen() {
		return undeflen;
	}

	public void setUndeflen(boolean undeflen) {
		this.undeflen = undeflen;
	}

	

}
