/*
 * Creates and verifies XAdES-BES XML signatures with Apache Santuario over DOM documents read from
 * and written to files. Creation parses the input, places a ds:Signature according to the
 * placement type, adds a SignedProperties reference, signs, and optionally appends a signature
 * timestamp before serializing. That order matters because the timestamp covers the
 * SignatureValue, which exists only after signing. Verification registers every Id attribute as an
 * XML ID, checks each top-level signature and recurses into its countersignatures. Small DOM
 * helpers find elements by namespace, locate the signature that owns a property, and build child
 * elements.
 */
package it.ralvanex.ca.xml;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XAdES-BES signatures (enveloped, enveloping, internally detached), countersignatures and their
 * verification, on Apache Santuario.
 */
public class XMLUtils {

	/**
	 * A single shared logger. Failures of a signature value or a reference check are logged here
	 * and otherwise only leave the result unset or false.
	 */
	private static final Logger logger = PellaVelLogger.get();

	/**
	 * This namespace is used both to create and to look up every xades element, so the lookups
	 * find no xades element in any other namespace.
	 */
	public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	/**
	 * These are the reference Type values that mark the digest of the SignedProperties and the
	 * digest of a countersigned SignatureValue.
	 */
	private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
	private static final String COUNTERSIGNED_TYPE = "http://uri.etsi.org/01903#CountersignedSignature";
	/**
	 * The SHA-256 OID is reported as the digest algorithm and passed as the hash algorithm of
	 * timestamp checks.
	 */
	private static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";

	static {
		// Santuario must be initialised before any XMLSignature is built; this static block does
		// it once, when the class loads.
		Init.init();
	}

