/*
 * Verifies a time-stamp response and then looks inside its signed content for further signatures.
 * TSAUtil.TSR_verify checks the stamp itself, then each registered content verifier is tried in
 * order on the same data until one reports signers. If one does, its result is attached as the
 * sub-level and all of its signers and marks are flagged as internal; otherwise the stamp result
 * is returned alone.
 */
package it.ralvanex.ca.tsd;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.Signer;
import it.ralvanex.cms.Verificator;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class TSRVerificator extends Verificator {
	private static final Logger logger = PellaVelLogger.get();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Content verifiers in the order they are tried; the first whose result has at least one
	 * signer is used.
	 */
	List<Verificator> contentVerificatore = new ArrayList<Verificator>();
	
	public TSRVerificator(EpcStore root_store, ConfigParameter conf) {
		super(root_store, conf);
		// Registering this instance puts it first in the list. On that first pass the method calls
		// itself with null verdata, which throws and is caught, so the loop moves on to any
		// verifiers added later.
		this.addContentVerficator(this);
	}

	public void addContentVerficator(Verificator ver){
		contentVerificatore.add(ver);
	}
	
	@Override
	public Verify verifySignature(String in, String verdata, Date ControlData)
			throws Exception {

		TSRVerify objVerify = new TSRVerify();
		File objOut = null;
		try {
			if (verdata == null)
				throw new IOException("Invalid data File");

			// immagazzino le informazioni del validitatore
			objVerify = TSAUtil.TSR_verify(in, verdata, conf,
					root_store, ControlData);
			File objOutTmp = null;
			Verify matrisign = null;
			// il primo verificatore che trova firme nel contenuto vince
			for(Verificator ver:contentVerificatore){
				try {
					objOutTmp = File.createTempFile("TMP", ".bin");
					// The data that was just stamp-checked is passed as the input, with no
					// separate data file.
					matrisign = ver.verifySignature(verdata, null, ControlData);
					// A result with no signers counts as a failure: it is cleared and thrown so
					// the catch below tries the next verifier.
					if (matrisign == null || matrisign.getSigner().size() == 0) {
						matrisign = null;
						throw new IOException("Oggetto Verifica Senza Firme");
					}
					break;
				} catch (Throwable ex) {
					continue;
				} finally {
					if (objOutTmp != null)
						objOutTmp.delete();
				}
			}

			// Null here means every verifier failed or found no signers.
			if (matrisign == null) {
				logger.info("Il Contenuto non e firmato");
				return objVerify;
			} else {
				objVerify.setSubLevel(matrisign);

				// Marking signers and marks as internal flags them as found inside the stamped
				// content rather than on the stamp.
				for (Signer objSigner : matrisign.getSigner())
					objSigner.setInternal(true);
				if(matrisign.getMark()!=null){
					for (MarkVerify objMark: matrisign.getMark())
						objMark.setInternal(true);
				}
			}

			return objVerify;

		} catch (Throwable e) {
			throw e;
		}
	}

}
