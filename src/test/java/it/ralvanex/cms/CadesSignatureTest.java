/*
 * Covers CMS signing and verification through CMSUtils, CMSVerificator and Util with one shared
 * test PKI. The cases are an attached signature and a tampered copy, a p7m signed again,
 * countersignatures two levels deep, a detached signature over a p7m, a signer with no certificate
 * in the envelope, and splitting a p7m into content and detached signature. sign() writes an
 * attached signature next to its input, and verify() sets user.home before building the
 * ConfigParameter that CMSVerificator uses.
 */
package it.ralvanex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.xml.Util;
import it.ralvanex.testutil.TestPki;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.nio.file.Files;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CadesSignatureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TestPki pki;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new TestPki("Mario Rossi");
    }

    private File sign(File in) throws Exception {
        // The output is the input path plus .p7m, so signing a.txt.p7m again gives a.txt.p7m.p7m.
        // Here false gives an attached envelope, while the detached test below passes true.
        File out = new File(in.getPath() + ".p7m");
        CMSUtils.createCadesSignature(in.getPath(), out.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                false, null);
        return out;
    }

    private Verify verify(File p7m) throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        return new CMSVerificator(pki.store(), conf).verifySignature(p7m.getPath(), null, new Date());
    }

    @Test
    public void signedFileVerifiesAndChangedContentDoesNot() throws Exception {
        File p7m = sign(TestPki.write(tmp.getRoot(), "doc.txt", "contratto di prova".getBytes()));
        Verify ok = verify(p7m);
        assertTrue(ok.isValid());
        assertEquals(1, ok.getSigner().size());
        assertEquals(pki.signer, ok.getSigner().get(0).getCert().getCert());

        byte[] der = Files.readAllBytes(p7m.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the index found in the text is the
        // same index in der; the first letter of the content is changed to upper case.
        String text = new String(der, "ISO-8859-1");
        der[text.indexOf("contratto")] = 'C';
        Verify changed = verify(TestPki.write(tmp.getRoot(), "changed.txt.p7m", der));
        assertFalse(changed.isValid());
    }

    @Test
    public void nestedP7mIsParsedToTheInnerSignatureAndContent() throws Exception {
        File inner = sign(TestPki.write(tmp.getRoot(), "a.txt", "dati".getBytes()));
        // Signing the p7m itself gives an envelope whose content is another envelope, and the
        // verifier must expose the inner one through getSubLevel.
        File outer = sign(inner);
        Verify v = verify(outer);
        assertTrue(v.isValid());
        assertNotNull(v.getSubLevel());
        assertEquals(1, v.getSubLevel().getSigner().size());

        File content = new File(tmp.getRoot(), "content.bin");
        // Extracts from inner, the once-signed file, so the output must be the original text.
        CMSUtils.extractDataFromCades(inner.getPath(), content.getPath(), true, false, false);
        assertEquals("dati", new String(Files.readAllBytes(content.toPath())));
    }

    @Test
    public void anInvalidCountersignatureAtAnyDepthMakesTheEnvelopeInvalid() throws Exception {
        File p7m = sign(TestPki.write(tmp.getRoot(), "c.txt", "controfirma".getBytes()));
        ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        File counter = new File(tmp.getRoot(), "counter.p7m");
        CMSUtils.createCadesCounterSignature(p7m.getPath(), counter.getPath(), pki.signer, pki.signerKey.getPrivate(),
                "BC", verify(p7m).getSigner().get(0), conf, false, null);
        Verify once = verify(counter);
        Signer first = once.getSigner().get(0).getCountersigner().get(0);
        assertTrue(once.isValid());
        TestPki other = new TestPki("Altro");
        File twice = new File(tmp.getRoot(), "twice.p7m");
        // The second level countersigns the first countersigner with a key from a different
        // TestPki, while verify() still uses pki.store().
        CMSUtils.createCadesCounterSignature(counter.getPath(), twice.getPath(), other.signer,
                other.signerKey.getPrivate(), "BC", first, conf, false, null);
        Verify v = verify(twice);
        Signer second = v.getSigner().get(0).getCountersigner().get(0);
        // Both upper levels stay valid and only the deepest countersigner is invalid, yet that
        // alone must make the whole envelope invalid.
        assertTrue(v.getSigner().get(0).isValid() && second.isValid());
        assertFalse(second.getCountersigner().get(0).isValid());
        assertFalse(v.isValid());
    }

    @Test
    public void aDetachedSignatureOfASignedFileReportsTheEmbeddedSigners() throws Exception {
        File inner = sign(TestPki.write(tmp.getRoot(), "d.txt", "interno".getBytes()));
        File detached = new File(tmp.getRoot(), "d.txt.p7m.p7s");
        CMSUtils.createCadesSignature(inner.getPath(), detached.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                true, null);
        SignatureVerify v = CMSUtils.verifySignatureDetachedDigest(detached.getPath(), inner.getPath(), pki.store(),
                new Date(), new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP));
        // The detached signature covers a file that is itself a p7m, so two signers are listed:
        // the detached one first, then the embedded one marked internal.
        assertEquals(2, v.getSigner().size());
        assertTrue(v.getSigner().get(0).isValid() && v.getSigner().get(1).isInternal());
    }

    @Test
    public void aSignerWhoseCertificateIsMissingIsInvalidWithoutFailing() throws Exception {
        File p7m = sign(TestPki.write(tmp.getRoot(), "e.txt", "senza certificato".getBytes()));
        // Rebuilds the envelope with an empty certificate store, which keeps the signer info but
        // drops every certificate.
        CMSSignedData bare = CMSSignedData.replaceCertificatesAndCRLs(new CMSSignedData(Files.readAllBytes(p7m.toPath())),
                CertStore.getInstance("Collection", new CollectionCertStoreParameters()));
        Signer s = verify(TestPki.write(tmp.getRoot(), "bare.p7m", bare.getEncoded())).getSigner().get(0);
        assertNull(s.getCert());
        // With no certificate, the signer must be neither valid nor only a warning, and verify
        // must still return a result instead of throwing.
        assertFalse(s.isValid() || s.warning());
    }

    @Test
    public void unbundlingAP7mGivesItsContentAndADetachedSignature() throws Exception {
        File p7m = sign(TestPki.write(tmp.getRoot(), "f.txt", "da separare".getBytes()));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(p7m)) {
            // Writes the detached signature to one stream and the raw content to the other.
            Util.unbundleP7Signature(in, signature, content, true);
        }
        assertEquals("da separare", content.toString("UTF-8"));
        File p7s = TestPki.write(tmp.getRoot(), "f.txt.p7s", signature.toByteArray());
        // The separated signature must verify as a detached signature over the separated content,
        // written to a new file.
        assertTrue(CMSUtils.verifySignatureDetachedDigest(p7s.getPath(), TestPki.write(tmp.getRoot(), "f2.txt",
                content.toByteArray()).getPath(), pki.store(), new Date(), new ConfigParameter(1)).isValid());
    }
}