	/**
	 * Signs in (an XML file) into out. type places the signature: XMLENVELOPED inside the root
	 * element, XMLENVELOPING with the document inside the signature's ds:Object,
	 * XMLDETACHED_INTERNAL beside the document under a new root "Documento", referring to it by Id.
	 * algorithm null means RSA-SHA256; addTimestamp adds a SignatureTimeStamp from the configured TSA.
	 */
	public static void createXmlSignature(String in, String out, X509Certificate cert, PrivateKey key,
			String provider, XMLSignatureType type, String c14nUri, String refCommentUri, Object dsObject,
			boolean addTimestamp, Object tsProperties, ConfigParameter conf, String algorithm) throws Exception {
		Document src = parse(in);
		// Enveloped signing adds to the parsed document itself. The other placements build a new
		// empty document and copy the source root into it.
		Document doc = type == XMLSignatureType.XMLENVELOPED ? src
				: DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		String sigId = newId("Signature");
		// The base URI is empty. The signature method defaults to RSA-SHA256, and c14nUri
		// canonicalizes SignedInfo.
		XMLSignature sig = new XMLSignature(doc, "", algorithm == null ? XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256
				: algorithm, c14nUri);
		Transforms transforms = new Transforms(doc);
		if (type == XMLSignatureType.XMLENVELOPED) {
			// URI "" digests the whole document. The enveloped-signature transform removes this
			// signature element from that data, so appending it inside the root leaves the digest
			// unchanged; c14nUri then canonicalizes the rest.
			doc.getDocumentElement().appendChild(sig.getElement());
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(c14nUri);
			sig.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
		} else {
			transforms.addTransform(c14nUri);
			// This is a deep copy of the source root into the new document, since a node can only
			// be appended to the document that owns it.
			Element content = (Element) doc.importNode(src.getDocumentElement(), true);
			// An existing Id on the source root is reused. Otherwise, for example, sigId
			// "Signature-1f" gives "Signature-1f-Content".
			String contentId = content.hasAttribute("Id") ? content.getAttribute("Id") : sigId + "-Content";
			if (type == XMLSignatureType.XMLENVELOPING) {
				// In the enveloping case the signature becomes the document root and the content
				// goes inside a ds:Object carrying contentId, so "#contentId" digests that object
				// with the content in it.
				doc.appendChild(sig.getElement());
				ObjectContainer object = new ObjectContainer(doc);
				object.setId(contentId);
				object.appendChild(content);
				sig.appendObject(object);
			} else {
				// In the internally detached case the content keeps or receives contentId,
				// registered as an XML ID so "#contentId" resolves at sign time. The content and
				// the signature sit as siblings under the new Documento root.
				content.setAttributeNS(null, "Id", contentId);
				content.setIdAttributeNS(null, "Id", true);
				Element root = doc.createElementNS(null, "Documento");
				doc.appendChild(root);
				root.appendChild(content);
				root.appendChild(sig.getElement());
			}
			sig.addDocument("#" + contentId, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
		}
		// This Id matches the Target "#sigId" that addSignedProperties writes, which ties the
		// properties to this signature.
		sig.setId(sigId);
		// The signed properties and their reference must exist before sign(), which digests every
		// reference. If they were added afterwards they would stay unsigned.
		addSignedProperties(doc, sig, sigId, cert, c14nUri);
		sign(sig, cert, key, provider);
		// The timestamp needs the SignatureValue that sign() produced. It goes in the unsigned
		// properties, which no reference covers, so adding it leaves the signature valid.
		if (addTimestamp) {
			addSignatureTimestamp(doc, sig.getElement(), conf);
		}
		write(doc, out);
	}

	/**
	 * Countersigns the signature the XmlSigner stands for (found in in by its Id, or the first
	 * one): a xades:CounterSignature over its SignatureValue, in its UnsignedSignatureProperties.
	 */
	public static void createCounterSignatureXml(String in, String out, X509Certificate cert, PrivateKey key,
			String provider, XmlSigner signer, String elementId, boolean addTimestamp, ConfigParameter conf)
			throws Exception {
		Document doc = parse(in);
		// A plain parse does not know that Id is an ID attribute, so every Id is registered to let
		// "#id" references resolve against this document.
		registerIds(doc.getDocumentElement());
		Element target = null;
		// Candidates are taken in document order with the root included, and nested
		// countersignatures are candidates too. The first ds:Signature is the default; a signature
		// whose Id equals the signer's Id replaces it, and the last such match wins.
		for (Element s : elements(doc.getDocumentElement(), Constants.SignatureSpecNS, "Signature")) {
			if (target == null || (signer != null && signer.getId() != null && signer.getId().equals(s.getAttribute("Id")))) {
				target = s;
			}
		}
		if (target == null)
			throw new XMLSignatureException();
		// When the target has no Id, a generated one is used only to build derived Ids, such as
		// the SignatureValue Id and any QualifyingProperties Target made here. It is not set on
		// the target.
		String targetId = target.hasAttribute("Id") ? target.getAttribute("Id") : newId("Signature");
		Element value = first(target, Constants.SignatureSpecNS, "SignatureValue");
		// The countersignature refers to the SignatureValue by Id, for example
		// "Signature-1f-SignatureValue". An existing Id is kept, and either way it is registered
		// as an XML ID so the reference resolves.
		if (!value.hasAttribute("Id"))
			value.setAttributeNS(null, "Id", targetId + "-SignatureValue");
		value.setIdAttributeNS(null, "Id", true);

		Element counter = doc.createElementNS(XADES_NS, "xades:CounterSignature");
		// The CounterSignature is added to the target's own UnsignedSignatureProperties, which are
		// created if missing, and it holds the new ds:Signature.
		unsignedSignatureProperties(doc, target, targetId).appendChild(counter);
		// When elementId is given, it becomes the countersignature's Id.
		String sigId = elementId != null ? elementId : newId("CounterSignature");
		// Countersignatures always use C14N 1.1 and RSA-SHA256, whatever the main signature uses.
		String c14n = Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS;
		XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, c14n);
		counter.appendChild(sig.getElement());
		sig.setId(sigId);
		Transforms transforms = new Transforms(doc);
		transforms.addTransform(c14n);
		// The reference Type marks it as a countersigned SignatureValue. Its digest covers the
		// canonical SignatureValue element.
		sig.addDocument("#" + value.getAttribute("Id"), transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, null,
				COUNTERSIGNED_TYPE);
		addSignedProperties(doc, sig, sigId, cert, c14n);
		sign(sig, cert, key, provider);
		if (addTimestamp) {
			addSignatureTimestamp(doc, sig.getElement(), conf);
		}
		write(doc, out);
	}

