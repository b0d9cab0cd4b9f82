/*
 * Exercises the card provider against a SoftHSM token: loading its key store through a
 * ConfigParameter, making a CAdES signature that verifies against the test PKI, decrypting with
 * the card's key, and finding the PKCS#11 module by name.
 */
package it.ralvanex.ca.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.ralvanex.ca.pkcs11.PKCS11Utils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.CMSVerificator;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.testutil.SoftHsmCard;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CardProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TestPki pki;

    @BeforeClass
    public static void card() throws Exception {
        // Built once for the class; the tests expect the card's only certificate to equal
        // pki.signer.
        pki = SoftHsmCard.pki();
    }

    /**
     * KeyStore.load accepts the ConfigParameter as its load-store parameter, and each test calls
     * this helper for a fresh store.
     */
    private KeyStore load(ConfigParameter conf) throws Exception {
        KeyStore ks = KeyStore.getInstance("AKS");
        ks.load(conf);
        return ks;
    }

    @Test
    public void cardCertificateSignsACadesThatVerifies() throws Exception {
        ConfigParameter conf = SoftHsmCard.config(tmp.getRoot());
        KeyStore ks = load(conf);
        List<String> aliases = Collections.list(ks.aliases());
        assertEquals(1, aliases.size());
        String alias = aliases.get(0);
        assertEquals(pki.signer, ks.getCertificate(alias));
        assertTrue(ks.isKeyEntry(alias));

        // The card's PIN is passed as the key password.
        PrivateKey key = (PrivateKey) ks.getKey(alias, SoftHsmCard.PIN.toCharArray());
        File in = TestPki.write(tmp.getRoot(), "doc.txt", "firmato sulla carta".getBytes());
        File out = new File(tmp.getRoot(), "doc.txt.p7m");
        CMSUtils.createCadesSignature(in.getPath(), out.getPath(), (X509Certificate) ks.getCertificate(alias), key,
                "ACProvider", false, null);
        // Verifies against the PKI's trust store at the current time, using the same config that
        // loaded the store.
        Verify v = new CMSVerificator(pki.store(), conf).verifySignature(out.getPath(), null, new Date());
        assertTrue(v.isValid());
    }

    @Test
    public void cardKeyDecryptsWhatItsCertificateEncrypted() throws Exception {
        KeyStore ks = load(SoftHsmCard.config(tmp.getRoot()));
        String alias = ks.aliases().nextElement();
        // Encryption runs in software with the certificate's public key and decryption runs on the
        // card, so a matching round trip shows the card key pairs with its certificate.
        Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        enc.init(Cipher.ENCRYPT_MODE, ks.getCertificate(alias).getPublicKey());
        // Sixteen ASCII bytes, the size of an AES-128 content key.
        byte[] contentKey = "0123456789abcdef".getBytes();
        Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding", "ACProvider");
        dec.init(Cipher.DECRYPT_MODE, ks.getKey(alias, SoftHsmCard.PIN.toCharArray()));
        assertArrayEquals(contentKey, dec.doFinal(enc.doFinal(contentKey)));
    }

    @Test
    public void moduleIsFoundByNameAndBlankIsRefused() throws Exception {
        assertTrue(PKCS11Utils.getModule("libsofthsm2.so") != null);
        // The module is found with or without the .so suffix.
        assertTrue(PKCS11Utils.getModule("libsofthsm2") != null);
        for (String bad : new String[] {"", "libnonexistent.so"}) {
            // fail throws an AssertionError, which this catch does not take, so a bad name that
            // loads ends the test.
            try {
                PKCS11Utils.getModule(bad);
                fail("loaded " + bad);
            } catch (IOException expected) {
            }
        }
    }
}
