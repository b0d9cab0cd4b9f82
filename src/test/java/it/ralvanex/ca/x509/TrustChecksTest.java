/*
 * Exercises trust decisions against a test PKI built once for the class. These are OCSP reply
 * checking in X509Utils.retriveOCSPStatus, old-algorithm detection in X509Verify, root lookup
 * through pki.store(), and loading a signed root list through EPCUtils. cert() issues leaf
 * certificates from the test root, optionally carrying an OCSP address. The OCSP test runs a local
 * HttpServer whose replies are altered according to a mode value set before each status query. The
 * root-list test builds and signs an XML list with Apache Santuario and expects loading it to
 * fail.
 */
package it.ralvanex.ca.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EPCUtils;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/** The checks that decide whether a certificate, its status and the root list are trusted. */
public class TrustChecksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built once in setUp and shared by every test: root and rootKey issue certificates and OCSP
     * replies, and signer and signerKey sign the XML root list.
     */
    private static TestPki pki;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new TestPki("Mario Rossi");
    }

    /** A certificate of the test CA, signed with alg, with the OCSP address ocsp if not null. */
    private static X509Certificate cert(String alg, String ocsp) throws Exception {
        // Each call makes a new key pair, but the serial is always 7, which the OCSP test relies
        // on when it answers for serial 8 instead.
        KeyPair key = TestPki.newKey();
        // Valid from one day before now to one day after; 86400000 ms is one day.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(pki.root, BigInteger.valueOf(7),
                new Date(now - 86400000L), new Date(now + 86400000L), new X500Name("CN=Prova,C=IT"), key.getPublic());
        if (ocsp != null) {
            // The address is added, non-critical, as the id-ad-ocsp access location, and the OCSP
            // test points it at its local server.
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder(alg).build(pki.rootKey.getPrivate())));
    }

    @Test
    public void anOcspReplyCountsOnlyForTheCertificateAndNonceAskedWhileCurrent() throws Exception {
        // Shared between the test thread and the server handler; it is set before each status
        // query to choose how the reply is altered.
        AtomicReference<String> mode = new AtomicReference<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ocsp", ex -> {
            try {
                OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
                // By default the reply answers for the first certificate asked and echoes the
                // request nonce, so in mode good it matches the request exactly.
                CertificateID id = req.getRequestList()[0].getCertID();
                Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                Date now = new Date();
                Date next = null;
                if (mode.get().equals("serial")) {
                    // In mode serial, the reply answers for serial 8 instead of the 7 that was
                    // asked.
                    id = CertificateID.deriveCertificateID(id, BigInteger.valueOf(8));
                } else if (mode.get().equals("nonce")) {
                    // In mode nonce, the echoed nonce is replaced by a fixed one-byte value
                    // wrapped as an octet string.
                    nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                            new DEROctetString(new DEROctetString(new byte[] {1}).getEncoded()));
                } else if (mode.get().equals("stale")) {
                    // In mode stale, nextUpdate is one minute in the past while thisUpdate is two
                    // minutes ago, so the reply has already expired.
                    next = new Date(now.getTime() - 60000);
                }
                // The responder is identified by the root public key hash and signs with the root
                // key, the same issuer as the certificate.
                BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(pki.root.getPublicKey(),
                        new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
                b.addResponse(id, CertificateStatus.GOOD, new Date(now.getTime() - 120000), next, null);
                b.setResponseExtensions(new Extensions(nonce));
                byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.rootKey.getPrivate()), null, now))
                        .getEncoded();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            } catch (Exception e) {
                // The handler may only throw IOException, so any other failure is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        try {
            System.setProperty("user.home", tmp.getRoot().getPath());
            ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
            X509Certificate cert = cert("SHA256withRSA", "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp");
            for (String m : new String[] {"good", "serial", "nonce", "stale"}) {
                mode.set(m);
                // Only good may give CERT_STATUS_OK; each altered reply must come back as
                // CERT_STATUS_OCSP_SIGNERROR. The mode name is the assertion message, so a failure
                // shows which case broke.
                assertEquals(m, m.equals("good") ? X509Verify.CERT_STATUS_OK : X509Verify.CERT_STATUS_OCSP_SIGNERROR,
                        X509Utils.retriveOCSPStatus(cert, pki.root, new Date(), conf).getStatus());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlyAlgorithmsBelowSha2AreOld() throws Exception {
        // An empty string means no old algorithm was found; SHA-1 must give a non-empty one.
        assertEquals("", new X509Verify(cert("SHA384withRSA", null), null).getOldalgorith());
        assertEquals("", new X509Verify(cert("SHA512withRSA", null), null).getOldalgorith());
        assertFalse(new X509Verify(cert("SHA1withRSA", null), null).getOldalgorith().equals(""));
    }

    @Test
    public void aCertificateWithoutAuthorityKeyIdentifierHasNoRoot() throws Exception {
        // cert() adds no authority key identifier extension, and retriveroot must then return
        // null.
        assertNull(pki.store().retriveroot(cert("SHA256withRSA", null)));
    }

    @Test
    public void aRootListWhoseSignatureHasNoKeyInfoIsRefused() throws Exception {
        Init.init();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        // A TrustServiceStatusList holding the signer certificate as its only entry.
        Element list = doc.createElementNS("http://uri.etsi.org/02231/v2#", "tsl:TrustServiceStatusList");
        list.setAttribute("Id", "tsl");
        doc.appendChild(list);
        Element cert = doc.createElementNS("http://uri.etsi.org/02231/v2#", "tsl:X509Certificate");
        cert.setTextContent(org.bouncycastle.util.encoders.Base64.toBase64String(pki.signer.getEncoded()));
        list.appendChild(cert);
        // The empty base URI and the reference with URI "" plus the enveloped transform make the
        // signature cover the whole list.
        XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
        sig.setId("sig");
        list.appendChild(sig.getElement());
        Transforms t = new Transforms(doc);
        t.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        sig.addDocument("", t, "http://www.w3.org/2001/04/xmlenc#sha256");
        // A SignedProperties object is included, but sig.addKeyInfo is never called, so the
        // signature names no key.
        ObjectContainer props = new ObjectContainer(doc);
        Element signed = doc.createElement("SignedProperties");
        signed.setAttribute("Id", "props");
        props.appendChild(signed);
        sig.appendObject(props);
        sig.sign(pki.signerKey.getPrivate());
        File f = tmp.newFile("IT_TSL_signed.xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
        try {
            // Loading a list whose signature carries no KeyInfo must throw CertificateException
            // and not return a result.
            EPCUtils.createEPCFromSignedXml(f.getPath());
            fail("a root list with an unchecked signature was loaded");
        } catch (CertificateException expected) {
        }
    }
}