	/**
	 * Verifies every signature of in (countersignatures under their signer): the signature value,
	 * each reference, the signer certificate against store at date, the SigningCertificate and the
	 * signature timestamps.
	 */
	public static XmlSignatureVerify verifyXmlSignature(String in, String original, EpcStore store, Date date,
			ConfigParameter conf) throws Exception {
		Document doc = parse(in);
		registerIds(doc.getDocumentElement());
		// A null date means verification as of now. The same date applies to certificates and
		// timestamps, countersignatures included.
		Date when = date == null ? new Date() : date;
		XmlSignatureVerify result = new XmlSignatureVerify();
		// The input file's URI is the base against which relative reference URIs are resolved.
		String baseUri = new File(in).toURI().toString();
		// elements() also returns nested countersignatures. Those whose parent is
		// xades:CounterSignature are skipped here and reached instead through their signer's
		// recursion.
		for (Element s : elements(doc.getDocumentElement(), Constants.SignatureSpecNS, "Signature")) {
			if (!isCounterSignature(s)) {
				result.getSigner().add(verifyOne(s, doc, baseUri, store, when, conf));
			}
		}
		return result;
	}

	private static XmlSigner verifyOne(Element el, Document doc, String baseUri, EpcStore store, Date date,
			ConfigParameter conf) throws Exception {
		XmlSigner signer = new XmlSigner();
		signer.setDoc(doc);
		signer.setDsNode(el);
		signer.setDsParent(el.getParentNode());
		signer.setEncoding(doc.getXmlEncoding());
		signer.setId(el.hasAttribute("Id") ? el.getAttribute("Id") : null);
		signer.setVerdate(date);
		XMLSignature sig = new XMLSignature(el, baseUri);
		// These two resolvers are added to this signature's own list of resource resolvers.
		sig.addResourceResolver(new ResolverXMLDetachedFile());
		sig.addResourceResolver(new ResolverXMLDetachedHTTPS());
		// Without a certificate in KeyInfo, neither the certificate nor the signature value is
		// checked, and the SigningCertificate comparison is skipped.
		X509Certificate cert = sig.getKeyInfo() == null ? null : sig.getKeyInfo().getX509Certificate();
		if (cert != null) {
			// The certificate check against store at date is stored separately from the
			// signature-value result.
			signer.setCert(X509Utils.verifyX509(cert, date, store, conf, false));
			try {
				signer.setValidsignature(sig.checkSignatureValue(cert));
			} catch (Exception ex) {
				logger.error("Firma XML non verificabile", ex);
			}
		}
		SignedInfo info = sig.getSignedInfo();
		// Each reference is verified on its own. An exception is logged and leaves that flag
		// false, so one unresolvable reference does not hide the results of the others.
		Reference[] refs = new Reference[info.getLength()];
		boolean[] verified = new boolean[refs.length];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = info.item(i);
			try {
				verified[i] = refs[i].verify();
			} catch (Exception ex) {
				logger.error("Riferimento non verificabile: " + refs[i].getURI(), ex);
			}
		}
		signer.setReference(refs);
		signer.setReferencedIsVerified(verified);
		String method = info.getSignatureMethodURI();
		signer.setEncryptionalgo("1.2.840.113549.1.1.1");
		// The digest algorithm comes from the ending of the SignatureMethod URI. For example,
		// "...#rsa-sha256" gives the SHA-256 OID and an ending "sha1" gives the SHA-1 OID; any
		// other URI is stored as it is.
		signer.setDigestalgo(method.endsWith("sha256") ? SHA256_OID : method.endsWith("sha1") ? "1.3.14.3.2.26" : method);

