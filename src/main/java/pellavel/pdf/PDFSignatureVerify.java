/*
 * Collects the per-signature results of a PDF verification as a list of Signer objects and reduces
 * them to one verdict. A signature counts as valid only if it, each countersigner at every depth,
 * and each mark attached to any of those signers report valid. An empty list yields true.
 */
package pellavel.pdf;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.Signer;

import java.util.ArrayList;
import java.util.List;

public class PDFSignatureVerify implements Verify {

	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private List<Signer> signer = new ArrayList<Signer>();
	
	private String type="BASIC";
	
	
	
	public List<Signer> getSigner() {
		return signer;
	}

	public void setSigner(List<Signer> signer) {
		this.signer = signer;
	}

	/**
	 * Marks are not kept at this level; they are reached through each Signer's own getMark list.
	 */
	public List<MarkVerify> getMark() {
		return null;
	}

	/**
	 * Recurses through the countersigner tree. The marks of the signer passed in are checked here
	 * too, so top-level marks are covered by the call in isValid.
	 */
	private boolean checkSignerValid(Signer sign) {
		boolean isvalid = true;
		for (Signer s1 : sign.getCountersigner()) {
			isvalid = isvalid && s1.isValid() && checkSignerValid(s1);
		}
		for (MarkVerify m : sign.getMark()) {
			isvalid = isvalid && m.isValid();
		}
		return isvalid;

	}

	@Override
	public boolean isValid() {
		boolean isvalid=true;
		for (Signer sign : getSigner()){
			isvalid=isvalid && sign.isValid() && checkSignerValid(sign);
		}
		
		return isvalid;
	}

	@Override
	public String getMessage() {
		
		// Recomputes the whole recursive check on each call.
		if (isValid())
			return "Tutte le firma Risultano Valide";
		else 
			return "Almeno una firma non valida";
	}

	/**
	 * Counts every signer, countersigner and mark in the tree. For example, one signer with one
	 * countersigner and two marks gives 1 + 1 + 2 = 4.
	 */
	public int numComplessivoFirmaeMarche() {
		return countSignersAndMarks(signer);
	}

	private int countSignersAndMarks(List<Signer> signers) {
		int count = signers.size();
		for (Signer signer : signers) {
			count += countSignersAndMarks(signer.getCountersigner());
			count += signer.getMark().size();
		}
		return count;
	}

	@Override
	public Verify getSubLevel() {
		return null;
	}
	
	
}
