/*
 * Verifies a time-stamped data container, then the content it wraps. verifySignature has
 * TSDUtils.verifyTSD check the mark and write the extracted content to out or a temporary file. It
 * then offers that file to the registered content verificators in order until one reports at least
 * one signer. That result becomes the sub-level, with its signers and marks flagged internal.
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
import java.util.List;

import org.slf4j.Logger;

public class TSDVerificator extends Verificator {

    private static final Logger logger = PellaVelLogger.get();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Content verificators in the order they were added; the first one whose result has a signer
     * is used.
     */
    List<Verificator> contentVerificatore = new ArrayList<Verificator>();

    public TSDVerificator(EpcStore root_store, ConfigParameter conf) {
        super(root_store, conf);
    }

    public void addContentVerficator(Verificator ver) {
        this.contentVerificatore.add(ver);
    }

    @Override
    public Verify verifySignature(String in, String out, Date ControlData) throws Exception {
        VerifyTSD objVerify = new VerifyTSD();
        //Fileout
        File objOut = null;
        try {
            if (out == null) {
                objOut = File.createTempFile("TMP", ".bin");
            } else {
                objOut = new File(out);
            }

            // verifyTSD receives an explicit path, so the extracted content always lands in
            // objOut; when out is null that is the temporary file deleted in the finally block.
            objVerify = TSDUtils.verifyTSD(in, objOut.getAbsolutePath(), conf, root_store, ControlData);
            //VERIFICA DEL CONTENUTO
            //Devo cercare il primo che funziona.
            File objOutTmp = null;
            Verify matrisign = null;
            for (Verificator ver : this.contentVerificatore) {
                try {
                    // Each attempt writes to its own temporary output, deleted in the finally
                    // block whatever the outcome.
                    objOutTmp = File.createTempFile("TMP", ".bin");
                    matrisign = ver.verifySignature(objOut.getAbsolutePath(), objOutTmp.getAbsolutePath(), ControlData);
                    if (matrisign != null && matrisign.getSigner().size() != 0) {
                        break;
                    }
                    // A result without signers is cleared and turned into an exception so the
                    // catch moves on; a failed last attempt thus leaves matrisign null.
                    matrisign = null;
                    throw new IOException("Oggetto Verifica Senza Firme");
                } catch (Throwable ex) {
                    // si prova il verificatore successivo
                } finally {
                    if (objOutTmp != null) {
                        objOutTmp.delete();
                    }

                }

            }
            //Il Livello inferiore
            if (matrisign != null) {
                // Flags the inner signers and marks as internal, setting them apart from the outer
                // container's mark.
                objVerify.setSubLevel(matrisign);
                //NASCONDO
                for (Signer objSigner : matrisign.getSigner()) {
                    objSigner.setInternal(true);
                }
                if (matrisign.getMark() != null) {
                    for (MarkVerify objMark : matrisign.getMark()) {
                        objMark.setInternal(true);
                    }
                }

            } else {
                logger.info("Il Contenuto non e firmato");
            }
        } finally {

            // Only the temporary copy is removed; a caller-supplied out keeps the extracted
            // content.
            if (out == null) {
                if (objOut != null) {
                    objOut.delete();
                }
            }
        }
        return objVerify;
    }
}