		// first() returns the first match in document order anywhere under this signature.
		Element signed = first(el, XADES_NS, "SignedSignatureProperties");
		signer.setHaveSignedAttribute(signed != null);
		if (signed != null) {
			Element time = first(signed, XADES_NS, "SigningTime");
			if (time != null)
				signer.setSigningTime(javax.xml.bind.DatatypeConverter.parseDateTime(time.getTextContent().trim()).getTime());
			Element certDigest = first(signed, XADES_NS, "CertDigest");
			// The CertDigest is compared with the SHA-256 of the DER encoding of the KeyInfo
			// certificate. DigestMethod is not read; SHA-256 is what addSignedProperties writes.
			if (certDigest != null && cert != null) {
				signer.setHaveEssv2Att(true);
				byte[] expected = Base64.decode(first(certDigest, Constants.SignatureSpecNS, "DigestValue").getTextContent().trim());
				signer.setValidEssAtt(Arrays.equals(expected, MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
			}
		}
		Element value = first(el, Constants.SignatureSpecNS, "SignatureValue");
		// Only this signature's timestamps are taken, not those of its countersignatures. Each
		// imprint is recomputed as the SHA-256 of the C14N 1.0 SignatureValue, the same bytes that
		// addSignatureTimestamp hashed for the TSA.
		for (Element ts : directProperties(el, "SignatureTimeStamp")) {
			Element enc = first(ts, XADES_NS, "EncapsulatedTimeStamp");
			TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.decode(enc.getTextContent().trim())));
			MarkVerify mark = TSAUtil.verifyMark(token, sha256(c14n(value)), conf, store, date, SHA256_OID);
			signer.getMark().add(mark);
		}
		for (Element cs : directProperties(el, "CounterSignature")) {
			// Each countersignature is the ds:Signature inside a CounterSignature owned by this
			// signature. It is verified recursively with the same store and date.
			XmlSigner counter = verifyOne(first(cs, Constants.SignatureSpecNS, "Signature"), doc, baseUri, store, date, conf);
			counter.setCountersig(true);
			signer.getCountersigner().add(counter);
		}
		return signer;
	}

	/** The SignedProperties of a XAdES-BES (SigningTime, SigningCertificate) and their reference. */
	private static void addSignedProperties(Document doc, XMLSignature sig, String sigId, X509Certificate cert,
			String c14nUri) throws Exception {
		String ds = Constants.SignatureSpecNS;
		Element qp = doc.createElementNS(XADES_NS, "xades:QualifyingProperties");
		// createElementNS adds no xmlns attribute to the DOM, so the xades prefix is declared
		// explicitly on the element.
		qp.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:xades", XADES_NS);
		qp.setAttributeNS(null, "Target", "#" + sigId);
		Element sp = child(doc, qp, XADES_NS, "xades:SignedProperties", null);
		// The Id is registered as an XML ID so that the "#sigId-SignedProperties" reference added
		// below resolves during sign().
		sp.setAttributeNS(null, "Id", sigId + "-SignedProperties");
		sp.setIdAttributeNS(null, "Id", true);
		Element ssp = child(doc, sp, XADES_NS, "xades:SignedSignatureProperties", null);
		// SigningTime is the current instant in UTC, to the second, with a literal Z.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		child(doc, ssp, XADES_NS, "xades:SigningTime", utc.format(new Date()));
		Element c = child(doc, child(doc, ssp, XADES_NS, "xades:SigningCertificate", null), XADES_NS, "xades:Cert", null);
		Element digest = child(doc, c, XADES_NS, "xades:CertDigest", null);
		child(doc, digest, ds, "ds:DigestMethod", null).setAttributeNS(null, "Algorithm", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
		// The SigningCertificate digest is the base64 SHA-256 of the certificate's DER bytes, and
		// verifyOne checks it back.
		child(doc, digest, ds, "ds:DigestValue", new String(Base64.encode(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))));
		Element serial = child(doc, c, XADES_NS, "xades:IssuerSerial", null);
		// The issuer name is in the RFC 2253 string form returned by getName(), and the serial
		// number is written in decimal.
		child(doc, serial, ds, "ds:X509IssuerName", cert.getIssuerX500Principal().getName());
		child(doc, serial, ds, "ds:X509SerialNumber", cert.getSerialNumber().toString());
		// The QualifyingProperties go in a new ds:Object of their own, apart from any enveloping
		// content object.
		ObjectContainer object = new ObjectContainer(doc);
		object.appendChild(qp);
		sig.appendObject(object);
		Transforms transforms = new Transforms(doc);
		transforms.addTransform(c14nUri);
		sig.addDocument("#" + sigId + "-SignedProperties", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, null,
				SIGNED_PROPERTIES_TYPE);
	}

	/** Signs with the key through the given provider (the card's, for a card key). */
	private static void sign(XMLSignature sig, X509Certificate cert, PrivateKey key, String provider) throws Exception {
		// The certificate goes into KeyInfo, where verifyOne reads it back.
		sig.addKeyInfo(cert);
		// JCEMapper's provider id is global to Santuario. It is set only for this sign() and
		// restored in finally, even when signing fails, so later calls get the previous provider
		// again.
		String previous = JCEMapper.getProviderId();
		JCEMapper.setProviderId(provider);
		try {
			sig.sign(key);
		} finally {
			JCEMapper.setProviderId(previous);
		}
	}

	/** A SignatureTimeStamp over the canonical SignatureValue, from the configured TSA. */
	private static void addSignatureTimestamp(Document doc, Element sigEl, ConfigParameter conf) throws Exception {
		// first() under the signature finds its own SignatureValue, which is the first one in
		// document order.
		Element value = first(sigEl, Constants.SignatureSpecNS, "SignatureValue");
		// The TSA is asked for a token over the SHA-256 of the C14N 1.0 canonical SignatureValue.
		TimeStampResponse resp = TSAUtil.getMarkFromRequest(TSAUtil.generateMarkRequest(sha256(c14n(value)), conf), conf);
		String sigId = sigEl.getAttribute("Id");
		Element ts = child(doc, unsignedSignatureProperties(doc, sigEl, sigId), XADES_NS, "xades:SignatureTimeStamp", null);
		// This declares C14N 1.0, the method that c14n() uses for the imprint.
		child(doc, ts, Constants.SignatureSpecNS, "ds:CanonicalizationMethod", null).setAttributeNS(null, "Algorithm",
				Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		child(doc, ts, XADES_NS, "xades:EncapsulatedTimeStamp",
				new String(Base64.encode(resp.getTimeStampToken().getEncoded())));
	}

	/** The UnsignedSignatureProperties of a signature, made when missing. */
	private static Element unsignedSignatureProperties(Document doc, Element sigEl, String sigId) throws Exception {
		Element qp = null;
		// getElementsByTagNameNS also reaches the QualifyingProperties of countersignatures. Only
		// the first one whose nearest ds:Signature is sigEl itself is taken.
		for (Element e : elements(sigEl, XADES_NS, "QualifyingProperties")) {
			if (qp == null && owner(e) == sigEl)
				qp = e;
		}
		// When there are none yet, a ds:Object holding a new QualifyingProperties that targets
		// "#sigId" is appended to the signature.
		if (qp == null) {
			Element object = child(doc, sigEl, Constants.SignatureSpecNS, "ds:Object", null);
			qp = child(doc, object, XADES_NS, "xades:QualifyingProperties", null);
			qp.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:xades", XADES_NS);
			qp.setAttributeNS(null, "Target", "#" + sigId);
		}
		// first() is enough here, because a countersignature's properties lie inside this
		// UnsignedProperties, after its own UnsignedSignatureProperties begin.
		Element up = first(qp, XADES_NS, "UnsignedProperties");
		if (up == null)
			up = child(doc, qp, XADES_NS, "xades:UnsignedProperties", null);
		Element usp = first(up, XADES_NS, "UnsignedSignatureProperties");
		if (usp == null)
			usp = child(doc, up, XADES_NS, "xades:UnsignedSignatureProperties", null);
		return usp;
	}

	/** The unsigned properties named local of this signature, not of its countersignatures. */
	private static List<Element> directProperties(Element sigEl, String local) {
		List<Element> out = new ArrayList<Element>();
		// getElementsByTagNameNS descends into countersignatures, so owner() keeps only the
		// elements whose nearest ds:Signature is sigEl.
		for (Element e : elements(sigEl, XADES_NS, local)) {
			if (owner(e) == sigEl)
				out.add(e);
		}
		return out;
	}

	/** The nearest ds:Signature above node. */
	private static Element owner(Node node) {
		// The search starts at the parent, so a ds:Signature passed in yields the signature that
		// encloses it. The result is null when there is none.
		Node n = node.getParentNode();
		while (n != null && !(Constants.SignatureSpecNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())))
			n = n.getParentNode();
		return (Element) n;
	}

	private static boolean isCounterSignature(Element sig) {
		Node p = sig.getParentNode();
		// A signature counts as a countersignature exactly when its parent is
		// xades:CounterSignature.
		return p != null && XADES_NS.equals(p.getNamespaceURI()) && "CounterSignature".equals(p.getLocalName());
	}

	private static Element child(Document doc, Element parent, String ns, String name, String text) {
		Element e = doc.createElementNS(ns, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static Element first(Element parent, String ns, String local) {
		NodeList nl = parent.getElementsByTagNameNS(ns, local);
		// This returns the first match in document order at any depth, or null when there is none.
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	private static List<Element> elements(Element parent, String ns, String local) {
		List<Element> out = new ArrayList<Element>();
		NodeList nl = parent.getElementsByTagNameNS(ns, local);
		for (int i = 0; i < nl.getLength(); i++)
			out.add((Element) nl.item(i));
		// getElementsByTagNameNS returns descendants only, so a matching parent is added at the
		// front. An enveloping signature that is the document root is found this way.
		if (ns.equals(parent.getNamespaceURI()) && local.equals(parent.getLocalName()))
			out.add(0, parent);
		return out;
	}

	/** Marks every "Id" attribute as an XML ID, so that references "#id" resolve. */
	private static void registerIds(Element el) {
		// Only Id attributes without a namespace are registered, recursively over the whole tree.
		if (el.hasAttributeNS(null, "Id"))
			el.setIdAttributeNS(null, "Id", true);
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				registerIds((Element) n);
		}
	}

	private static String newId(String prefix) {
		// The Id is the prefix plus the nanoTime in hex; for example, a nanoTime of 255 gives
		// "Signature-ff".
		return prefix + "-" + Long.toHexString(System.nanoTime());
	}

	private static byte[] c14n(Element el) throws Exception {
		return Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(el);
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static Document parse(String file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Every getElementsByTagNameNS lookup needs namespace awareness. Any document with a
		// DOCTYPE is rejected at parse time.
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new File(file));
	}

	private static void write(Document doc, String out) throws Exception {
		OutputStream os = new FileOutputStream(out);
		try {
			// An identity Transformer with default settings serializes the DOM, and the stream is
			// closed in finally.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		} finally {
			os.close();
		}
	}
}
