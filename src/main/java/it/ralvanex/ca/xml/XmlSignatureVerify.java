package it.ralvanex.ca.xml;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.Signer;

import java.util.ArrayList;
import java.util.List;

/**
 *  Rappresenta il codice ritornato dalla verifica della struttura XMLDSIG.
 *  La classe deriva da {@link Verify}
 */
public class XmlSignatureVerify implements Verify {
	private List<Signer> signers = new ArrayList<Signer>();
	
	public List<Signer> getSigner() {
		return signers;
	}
	
	public void setSigner(List<Signer> signers) {
		this.signers = signers;
	}
	
	/**
	 * Always null: marks are reached through each signer, not at this level.
	 */
	public List<MarkVerify> getMark() {
		return null;
	}


	/**
	 * Countersigners at every depth and their marks affect validity.
	 */
	private boolean isSignerValid(Signer sv) {
		boolean valido = true;
		for(Signer sig:sv.getCountersigner())
		{
			valido = valido && sig.isValid() && isSignerValid(sig);
		}
		for(MarkVerify m: sv.getMark())
		{
			valido = valido && m.isValid();
		}
		
	    return valido;
	  }
	
	/**
	 * Each signer counts with its countersigners and marks.
	 */
	public boolean isValid() {
		boolean valido = true;
		for(Signer sv: getSigner())
		{
			valido = valido && sv.isValid() && isSignerValid(sv);
		}
		
		return valido;
	}
	public String getMessage() {
		return isValid() ? "Tutte le firme Risultano Valide" : "Almeno una firma non valida";
	}
	
	public int numComplessivoFirmaeMarche()
	{
		return countSignersAndMarks(this.signers);
	}
	
	/**
	 * Counts each signer, its marks and, recursively, its countersigners; e.g. one signer with two
	 * marks and one countersigner gives 4.
	 */
	private int countSignersAndMarks(List<Signer> signers)
	{
		int c = signers.size(), cs;
		for(Signer sv: signers)
		{
			cs = countSignersAndMarks(sv.getCountersigner());
			c = c+cs+sv.getMark().size();
			
		}
		return c;
	}

	public Verify getSubLevel() {
		return null;
	}
}
