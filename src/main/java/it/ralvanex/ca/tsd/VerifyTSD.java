/*
 * Holds the result of checking a signed time-stamped object. Its top-level signers and marks each
 * carry countersigners and their own marks. isValid and numComplessivoFirmaeMarche both recurse
 * over that tree. It also keeps a flag for hash protection and a sub-level result, which is stored
 * but not looked at by the validity check or the count. The logic matches TSRVerify, so a change
 * to one likely belongs in both.
 */
package it.ralvanex.ca.tsd;

import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.Signer;

import java.util.LinkedList;
import java.util.List;

public class VerifyTSD implements Verify {
	List<Signer> signer = null;
	/**
	 * Null until first read through getMark, which then creates an empty list.
	 */
	List<MarkVerify> mark = null;
	boolean allcades = true;
	/**
	 * Defaults to false; set only through setHashProtected.
	 */
	boolean hashProtected = false;
	Verify subLevel = null;

	public boolean isHashProtected() {
		return hashProtected;
	}

	public void setHashProtected(boolean hashProtected) {
		this.hashProtected = hashProtected;
	}
	
	@Override
	public List<Signer> getSigner() {
		if (signer == null)
			signer = new LinkedList<Signer>();
		return signer;
	}


	@Override
	public List<MarkVerify> getMark() {
		if (mark == null)
			mark = new LinkedList<MarkVerify>();

		return mark;
	}

	public void setMark(List<MarkVerify> mark) {
		this.mark = mark;
	}

	public void setSigner(List<Signer> signer) {
		this.signer = signer;
	}

	public boolean isAllcades() {
		return allcades;
	}

	public void setAllcades(boolean allcades) {
		this.allcades = allcades;
	}


	// ritorna Vero se la firma è stata verificata correttamente con successo
	private boolean subSignerIsValid(Signer sig){
		boolean blnReturn = true;
		
		// Depth-first over countersigners. Once a check fails, && short-circuits, so later isValid
		// calls are not made.
		for(Signer signer:sig.getCountersigner()){
			blnReturn = blnReturn && signer.isValid();
			blnReturn = blnReturn && subSignerIsValid(signer);
		}
		for(MarkVerify mar:sig.getMark()){
			blnReturn = blnReturn && mar.isValid();
		}
		return blnReturn;
	}
	
	@Override
	public boolean isValid() {
		boolean blnReturn = true;
			
		// Only this object's own signers and marks are checked; subLevel is not included.
		for(Signer signer:this.getSigner()){
			blnReturn = blnReturn && signer.isValid();
			blnReturn = blnReturn && subSignerIsValid(signer);
		}
		
		for(MarkVerify mar:this.getMark()){
			blnReturn = blnReturn && mar.isValid();
		}

		return blnReturn;
	}
	
	@Override
	public String getMessage() {
		// Derived afresh from isValid on each call, so the message follows any change to the
		// lists.
		return (isValid())? "Tutte le firme Risultano Valide":"Almeno una firma non valida";
	}

	@Override
	public int numComplessivoFirmaeMarche() {
		
		return getSignerCount(getSigner()) + getMarkCount(getMark());
	}
	
	// conta le firme memorizzate
	private int getSignerCount(List<Signer> lstSigner){
		// Counts a signer, then recursively all of its countersigners and the marks on each. For
		// example, two signers, one carrying a mark, give 2 + 0 + 1 = 3.
		int intReturnn = lstSigner.size();
		for(Signer sig:lstSigner){
			intReturnn+= getSignerCount(sig.getCountersigner());
			intReturnn+= getMarkCount(sig.getMark());
		}
		return intReturnn;
	}
	
	// Conta le marche Memorizzate
	private int getMarkCount(List<MarkVerify> lstMark){
		// Marks are counted only at this level, because MarkVerify has no nested entries here.
		return lstMark.size();	
	}

	@Override
	public Verify getSubLevel() {
		return subLevel;
	}

	public void setSubLevel(Verify subLevel) {
		this.subLevel = subLevel;
	}

	
}
