/*
 * The dialog lists the files and reads the PIN. decrypt loads the card key store in a SwingWorker
 * and handles each file in turn. For each file it picks an output path, calls the static decrypt,
 * and publishes one line. process appends those lines on the event thread, and done re-enables the
 * button. The static decrypt walks the envelope's BER tree to its recipients. It matches each
 * recipient's issuer and serial against the key store certificates, then unwraps the content key
 * with the matched card key and extracts the content.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.base64.BASE64Utils;
import it.ralvanex.ca.base64.SecureOpen;
import it.ralvanex.ca.ber.BerObjectPointer;
import it.ralvanex.ca.ber.BerUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.CMSUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * The decrypt dialog: each .p7e is opened with the card key of one of its recipients, after the
 * PIN, and its content written beside it without ".p7e", or in the chosen folder.
 */
public class VerifyDialog extends JDialog {

    private final File[] files;
    private final ConfigParameter config;
    /**
     * When null, each output is written in the folder of its own input file.
     */
    private final File dialogDirectory;
    final JPasswordField pinField = new JPasswordField(10);
    final JButton decryptButton = new JButton(Messages.bundle.getString("frmDecrypt.decrypt"));
    final JTextArea outcomeArea = new JTextArea(6, 50);
    SwingWorker<Void, String> worker;

    public VerifyDialog(File[] files, ConfigParameter config, File dialogDirectory) {
        super((java.awt.Frame) null, Messages.bundle.getString("frmDecrypt.title"), true);
        this.files = files;
        this.config = config;
        this.dialogDirectory = dialogDirectory;
        JPanel top = new JPanel(new FlowLayout());
        top.add(new JLabel(Messages.bundle.getString("frmDecrypt.pin")));
        top.add(pinField);
        top.add(decryptButton);
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        top.add(close);
        outcomeArea.setEditable(false);
        for (File file : files) {
            outcomeArea.append(file.getName() + "\n");
        }
        decryptButton.addActionListener(e -> decrypt());
        pinField.addActionListener(e -> decrypt());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(outcomeArea), BorderLayout.CENTER);
        setSize(640, 300);
        setLocationRelativeTo(null);
    }

    /** Decrypts every file off the event thread with the card's key store and the PIN typed. */
    void decrypt() {
        // The PIN is read once on the event thread, and every file in this run uses it.
        final char[] pin = pinField.getPassword();
        decryptButton.setEnabled(false);
        outcomeArea.setText("");
        worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                KeyStore keyStore;
                try {
                    keyStore = KeyStore.getInstance("AKS", "ACProvider");
                    // The config is passed as the load parameter. If loading fails, one message is
                    // shown and no file is tried.
                    keyStore.load(config);
                } catch (Exception ex) {
                    PellaVelLogger.get().error("Carta non leggibile", ex);
                    publish(Messages.bundle.getString("frmDecrypt.noCard"));
                    return null;
                }
                for (File file : files) {
                    // The output path is worked out before decrypting, so the success line can
                    // show it.
                    File out = output(file);
                    try {
                        publish(file.getName() + ": " + (decrypt(file, out, keyStore, pin)
                                ? Messages.bundle.getString("frmVerify.saved") + " " + out.getPath()
                                : Messages.bundle.getString("frmDecrypt.notForCard")));
                    } catch (Exception ex) {
                        PellaVelLogger.get().error("Decifratura di " + file + " non riuscita", ex);
                        // Any message containing "CKR_PIN" is shown as the wrong-PIN text.
                        // String.valueOf turns a null message into "null" instead of throwing.
                        String reason = String.valueOf(ex.getMessage()).contains("CKR_PIN")
                                ? Messages.bundle.getString("frmDecrypt.wrongPin") : String.valueOf(ex.getMessage());
                        publish(file.getName() + ": " + Messages.bundle.getString("frmEncrypt.error") + " " + reason);
                    }
                }
                return null;
            }

            @Override
            protected void process(List<String> lines) {
                for (String line : lines) {
                    outcomeArea.append(line + "\n");
                }
            }

            @Override
            protected void done() {
                // Runs after every run, including the early return when no card is found, so the
                // button always comes back.
                decryptButton.setEnabled(true);
            }
        };
        worker.execute();
    }

    private File output(File file) {
        // The cut of 4 characters removes ".p7e" in any case. Example: Report.PDF.P7E gives
        // Report.PDF, and data.bin gives data.bin.out.
        String name = file.getName().toLowerCase().endsWith(".p7e")
                ? file.getName().substring(0, file.getName().length() - 4) : file.getName() + ".out";
        // getAbsoluteFile ensures a bare file name still has a parent folder.
        return new File(dialogDirectory != null ? dialogDirectory : file.getAbsoluteFile().getParentFile(), name);
    }

    /**
     * Decrypts in to out with the key of the first recipient whose certificate is in keyStore: the
     * recipient's encrypted content key is decrypted with that key, then the content with it.
     * False, and nothing written, when no recipient is in the key store.
     */
    static boolean decrypt(File in, File out, KeyStore keyStore, char[] pin) throws Exception {
        SecureOpen open = BASE64Utils.openfile(in.getPath());
        try {
            // Walks by position: child 1 of the ContentInfo is the [0] wrapper, and its child 0 is
            // the EnvelopedData. Child 1 of the EnvelopedData then holds the recipient set.
            BerObjectPointer envelope = open.getObjPointer().getChilds().get(1).getChilds().get(0);
            for (BerObjectPointer recipient : envelope.getChilds().get(1).getChilds()) {
                KeyTransRecipientInfo info = KeyTransRecipientInfo.getInstance(
                        ASN1Primitive.fromByteArray(BerUtils.retriveBinary(open.getObjFile(), recipient)));
                IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId());
                for (String alias : Collections.list(keyStore.aliases())) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    // A certificate matches only when both the serial and the issuer agree. The
                    // issuer is compared as an X500Name built from the certificate's encoded
                    // principal.
                    if (cert.getSerialNumber().equals(id.getSerialNumber().getValue())
                            && X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).equals(id.getName())) {
                        // The PIN is used only here, for the matched alias.
                        Key key = keyStore.getKey(alias, pin);
                        // The key store's own provider is used, so the RSA operation runs with the
                        // card's key.
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", keyStore.getProvider());
                        cipher.init(Cipher.DECRYPT_MODE, key);
                        // The result is the symmetric content key that the envelope's data was
                        // encrypted with.
                        byte[] contentKey = cipher.doFinal(info.getEncryptedKey().getOctets());
                        CMSUtils._extractDataFromEnvelop(open.getObjFile(), open.getObjPointer(), out.getPath(), true,
                                contentKey, Security.getProvider("BC"));
                        // Stops at the first matching recipient, so later recipients are not
                        // tried.
                        return true;
                    }
                }
            }
            return false;
        } finally {
            // The finally block closes the opened file and deletes its temp copy, if there is one,
            // on success, on false and on exceptions.
            open.getObjFile().close();
            if (open.getTmpname() != null) {
                new File(open.getTmpname()).delete();
            }
        }
    }
}
