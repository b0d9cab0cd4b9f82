/*
 * Builds a small test CA whose certificates are served by an in-process Directory, and points the
 * program's default LDAP URL at it through a system property. It then drives EncryptDialog:
 * search() fills one search field, runs the search and waits for its worker. The found list feeds
 * the recipients list that encrypt() uses. The last test runs its own UnboundID in-memory server
 * to check the DN that LDAPUtils.addCert builds. Class setup and teardown own the directory and
 * the property, so all tests share them.
 */
package it.ralvanex.pellavel.gui;

import static it.ralvanex.pellavel.gui.SignScreenTest.onEdt;
import static it.ralvanex.pellavel.gui.SignScreenTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.ldap.LDAPUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.swing.JTextField;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Recipients searched in the stand-in directory, files encrypted for them. */
public class EncryptTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Issues every certificate, and its store() is passed to each dialog.
     */
    private static TestPki pki;
    /**
     * Only this private key is kept, because only files for the first certificate are decrypted
     * afterwards.
     */
    private static KeyPair rossiKey;
    private static X509Certificate rossi;
    private static X509Certificate bianchi;
    private static Directory directory;

    @BeforeClass
    public static void directory() throws Exception {
        pki = new TestPki("CA");
        rossiKey = TestPki.newKey();
        rossi = pki.issue(new X500Name("CN=Mario Rossi,GIVENNAME=Mario,SURNAME=Rossi,SERIALNUMBER=TINIT-RSSMRA80A01H501U,"
                + "E=mario.rossi@example.it,C=IT"), rossiKey, new KeyUsage(KeyUsage.keyEncipherment), null);
        bianchi = pki.issue(new X500Name("CN=Anna Bianchi,GIVENNAME=Anna,SURNAME=Bianchi,SERIALNUMBER=TINIT-BNCNNA85B41F205X,"
                + "E=anna.bianchi@example.it,C=IT"), TestPki.newKey(), new KeyUsage(KeyUsage.keyEncipherment), null);
        // no key usage: not restricted, so it is found with the others
        X509Certificate neri = pki.issue(new X500Name("CN=Anna Neri,GIVENNAME=Anna,SURNAME=Neri,"
                + "SERIALNUMBER=TINIT-NRENNA90C41F205Z,E=anna.neri@example.it,C=IT"), TestPki.newKey(), null, null);
        directory = new Directory(0, neri, rossi, bianchi);
        // Set before any dialog exists, and cleared again in stop() so other test classes do not
        // see it.
        System.setProperty("zalmeno.default.ldapurl", directory.url());
    }

    @AfterClass
    public static void stop() {
        directory.server.shutDown(true);
        System.clearProperty("zalmeno.default.ldapurl");
    }

    private EncryptDialog dialog(File... files) throws Exception {
        // Each dialog works with the test's temporary folder as home. The .arDigiSign folder is
        // created there before the ConfigParameter is built.
        System.setProperty("user.home", tmp.getRoot().getPath());
        new File(tmp.getRoot(), ".arDigiSign").mkdirs();
        ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        return onEdt(() -> new EncryptDialog(files, conf, pki.store(), tmp.newFolder("out")));
    }

    /**
     * Blanks every other field first, so text left from a previous search cannot narrow this one.
     * Returns how many entries were found.
     */
    private int search(EncryptDialog dialog, JTextField field, String text) throws Exception {
        onEdt(() -> {
            for (JTextField f : new JTextField[] {dialog.nameField, dialog.surnameField, dialog.emailField,
                dialog.fiscalCodeField}) {
                f.setText(f == field ? text : "");
            }
            dialog.search();
            return null;
        });
        // The worker may finish before the button is re-enabled, so found is read only after both
        // hold.
        waitFor(() -> dialog.worker.isDone() && dialog.searchButton.isEnabled());
        return dialog.found.size();
    }

    @Test
    public void eachSearchFieldFindsTheRightEntryAndNobodyIsSaid() throws Exception {
        EncryptDialog dialog = dialog(TestPki.write(tmp.getRoot(), "a.txt", "a".getBytes()));
        String[] searches = {"Mario", "Rossi", "mario.rossi@example.it", "RSSMRA80A01H501U"};
        JTextField[] fields = {dialog.nameField, dialog.surnameField, dialog.emailField, dialog.fiscalCodeField};
        for (int i = 0; i < fields.length; i++) {
            // Each of the four fields matches only the first certificate, by given name, surname,
            // e-mail and fiscal code without its TINIT- prefix.
            assertEquals(searches[i], 1, search(dialog, fields[i], searches[i]));
            assertEquals(rossi, dialog.found.get(0).verify.getCert());
        }
        // Two entries share the given name searched here, one of them the entry with no key usage.
        assertEquals(2, search(dialog, dialog.nameField, "Anna"));
        assertEquals(0, search(dialog, dialog.surnameField, "Verdi"));
        // With no match, the outcome area holds exactly the frmEncrypt.nobody text.
        assertEquals(Messages.bundle.getString("frmEncrypt.nobody"), dialog.outcomeArea.getText());
        dialog.dispose();
    }

    @Test
    public void filesEncryptedForAFoundRecipientDecryptWithItsKey() throws Exception {
        File a = TestPki.write(tmp.getRoot(), "a.txt", "primo documento".getBytes());
        File b = TestPki.write(tmp.getRoot(), "b.txt", "secondo documento".getBytes());
        EncryptDialog dialog = dialog(a, b);
        search(dialog, dialog.surnameField, "Rossi");
        onEdt(() -> {
            // The recipient is added to the list model on the event thread before encrypt() reads
            // it.
            dialog.recipients.addElement(dialog.found.get(0));
            dialog.encrypt();
            return null;
        });
        waitFor(() -> dialog.worker.isDone() && dialog.encryptButton.isEnabled());
        for (File f : new File[] {a, b}) {
            // Each output is named after its input plus .p7e, in the folder shown in
            // destinationField.
            File p7e = new File(dialog.destinationField.getText(), f.getName() + ".p7e");
            // The envelope has a single recipient, the one chosen, so the first
            // RecipientInformation is the one for the kept key.
            RecipientInformation recipient = (RecipientInformation) new CMSEnvelopedData(Files.readAllBytes(p7e.toPath()))
                    .getRecipientInfos().getRecipients().iterator().next();
            byte[] clear = recipient.getContent(new JceKeyTransEnvelopedRecipient(rossiKey.getPrivate()).setProvider("BC"));
            assertArrayEquals(Files.readAllBytes(f.toPath()), clear);
        }
        dialog.dispose();
    }

    @Test
    public void aCertificateIsPublishedUnderNamesWithABackslash() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        // A null schema lets the server accept entries without checking them against any schema.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=admin", "segreta");
        // Port 0 makes the listener pick a free port, and getListenPort reports the one in use.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0,
                null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The base entry must exist before addCert can add entries under it.
        server.add("dn: o=test", "objectClass: top", "objectClass: organization", "o: test");
        server.startListening();
        try {
            assertTrue(LDAPUtils.addCert("ldap://127.0.0.1:" + server.getListenPort(), "o=test", "cn=admin", "segreta",
                    "Rossi\\Bianchi", "IT", "Studio\\Rossi", rossi.getEncoded(), "Mario", "Rossi", null, null));
            // A backslash in a value appears in the DN as the hex escape \5C, in both the
            // organization and the common name. The entry sits under the given organization and
            // country inside o=test.
            assertNotNull(server.getEntry("cn=Studio\\5CRossi,o=Rossi\\5CBianchi,c=IT,o=test"));
        } finally {
            // Shut down in finally so a failed assertion does not leave the listener open.
            server.shutDown(true);
        }
    }
}
