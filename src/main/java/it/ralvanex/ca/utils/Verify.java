package it.ralvanex.ca.utils;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.cms.Signer;

import java.util.List;

/**
 * The result of a verification: the signers and timestamps found, and the level nested inside
 * (the content of an envelope), if any.
 */
public interface Verify {

	List<Signer> getSigner();

	List<MarkVerify> getMark();

	boolean isValid();

	String getMessage();

	int numComplessivoFirmaeMarche();

	/**
	 * The verification of the nested level, for the content of an envelope.
	 */
	Verify getSubLevel();
}
