/*
 * Runs remote signing end to end against an in-process HTTP server that hosts a SigningServer. It
 * covers the password check, key store loading, CAdES signing with an OTP and with a temporary
 * PIN, CNS login, and two single-operation handlers. The server, its PKI and a CNS key pair are
 * created once and shared by every test, and each test builds its ConfigParameter through conf.
 */
package it.ralvanex.ca.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.provider.remotesign.ASUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.CMSVerificator;
import it.ralvanex.signservice.AutomaticSignatureControl;
import it.ralvanex.signservice.AutomaticSignatureControlReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.testutil.TestPki;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SigningServer;
import zalmeno.asb.gw.GwClient;
import standin.StandInServer;

/** Remote signing against the stand-in signing server: login, its certificates, signatures. */
public class RemoteSignTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TestPki pki;
    private static KeyPair cnsKey;
    private static X509Certificate cns;
    private static StandInServer server;

    @BeforeClass
    public static void server() throws Exception {
        // Registers the remote-signing provider only when it is absent, so its name resolves in
        // KeyStore.getInstance and CMSUtils.
        if (Security.getProvider(ArubaProvider.NAME) == null) {
            Security.addProvider(new ArubaProvider());
        }
        pki = new TestPki("Firma Remota");
        cnsKey = TestPki.newKey();
        // The CNS certificate comes from the same test PKI and allows digital signature only.
        cns = pki.issue(new X500Name("CN=Mario CNS,C=IT"), cnsKey, new KeyUsage(KeyUsage.digitalSignature), null);
        SigningServer signing = new SigningServer(pki.signerKey, pki.signer);
        // Registers user, domain, password, OTP and CNS certificate. The tests log in with exactly
        // these values, so a change here must also be made in conf and in the test strings.
        signing.addUser("mario", "firma", "password", "123456", cns);
        // Port 0 lets the system pick a free port, which the tests read back with port().
        server = new StandInServer(0);
        server.http.createContext("/webresource/gw", signing);
        server.http.start();
    }

    @AfterClass
    public static void stop() {
        server.http.stop(0);
    }

    private ConfigParameter conf(int port) {
        // Set before the ConfigParameter is built, so the config sees this test's temporary folder
        // as the home directory.
        System.setProperty("user.home", tmp.getRoot().getPath());
        ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        conf.setServerAS("http://127.0.0.1:" + port + "/webresource/gw");
        conf.setServerAS2(conf.getServerAS());
        conf.setUserNameAS("mario");
        conf.setUserDomainAS("firma");
        return conf;
    }

    /**
     * The OTP or temporary PIN is given as the key password; a wrong one makes this helper throw.
     */
    private File sign(KeyStore store, String alias, String otp) throws Exception {
        File in = TestPki.write(tmp.getRoot(), "doc.txt", "contratto".getBytes());
        File out = new File(tmp.getRoot(), "doc.txt.p7m");
        CMSUtils.createCadesSignature(in.getPath(), out.getPath(), (X509Certificate) store.getCertificate(alias),
                (PrivateKey) store.getKey(alias, otp.toCharArray()), ArubaProvider.NAME, false, null);
        return out;
    }

    @Test
    public void theServersCertificateSignsWithTheOtpAndATemporaryPin() throws Exception {
        ConfigParameter conf = conf(server.port());
        // 0 means the password was accepted; the other tests show -1 for a wrong password and -4
        // when nothing answers.
        assertEquals(0, ASUtils.checkPassword(conf, "password"));
        conf.setPasswordAS("password");
        KeyStore store = KeyStore.getInstance("AKS", ArubaProvider.NAME);
        store.load(conf);
        String alias = null;
        // Keeps the last alias that begins with AS, which is the certificate held by the server.
        for (String a : Collections.list(store.aliases())) {
            if (a.startsWith("AS")) {
                alias = a;
            }
        }
        assertEquals(pki.signer, store.getCertificate(alias));
        // Signs twice, first with the OTP itself, then with a temporary PIN obtained with that
        // OTP. Both signatures must verify and name pki.signer as signer.
        for (String otp : new String[] {"123456", ASUtils.retriveTempPin(conf, "123456")}) {
            Verify v = new CMSVerificator(pki.store(), conf).verifySignature(sign(store, alias, otp).getPath(), null,
                    new Date());
            assertTrue(v.isValid());
            assertEquals(pki.signer, v.getSigner().get(0).getCert().getCert());
        }
        boolean signed = true;
        // A flag records the outcome, so any exception caused by the wrong OTP counts as a
        // refusal.
        try {
            sign(store, alias, "000000");
        } catch (Exception expected) {
            signed = false;
        }
        assertFalse("signed with a wrong OTP", signed);
        // A wrong OTP makes retriveTempPin return text starting with KO instead of throwing.
        assertTrue(ASUtils.retriveTempPin(conf, "000000").startsWith("KO"));
    }

    @Test
    public void aWrongPasswordAndAServerDownAreTold() throws Exception {
        assertEquals(-1, ASUtils.checkPassword(conf(server.port()), "sbagliata"));
        // Nothing listens on port 1, so the connection fails and checkPassword returns -4.
        assertEquals(-4, ASUtils.checkPassword(conf(1), "password"));
    }

    @Test
    public void aCnsLoginOpensASessionAndAnUnknownCnsIsRefused() throws Exception {
        ConfigParameter conf = conf(server.port());
        byte[] token = CMSUtils.createCNSToken(cns, cnsKey.getPrivate(), "BC");
        assertEquals(0, ASUtils.openCNSSession(conf, "mario", "firma", token).getError_code());
        TestPki other = new TestPki("Altra CNS");
        byte[] unknown = CMSUtils.createCNSToken(other.signer, other.signerKey.getPrivate(), "BC");
        // A token from a certificate the server was never given yields error code 4, and an
        // unreachable server yields a nonzero code.
        assertEquals(4, ASUtils.openCNSSession(conf, "mario", "firma", unknown).getError_code());
        assertFalse(ASUtils.openCNSSession(conf(1), "mario", "firma", token).getError_code() == 0);
    }

    @Test
    public void automaticSignatureControlGoesToItsOperation() throws Exception {
        // Added to the running server. GwClient is given only the /auto base, so an OK status
        // shows it posted to the base plus the operation name.
        server.http.createContext("/auto/enable_automatic_signature", ex -> {
            byte[] b = "{\"status\":\"OK\"}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        AutomaticSignatureControlReturn r = new GwClient(new UrlClient()).enable_automatic_signature(
                "http://127.0.0.1:" + server.port() + "/auto", new AutomaticSignatureControl());
        assertEquals("OK", r.getStatus());
    }

    @Test
    public void aRetrievedCredentialIsNotPrinted() throws Exception {
        // Answers any request with a fixed SOAP body whose return element holds a known credential
        // text.
        server.http.createContext("/soap", ex -> {
            byte[] b = "<r><return><status>OK</status><textvalue>credenziale-segreta</textvalue></return></r>".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        ConfigParameter conf = conf(server.port());
        conf.setServerAS("http://127.0.0.1:" + server.port() + "/soap");
        conf.setServerAS2(conf.getServerAS());
        // Standard output is swapped for a buffer around the call and restored in finally, so a
        // failure inside cannot leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        RetriveCredentialReturn r;
        try {
            r = ASUtils.retrive_credential(conf, new RetriveCredential());
        } finally {
            System.setOut(out);
        }
        assertEquals("credenziale-segreta", r.getTextvalue());
        // The credential reaches the caller, but none of it appears on standard output.
        assertFalse(printed.toString().contains("credenziale-segreta"));
    }
}
