/*
 * Signs a small XML file through XMLUtils.createXmlSignature with a test PKI. It checks the result
 * through XMLVerificator and XMLUtils.verifyXmlSignature: a valid signature, an edited element,
 * countersignatures one and two levels deep, and a reference to a file beside the signature.
 * conf() must run before sign() because it sets user.home for ConfigParameter. Countersigning
 * needs the XmlSigner returned by a previous verification, so each chain is built as sign, verify,
 * countersign, verify.
 */
package it.ralvanex.ca.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.Signer;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XadesSignatureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built once in setUp and shared by the tests; the tests that need a second signer build their
     * own TestPki.
     */
    private static TestPki pki;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new TestPki("Anna Bianchi");
    }

    private ConfigParameter conf() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        return new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
    }

    private File sign(ConfigParameter conf) throws Exception {
        File in = TestPki.write(tmp.getRoot(), "fattura.xml", "<fattura><importo>100</importo></fattura>".getBytes());
        File out = new File(tmp.getRoot(), "fattura_signed.xml");
        // Signed as XMLDETACHED_INTERNAL with canonical XML 1.1 with comments, using the test
        // signer key through the BC provider.
        XMLUtils.createXmlSignature(in.getPath(), out.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                XMLSignatureType.XMLDETACHED_INTERNAL, "http://www.w3.org/2006/12/xml-c14n11#WithComments", null, null,
                false, null, conf, null);
        return out;
    }

    @Test
    public void signedXmlVerifiesAndAChangedElementDoesNot() throws Exception {
        ConfigParameter conf = conf();
        File signed = sign(conf);
        Verify ok = new XMLVerificator(pki.store(), conf).verifySignature(signed.getPath(), null, new Date());
        assertTrue(ok.isValid());
        // The reported signer must be the exact certificate that signed.
        assertEquals(pki.signer, ok.getSigner().get(0).getCert().getCert());

        // Changing the amount 100 to 900 after signing must make the same verification fail.
        String xml = new String(Files.readAllBytes(signed.toPath()), "UTF-8").replace(">100<", ">900<");
        File changed = TestPki.write(tmp.getRoot(), "changed.xml", xml.getBytes("UTF-8"));
        assertFalse(new XMLVerificator(pki.store(), conf).verifySignature(changed.getPath(), null, new Date()).isValid());
    }

    @Test
    public void counterSignatureIsFoundAndVerified() throws Exception {
        ConfigParameter conf = conf();
        File signed = sign(conf);
        // Verifying first yields the main signature as an XmlSigner, which
        // createCounterSignatureXml takes as the signature to countersign.
        XmlSignatureVerify first = XMLUtils.verifyXmlSignature(signed.getPath(), "", pki.store(), new Date(), conf);
        TestPki other = new TestPki("Controfirma");
        File counter = new File(tmp.getRoot(), "counter.xml");
        XMLUtils.createCounterSignatureXml(signed.getPath(), counter.getPath(), other.signer,
                other.signerKey.getPrivate(), "BC", (XmlSigner) first.getSigner().get(0), null, false, conf);

        // Verified against other.store(); the main signer is asserted only with isValidsignature,
        // while the countersigner must be fully valid.
        Verify v = new XMLVerificator(other.store(), conf).verifySignature(counter.getPath(), null, new Date());
        assertEquals(1, v.getSigner().size());
        Signer main = v.getSigner().get(0);
        assertTrue(main.isValidsignature());
        assertEquals(1, main.getCountersigner().size());
        Signer cs = main.getCountersigner().get(0);
        assertTrue(cs.isCountersig());
        assertTrue(cs.isValid());
        assertEquals(other.signer, cs.getCert().getCert());
    }

    @Test
    public void anInvalidCountersignatureAtAnyDepthMakesTheDocumentInvalid() throws Exception {
        ConfigParameter conf = conf();
        File signed = sign(conf);
        File once = new File(tmp.getRoot(), "once.xml");
        // First level: the same signer countersigns the main signature.
        XMLUtils.createCounterSignatureXml(signed.getPath(), once.getPath(), pki.signer, pki.signerKey.getPrivate(), "BC",
                (XmlSigner) XMLUtils.verifyXmlSignature(signed.getPath(), "", pki.store(), new Date(), conf).getSigner()
                        .get(0), null, false, conf);
        XmlSignatureVerify v = XMLUtils.verifyXmlSignature(once.getPath(), "", pki.store(), new Date(), conf);
        assertTrue(v.isValid());
        TestPki other = new TestPki("Controfirma");
        File twice = new File(tmp.getRoot(), "twice.xml");
        // Second level: a signer from another TestPki countersigns the first countersignature,
        // while verification below still uses pki.store().
        XMLUtils.createCounterSignatureXml(once.getPath(), twice.getPath(), other.signer, other.signerKey.getPrivate(),
                "BC", (XmlSigner) v.getSigner().get(0).getCountersigner().get(0), null, false, conf);
        v = XMLUtils.verifyXmlSignature(twice.getPath(), "", pki.store(), new Date(), conf);
        Signer first = v.getSigner().get(0).getCountersigner().get(0);
        // Both upper levels stay valid and only the deepest countersigner is invalid, yet that
        // alone must make the whole document invalid.
        assertTrue(v.getSigner().get(0).isValid() && first.isValid());
        assertFalse(first.getCountersigner().get(0).isValid());
        assertFalse(v.isValid());
    }

    @Test
    public void aReferenceToAFileBesideTheSignatureIsResolved() throws Exception {
        ConfigParameter conf = conf();
        TestPki.write(tmp.getRoot(), "allegato.txt", "allegato".getBytes());
        File xml = new File(tmp.getRoot(), "allegato.xml");
        Init.init();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The base URI is the output file's own URI, so the relative reference allegato.txt
        // resolves to the file written beside it.
        XMLSignature sig = new XMLSignature(doc, xml.toURI().toString(), XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
        doc.appendChild(sig.getElement());
        sig.addDocument("allegato.txt", null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
        // KeyInfo carries the signer certificate. No transforms are given for the reference, so
        // the file bytes are digested as they are.
        sig.addKeyInfo(pki.signer);
        sig.sign(pki.signerKey.getPrivate());
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        Signer signer = XMLUtils.verifyXmlSignature(xml.getPath(), "", pki.store(), new Date(), conf).getSigner().get(0);
        // A valid signature value shows that the verifier found and digested the file through the
        // relative reference.
        assertTrue(signer.isValidsignature());
    }
}
