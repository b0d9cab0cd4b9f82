/*
 * Signs files with SignatureFrame as a user would, on the SoftHsmCard token, and checks the
 * outputs with the program's CMS, PDF and XML verificators. onEdt() and waitFor() are the helpers
 * the GUI tests in this package share: onEdt runs a task on the Swing event thread and hands back
 * its result or exception, and waitFor polls a condition there until it holds. drive() takes the
 * frame from its first step to its last in one event-thread task, and other classes reuse it. The
 * last two tests call SelectionPanel and DestinationResolver directly.
 */
package it.ralvanex.pellavel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.xml.XMLVerificator;
import it.ralvanex.cms.CMSVerificator;
import it.ralvanex.epc.EpcStore;
import it.ralvanex.testutil.SoftHsmCard;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pellavel.pdf.PDFVerificator;

/** The sign screen driven as a user does it, on the SoftHSM card. */
public class SignScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set up once for the class; its signer is what each verification must report.
     */
    private static TestPki pki;

    @BeforeClass
    public static void card() throws Exception {
        pki = SoftHsmCard.pki();
    }

    /** Signs files with the screen; returns it at its last step. */
    private SignatureFrame sign(File[] files, ConfigParameter conf, EpcStore store, String type, String format,
            boolean timestamp, String pin) throws Exception {
        return drive(onEdt(() -> new SignatureFrame(files, conf, store, 0, null, null)), type, format, timestamp, pin);
    }

    /** Goes through the sign screen's steps as a user does; returns it at its last step. */
    static SignatureFrame drive(SignatureFrame frame, String type, String format, boolean timestamp, String pin)
            throws Exception {
        // Controls are filled only once the frame reports step 1.
        waitFor(() -> frame.step == 1);
        onEdt(() -> {
            frame.selectionPanel.signatureTypeCombo.setSelectedItem(type);
            frame.selectionPanel.formatCombo.setSelectedItem(format);
            // The box is only ever ticked here, never cleared, so a format that forces the
            // timestamp on keeps it.
            frame.selectionPanel.optionCheckBox.setSelected(timestamp || frame.selectionPanel.optionCheckBox.isSelected());
            frame.selectionPanel.passwordField.setText(pin);
            // The first Next leads to the confirm panel, whose check box must be ticked before the
            // second Next starts signing. Outputs are read only after step 3 is reached.
            frame.nextButton.doClick();
            frame.confirmPanel.confirmCheckBox.doClick();
            frame.nextButton.doClick();
            return null;
        });
        waitFor(() -> frame.step == 3);
        return frame;
    }

    private ConfigParameter conf() {
        return SoftHsmCard.config(tmp.getRoot());
    }

    @Test
    public void twoFilesAreSignedAsP7mBesideTheirInputs() throws Exception {
        ConfigParameter conf = conf();
        File a = TestPki.write(tmp.getRoot(), "a.txt", "primo".getBytes());
        File b = TestPki.write(tmp.getRoot(), "b.txt", "secondo".getBytes());
        sign(new File[] {a, b}, conf, pki.store(), SelectionPanel.TYPE_P7M, SelectionPanel.FORMAT_P7M, false,
                SoftHsmCard.PIN);
        // P7M output is written beside each input, named as the input plus .p7m. The verifier gets
        // no detached content and the current time.
        for (File f : new File[] {a, b}) {
            Verify v = new CMSVerificator(pki.store(), conf).verifySignature(f.getPath() + ".p7m", null, new Date());
            assertTrue(v.isValid());
            assertEquals(pki.signer, v.getSigner().get(0).getCert().getCert());
        }
    }

    @Test
    public void aFileIsSignedIntoAFolderOnAnotherFileSystem() throws Exception {
        // the screen writes to the temporary folder first, then moves the file
        Assume.assumeTrue(new File("/dev/shm").canWrite());
        // The input folder is made under /dev/shm, so the output beside it lands on that file
        // system rather than the temporary folder's. Assume skips the test where /dev/shm cannot
        // be written.
        File dir = Files.createTempDirectory(new File("/dev/shm").toPath(), "firma").toFile();
        try {
            File in = TestPki.write(dir, "e.txt", "quinto".getBytes());
            sign(new File[] {in}, conf(), pki.store(), SelectionPanel.TYPE_P7M, SelectionPanel.FORMAT_P7M, false,
                    SoftHsmCard.PIN);
            assertTrue(new CMSVerificator(pki.store(), conf()).verifySignature(in.getPath() + ".p7m", null, new Date())
                    .isValid());
        } finally {
            // TemporaryFolder does not own this folder, so its files and then the folder itself
            // are deleted here.
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    @Test
    public void pdfIsSignedInvisibly() throws Exception {
        ConfigParameter conf = conf();
        File pdf = PdfConverter.toPdf(TestPki.write(tmp.getRoot(), "lettera.txt", "Gentile cliente".getBytes()));
        File in = new File(tmp.getRoot(), "lettera.pdf");
        // The PDF produced by PdfConverter is renamed so that the signed output is
        // lettera_signed.pdf, the input name plus _signed.
        assertTrue(pdf.renameTo(in));
        sign(new File[] {in}, conf, pki.store(), SelectionPanel.TYPE_PDF, SelectionPanel.FORMAT_P7M, false,
                SoftHsmCard.PIN);
        Verify v = new PDFVerificator(pki.store(), conf).verifySignature(
                new File(tmp.getRoot(), "lettera_signed.pdf").getPath(), null, new Date());
        assertTrue(v.isValid());
        assertEquals(pki.signer, v.getSigner().get(0).getCert().getCert());
    }

    @Test
    public void xmlIsSignedAsXades() throws Exception {
        ConfigParameter conf = conf();
        File in = TestPki.write(tmp.getRoot(), "ordine.xml", "<ordine><riga>1</riga></ordine>".getBytes());
        sign(new File[] {in}, conf, pki.store(), SelectionPanel.TYPE_XML, SelectionPanel.FORMAT_P7M, false,
                SoftHsmCard.PIN);
        // XML output gets _signed before the extension, as PDF output does.
        Verify v = new XMLVerificator(pki.store(), conf).verifySignature(
                new File(tmp.getRoot(), "ordine_signed.xml").getPath(), null, new Date());
        assertTrue(v.isValid());
        assertEquals(pki.signer, v.getSigner().get(0).getCert().getCert());
    }

    @Test
    public void wrongPinWritesNothingShowsTheCardReasonAndStops() throws Exception {
        File in = TestPki.write(tmp.getRoot(), "c.txt", "terzo".getBytes());
        File next = TestPki.write(tmp.getRoot(), "d.txt", "quarto".getBytes());
        SignatureFrame frame = sign(new File[] {in, next}, conf(), pki.store(), SelectionPanel.TYPE_P7M,
                SelectionPanel.FORMAT_P7M, false, "00000");
        assertFalse(new File(in.getPath() + ".p7m").exists());
        String text = frame.donePanel.outputLabel.getText();
        // The card's reason, the PKCS#11 code name CKR_PIN_INCORRECT, follows the
        // SignatureTask.msges text; the SignatureTask.msgesnnel text must appear as well.
        assertTrue(text, text.contains(Messages.bundle.getString("SignatureTask.msges") + " CKR_PIN_INCORRECT"));
        assertTrue(text, text.contains(Messages.bundle.getString("SignatureTask.msgesnnel")));
    }

    @Test
    public void tsdFormatForcesTheTimestamp() throws Exception {
        // Built on the event thread like every other Swing call here.
        SelectionPanel panel = onEdt(SelectionPanel::new);
        onEdt(() -> {
            panel.formatCombo.setSelectedItem(SelectionPanel.FORMAT_TSD);
            return null;
        });
        // Choosing TSD must both tick and disable the option box, so drive() cannot turn the
        // timestamp off for that format.
        assertTrue(panel.optionCheckBox.isSelected());
        assertFalse(panel.optionCheckBox.isEnabled());
    }

    @Test
    public void destinationNamesFollowSuffixExtensionAndCommonFolder() throws Exception {
        File root = tmp.newFolder("in");
        File sub = new File(root, "sub");
        sub.mkdirs();
        File out = tmp.newFolder("out");
        File photo = new File(sub, "photo.jpg");
        // With root as the common folder, the input's subpath is kept under out, _signed goes
        // before the extension, and the extension becomes .pdf: sub/photo.jpg gives
        // out/sub/photo_signed.pdf.
        assertEquals(new File(out, "sub/photo_signed.pdf"),
                DestinationResolver.resolve(null, photo, out, "_signed", ".pdf", root));
        // An empty extension keeps the input's own, so doc.pdf gives doc_signed.pdf; with no
        // common folder the file goes straight into out.
        assertEquals(new File(out, "doc_signed.pdf"),
                DestinationResolver.resolve(null, new File(root, "doc.pdf"), out, "_signed", "", null));
        // A null suffix keeps the whole name and appends the extension: doc.txt gives doc.txt.p7m.
        assertEquals(new File(out, "doc.txt.p7m"),
                DestinationResolver.resolve(null, new File(root, "doc.txt"), out, null, ".p7m", null));
        // When the output path is not an existing folder, it is taken as the file name and the
        // extension is appended: named gives named.p7m.
        assertEquals(new File(out, "named.p7m"),
                DestinationResolver.resolve(null, new File(root, "doc.txt"), new File(out, "named"), null, ".p7m", null));
    }

    /**
     * Must not be called on the event thread itself, because invokeAndWait throws there. Any
     * Exception from the task is caught on the event thread and rethrown here, so failures surface
     * in the test thread; the AtomicReferences carry result and error across threads.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Sixty seconds from now, in milliseconds; once past it, the test fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 60000;
        // The condition runs on the event thread, so it sees Swing state after the pending events.
        // Between tries the test thread sleeps 100 ms.
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
