/*
 * Turns a loaded card key store into the sign screen's state. loaded checks each alias's
 * certificate at the current time against the frame's store and config, and adds each result to
 * the certificate combo. It then keeps the key store, fills the destination field from the frame's
 * files, mode and output folder, and moves to step 1. failed logs the error and closes the screen,
 * and loaded uses it too when the aliases cannot be read. The only state involved is the frame's
 * fields.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Fills the sign screen once the card key store is loaded: a certificate entry per alias, the
 * default destination, and the first step; shows the error and closes the screen otherwise.
 */
public class StartListener {

    private final SignatureFrame frame;

    public StartListener(SignatureFrame frame) {
        this.frame = frame;
    }

    ConfigParameter getConfig() {
        return frame.config;
    }

    void loaded(KeyStore keyStore) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Every entry is cast to X509Certificate, so the key store is expected to hold
                // only X.509 certificates.
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                X509Verify verify = X509Utils.verifyX509(cert, new Date(), frame.store, frame.config, false);
                // The alias is kept on the verification result, so the combo item stays tied to
                // its key store entry.
                verify.setPublicAlias(alias);
                frame.selectionPanel.certificateCombo.addItem(verify);
            }
        } catch (KeyStoreException ex) {
            failed(ex);
            // The screen is closing by now, so the return keeps the steps below from running on a
            // half-filled combo.
            return;
        }
        if (frame.selectionPanel.certificateCombo.getItemCount() == 0) {
            frame.showErrorAndClose(Messages.bundle.getString("frmSignature.messaggio.nocert"));
            return;
        }
        // The key store is stored on the frame only once at least one certificate was listed.
        frame.keyStore = keyStore;
        // The frame is expected to hold at least one file, because index 0 is read without a
        // check.
        File first = frame.files[0];
        // A nonzero mode uses the first file's own path. Mode 0 uses the output folder if one is
        // set, and otherwise the first file's folder. Example: /docs/a.pdf with mode 0 and no
        // output folder gives /docs.
        if (frame.destinationMode != 0) {
            frame.selectionPanel.destinationField.setText(first.getAbsolutePath());
        } else if (frame.outputDir != null) {
            frame.selectionPanel.destinationField.setText(frame.outputDir.getAbsolutePath());
        } else {
            frame.selectionPanel.destinationField.setText(first.getAbsoluteFile().getParent());
        }
        frame.setStep(1);
    }

    void failed(Throwable error) {
        PellaVelLogger.get().error("Lettura della carta non riuscita", error);
        // The exception message is appended as is, so a null message shows as "null".
        frame.showErrorAndClose(Messages.bundle.getString("frmSignature.messaggio.kocard") + " " + error.getMessage());
    }
}
