package it.ralvanex.pellavel.gui;

import static it.ralvanex.pellavel.gui.SignScreenTest.onEdt;
import static it.ralvanex.pellavel.gui.SignScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.VerifyError;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.ca.xml.XMLSignatureType;
import it.ralvanex.ca.xml.XMLUtils;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.testutil.SoftHsmCard;
import it.ralvanex.testutil.TestPki;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import pellavel.pdf.PDFUtils;

/** The verify dialogs: each file kind, the report, the batch list, cosign. */
public class VerifyDialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TestPki pki;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new TestPki("Mario Rossi");
    }

    private ConfigParameter conf() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        return new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
    }

    private File p7m(String name, String text) throws Exception {
        File in = TestPki.write(tmp.getRoot(), name, text.getBytes());
        File out = new File(in.getPath() + ".p7m");
        CMSUtils.createCadesSignature(in.getPath(), out.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC", false,
                null);
        return out;
    }

    private Verify verify(File file, ConfigParameter conf) throws Exception {
        return SingleSignDialog.verify(file, null, null, conf, pki.store());
    }

    @Test
    public void eachKindVerifiesWithItsSigner() throws Exception {
        ConfigParameter conf = conf();
        File xmlIn = TestPki.write(tmp.getRoot(), "ordine.xml", "<ordine><riga>1</riga></ordine>".getBytes());
        File xml = new File(tmp.getRoot(), "ordine_signed.xml");
        XMLUtils.createXmlSignature(xmlIn.getPath(), xml.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                XMLSignatureType.XMLENVELOPED, "http://www.w3.org/2006/12/xml-c14n11#WithComments", null, null,
                false, null, conf, null);
        File pdf = new File(tmp.getRoot(), "lettera_signed.pdf");
        PDFUtils.createPdfSignature(PdfConverter.toPdf(TestPki.write(tmp.getRoot(), "l.txt", "Gentile".getBytes()))
                .getPath(), pdf.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC", conf, null, true, false,
                pki.store(), true, null, null, null);
        for (File f : new File[] {p7m("doc.txt", "contratto"), pdf, xml}) {
            Verify v = verify(f, conf);
            assertTrue(f.getName(), v.isValid());
            assertEquals(pki.signer, v.getSigner().get(0).getCert().getCert());
        }
    }

    @Test
    public void changedContentIsInvalidAndBothResultsGetAReport() throws Exception {
        ConfigParameter conf = conf();
        File good = p7m("doc.txt", "contratto di prova");
        byte[] der = Files.readAllBytes(good.toPath());
        der[new String(der, "ISO-8859-1").indexOf("contratto")] = 'C';
        File bad = TestPki.write(tmp.getRoot(), "changed.txt.p7m", der);
        Verify invalid = verify(bad, conf);
        assertFalse(invalid.isValid());
        for (Verify v : new Verify[] {verify(good, conf), invalid}) {
            File report = tmp.newFile();
            SignatureReportGenerator.createReport(report.getPath(), v, "doc.txt.p7m", new java.util.Date(), "CAdES");
            String text = PdfTextExtractor.getTextFromPage(new PdfReader(report.getPath()), 1);
            assertTrue(text, text.contains("doc.txt.p7m"));
        }
    }

    @Test
    public void theReportLinksEachRowToItsPageAndFillsMissingAttributes() throws Exception {
        ConfigParameter conf = conf();
        File cur = new File(tmp.getRoot(), "c0.p7m");
        File first = p7m("molti.txt", "molte firme");
        CMSUtils.createCadesCounterSignature(first.getPath(), cur.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                verify(first, conf).getSigner().get(0), conf, false, null);
        // then 20 signers whose certificate has no O and no C: two summary pages
        KeyPair key = TestPki.newKey();
        X509Certificate bare = pki.issue(new X500Name("CN=Senza Organizzazione"), key,
                new KeyUsage(KeyUsage.nonRepudiation), null);
        for (int i = 1; i <= 20; i++) {
            File next = new File(tmp.getRoot(), "c" + i + ".p7m");
            CMSUtils.addCadesSignature(cur.getPath(), next.getPath(), bare, key.getPrivate(), "BC", conf, false, null);
            cur = next;
        }
        File report = tmp.newFile();
        SignatureReportGenerator.createReport(report.getPath(), verify(cur, conf), "molti.txt.p7m", new Date(), "CAdES");
        PdfReader reader = new PdfReader(report.getPath());
        Set<Integer> pages = new HashSet<Integer>();
        List<Integer> targets = new ArrayList<Integer>();
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            pages.add(reader.getPageOrigRef(p).getNumber());
            PdfArray annots = reader.getPageN(p).getAsArray(PdfName.ANNOTS);
            for (int a = 0; annots != null && a < annots.size(); a++) {
                PdfDictionary action = annots.getAsDict(a).getAsDict(PdfName.A);
                if (action != null) {
                    PdfObject dest = PdfReader.getPdfObject(action.get(PdfName.D));
                    targets.add(dest instanceof PdfArray ? ((PdfArray) dest).getAsIndirectObject(0).getNumber() : -1);
                }
            }
        }
        // one row for each signer and the countersigner, each linked to a page of its own
        assertEquals(22, targets.size());
        assertEquals(22, new HashSet<Integer>(targets).size());
        assertTrue(pages.containsAll(targets));
    }

    @Test
    public void theCertificateViewerOpensWithoutRootOrPolicies() throws Exception {
        ConfigParameter conf = conf();
        X509Verify unknownRoot = X509Utils.verifyX509(new TestPki("Sconosciuto").signer, new Date(), pki.store(), conf,
                false);
        X509Verify noPolicies = X509Utils.verifyX509(pki.issue(new X500Name("CN=Server,C=IT"), TestPki.newKey(),
                new KeyUsage(KeyUsage.digitalSignature), KeyPurposeId.id_kp_serverAuth), new Date(), pki.store(), conf,
                false);
        for (X509Verify v : new X509Verify[] {unknownRoot, noPolicies}) {
            onEdt(() -> {
                new CertificateViewer(v, false).dispose();
                return null;
            });
        }
    }

    @Test
    public void anUnsignedFileIsAClearError() throws Exception {
        Verify v = verify(TestPki.write(tmp.getRoot(), "nota.txt", "niente firma".getBytes()), conf());
        assertTrue(v instanceof VerifyError);
        assertTrue(v.getMessage().startsWith(Messages.bundle.getString("frmVerify.notSigned")));
    }

    @Test
    public void theDialogsShowTheSignerTreeAndTheBatchList() throws Exception {
        ConfigParameter conf = conf();
        File signed = p7m("a.txt", "primo");
        File plain = TestPki.write(tmp.getRoot(), "b.txt", "secondo".getBytes());
        SingleSignDialog single = onEdt(() -> new SingleSignDialog(null, signed, conf, pki.store()));
        BatchSignDialog batch = onEdt(() -> new BatchSignDialog(new File[] {signed, plain}, conf, pki.store()));
        waitFor(() -> single.verify != null && !batch.model.getValueAt(1, 2).equals(""));
        TreeNode signer = ((TreeNode) single.tree.getModel().getRoot()).getChildAt(0);
        assertTrue(signer.toString(), signer.toString().contains("Mario Rossi"));
        assertEquals(Messages.bundle.getString("frmVerify.valid"), batch.model.getValueAt(0, 1));
        assertEquals(Messages.bundle.getString("frmVerify.notValid"), batch.model.getValueAt(1, 1));
        onEdt(() -> {
            single.dispose();
            batch.dispose();
            return null;
        });
    }

    @Test
    public void saveContentWritesTheSignedContentOfAP7m() throws Exception {
        ConfigParameter conf = conf();
        File signed = p7m("d.txt", "contenuto firmato");
        SingleSignDialog single = onEdt(() -> new SingleSignDialog(null, signed, conf, pki.store()));
        waitFor(() -> single.contentButton.isEnabled());
        AtomicBoolean finished = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            single.contentButton.doClick();
            finished.set(true);
        });
        waitFor(() -> showing(JFileChooser.class, null) != null);
        File dest = new File(tmp.getRoot(), "saved.txt");
        onEdt(() -> {
            JFileChooser chooser = showing(JFileChooser.class, null);
            chooser.setSelectedFile(dest);
            chooser.approveSelection();
            return null;
        });
        // the outcome, then (where no viewer opens the file) the error of opening it
        List<String> messages = new ArrayList<String>();
        waitFor(() -> {
            JOptionPane pane = showing(JOptionPane.class, null);
            if (pane != null) {
                messages.add(String.valueOf(pane.getMessage()));
                pane.setValue(JOptionPane.OK_OPTION);
            }
            return finished.get();
        });
        assertTrue(messages.toString(), messages.get(0).startsWith(Messages.bundle.getString("frmVerify.saved")));
        assertEquals("contenuto firmato", new String(Files.readAllBytes(dest.toPath())));
        onEdt(() -> {
            single.dispose();
            return null;
        });
    }

    /** The first showing component of that type, in c or, with c null, in any window. */
    private static <T extends Component> T showing(Class<T> type, Component c) {
        if (c != null && type.isInstance(c) && c.isShowing()) {
            return type.cast(c);
        }
        Component[] children = c == null ? Window.getWindows() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            T found = showing(type, child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void cosignReachesTheSignTaskWithItsOption() throws Exception {
        TestPki card = SoftHsmCard.pki();
        ConfigParameter conf = SoftHsmCard.config(tmp.getRoot());
        File signed = p7m("c.txt", "terzo");
        ToolBarPanel panel = onEdt(ToolBarPanel::new);
        panel.config = conf;
        panel.store = card.store();
        onEdt(() -> {
            new SignCallback(panel).sign(signed, 1, null);
            return null;
        });
        SignatureFrame frame = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof SignatureFrame && w.isShowing()) {
                frame = (SignatureFrame) w;
            }
        }
        SignScreenTest.drive(frame, SelectionPanel.TYPE_P7M, SelectionPanel.FORMAT_P7M, false, SoftHsmCard.PIN);
        File out = new File(frame.selectionPanel.destinationField.getText());
        Verify v = verify(out, conf);
        assertEquals(2, v.getSigner().size());
        assertEquals(card.signer, v.getSigner().get(1).getCert().getCert());
        frame.dispose();
    }
}
