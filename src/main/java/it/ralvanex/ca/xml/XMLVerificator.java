/*
 * Plugs XML signature checking into the Verificator contract by handing each request to XMLUtils.
 */
package it.ralvanex.ca.xml;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.Verificator;
import it.ralvanex.epc.EpcStore;

import java.util.Date;

/**
 * Consente di verificare una firma in formato XMLDSIG
 *
 */
public class XMLVerificator  extends Verificator {
	
	public XMLVerificator(EpcStore roots, ConfigParameter c) {
		super(roots, c);
	}

	@Override
	public Verify verifySignature(String inputFileName,String originalFileName,Date refDate) throws Exception {
		// Only the input file and reference date are used: originalFileName is ignored, an empty
		// string is passed in its place, and the inherited root_store and conf fields go along.
		return XMLUtils.verifyXmlSignature(inputFileName, "", root_store, refDate, conf);
	}

}
