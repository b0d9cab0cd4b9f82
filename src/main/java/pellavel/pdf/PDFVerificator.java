/*
 * Connects PDF verification to the Verificator framework: the constructor passes the store and
 * configuration to the superclass, and verifySignature delegates to PDFUtils.verifyPdf with the
 * inherited configuration, root store and the requested verification date.
 */
package pellavel.pdf;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.Verificator;
import it.ralvanex.epc.EpcStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;

public class PDFVerificator extends Verificator {

	@SuppressWarnings("unused")
	private static final Logger logger = PellaVelLogger.get();
	@SuppressWarnings("unused")
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	  public PDFVerificator(EpcStore store, ConfigParameter config) {
		  super(store, config);
	  }
	  
	  @Override
	  public Verify verifySignature(String filePath, String timestamp_time, Date data_ver) throws Exception {

		  // The Verify returned is a PDFSignatureVerify holding one Signer per signature in the
		  // PDF.
		  return PDFUtils.verifyPdf(filePath, conf,root_store,data_ver);
	  }
}
