/*
 * Checks a CMS signature and then looks for a further signed layer inside its content.
 * CMSUtils.verifySignature checks the input against the root store, control date and
 * configuration, and is given an output file. That file then becomes the input for each registered
 * content verificator, tried in list order. The first one that returns at least one signer becomes
 * the sub-level of the result, and its signers and marks are marked internal. The constructor
 * registers the instance itself first, so nested envelopes are checked recursively before any
 * verificator added later.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

public class CMSVerificator extends Verificator {

    private final static Logger logger = PellaVelLogger.get();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Order matters: the loop stops at the first verificator whose result has signers, so earlier
     * entries take priority.
     */
    List<Verificator> contentVerificatore = new ArrayList<Verificator>();

    public CMSVerificator(EpcStore root_store, ConfigParameter conf) {
        super(root_store, conf);
        // nested signed envelopes are verified by this same verificator
        addContentVerficator(this);
    }

    public void addContentVerficator(Verificator ver) {
        contentVerificatore.add(ver);
    }

    @Override
    public Verify verifySignature(String in, String out, Date ControlData) throws Exception {
        SignatureVerify objVerify = new SignatureVerify();
        File objOut = null;
        try {
            if (out == null) {
                // With no output path the content goes to a temporary file, which the outer
                // finally deletes once checking ends.
                objOut = File.createTempFile("TMP", ".bin");
            } else {
                objOut = new File(out);
            }
            objVerify = CMSUtils.verifySignature(in, objOut.getAbsolutePath(), root_store, ControlData, conf);
            File objOutTmp = null;
            Verify matrisign = null;
            for (Verificator ver : contentVerificatore) {
                // Any Throwable from a verificator, including the deliberate "no signers"
                // exception, is swallowed, and the next verificator is tried.
                try {
                    objOutTmp = File.createTempFile("TMP", ".bin");
                    matrisign = ver.verifySignature(objOut.getAbsolutePath(), null, ControlData);
                    // A null result or one with zero signers counts as unsigned content. It is
                    // reset to null before throwing, so a failed attempt never leaves a result
                    // behind.
                    if (matrisign == null || matrisign.getSigner().size() == 0) // se non ho firme è un oggetto non firmato
                    {
                        matrisign = null;
                        throw new IOException("Oggetto Verifica Senza Firme");
                    }
                    // Only reached on success, so matrisign is non-null after the loop exactly
                    // when some verificator found signers.
                    break;
                } catch (Throwable ex) {
                } finally {
                    if (objOutTmp != null) {
                        objOutTmp.delete();
                    }
                }
            }  // Se hai validato qualche cosa sei finito
            if (matrisign != null) {
                objVerify.setSubLevel(matrisign);
                // Signer.setInternal also walks each signer's countersigner tree, so every nested
                // signer is flagged.
                for (Signer objSigner : matrisign.getSigner()) {
                    objSigner.setInternal(true);
                }
                if (matrisign.getMark() != null) {
                    for (MarkVerify objMark : matrisign.getMark()) {
                        objMark.setInternal(true);
                    }
                }
                return objVerify;
            } else {
                logger.info("Il Contenuto non e firmato");
            }
            return objVerify;
        } finally {
            // A file the caller named through out is kept; only the temporary one is removed.
            if (out == null && objOut != null) {
                objOut.delete();
            }
        }
    }
}
