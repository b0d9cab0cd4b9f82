/*
 * Checks VerifyDialog's decryption. p7e() wraps text in a CMS enveloped file for one recipient
 * certificate using CMSUtils. decrypt() opens the dialog on the event thread, enters a PIN, starts
 * decryption and waits for the worker to end with the button enabled again. The tests then read
 * either the files written to the output folder or the dialog's outcome text.
 */
package it.ralvanex.pellavel.gui;

import static it.ralvanex.pellavel.gui.SignScreenTest.onEdt;
import static it.ralvanex.pellavel.gui.SignScreenTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.testutil.SoftHsmCard;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The decrypt dialog with the SoftHSM card. */
public class DecryptTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built once for the class; files enveloped for its signer certificate are the ones the first
     * test expects the token to open.
     */
    private static TestPki card;

    @BeforeClass
    public static void card() throws Exception {
        card = SoftHsmCard.pki();
    }

    /**
     * The plain file and its .p7e sit side by side in the temporary root. The output name is the
     * input name plus .p7e, and the "BC" provider does the encryption.
     */
    private File p7e(String name, String text, X509Certificate recipient) throws Exception {
        File in = TestPki.write(tmp.getRoot(), name, text.getBytes());
        File out = new File(tmp.getRoot(), name + ".p7e");
        CMSUtils.createSafeEnvelop(in.getPath(), out.getPath(), new X509Certificate[] {recipient}, "BC", null);
        return out;
    }

    private VerifyDialog decrypt(String pin, File outputDir, File... files) throws Exception {
        ConfigParameter conf = SoftHsmCard.config(tmp.getRoot());
        VerifyDialog dialog = onEdt(() -> new VerifyDialog(files, conf, outputDir));
        onEdt(() -> {
            dialog.pinField.setText(pin);
            dialog.decrypt();
            return null;
        });
        // Both conditions are needed: the worker can finish before the button is re-enabled on the
        // event thread, and the outcome is read only after both hold.
        waitFor(() -> dialog.worker.isDone() && dialog.decryptButton.isEnabled());
        dialog.dispose();
        return dialog;
    }

    @Test
    public void filesForTheCardComeBackAsTheOriginals() throws Exception {
        File out = tmp.newFolder("out");
        // Decryption drops the .p7e suffix, so a.txt.p7e must come back as a.txt in the chosen
        // folder, with the original bytes.
        decrypt(SoftHsmCard.PIN, out, p7e("a.txt", "primo", card.signer), p7e("b.txt", "secondo", card.signer));
        assertArrayEquals("primo".getBytes(), Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertArrayEquals("secondo".getBytes(), Files.readAllBytes(new File(out, "b.txt").toPath()));
    }

    @Test
    public void aWrongPinAndAnotherRecipientAreRefused() throws Exception {
        File out = tmp.newFolder("out");
        VerifyDialog wrongPin = decrypt("00000", out, p7e("a.txt", "primo", card.signer));
        assertTrue(wrongPin.outcomeArea.getText(), wrongPin.outcomeArea.getText()
                .contains(Messages.bundle.getString("frmDecrypt.wrongPin")));
        // A certificate from a fresh TestPki does not belong to the card, so the card cannot open
        // that file. Neither refusal may leave an output file.
        VerifyDialog other = decrypt(SoftHsmCard.PIN, out, p7e("c.txt", "terzo", new TestPki("Altro").signer));
        assertTrue(other.outcomeArea.getText().contains(Messages.bundle.getString("frmDecrypt.notForCard")));
        assertFalse(new File(out, "a.txt").exists() || new File(out, "c.txt").exists());
    }

    @Test
    public void aCorruptedFileIsReportedAsAnError() throws Exception {
        File p7e = p7e("d.txt", "venti caratteri qui!", card.signer);
        byte[] der = Files.readAllBytes(p7e.toPath());
        // Parses the DER down to the encrypted content octets, so the byte flipped below lies
        // inside the ciphertext and not in the CMS structure.
        byte[] enc = EnvelopedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(der)).getContent())
                .getEncryptedContentInfo().getEncryptedContent().getOctets();
        // the last byte of the next-to-last block changes the padding of the last one
        String tail = new String(Arrays.copyOfRange(enc, enc.length - 9, enc.length), "ISO-8859-1");
        // ISO-8859-1 maps each byte to exactly one char, so a string index equals a byte index.
        // lastIndexOf finds the last nine ciphertext bytes in the file, and the first of them is
        // inverted with xor 0xff.
        der[new String(der, "ISO-8859-1").lastIndexOf(tail)] ^= (byte) 0xff;
        Files.write(p7e.toPath(), der);
        VerifyDialog dialog = decrypt(SoftHsmCard.PIN, tmp.newFolder("out"), p7e);
        // The decryption failure is reported under the frmEncrypt.error key, the same one the
        // encrypt dialog uses.
        assertTrue(dialog.outcomeArea.getText(), dialog.outcomeArea.getText()
                .contains(Messages.bundle.getString("frmEncrypt.error")));
    }
}
