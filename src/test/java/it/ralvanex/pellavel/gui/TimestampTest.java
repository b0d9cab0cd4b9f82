/*
 * Runs a local HTTP time-stamp server with three endpoints sharing one key: one open, one
 * requiring a user and password, and one whose certificate comes from a CA outside pki.store().
 * TimestampDialog.timestamp writes each kind of timestamp and SingleSignDialog.verify reads it
 * back, so the tests cover making and checking together. conf() builds a configuration aimed at
 * one endpoint. The server starts once for the class and is stopped at the end.
 */
package it.ralvanex.pellavel.gui;

import static it.ralvanex.pellavel.gui.SignScreenTest.onEdt;
import static it.ralvanex.pellavel.gui.SignScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.ralvanex.ca.tsd.TSAMarkException;
import it.ralvanex.ca.tsd.TSAUserException;
import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pellavel.pdf.PDFTsaClient;
import pellavel.pdf.PDFUtils;
import standin.StandInServer;
import standin.TimestampAuthority;

/** Timestamps made with the stand-in TSA and verified by the program's verificators. */
public class TimestampTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TestPki pki;
    private static StandInServer server;

    @BeforeClass
    public static void tsa() throws Exception {
        // Acts as the CA for the TSA and signing certificates, and its store() is given to every
        // verification.
        pki = new TestPki("Mario Rossi");
        KeyPair key = TestPki.newKey();
        // One key pair serves all three endpoints; only the certificate and its issuer differ.
        X509Certificate cert = pki.issue(new X500Name("CN=TSA di prova,O=Prova,C=IT"), key,
                new KeyUsage(KeyUsage.digitalSignature), KeyPurposeId.id_kp_timeStamping);
        server = new StandInServer(0);
        // Each context path maps to its own TimestampAuthority. The last two arguments are the
        // user and password, null for the open endpoint.
        server.http.createContext("/tsa", new TimestampAuthority(key.getPrivate(), cert, null, null));
        server.http.createContext("/tsa-user", new TimestampAuthority(key.getPrivate(), cert, "utente", "segreta"));
        TestPki other = new TestPki("Altra TSA");
        // Same key, but issued by a CA outside pki.store(), so marks from /tsa-other are expected
        // to fail verification.
        X509Certificate otherCert = other.issue(new X500Name("CN=TSA sconosciuta,O=Prova,C=IT"), key,
                new KeyUsage(KeyUsage.digitalSignature), KeyPurposeId.id_kp_timeStamping);
        server.http.createContext("/tsa-other", new TimestampAuthority(key.getPrivate(), otherCert, null, null));
        // All contexts are created before start(), so every endpoint is in place from the first
        // request.
        server.http.start();
    }

    @AfterClass
    public static void stop() {
        server.http.stop(0);
    }

    @Before
    public void freshTsaState() {
        // Clears TSAUtil's shared status before each test, so results do not depend on run order.
        TSAUtil.clearStatus();
    }

    private ConfigParameter conf(String path) {
        // user.home points at the test's own folder before the configuration is built. The URL
        // gets the server's actual port and the endpoint path.
        System.setProperty("user.home", tmp.getRoot().getPath());
        ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        conf.setTSAUrl("http://127.0.0.1:" + server.port() + path);
        return conf;
    }

    @Test
    public void eachKindIsMadeAndVerified() throws Exception {
        ConfigParameter conf = conf("/tsa");
        File doc = TestPki.write(tmp.getRoot(), "doc.txt", "verbale".getBytes());
        for (String kind : new String[] {TimestampDialog.TSR, TimestampDialog.TSD, TimestampDialog.M7M}) {
            File out = TimestampDialog.timestamp(doc, kind, conf);
            // The output is named as the input plus the kind, so each kind constant is also the
            // file extension.
            assertEquals(doc.getName() + kind, out.getName());
            // The original document is passed as detached content. Each result must carry one mark
            // whose text names the TSA certificate's subject.
            Verify v = SingleSignDialog.verify(out, doc, null, conf, pki.store());
            assertTrue(kind + ": " + v.getMessage(), v.isValid());
            assertEquals(1, v.getMark().size());
            assertTrue(v.getMark().get(0).toString().contains("TSA di prova"));
        }
        File p7m = new File(tmp.getRoot(), "doc.txt.p7m");
        CMSUtils.createCadesSignature(doc.getPath(), p7m.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                false, null);
        // SIGNATURE adds the mark to the p7m's signer in place, so the same file is verified, and
        // its first signer must carry one mark.
        TimestampDialog.timestamp(p7m, TimestampDialog.SIGNATURE, conf);
        Verify signed = SingleSignDialog.verify(p7m, null, null, conf, pki.store());
        assertTrue(signed.isValid());
        assertEquals(1, signed.getSigner().get(0).getMark().size());
    }

    @Test
    public void aTimestampOfASignedFileShowsItsSignerInside() throws Exception {
        ConfigParameter conf = conf("/tsa");
        File doc = TestPki.write(tmp.getRoot(), "atto.txt", "atto".getBytes());
        File p7m = new File(tmp.getRoot(), "atto.txt.p7m");
        CMSUtils.createCadesSignature(doc.getPath(), p7m.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                false, null);
        for (String kind : new String[] {TimestampDialog.TSR, TimestampDialog.M7M}) {
            Verify v = SingleSignDialog.verify(TimestampDialog.timestamp(p7m, kind, conf), p7m, null, conf, pki.store());
            // Verified against the p7m, the result's sublevel shows the one signer from inside the
            // signed file, flagged as internal.
            assertEquals(kind, 1, v.getSubLevel().getSigner().size());
            assertTrue(v.getSubLevel().getSigner().get(0).isInternal());
        }
    }

    @Test
    public void aPdfWithALongCertificateIsSignedAndAnUntrustedMarkCounts() throws Exception {
        ConfigParameter conf = conf("/tsa-other");
        KeyPair key = TestPki.newKey();
        // The 5000 x characters in the OU make a certificate far larger than usual.
        char[] unit = new char[5000];
        Arrays.fill(unit, 'x');
        X509Certificate longCert = pki.issue(new X500Name("CN=Firma Lunga,OU=" + new String(unit) + ",C=IT"), key,
                new KeyUsage(KeyUsage.nonRepudiation), null);
        File pdf = new File(tmp.getRoot(), "lunga_signed.pdf");
        PDFUtils.createPdfSignature(PdfConverter.toPdf(TestPki.write(tmp.getRoot(), "lunga.txt", "testo".getBytes()))
                .getPath(), pdf.getPath(), longCert, key.getPrivate(), "BC", conf, null, true, true, pki.store(), true,
                null, null, null);
        Verify v = SingleSignDialog.verify(pdf, null, null, conf, pki.store());
        // The signature itself is valid, but its mark from the untrusted endpoint is not, and that
        // alone makes the whole result invalid.
        assertTrue(v.getSigner().get(0).isValid());
        assertFalse(v.getSigner().get(0).getMark().get(0).isValid());
        assertFalse(v.isValid());
    }

    @Test
    public void aWrongTsaUserIsRefusedAndNothingIsWritten() throws Exception {
        ConfigParameter conf = conf("/tsa-user");
        conf.setTSAUser("utente");
        conf.setTSAPassword("sbagliata");
        File doc = TestPki.write(tmp.newFolder("in"), "doc.txt", "verbale".getBytes());
        try {
            // fail() sits inside the try, but it throws an AssertionError, which the catch for
            // TSAUserException does not take.
            TimestampDialog.timestamp(doc, TimestampDialog.TSD, conf);
            fail();
        } catch (TSAUserException expected) {
        }
        // Only the input is left in its folder, so a refused request writes no partial output.
        assertEquals(1, doc.getParentFile().list().length);
    }

    @Test
    public void anUnreachableTsaIsShownAndNothingIsWritten() throws Exception {
        ConfigParameter conf = conf("/tsa");
        // Port 1 on the loopback address serves as a TSA that cannot be reached.
        conf.setTSAUrl("http://127.0.0.1:1/tsa");
        File doc = TestPki.write(tmp.getRoot(), "doc.txt", "verbale".getBytes());
        TimestampDialog dialog = onEdt(() -> new TimestampDialog(doc, conf));
        onEdt(() -> {
            dialog.stamp();
            return null;
        });
        waitFor(() -> dialog.worker.isDone() && dialog.stampButton.isEnabled());
        // The error is shown in the result label, and no .tsr is written beside the input.
        assertTrue(dialog.resultLabel.getText().contains(Messages.bundle.getString("frmTimestamp.error")));
        assertFalse(new File(doc.getPath() + ".tsr").exists());
        try {
            // For the same URL, the PDF client must throw TSAMarkException instead of returning
            // without a token.
            new PDFTsaClient(conf).getTimeStampToken(new byte[32]);
            fail("no token and no error");
        } catch (TSAMarkException expected) {
        }
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
    }
}
