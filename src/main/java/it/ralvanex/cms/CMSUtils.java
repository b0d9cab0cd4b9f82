/*
 * Builds, extends and checks CMS/CAdES envelopes stored in files. New envelopes come from Bouncy
 * Castle generators, while existing ones are changed by editing the BER tree returned by
 * BASE64Utils.openfile: pointer helpers find the digestAlgorithms set, the certificates field, the
 * signerInfos set or a single SignerInfo, new nodes are appended, and BerUtils.saveObjectPointer
 * writes the tree out. Verification first extracts the encapsulated content while digesting it and
 * collects the embedded certificates. It then checks each SignerInfo and, recursively, its
 * countersignatures and time-stamp attributes, and records the results on Signer objects. Scanning
 * numbers signers in one depth-first order, and the lookup helpers count in that same order, so a
 * Signer from a verification can be passed back to countersign it or time-stamp it.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.base64.BASE64Utils;
import it.ralvanex.ca.base64.SecureOpen;
import it.ralvanex.ca.ber.BerObjectPointer;
import it.ralvanex.ca.ber.BerUtils;
import it.ralvanex.ca.error.FileFormatException;
import it.ralvanex.ca.provider.remotesign.ASUtils;
import it.ralvanex.ca.provider.remotesign.CNSSession;
import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;
import javax.imageio.stream.FileImageInputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class CMSUtils {

	private static final Logger logger = PellaVelLogger.get();
	/**
	 * Shared parser for signing-time strings. SimpleDateFormat keeps mutable parsing state, which
	 * is why stringToTime is synchronized.
	 */
	private static SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        /**
         * Turns the caller's signing-time text, in the day/month/year hour:minute:second pattern
         * of dateFormat, into a CMS Time. A null argument means the current clock time. Text that
         * does not match the pattern raises ParseException, so no signature is made with a guessed
         * time.
         */
        private static synchronized Time stringToTime(String time) throws ParseException {
            Time objReturn=null;
            if (time!=null) {            
                try {
                    objReturn=new Time(dateFormat.parse(time));
                } catch (ParseException ex) {
                    throw ex;
                }
            } else {
                objReturn=new Time(new Date());
            }
            return objReturn;
        }
	/**
	 * Signs the file at in and writes the envelope to out + ".parted", which is renamed onto out
	 * only after both streams are closed. A failure while signing therefore leaves any earlier out
	 * untouched.
	 */
	public static void createCadesSignature(String in, String out,
			X509Certificate cert, PrivateKey privateKey, Provider Provider,boolean detach, String SigningTime) throws Exception {
		FileInputStream objIn = new FileInputStream(in);
		FileOutputStream objOut = new FileOutputStream(out + ".parted");
		try {
			createCadesSignature(objIn, objOut, cert, privateKey,
					Provider,detach,SigningTime);
			objOut.close();
			objIn.close();
			// The existing target is deleted first because File.renameTo can fail when the
			// destination already exists on some platforms.
			File fout = new File(out);// In ecampase usare un file temporaneo e
										// spostare in alla fine
			File ftmp = new File(out + ".parted");
			if (fout.exists())
				fout.delete();
			// A false result from the rename becomes an IOException, so the caller never sees
			// success without the output file in place.
			boolean copiato = ftmp.renameTo(fout);
			if (!copiato)
				throw new IOException("Unable to write file");
		} catch (Exception ex) {
			// On any failure the partial file is discarded, and the exception is logged and
			// rethrown unchanged.
			objOut.close();
			objIn.close();
			File ftmp = new File(out + ".parted");
			if (ftmp.exists())
				ftmp.delete();
			PellaVelLogger.get().error(null, ex);
			throw ex;
		} finally {
			// This block also runs after a successful rename, when the ".parted" name no longer
			// exists, so it only removes leftovers from a failed path. Closing an already closed
			// FileOutputStream again has no effect.
			objOut.close();
			File ftmp = new File(out + ".parted");
			if (ftmp.exists())
				ftmp.delete();
		}
	}

	/**
	 * Resolves the provider by name through java.security.Security and delegates. An unregistered
	 * name raises ProviderException before any file is opened.
	 */
	public static void createCadesSignature(String in, String out,
			X509Certificate cert, PrivateKey privateKey, String Provider,boolean detach, String SigningTime)
			throws Exception {
		Provider prov = Security.getProvider(Provider);
		if (prov != null)
			createCadesSignature(in, out, cert, privateKey,
					prov,detach,SigningTime);
		else
			throw new ProviderException("Impossibile trovare il provider "
					+ Provider);
	}

	/**
	 * Streaming signer. It builds one SignerInfo using SHA-256 with RSA, whose signed attributes
	 * carry the SigningCertificateV2 of cert and the parsed signing time, and it embeds cert as
	 * the only certificate. objIn is then copied through the generator's stream, so the content is
	 * digested as it is written. objIn and objOut are not closed here; the caller owns both.
	 */
	public static void createCadesSignature(InputStream objIn,
			OutputStream objOut, X509Certificate cert, PrivateKey privateKey,
			Provider Provider, boolean detach, String SigningTime) throws Exception {

		try {
			byte[] buf = new byte[64000];
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
			// The ESS v2 value binds the signature to the SHA-256 hash of cert and to cert's
			// issuer and serial number (see createSSv2).
			SigningCertificateV2 ess = createSSv2(cert);
			// attributi firmati
			Hashtable attrs = new Hashtable();
			// Attributes are keyed by their type OID in the Hashtable, so a second attribute of
			// the same type would replace the first rather than be added beside it.
			Attribute objAttr = new Attribute(new DERObjectIdentifier(
					"1.2.840.113549.1.9.16.2.47"), new DERSet(ess));
			// Carico ess in tabella attributi
			attrs.put(objAttr.getAttrType(), objAttr);
                        // A null SigningTime yields the current time through stringToTime.
                        Attribute attr1=new Attribute(CMSAttributes.signingTime,new DERSet(stringToTime(SigningTime)));
                        attrs.put(attr1.getAttrType(),attr1);
                        
			// set attributi firmati
			AttributeTable objTable = new AttributeTable(attrs);

			// The table holds only the ESS and signingTime attributes. The digest of the streamed
			// content is filled in by the generator as data passes through sigOut.
			gen.addSigner(
					privateKey,
					cert,
					PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
					CMSSignedDataStreamGenerator.DIGEST_SHA256,
					objTable, null, Provider);
			
			// Only the signer certificate is embedded, with no chain and no CRLs, and scanCert
			// later reads back only what is embedded.
			gen.addCertificatesAndCRLs(getCertStore(cert));
			// Inizio a creare la busta e scrivere in uscita la busta ASN1
			// INPUT+FIRMA
			int reads = objIn.read(buf);
			// The first block is read before the generator is opened, so an empty input gives -1
			// at once and yields a signature over zero bytes. Passing !detach as the encapsulate
			// flag embeds the content when detach is false.
			OutputStream sigOut = gen.open(objOut, !detach);
			while (reads != -1) { // scrivo in sigOut
				sigOut.write(buf, 0, reads);
				reads = objIn.read(buf);
			}
			// Closing sigOut finishes the digest, computes the signature and writes the
			// SignerInfo. Without this call the envelope is left truncated.
			sigOut.close();

		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
			throw ex;
		} catch (Throwable e) {
			throw e;
		}

	}

	/**
	 * Same provider lookup as the file variant, for streams; createCNSToken uses this overload.
	 */
	public static void createCadesSignature(InputStream objIn,
			OutputStream objOut, X509Certificate cert, PrivateKey privateKey,
			String Provider,boolean detach, String SigningTime) throws Exception {
		Provider prov = Security.getProvider(Provider);
		if (prov != null) {
			createCadesSignature(objIn, objOut, cert, privateKey, prov, detach, SigningTime);
		}
		else
			throw new ProviderException("Impossibile trovare il provider "
					+ Provider);
	}
	
	/**
	 * Name-based entry point of the DER variant; throws ProviderException when the provider is not
	 * registered.
	 */
	public static void createCadesSignatureDER(String in, String out,
			X509Certificate cert, PrivateKey privateKey, String Provider,boolean detach, boolean pades, String SigningTime)
			throws Exception {
		Provider prov = Security.getProvider(Provider);
		if (prov != null)
			createCadesSignatureDER(in, out, cert, privateKey,
					prov,detach,pades,SigningTime);
		else
			throw new ProviderException("Impossibile trovare il provider "
					+ Provider);
	}


	/**
	 * Non-streaming signer that writes a DER envelope. The SHA-256 of the file is computed up
	 * front and placed, together with contentType and the ESS attribute, in a fixed
	 * signed-attribute table. signingTime is added only when pades is false. Bouncy Castle then
	 * reads the file again through CMSProcessableFile, so the file must not change between the two
	 * reads, or the stored digest and the signed content disagree.
	 */
	public static void createCadesSignatureDER(String in, String out,
			X509Certificate cert, PrivateKey privateKey, Provider Provider,boolean detach, boolean pades, String SigningTime) throws Exception {
		FileInputStream objIn = new FileInputStream(in);
		FileOutputStream objOut = new FileOutputStream(out + ".parted");
		FileInputStream objIn2 = null;
		try {
			byte[] buf = new byte[64000];
			Digest objDigest = new SHA256Digest();
			objDigest.reset();
			byte[] bytes = new byte[objDigest.getDigestSize()];
			byte[] buffer = new byte[1024];
			objIn2 = new FileInputStream(in);
			// First pass hashes the whole file in 1024-byte blocks. For example, a 2500-byte file
			// is fed as 1024, 1024 and 452 bytes.
			int letti = objIn2.read(buffer);
			while (letti != -1) {
				objDigest.update(buffer, 0, letti);
				letti = objIn2.read(buffer);
			}
			objDigest.doFinal(bytes, 0);
			objIn2.close();
			objIn2 = null;
			logger.info("Hash message digest :" + Hex.getHex(bytes));
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			SigningCertificateV2 ess = createSSv2(cert);
			// attributi firmati
                       

			Hashtable attrs = new Hashtable();
			Attribute objAttr = new Attribute(new DERObjectIdentifier(
					"1.2.840.113549.1.9.16.2.47"), new DERSet(ess));
			// Carico ess in tabella attributi
			attrs.put(objAttr.getAttrType(), objAttr);
			// With pades true the envelope has no signingTime attribute, so SigningTime is neither
			// read nor parsed.
			if (!pades) {
                                Attribute attr1=new Attribute(CMSAttributes.signingTime,new DERSet(stringToTime(SigningTime)));
                                attrs.put(attr1.getAttrType(),attr1);
			}
			// The content type is the PKCS#7 data OID, the same value getSignAttribute takes from
			// PKCSObjectIdentifiers.data.
			Attribute ContentType = new Attribute(
					CMSAttributes.contentType,
					new DERSet(new DERObjectIdentifier("1.2.840.113549.1.7.1")));
			// Carico content type in tabella attributi
			attrs.put(ContentType.getAttrType(), ContentType);
			// The messageDigest is the SHA-256 computed above. The generator receives these
			// attributes as given and does not recompute them.
			Attribute md = new Attribute(
					CMSAttributes.messageDigest,
					new DERSet(new DEROctetString(bytes)));
			attrs.put(md.getAttrType(), md);
			// set attributi firmati
			AttributeTable objTable = new AttributeTable(attrs);
			// The RSA key is used through the caller's provider, while the digest calculators come
			// from the provider registered as BC, which therefore must be installed.
			ContentSigner contentSigner = new JcaContentSignerBuilder(
					"SHA256WithRSAEncryption").setProvider(Provider).build(
					privateKey);
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder()
					.setProvider("BC").build();
			objTable.toASN1EncodableVector();
			// SimpleAttributeTableGenerator returns this same table whatever content is signed.
			SimpleAttributeTableGenerator certgen = new SimpleAttributeTableGenerator(
					objTable);
			SignerInfoGeneratorBuilder signerInfoBuilder = new SignerInfoGeneratorBuilder(
					dcp);
			signerInfoBuilder.setSignedAttributeGenerator(certgen);
			SignerInfoGenerator sigenerator = signerInfoBuilder.build(
					contentSigner, new JcaX509CertificateHolder(cert));
			gen.addSignerInfoGenerator(sigenerator);
			Vector<X509Certificate> v = new Vector<X509Certificate>();
			v.addElement(cert);
			Store cStore = new JcaCertStore(v);
			gen.addCertificates(cStore);
			// The second argument of generate tells the generator whether to encapsulate, and
			// !detach embeds the file. The encoded envelope is then read back and written with
			// getEncoded("DER"), which forces definite-length DER in the output file.
			CMSProcessableFile content = new CMSProcessableFile(new File(in));
			// true=attached
			CMSSignedData objPkcs7 = gen.generate(content, !detach);
			ASN1InputStream is = new ASN1InputStream(objPkcs7.getEncoded());
			objOut.write(is.readObject().getEncoded("DER"));
			objOut.close();
			objIn.close();
			File fout = new File(out);// In ecampase usare un file temporaneo e
			// spostare in alla fine
			File ftmp = new File(out + ".parted");
			if (fout.exists())
				fout.delete();
			boolean copiato = ftmp.renameTo(fout);
			if (!copiato)
				throw new IOException("Unable to write file");
		} catch (Exception ex) {
			objOut.close();
			objIn.close();
			File ftmp = new File(out + ".parted");
			if (ftmp.exists())
				ftmp.delete();
			PellaVelLogger.get().error(null, ex);
			throw ex;
		} finally {
			objOut.close();
			File ftmp = new File(out + ".parted");
			if (ftmp.exists())
				ftmp.delete();
		}
	}
	
	/**
	 * Adds one SignerInfo to an existing envelope from a caller-supplied content digest, without
	 * reading the content. Signed attributes come from getSignAttribute, or from
	 * getSignAttributeoldStyle for the BNL profile, and are signed as their DER-encoded SET. With
	 * addMark, a time-stamp token over the signature value becomes an unsigned attribute. The tree
	 * is written to out + ".parted" and renamed onto out.
	 */
	private static void addCadesSignatureFromHash(String in, String out,
			byte[] messagedigest, X509Certificate cert, PrivateKey privateKey,
			Provider prov, ConfigParameter objConf, boolean addMark,
			boolean countersignature, String profile, String SigningTime) throws Exception {
		SecureOpen objOpen = BASE64Utils.openfile(in);
		RandomAccessFile objIn = objOpen.getObjFile();
		BerObjectPointer objBerIn = objOpen.getObjPointer();
		FileOutputStream objOut = new FileOutputStream(out + ".parted");
		Signature objSign = Signature.getInstance(
				"SHA256WithRSAEncryption", prov);
		// Makes sure the digestAlgorithms set lists the SHA-256 OID used by the new SignerInfo
		// before the tree is saved.
		addDigestIdentifier(objBerIn);
		SignerIdentifier objSignerIdentifier = getSignerIdentifier(cert);
		
		ASN1Set authattr = null;
		// A null profile and any value other than BNL both take the default attribute layout; only
		// BNL changes it.
		if (profile == null) {
			authattr = new DERSet(getSignAttribute(cert, countersignature,
					messagedigest,stringToTime(SigningTime)));
		} else if (profile.equals("BNL")) {
			authattr = new DERSet(getSignAttributeoldStyle(cert,
					countersignature, messagedigest, stringToTime(SigningTime)));
		} else {
			authattr = new DERSet(getSignAttribute(cert, countersignature,
					messagedigest, stringToTime(SigningTime)));
		}

		ASN1Set unauthattr = null;
		// The signature covers the DER SET encoding of the signed attributes. scan_signerinfo
		// feeds that same encoding to Signature.update when it verifies.
		objSign.initSign(privateKey);
		objSign.update(authattr.getEncoded("DER"));
		DEROctetString objOct = new DEROctetString(objSign.sign());
		// The time stamp is requested on the raw signature octets. scan_signerinfo later hashes
		// these same octets with the token's imprint algorithm to check the token.
		if (addMark) {
			TimeStampResponse objTSR = TSAUtil.getMark(objOct
					.getOctetStream(), objConf);
			ASN1Primitive tst = new ASN1InputStream(objTSR
					.getTimeStampToken().getEncoded()).readObject();
			// This is the attribute type under which scan_signerinfo and scan_countersignature
			// look for a time-stamp token.
			Attribute attr2 = new Attribute(new DERObjectIdentifier(
					"1.2.840.113549.1.9.16.2.14"), new DERSet(tst));
			ASN1EncodableVector objVector = new ASN1EncodableVector();
			objVector.add(attr2);
			unauthattr = new DERSet(objVector);
		}
		AlgorithmIdentifier objAlgoIdentifier1 = new AlgorithmIdentifier(
				NISTObjectIdentifiers.id_sha256,null);
		AlgorithmIdentifier objAlgoIdentifier2=null;
		// BNL declares plain RSA with explicit NULL parameters. Verification turns plain RSA
		// combined with the SHA-256 digest OID into SHA256WithRSAEncryption, so both forms verify
		// the same way.
		if (profile==null) {
			objAlgoIdentifier2 = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.sha256WithRSAEncryption);
		} else if (profile.equals("BNL")) {
			objAlgoIdentifier2 = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption,null);
		} else {
			objAlgoIdentifier2 = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.sha256WithRSAEncryption);
		}

		SignerInfo objSignerInfo = new SignerInfo(objSignerIdentifier,
				objAlgoIdentifier1, authattr, objAlgoIdentifier2, objOct,
				unauthattr);
		// The new SignerInfo is appended after the existing ones in the signerInfos SET, so the
		// ids of existing signers stay the same.
		BerObjectPointer siPointer = SignerInfoSetPointer(objBerIn);
		BerObjectPointer NewSIPointer = BerUtils
				.createDerObject(objSignerInfo.toASN1Primitive());
		BerObjectPointer CounterSICert = BerUtils.createBinary(cert
				.getEncoded());
		BerUtils.appendChild(siPointer, NewSIPointer);
		// The signer certificate is not appended here, because createCadesSignatureHash already
		// put it in the certificates of the envelope it passes in.
		BerUtils.saveObjectPointer(objIn, objOut, objBerIn);
		objOut.close();
		objOpen.getObjFile().close();
		File fout = new File(out);// In ecampase usare un file temporaneo e
		// spostare in alla fine
		File ftmp = new File(out + ".parted");
		if (fout.exists())
			fout.delete();
		boolean copiato = ftmp.renameTo(fout);
		if (!copiato)
			throw new IOException("Unable to write file");
		// Removes the temporary file that openfile may have created for the input.
		if (objOpen.getTmpname() != null)
			new File(objOpen.getTmpname()).delete();
	}

	/**
	 * Produces a detached envelope from a Base64 content digest alone. First an envelope with no
	 * signers, holding only the signer certificate, is written to out + ".parted".
	 * addCadesSignatureFromHash reads that file and produces out + ".parted2", by way of its own
	 * out + ".parted2.parted". That file is finally renamed onto out, and the finally block
	 * removes both intermediate files whatever happens.
	 */
	public static void createCadesSignatureHash(String hash, String out,
			X509Certificate cert,
			PrivateKey privateKey, Provider Provider, ConfigParameter conf,
			boolean addmark, boolean countersignature, String profile, String SigningTime)
			throws Exception {
		FileOutputStream objOut = new FileOutputStream(out + ".parted");
		try {
			// The decoded bytes go unchanged into the messageDigest attribute. They must be the
			// SHA-256 of the content to match the SHA-256 digest algorithm the SignerInfo
			// declares.
			byte[] arrHash = Base64.decode(hash);
			byte[] buf = new byte[64000];
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addCertificatesAndCRLs(getCertStore(cert));
			byte[] marker = new byte[1];
			marker[0] = 0;
			// With null content the envelope holds no encapsulated data, which is what makes the
			// result detached.
			CMSSignedData sigdata = gen.generate(null, Provider);
			ASN1InputStream is = new ASN1InputStream(sigdata.getEncoded());
			objOut.write(is.readObject().getEncoded("DER"));
			// Closed before the helper opens the same path for reading.
			objOut.close();
			addCadesSignatureFromHash(out + ".parted", out + ".parted2",
					arrHash, cert, privateKey, Provider, conf, addmark,
					countersignature, profile,SigningTime);
			File fout = new File(out);// In ecampase usare un file temporaneo e
			// spostare in alla fine
			File ftmp = new File(out + ".parted2");
			if (fout.exists())
				fout.delete();
			boolean copiato = ftmp.renameTo(fout);
			if (!copiato)
				throw new IOException("Unable to write file");
		} catch (Exception ex) {
			objOut.close();
			File ftmp = new File(out + ".parted");
			if (ftmp.exists())
				ftmp.delete();
			PellaVelLogger.get().error(null, ex);
			throw ex;
		} finally {
			objOut.close();
			File ftmp = new File(out + ".parted");
			if (ftmp.exists())
				ftmp.delete();
			ftmp = new File(out + ".parted2");
			if (ftmp.exists())
				ftmp.delete();
		}
	}

	public static void createCadesSignatureHash(String hash, String out,
			X509Certificate cert,
			PrivateKey privateKey, String Provider, ConfigParameter conf,
                        boolean addmark, boolean countersignature, String profile, String SigningTime)
			throws Exception {
		Provider prov = Security.getProvider(Provider);
		if (prov != null)
			createCadesSignatureHash(hash, out, cert, privateKey,
					prov, conf, addmark, countersignature, profile,SigningTime);
		else
			throw new ProviderException("Impossibile trovare il provider "
					+ Provider);
	}

	/**
	 * Wraps cert alone in a Collection CertStore created with the provider held in
	 * EpcStore.bc_prov.
	 */
	private static CertStore getCertStore(X509Certificate cert)
			throws GeneralSecurityException {
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		list.add(cert);
		return CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(list),
				EpcStore.bc_prov);
	}

	/**
	 * True when the node is a SEQUENCE whose first child is an object identifier equal to the
	 * PKCS#7 signed-data content type. A null node or any other shape gives false.
	 */
	private static boolean checkPKCS7TypeSignedData(BerObjectPointer objBerIn) {
		boolean blnReturn = false;
		if (objBerIn != null && objBerIn.getTagNo() == BerUtils.SEQUENCE) {
			BerObjectPointer objID = objBerIn.getChilds().get(0);
			if (objID.getTagNo() == BerUtils.OBJECT_IDENTIFIER
					&& objID.getObj() instanceof DERObjectIdentifier) {
				DERObjectIdentifier objID2 = (DERObjectIdentifier) objID
						.getObj();
				blnReturn = objID2.getId().equals("1.2.840.113549.1.7.2");
			}
		}
		return blnReturn;
	}
        
        /**
         * Same test as checkPKCS7TypeSignedData, but for the PKCS#7 enveloped-data content type.
         */
        private static boolean checkEnvelopData(BerObjectPointer objBerIn) {
		boolean blnReturn = false;
		if (objBerIn != null && objBerIn.getTagNo() == BerUtils.SEQUENCE) {
			BerObjectPointer objID = objBerIn.getChilds().get(0);
			if (objID.getTagNo() == BerUtils.OBJECT_IDENTIFIER
					&& objID.getObj() instanceof DERObjectIdentifier) {
				DERObjectIdentifier objID2 = (DERObjectIdentifier) objID
						.getObj();
				blnReturn = objID2.getId().equals("1.2.840.113549.1.7.3");
			}
		}
		return blnReturn;
	}

	/**
	 * Walks from the ContentInfo through its [0] to the SignedData sequence, then to the third
	 * element, the encapsulated content info, and from there through its [0] to the first child.
	 * When that child is an OCTET STRING, BerUtils.OctectString_DigestAndSave processes it with
	 * the given digest OID and output path, and callers treat the returned bytes as the content
	 * digest. Returns null when no content is embedded, as in a detached envelope. Throws
	 * FileFormatException when checkType is false or the envelope is not signed data.
	 */
	private static byte[] _extractDataFromCades(RandomAccessFile objIn,
			BerObjectPointer objBerIn, String out, boolean checkType,
			String digestalgo) throws FileNotFoundException, IOException,
			FileFormatException {
		byte[] arrReturn = null;
		if (checkType && checkPKCS7TypeSignedData(objBerIn)) {
			if (objBerIn != null && objBerIn.getChilds().size() > 1
					&& (objBerIn.getChilds().get(1)).isCont()) {
				BerObjectPointer cont = objBerIn.getChilds().get(1);
				if (cont.getChilds().size() > 0
						&& cont.getChilds().get(0).getChilds().size() > 2) {
					BerObjectPointer objSeq = cont.getChilds().get(0)
							.getChilds().get(2);
					if (objSeq.getTagNo() == BerUtils.SEQUENCE || objSeq.getTagNo() == BerUtils.SEQUENCE_OF) { // controllo
																				// se
																				// la
																				// seconda
																				// entità
																				// è
																				// una
																				// sequenza
						if (objSeq.getChilds().size() > 1
								&& objSeq.getChilds().get(1).getChilds().size() > 0) { // controllo
																						// se
																						// ho
																						// almeno
																						// un
																						// elemento
																						// nel
																						// nodo
																						// dati
							BerObjectPointer octect = objSeq.getChilds().get(1)
									.getChilds().get(0);
							// Only an OCTET STRING node is accepted; any other tag leaves the
							// result null.
							if (octect.getTagNo() == BerUtils.OCTET_STRING) {
								arrReturn = BerUtils.OctectString_DigestAndSave(
										objIn, octect, digestalgo, null, out);
							}
						}
					}
				}
			}
		} else
			throw new FileFormatException("Il formato del file non è valido");
		return arrReturn;
	}

        
        /**
         * Decrypts the content of an enveloped-data file with a content key supplied by the
         * caller. From the third element of the inner sequence it reads the algorithm OID and its
         * parameters, which must parse to an OCTET STRING. CryptoHelper.outputStream builds the
         * decrypting stream, and BerUtils.OctectString_DecryptAndSave writes the plaintext from
         * element 2. Throws FileFormatException when checkType is false or the type test fails.
         */
        public static byte[] _extractDataFromEnvelop(RandomAccessFile objIn,
			BerObjectPointer objBerIn, String out, boolean checkType,byte[] clearkey, Provider provider) throws FileNotFoundException, IOException,
			FileFormatException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] arrReturn = null;
		if (checkType && checkEnvelopData(objBerIn)) {
			if (objBerIn != null && objBerIn.getChilds().size() > 1
					&& (objBerIn.getChilds().get(1)).isCont()) {
				BerObjectPointer cont = objBerIn.getChilds().get(1);
				if (cont.getChilds().size() > 0
						&& cont.getChilds().get(0).getChilds().size() > 2) {
					BerObjectPointer objSeq = cont.getChilds().get(0)
							.getChilds().get(2);
					if (objSeq.getTagNo() == BerUtils.SEQUENCE || objSeq.getTagNo() == BerUtils.SEQUENCE_OF) { // controllo
																				// se
																				// la
																				// seconda
																				// entità
																				// è
																				// una
																				// sequenza
						
						
						String oid=objSeq.getChilds().get(1).getChilds().get(0).getObj().toString();
						// The parameter bytes are read back from the file and parsed; any value
						// that is not an OCTET STRING fails the cast two lines below.
						ASN1StreamParser objParser = new ASN1StreamParser(
								BerUtils.retriveBinary(objIn,objSeq.getChilds().get(1).getChilds().get(1)));
						ASN1Encodable d = objParser.readObject();
						byte []i=((DEROctetString)d.toASN1Primitive()).getOctets();
						OutputStream objStream=CryptoHelper.outputStream(out,clearkey, i,oid);
						arrReturn = BerUtils.OctectString_DecryptAndSave(
										objIn, objSeq.getChilds().get(2), objStream);
					}
				}
			}
		} else
			throw new FileFormatException("Il formato del file non è valido");
		return arrReturn;
	}
        
	/**
	 * Extracts the content of a signed envelope to out and returns the digest computed during
	 * extraction. With innerdata it keeps unwrapping: the extracted file is opened as a new
	 * envelope, its content goes to a temp file that replaces out, and this repeats. Every
	 * Throwable is logged and swallowed, so callers see only the return value. That value is null
	 * when the first layer fails; otherwise it is the digest of the last layer written to out.
	 */
	public static byte[] extractDataFromCades(String in, String out,
			boolean checkType, boolean calculatedigest, boolean innerdata)
			throws FileNotFoundException, IOException, FileFormatException {
                byte[] arrReturn = null;
                SecureOpen objOpen = null;
                try {
                    objOpen = BASE64Utils.openfile(in);
                    BerObjectPointer objBerIn = objOpen.getObjPointer();
                    arrReturn = _extractDataFromCades(objOpen.getObjFile(), objBerIn, out,
                                    checkType, "2.16.840.1.101.3.4.2.1");
                    File fout = new File(out);
                    if (innerdata) {
                        // A null digest means the last layer had no embedded content, so there is
                        // nothing more to unwrap.
                        while (arrReturn != null) {
                            // The previous layer's file and its temporary copy are released before
                            // out is reopened, since out is both the next input and the final
                            // target.
                            if (objOpen != null) {
                                if (objOpen.getObjFile() != null) {
                                    objOpen.getObjFile().close();
                                }
                                if (objOpen.getTmpname() != null) {
                                    new File(objOpen.getTmpname()).delete();
                                }

                            }
                            objOpen = null;
                            objOpen = BASE64Utils.openfile(out);
                            objBerIn = objOpen.getObjPointer();
                            // Each layer extracts into a fresh temp file, which replaces out only
                            // when that layer actually had content.
                            File tmp = File.createTempFile("TMP", ".bin");
                            arrReturn = _extractDataFromCades(objOpen.getObjFile(),
                                            objBerIn, tmp.getAbsolutePath(), checkType,
                                            "2.16.840.1.101.3.4.2.1");
                            objOpen.getObjFile().close();
                            if (arrReturn != null) {
                                    fout.delete();
                                    boolean copiato = tmp.renameTo(fout);
                                    if (!copiato)
                                                    throw new IOException("Unable to write file");
                            }
                        }
                    }

                } catch (Throwable ex) {
                    // When a further layer is not signed data, openfile or _extractDataFromCades
                    // throws and control arrives here. arrReturn still holds the previous layer's
                    // digest, and that value is returned.
                    logger.error(ex.getMessage(), ex);
                } finally {
                    // Releases whichever layer is open at exit; objOpen is null when reopening
                    // failed.
                    if (objOpen != null) {
                        if (objOpen.getObjFile() != null) {
                            objOpen.getObjFile().close();
                        }
                        if (objOpen.getTmpname() != null) {
                            new File(objOpen.getTmpname()).delete();
                        }

                    }
                }
		return arrReturn;
	}

	/**
	 * Builds a child Signer for each countersignature attribute among the unsigned attributes of
	 * in, and recurses into each child's own countersignatures. index is a running counter shared
	 * with scan_signerinfo: each countersignature takes the next value as its signer id, depth
	 * first, and the last value used is returned. A child is valid only if its signature over its
	 * signed attributes verifies with the certificate from find_cert, and its messageDigest equals
	 * the hash of the parent's signature value.
	 */
	private static int scan_countersignature(Signer in,
			EpcStore objRootStore, Date ControlData, List<X509Verify> lstCert, int index, ConfigParameter objConf, int sigerdeep) {
		Signer out = in;
		// These are the parent's signature octets, which a countersignature's messageDigest must
		// hash to.
		byte[] todigestcontrol = in.getInfo().getEncryptedDigest().getOctets();
		// Children sit one level below sigerdeep. Called with 0 for a top-level signer, the
		// children get depth 1 and their own children depth 2.
		int currentsignerdeep=sigerdeep+1;
		if (out.getInfo().getUnauthenticatedAttributes() != null) {
			ASN1Encodable objEnc;
			ASN1Primitive objDer;

			for (int j = 0; j < out.getInfo()
					.getUnauthenticatedAttributes().size(); j++) {
				objEnc = out.getInfo().getUnauthenticatedAttributes()
						.getObjectAt(j);
				objDer = objEnc.toASN1Primitive();
				if (objDer instanceof ASN1Sequence) {
					ASN1Sequence objSeq = (ASN1Sequence) objDer;
					/* Secondo Layer */
					DERObjectIdentifier objID = (DERObjectIdentifier) objSeq
							.getObjectAt(0).toASN1Primitive();
					// Any countersignature marks the parent with invalid_bes_attribute. Only the
					// first element of the attribute's value set is parsed as a SignerInfo.
					if (objID.getId().equals(CMSAttributes.counterSignature.getId())) {
						in.setInvalid_bes_attribute(true);
						// Numbering example: a parent with id 0 and two countersignatures, the
						// first of which has one of its own, gives ids 1, 2 (the nested one) and
						// 3, and the method returns 3.
						index++;
                                                SignerInfo objInfo=null;
                                                objInfo=new SignerInfo((DERSequence) ((DERSet)objSeq
                                                        .getObjectAt(1).toASN1Primitive()).getObjectAt(0).toASN1Primitive());
						Signer objChild = new Signer();
						objChild.setSignerdeep(currentsignerdeep);
						objChild.setInfo(objInfo);
						objChild.setCountersig(true);
						objChild.setSigner_id(index);
						objChild = find_cert(objChild, lstCert);
						objChild.setVerdate(ControlData);
						// cerco e verifico ess attribute
						SigningCertificateV2 ess_cert = null;
						SigningCertificate ess_certV1 = null;
						// These are the expected SHA-256 (v2) and SHA-1 (v1) hashes of the matched
						// certificate, compared below with the hashes found in the signed
						// attributes.
						try {
							ess_cert = createSSv2(objChild
									.getCert().getCert());
							ess_certV1 = createSSv1(objChild
									.getCert().getCert());
						} catch (CertificateException ex) {

						}
						objChild.setDigestalgo(objInfo
								.getDigestAlgorithm().getObjectId()
								.toString());
						objChild.setEncryptionalgo(objInfo
								.getDigestEncryptionAlgorithm()
								.getObjectId().toString());
						boolean verify = true;
						boolean findmessagedigest = false;
						try {
							Signature objSign;
							String strEncryptAlg = objInfo
									.getDigestEncryptionAlgorithm()
									.getObjectId().getId();
							// A digest-encryption OID equal to plain RSA is combined with the
							// digest algorithm to name a JCA algorithm. The SHA-256 digest OID
							// gives SHA256WithRSAEncryption, and any other digest gives "<digest
							// OID>with<RSA OID>". Other encryption OIDs reach
							// Signature.getInstance unchanged.
							if (strEncryptAlg
									.equals("1.2.840.113549.1.1.1")) {
								if (objInfo.getDigestAlgorithm()
										.getObjectId().getId()
										.equals("2.16.840.1.101.3.4.2.1"))
									strEncryptAlg = "SHA256WithRSAEncryption";
								else
									strEncryptAlg = objInfo
											.getDigestAlgorithm()
											.getObjectId().getId()
											+ "with" + strEncryptAlg;
							}
							objSign = Signature.getInstance(strEncryptAlg,
									EpcStore.bc_prov);
							objSign.initVerify(objChild.getCert()
									.getCert().getPublicKey());
							// The verifier is fed the encoded signed-attribute set. A
							// countersignature without signed attributes fails here and is
							// reported invalid through the catch.
							objSign.update(objInfo
									.getAuthenticatedAttributes()
									.getEncoded());
							if (!objSign.verify(objInfo
									.getEncryptedDigest().getOctets()))
								verify = false;
							// verifico attributi firmati
							for (int d = 0; d < objInfo
									.getAuthenticatedAttributes().size(); d++) {
								objChild.setHaveSignedAttribute(true);
								ASN1Encodable objEnc3 = objInfo
										.getAuthenticatedAttributes()
										.getObjectAt(d);
								ASN1Primitive objDer2 = objEnc3
										.toASN1Primitive();
								if (objDer2 instanceof ASN1Sequence) {
									DERSequence objSeq2 = (DERSequence) objDer2;
									/* Secondo Layer */
									DERObjectIdentifier objID2 = (DERObjectIdentifier) objSeq2
											.getObjectAt(0)
											.toASN1Primitive();
									ASN1Primitive obj2 = objSeq2
											.getObjectAt(1)
											.toASN1Primitive();
									// ESS v2 check: only the first ESSCertIDv2 hash in the
									// attribute is compared with the SHA-256 of the matched
									// certificate.
									if (objID2
											.getId()
											.equals("1.2.840.113549.1.9.16.2.47")) {
										logger.info("SSV2");
										objChild.setHaveEssv2Att(true);
										objChild.setHaveEssAtt(true);
										// trovo l'id del certificato
										byte[] h_1 = ess_cert.getCerts()[0]
												.getCertHash();
										SigningCertificateV2 ess_cert_trovato = SigningCertificateV2
												.getInstance(((DERSet) obj2)
														.getObjectAt(0));
										byte[] h_2 = ess_cert_trovato
												.getCerts()[0]
												.getCertHash();
										if (Arrays.equals(h_1, h_2))
											objChild.setValidEssAtt(true);
										else
											objChild.setValidEssAtt(false);
										logger.info("SSV2 fine");
									}
									// verificare ssv1
									if (objID2
											.getId()
											.equals("1.2.840.113549.1.9.16.2.12")) {
										logger.info("SSV1");
										objChild.setHaveEssv2Att(false);
										objChild.setHaveEssAtt(true);
										byte[] h_1 = ess_certV1.getCerts()[0]
												.getCertHash();
										SigningCertificate ess_cert_trovato = SigningCertificate
												.getInstance(((DERSet) obj2)
														.getObjectAt(0));
										byte[] h_2 = ess_cert_trovato
												.getCerts()[0]
												.getCertHash();
										if (Arrays.equals(h_1, h_2))
											objChild.setValidEssAtt(true);
										else
											objChild.setValidEssAtt(false);
										logger.info("SSV1 fine");

									}
									if (objID2
											.getId()
											.equals(CMSAttributes.messageDigest.getId())) {
										System.out.println("MESSAGE DIGEST");
										objChild.setMessageDigestAtt(true);
										findmessagedigest = true;
										byte[] hash = null;
										Digest objDigest = null;
										// The countersignature's digest algorithm selects SHA-256
										// or SHA-1 for this check. Any other algorithm throws,
										// which makes the child invalid through the catch.
										if (objChild
												.getInfo()
												.getDigestAlgorithm()
												.getObjectId()
												.getId()
												.equals(TSPAlgorithms.SHA256
														.getId())) // caso
																	// controfirma
											objDigest = new SHA256Digest();
										else if (objChild
												.getInfo()
												.getDigestAlgorithm()
												.getObjectId()
												.getId()
												.equals(TSPAlgorithms.SHA1
														.getId())) // caso
																	// controfirma
											objDigest = new SHA1Digest();
										else
											// errore: algoritmo non riconosciuto
											throw new NoSuchAlgorithmException(
													"Algoritmo non riconosciuto per l'impronta");
										hash = new byte[objDigest
												.getDigestSize()];
										objDigest.update(todigestcontrol, 0, todigestcontrol.length);
										objDigest
												.doFinal(hash, 0);
										// The comparison is made only when the value is an OCTET
										// STRING; a value of another type leaves verify unchanged.
										if (((DERSet) obj2)
												.getObjectAt(0) instanceof DEROctetString) {
											DEROctetString obj3 = (DEROctetString) ((DERSet) obj2)
													.getObjectAt(0);
											if (!Arrays.equals(hash, obj3
													.getOctets()))
												verify = false;
										}
									}
									if (objID2
											.getId()
											.equals(CMSAttributes.signingTime.getId())) {
										// A signingTime attribute marks the child with
										// invalid_bes_attribute. A second signingTime, or a value
										// that is neither UTCTime nor GeneralizedTime, also sets
										// duplicated_signingtime and invalid_format.
										objChild.setInvalid_bes_attribute(true);
										System.out.println("");
										logger.info("Signing Time:" + obj2);
										Date signitime = null;
										if (obj2 instanceof DERSet) {
											ASN1Primitive time = (ASN1Primitive) ((DERSet) obj2)
													.getObjectAt(0);
											if (time instanceof ASN1UTCTime) {
												signitime = ((ASN1UTCTime) time)
														.getDate();
											} else if (time instanceof ASN1GeneralizedTime) {
												signitime = ((ASN1GeneralizedTime) time)
														.getDate();
											}
										}
										if (signitime != null) {
											if (objChild.getSigningTime() != null) { //
																				// Duplicato
																				// attributo
																				// signingTime
												objChild.setDuplicated_signingtime(true);
												objChild.setInvalid_format(true);
											} else {
												objChild.setSigningTime(signitime);

											}
										} else {
											objChild.setDuplicated_signingtime(true);
											objChild.setInvalid_format(true);
										}
									}
									// Any of these five attribute OIDs among the signed attributes
									// also sets invalid_bes_attribute.
									if (objID2
											.getId()
											.equals("1.2.840.113549.1.9.16.2.10")
											|| objID2
													.getId()
													.equals("1.2.840.113549.1.9.16.2.7")
											|| objID2
													.getId()
													.equals("1.2.840.113549.1.9.16.2.16")
											|| objID2
													.getId()
													.equals("1.2.840.113549.1.9.16.2.17")
											|| objID2
													.getId()
													.equals("1.2.840.113549.1.9.16.2.5"))
										objChild.setInvalid_bes_attribute(true);

								}
							}
							if (objInfo
									.getUnauthenticatedAttributes() != null) {
								for (int d = 0; d < objInfo
										.getUnauthenticatedAttributes()
										.size(); d++) {
									ASN1Encodable objEnc3 = objInfo
											.getUnauthenticatedAttributes()
											.getObjectAt(d);
									ASN1Primitive objDer2 = objEnc3
											.toASN1Primitive();
									if (objDer2 instanceof ASN1Sequence) {
										ASN1Sequence objSeq2 = (ASN1Sequence) objDer2;
										/* Secondo Layer */
										DERObjectIdentifier objID2 = (DERObjectIdentifier) objSeq2
												.getObjectAt(0)
												.toASN1Primitive();
										ASN1Primitive obj2 = objSeq2
												.getObjectAt(1)
												.toASN1Primitive();
										// A time-stamp on the countersignature is checked by
										// TSAUtil.verifyMark against the hash of this
										// countersignature's signature value. SHA-256 or SHA-1 is
										// chosen from the token's message-imprint algorithm. The
										// stamp's signer is placed one level below the child.
										if (objID2
												.getId()
												.equals("1.2.840.113549.1.9.16.2.14")) {
											System.out
													.println("Mark Attribute");
											if (((ASN1Set) obj2)
													.getObjectAt(0) instanceof ASN1Sequence) {
												ASN1Sequence obj3 = (ASN1Sequence) ((ASN1Set) obj2)
														.getObjectAt(0);
												TimeStampToken objToken = new TimeStampToken(
														new CMSSignedData(obj3
																.getEncoded()));
												byte[] hash = null;
												Digest objDigest = null;
												String impalgo = objToken
														.getTimeStampInfo()
														.getMessageImprintAlgOID()
														.toString();
												if (objToken
														.getTimeStampInfo()
														.getMessageImprintAlgOID()
														.getId()
														.equals(TSPAlgorithms.SHA256
																.getId()))
													objDigest = new SHA256Digest();
												else if (objToken
														.getTimeStampInfo()
														.getMessageImprintAlgOID()
														.getId()
														.equals(TSPAlgorithms.SHA1
																.getId()))
													objDigest = new SHA1Digest();
												else
													// errore: algoritmo non
													// riconosciuto
													throw new NoSuchAlgorithmException(
															"Algoritmo non riconosciuto per l'impronta");
												hash = new byte[objDigest
														.getDigestSize()];
												objDigest.update(objInfo
														.getEncryptedDigest()
														.getOctets(),
														0, objInfo
																.getEncryptedDigest()
																.getOctets().length);
												objDigest
														.doFinal(hash, 0);
												MarkVerify objVerify = TSAUtil
														.verifyMark(objToken,
																hash, objConf,
																objRootStore,
																ControlData,
																impalgo);
												objVerify.getSigner().setSignerdeep( currentsignerdeep+1);
                                                objChild.getMark()
														.add(objVerify);
											}
										}
									// Attribute types that belong among signed attributes set
									// invalid_format when they appear unsigned.
									if (objID2
											.getId()
											.equals(CMSAttributes.messageDigest.getId())
											|| objID2.getId()
													.equals(CMSAttributes.signingTime
															.getId())
											|| objID2.getId()
													.equals(CMSAttributes.contentType
															.getId())
											|| objID2.getId()
													.equals("1.2.840.113549.1.9.16.2.47")
											|| objID2.getId()
													.equals("1.2.840.113549.1.9.16.2.12")
											|| objID2.getId()
													.equals("1.2.840.113549.1.9.16.2.10"))
										objChild.setInvalid_format(true);
									}
								}
							}
						} catch (Exception ex) {
							PellaVelLogger.get().error(null, ex);
							verify = false;
						}
						// A countersignature without a messageDigest attribute is never valid.
						if (!findmessagedigest)
							verify = false;
						objChild
								.setValidsignature(verify);
						Digest digest = new SHA256Digest();
						digest.reset();
						digest.update(objInfo.getEncryptedDigest()
								.getOctets(), 0, objInfo
								.getEncryptedDigest().getOctets().length);
						byte[] countersigaturedigest = new byte[digest.getDigestSize()];
						digest.doFinal(countersigaturedigest, 0);
						// The recursion runs before the child is attached: the child's own
						// countersignatures take the next ids, and index carries the last id back.
						index=scan_countersignature(objChild, objRootStore,
								ControlData, lstCert, index, objConf, currentsignerdeep);
						out.getCountersigner().add(objChild);
					}
				} else {
					System.out.println("Attributo iniziante con altro");
				}

			}
		}
		return index;
	}

	/**
	 * Returns the SignedData certificates node, which is the first [0] context-tagged child at
	 * position 2 or later. Returns null when there is no such field or the third element is not a
	 * SEQUENCE.
	 */
	private static BerObjectPointer certsPointer(BerObjectPointer objBerIn)
			throws IOException, CertificateException {
		BerObjectPointer objReturn = null;
		X509Certificate objCert = null;
		if (objBerIn.getChilds().size() > 1
				&& (objBerIn.getChilds().get(1)).isCont()) {
			BerObjectPointer cont = objBerIn.getChilds().get(1);
			if (cont.getChilds().size() > 0
					&& cont.getChilds().get(0).getChilds().size() > 2
					&& cont.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE) { // controllo
																						// se
																						// la
																						// seconda
																						// entità
																						// è
																						// una
																						// sequenza
				BerObjectPointer objSeq = cont.getChilds().get(0)
						.getChilds().get(2);
				boolean trovato = false;
				BerObjectPointer objNptr = null;
				for (int i = 2; i < cont.getChilds().get(0)
						.getChilds().size(); i++) {
					objNptr = cont.getChilds().get(0)
							.getChilds().get(i);
					if (objNptr.isCont() && objNptr.getContindex() == 0) {
						trovato = true;
						break;
					}
				}
				if (trovato)
					objReturn = objNptr;
			}
		}
		return objReturn;
	}

	/**
	 * Parses each child of the certificates node into an X509Certificate. With verifycert, each
	 * certificate goes through X509Utils.verifyX509 against objRootStore at ControlData; otherwise
	 * it is only wrapped with that date. Children that do not decode to a DERSequence are skipped.
	 * An envelope without a certificates field gives an empty list.
	 */
	private static List<X509Verify> scanCert(RandomAccessFile objIn,
			BerObjectPointer objBerIn, EpcStore objRootStore,
			Date ControlData, ConfigParameter objConf, boolean verifycert)
			throws IOException, CertificateException {
		List<X509Verify> lstReturn = new ArrayList<X509Verify>();
		X509Certificate objCert = null;
		if (objBerIn.getChilds().size() > 1
				&& (objBerIn.getChilds().get(1)).isCont()) {
			BerObjectPointer cont = objBerIn.getChilds().get(1);
			if (cont.getChilds().size() > 0
					&& cont.getChilds().get(0).getChilds().size() > 2
					&& cont.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE) { // controllo
																						// se
																						// la
																						// seconda
																						// entità
																						// è
																						// una
																						// sequenza
				BerObjectPointer objSeq = cont.getChilds().get(0)
						.getChilds().get(2);
				boolean trovato = false;
				BerObjectPointer objNptr = null;
				for (int i = 2; i < cont.getChilds().get(0)
						.getChilds().size(); i++) {
					objNptr = cont.getChilds().get(0)
							.getChilds().get(i);
					if (objNptr.isCont() && objNptr.getContindex() == 0) {
						trovato = true;
						break;
					}
				}
				if (trovato) {
					ASN1StreamParser objStream;
					ASN1Encodable objDer;
					ASN1Primitive obj;
					for (BerObjectPointer objSeqCER : objNptr.getChilds()) {
						objStream = new ASN1StreamParser(BerUtils.ExtractBin(
								objIn, objSeqCER));
						objDer = objStream.readObject();
						obj = objDer.toASN1Primitive();
						if (obj instanceof DERSequence) {
							objCert = (X509Certificate) EpcStore
									.getCf()
									.generateCertificate(
											new ByteArrayInputStream(
													obj.getEncoded("DER")));
							if (verifycert)
								lstReturn.add(X509Utils.verifyX509(
										objCert, ControlData, objRootStore, objConf, false));
							else
								lstReturn.add(new X509Verify(objCert,
										ControlData));
							System.out.println("CN:" + objCert.getSubjectDN());
						}
					}
				}
                                
                                return lstReturn;
			}
		}
		return lstReturn;
	}

	/**
	 * Gives objSigner the first listed certificate whose serial equals the SID serial, and whose
	 * issuer DN, cut at its first "CN=" and at its first "O=", starts with the SID issuer's CN and
	 * O values. Example: a SID with issuer CN=Test CA, O=Org and serial 5 matches serial 5 with
	 * issuer "CN=Test CA, O=Org, C=IT". A CN or O missing from the SID issuer is empty and matches
	 * anything. The SID must hold an IssuerAndSerialNumber. With no match, no certificate is set
	 * here.
	 */
	private static Signer find_cert(Signer objSigner, List<X509Verify> lstCert) {
		for (X509Verify objCert : lstCert) {
			// trovo il certificato di firma
			ASN1Encodable denc = objSigner.getInfo().getSID().getId();
			IssuerAndSerialNumber o = new IssuerAndSerialNumber(
					(ASN1Sequence) denc.toASN1Primitive());
			BigInteger objSerial2 = o.getSerialNumber().getValue();
			String siName1 = "";
			if (o.getName().getRDNs(
					new ASN1ObjectIdentifier(X509Principal.CN.getId())).length > 0)
				siName1 = o
						.getName()
						.getRDNs(
								new ASN1ObjectIdentifier(X509Principal.CN.getId()))[0]
						.getFirst().getValue().toString();
			String siName2 = "";
			if (o.getName().getRDNs(
					new ASN1ObjectIdentifier(X509Principal.O.getId())).length > 0)
				siName2 = o
						.getName()
						.getRDNs(
								new ASN1ObjectIdentifier(X509Principal.O.getId()))[0]
						.getFirst().getValue().toString();
			BigInteger objSerial = objCert.getCert().getSerialNumber();
			String issuerDN1 = objCert.getCert()
					.getIssuerX500Principal()
					.getName("RFC1779");
			String issuer1 = "";
			String issuer2 = "";
			if (issuerDN1.indexOf("CN=") != -1)
				issuer1 = issuerDN1.substring(issuerDN1.indexOf("CN=") + 3);
			if (issuerDN1.indexOf("O=") != -1)
				issuer2 = issuerDN1.substring(issuerDN1.indexOf("O=") + 2);
			if (objSerial2.equals(objSerial) && issuer1.startsWith(siName1) && issuer2.startsWith(siName2)) {
				objSigner.setCert(objCert);
				break;
			}
		}
		return objSigner;
	}
        
	/**
	 * Maps each byte to the char with the same unsigned value, so 0x41 becomes 'A' and 0xE9
	 * becomes U+00E9; no charset decoding takes place.
	 */
	private static String getStringTime(byte[] bytes) {
		char[] dateC = new char[bytes.length];
		for (int i = 0; i != dateC.length; i++) {
			dateC[i] = (char) (bytes[i] & 0xff);
		}
		return new String(dateC);
	}

	/**
	 * Builds and verifies a Signer for each SignerInfo in the signerInfos SET. With signed
	 * attributes, the signature covers their encoding, and a messageDigest attribute is required
	 * and compared with the content digest for that SignerInfo's digest algorithm. Without signed
	 * attributes, the signature is checked directly over the whole content read from objInput. Ids
	 * follow z in the depth-first order that SignerInfoPointerFromSigner uses when it looks a
	 * signer up.
	 */
	private static List<Signer> scan_signerinfo(RandomAccessFile objIn,
			BerObjectPointer objBerIn, EpcStore objRootStore,
			Date ControlData, List<X509Verify> lstCert, byte[] sha256digest, RandomAccessFile objInput, ConfigParameter objConf, int sigerdeep)
			throws FileNotFoundException, IOException {
		List<Signer> lstReturn = new ArrayList<Signer>();
                // Content digests keyed by digest OID. The SHA-256 entry comes from the caller;
                // SHA-1 is computed from objInput on first need and cached for later signers. A
                // null sha256digest, as after extracting a detached envelope, makes every SHA-256
                // messageDigest comparison fail.
                HashMap<String,byte[]> digests=new HashMap<String,byte[]>();
                digests.put(TSPAlgorithms.SHA256.getId(), sha256digest);
		// Callers pass -1, so top-level signers are at depth 0 and their time stamps at depth 1.
		int currentsignerdeep=sigerdeep+1;
		if (objBerIn.getChilds().size() > 1
				&& (objBerIn.getChilds().get(1)).isCont()) {
			BerObjectPointer cont = objBerIn.getChilds().get(1);
			if (cont.getChilds().size() > 0
					&& cont.getChilds().get(0).getChilds().size() > 2
					&& cont.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE) { // controllo
																						// se
																						// la
																						// seconda
																						// entità
																						// è
																						// una
																						// sequenza
				boolean trovato = false;
				BerObjectPointer objNptr = null;
				for (int i = 2; i < cont.getChilds().get(0)
						.getChilds().size(); i++) {
					objNptr = cont.getChilds().get(0)
							.getChilds().get(i);
					// The signerInfos SET is the first SET at position 2 or later that is not
					// context-tagged; position 1 holds the digestAlgorithms SET and is skipped.
					if (!objNptr.isCont() && objNptr.getTagNo() == BerUtils.SET) {
						trovato = true;
						break;
					}
				}
				if (trovato) {
					int z=0;
					for (BerObjectPointer objSeqSI : objNptr.getChilds()) {
						SignerInfo objInfo = null;
						// Each SignerInfo is decoded from its own bytes read from the file.
						ASN1InputStream objStream2=new ASN1InputStream(BerUtils.ExtractBin(objIn,objSeqSI));
						objInfo=SignerInfo.getInstance(objStream2.readObject()); 
						Signer objSigner = new Signer();
						objSigner.setSignType("Busta Cades");
						objSigner.setSigner_id(z);
						objSigner.setInfo(objInfo);
						objSigner = find_cert(objSigner, lstCert);
						objSigner.setVerdate(ControlData);
						System.out.println("Digest Algorithm"
								+ objInfo.getDigestAlgorithm()
										.getObjectId().toString());
						System.out
								.println("Encryption Algorithm"
										+ objInfo
												.getDigestEncryptionAlgorithm()
												.getObjectId().toString());
						objSigner.setDigestalgo(objInfo
								.getDigestAlgorithm().getObjectId()
								.toString());
						objSigner.setEncryptionalgo(objInfo
								.getDigestEncryptionAlgorithm()
								.getObjectId().toString());
						boolean verify = true;
						boolean findmessagedigest = false;
						boolean authattr=false;
						try {
							Signature objSign;
							String strEncryptAlg = objInfo
									.getDigestEncryptionAlgorithm()
									.getObjectId().getId();
							if (strEncryptAlg
									.equals("1.2.840.113549.1.1.1")) {
								if (objInfo.getDigestAlgorithm()
										.getObjectId().getId()
										.equals("2.16.840.1.101.3.4.2.1"))
									strEncryptAlg = "SHA256WithRSAEncryption";
								else
									strEncryptAlg = objInfo
											.getDigestAlgorithm()
											.getObjectId().getId()
											+ "with" + strEncryptAlg;
							}
							objSign = Signature.getInstance(strEncryptAlg,
									EpcStore.bc_prov);
							// This line needs the certificate chosen by find_cert. Any exception
							// from here to the end of the try is caught below and marks the signer
							// invalid.
							objSign.initVerify(objSigner.getCert()
									.getCert().getPublicKey());
							if (objInfo
									.getAuthenticatedAttributes() != null) {
                                                                authattr=true;
								objSign
										.update(objInfo
												.getAuthenticatedAttributes()
												.getEncoded());
							} else {
								// With no signed attributes, the content file is rewound and
								// streamed through the verifier.
								objInput.seek(0);
								byte[] buff = new byte[64000];
								int letti = objInput.read(buff);
								while (letti != -1) {
									objSign.update(buff, 0, letti);
									letti = objInput.read(buff);
								}
							}

							if (!objSign.verify(objInfo
									.getEncryptedDigest().getOctets())) {
								verify = false;
							}
							if (objInfo.getAuthenticatedAttributes() != null) {
								objSigner								.setHaveSignedAttribute(true);
								for (int j = 0; j < objInfo
										.getAuthenticatedAttributes()
										.size(); j++) {
									ASN1Encodable objEnc = objInfo
											.getAuthenticatedAttributes()
											.getObjectAt(j);
									ASN1Primitive objDer2 = objEnc.toASN1Primitive();
									if (objDer2 instanceof ASN1Sequence) {
										DERSequence objSeq2 = (DERSequence) objDer2;
										/* Secondo Layer */
										DERObjectIdentifier objID = (DERObjectIdentifier) objSeq2
												.getObjectAt(0)
												.toASN1Primitive();
										ASN1Primitive obj2 = objSeq2
												.getObjectAt(1)
												.toASN1Primitive();
										// ess attributes
										if (objID
												.getId()
												.equals("1.2.840.113549.1.9.16.2.47")) {
											// cerco il certificato firmato
											SigningCertificateV2 ess_cert = null;
											try {
												ess_cert = createSSv2(objSigner
														.getCert().getCert());
											} catch (CertificateException ex) {

											}
											logger.info("SSV2");
											objSigner
													.setHaveEssv2Att(true);
											objSigner
													.setHaveEssAtt(true);
											// trovo l'id del certificato
											byte[] h_1 = ess_cert
													.getCerts()[0]
													.getCertHash();
											SigningCertificateV2 ess_cert_trovato = SigningCertificateV2
													.getInstance(((DERSet) obj2)
															.getObjectAt(0));
											byte[] h_2 = ess_cert_trovato
													.getCerts()[0]
													.getCertHash();
											if (Arrays.equals(h_1, h_2))
												objSigner
														.setValidEssAtt(true);
											else
												objSigner
														.setValidEssAtt(false);
											logger.info("SSV2 fine");
										}
										// verificare ssv1
										if (objID
												.getId()
												.equals("1.2.840.113549.1.9.16.2.12")) {
											// cerco il certificato firmato
											logger.info("SSV1");
											SigningCertificate ess_cert = null;
											try {
												ess_cert = createSSv1(objSigner
														.getCert().getCert());
											} catch (CertificateException ex) {

											}
											objSigner
													.setHaveEssv2Att(false);
											objSigner
													.setHaveEssAtt(true);
											// trovo l'id del certificato
											byte[] h_1 = ess_cert
													.getCerts()[0]
													.getCertHash();
											SigningCertificate ess_cert_trovato = SigningCertificate
													.getInstance(((DERSet) obj2)
															.getObjectAt(0));
											byte[] h_2 = ess_cert_trovato
													.getCerts()[0]
													.getCertHash();
											if (Arrays.equals(h_1, h_2))
												objSigner
														.setValidEssAtt(true);
											else
												objSigner
														.setValidEssAtt(false);
											logger.info("SSV1 fine");

										}
										// Only the presence of contentType is recorded; its value
										// is not checked.
										if (objID
												.getId()
												.equals(CMSAttributes.contentType
														.getId()))        objSigner.setContenteTypeAtt(true);
										if (objID
												.getId()
												.equals(CMSAttributes.messageDigest
														.getId())) {
											System.out
													.println("MESSAGE DIGEST");
											objSigner
													.setMessageDigestAtt(true);
											findmessagedigest = true;
											// messageDigest
											if (((DERSet) obj2)
													.getObjectAt(0) instanceof DEROctetString) {
												DEROctetString obj3 = (DEROctetString) ((DERSet) obj2)
														.getObjectAt(0);
                                                                                                // Example: a SHA-256 signer takes the supplied
                                                                                                // digest at once. A SHA-1 signer triggers one pass
                                                                                                // over objInput, and that hash is reused by any
                                                                                                // later SHA-1 signer. For any other algorithm
                                                                                                // verifydigest stays null and the comparison fails.
                                                                                                byte [] verifydigest=digests.get(objInfo.getDigestAlgorithm()
										.getObjectId().getId());
                                                                                                if (verifydigest==null) {
													byte[] hash = null;
													Digest objDigest = null;
													if (objInfo.getDigestAlgorithm()
														.getObjectId().getId().equals(TSPAlgorithms.SHA1.getId())) {
														byte[] buff = new byte[64000];
														objDigest = new SHA1Digest();
														hash = new byte[objDigest
																		.getDigestSize()];
														objInput.seek(0);
														int letti = objInput.read(buff);
														while (letti != -1) {
															objDigest.update(buff, 0, letti);
															letti = objInput.read(buff);
														}
														objDigest.doFinal(hash, 0);
                                                                                                                digests.put(TSPAlgorithms.SHA1.getId(), hash);
                                                                                                                verifydigest=hash;
                                                                                                        } 
												}         
												if (!Arrays.equals(verifydigest, obj3
														.getOctets()))
													verify = false;
											}
										}
										// signingTime is handled as for countersignatures: its
										// presence sets invalid_bes_attribute, and a second
										// occurrence or an unreadable value sets
										// duplicated_signingtime and invalid_format.
										if (objID
												.getId()
												.equals(CMSAttributes.signingTime
														.getId())) {
											System.out
													.println("");
											objSigner.setInvalid_bes_attribute(true);
											logger.info("Signing Time:" + obj2);
											Date signitime = null;
											if (obj2 instanceof DERSet) {
												ASN1Primitive time = (ASN1Primitive) ((DERSet) obj2)
														.getObjectAt(0);
												if (time instanceof ASN1UTCTime)
													signitime = ((ASN1UTCTime) time).getDate();
												else
													if (time instanceof ASN1GeneralizedTime) signitime = ((ASN1GeneralizedTime) time).getDate();
											}
											if (signitime != null) {
												if (objSigner.getSigningTime() != null) { 
													objSigner.setDuplicated_signingtime(true);
													objSigner.setInvalid_format(true);
												} else {
													objSigner.setSigningTime(signitime);

												}
											} else {
												objSigner
														.setDuplicated_signingtime(true);
												objSigner
														.setInvalid_format(true);
											}

										}
									}

								}
							}
							if (objInfo.getUnauthenticatedAttributes() != null) {
								for (int j = 0; j < objInfo
										.getUnauthenticatedAttributes()
										.size(); j++) {
									ASN1Encodable objEnc = objInfo
											.getUnauthenticatedAttributes()
											.getObjectAt(j);
									ASN1Primitive objDer2 = objEnc.toASN1Primitive();
									if (objDer2 instanceof ASN1Sequence) {
										ASN1Sequence objSeq2 = (ASN1Sequence) objDer2;
										/* Secondo Layer */
										DERObjectIdentifier objID = (DERObjectIdentifier) objSeq2
												.getObjectAt(0)
												.toASN1Primitive();
										ASN1Primitive obj2 = objSeq2
												.getObjectAt(1)
												.toASN1Primitive();
										// The time-stamp token is checked against the hash of this
										// SignerInfo's signature value, the same octets that
										// addCadesSignature and addMarkToSignature send for
										// stamping. The token's signer is placed one level below
										// this signer.
										if (objID
												.getId()
												.equals("1.2.840.113549.1.9.16.2.14")) {
											System.out
													.println("Mark Attribute");
											if (((ASN1Set) obj2)
													.getObjectAt(0) instanceof ASN1Sequence) {
												ASN1Sequence obj3 = (ASN1Sequence) ((ASN1Set) obj2)
														.getObjectAt(0);
												TimeStampToken objToken = new TimeStampToken(
														new CMSSignedData(obj3
																.getEncoded()));
												byte[] hash = null;
												Digest objDigest = null;
												String impalgo = objToken
														.getTimeStampInfo()
														.getMessageImprintAlgOID()
														.toString();
												if (objToken
														.getTimeStampInfo()
														.getMessageImprintAlgOID()
														.getId()
														.equals(TSPAlgorithms.SHA256
																.getId()))
													objDigest = new SHA256Digest();
												else if (objToken
														.getTimeStampInfo()
														.getMessageImprintAlgOID()
														.getId()
														.equals(TSPAlgorithms.SHA1
																.getId()))
													objDigest = new SHA1Digest();
												else
													// errore: algoritmo non
													// riconosciuto
													throw new NoSuchAlgorithmException(
															"Algoritmo non riconosciuto per l'impronta");
												hash = new byte[objDigest
														.getDigestSize()];
												objDigest.update(objInfo
														.getEncryptedDigest()
														.getOctets(),
														0, objInfo
																.getEncryptedDigest()
																.getOctets().length);
												objDigest
														.doFinal(hash, 0);
												MarkVerify objVerify = TSAUtil
														.verifyMark(objToken,
																hash, objConf,
																objRootStore,
																ControlData,
																impalgo);
                                                                                                objVerify.getSigner().setSignerdeep(currentsignerdeep+1);
												objVerify.getSigner().setSignType("Busta Cades");
                                                                                                objSigner.getMark()
														.add(objVerify);
											}
										}
										// Signed-only attribute types found among the unsigned
										// attributes set invalid_format.
										if (objID.getId().equals(CMSAttributes.messageDigest.getId()) 
                                                                                ||
                                                                                objID.getId().equals(CMSAttributes.signingTime.getId())
                                                                                ||
                                                                                objID.getId().equals(CMSAttributes.contentType.getId())
                                                                                ||
                                                                                objID.getId().equals("1.2.840.113549.1.9.16.2.47")
                                                                                ||
                                                                                objID.getId().equals("1.2.840.113549.1.9.16.2.12")
                                                                            ) objSigner.setInvalid_format(true);
									}
								}
							}
						} catch (Exception ex) {
                                                        // Any failure, such as an unknown algorithm or a
                                                        // missing certificate, is logged at info level and
                                                        // makes this signer invalid rather than stopping the
                                                        // scan.
                                                        PellaVelLogger.get().info("Verfica SI non superata:"+ex.getMessage());
							verify = false;
						}
						// A missing messageDigest fails only signers that have signed attributes.
						if (!findmessagedigest && authattr) verify = false;
						objSigner.setValidsignature(verify);
						// Countersignature ids continue from z; z is then advanced so the next
						// top-level signer takes the following id.
						z=scan_countersignature(objSigner, objRootStore,
								ControlData, lstCert, z, objConf, currentsignerdeep);
						lstReturn.add(objSigner);
						z++;
					}
                                        
                                    return lstReturn;    
				}
			}
		}
		return lstReturn;
	}

	/**
	 * Verifies an envelope that embeds its content. The content is extracted, with its SHA-256, to
	 * out, or to a temp file deleted at the end when out is null. The embedded certificates are
	 * validated against objRootStore at ControlData, and every SignerInfo is then checked against
	 * the extracted file. The finally block closes files and removes temporary copies, and
	 * exceptions propagate to the caller.
	 */
	public static SignatureVerify verifySignature(String in, String out,
			 EpcStore objRootStore, Date ControlData, ConfigParameter objConf)
			throws FileNotFoundException, IOException, FileFormatException,
			CertificateException {
		SignatureVerify objVerify = new SignatureVerify();
		File objOut = null;
		SecureOpen objOpen = null;
		RandomAccessFile objOut2 = null;
		try {
			objOpen = BASE64Utils.openfile(in);
			RandomAccessFile objIn = objOpen.getObjFile();
			BerObjectPointer objBerIn = objOpen.getObjPointer();
			if (out == null)
				objOut = File.createTempFile("TMP", ".bin");
			else
				objOut = new File(out);
			boolean validFormat = false;
			byte[] digest = _extractDataFromCades(objIn, objBerIn,
					objOut.getAbsolutePath(), true, "2.16.840.1.101.3.4.2.1");
			List<X509Verify> lstCert = scanCert(objIn, objBerIn,
					objRootStore, ControlData, objConf, true);
			// Opened read-only so that signers without signed attributes, or using SHA-1, can
			// re-read the content.
			objOut2 = new RandomAccessFile(objOut, "r");
			List<Signer> lstSigner = scan_signerinfo(objIn, objBerIn,
					objRootStore, ControlData, lstCert, digest, objOut2, objConf, -1);
			objOut2.close();
			objOut2 = null;
			objVerify.setSigner(lstSigner);

		} finally {
			if (objOpen != null) {
				objOpen.getObjFile().close();
				if (objOpen.getTmpname() != null)
					new File(objOpen.getTmpname()).delete();
			}
			if (objOut2 != null) {
				objOut2.close();
			}
			if (out == null && objOut != null)
				objOut.delete();
		}
		return objVerify;
	}
        
	/**
	 * Same flow as verifySignature, except that embedded certificates are only wrapped with
	 * ControlData and not validated.
	 */
	public static SignatureVerify verifySignature_noVerCert(String in,
			String out, EpcStore objRootStore, Date ControlData,
			ConfigParameter objConf) throws FileNotFoundException, IOException,
			FileFormatException, CertificateException {
		SignatureVerify objVerify = new SignatureVerify();
		File objOut = null;
		SecureOpen objOpen = null;
		RandomAccessFile objOut2 = null;
		try {
			objOpen = BASE64Utils.openfile(in);
			RandomAccessFile objIn = objOpen.getObjFile();
			BerObjectPointer objBerIn = objOpen.getObjPointer();
			if (out == null)
				objOut = File.createTempFile("TMP", ".bin");
			else
				objOut = new File(out);

			byte[] digest = _extractDataFromCades(objIn, objBerIn,
					objOut.getAbsolutePath(), true, "2.16.840.1.101.3.4.2.1");
			List<X509Verify> lstCert = scanCert(objIn, objBerIn,
					objRootStore, ControlData,objConf,false);
			objOut2 = new RandomAccessFile(objOut, "r");
			List<Signer> lstSigner = scan_signerinfo(objIn, objBerIn,
					objRootStore, ControlData, lstCert, digest, objOut2, objConf, -1);
			objVerify.setSigner(lstSigner);

		} finally {
			if (objOpen != null) {
				objOpen.getObjFile().close();
				if (objOpen.getTmpname() != null)
					new File(objOpen.getTmpname()).delete();
			}
			if (objOut2 != null) {
				objOut2.close();
			}
			if (out == null && objOut != null)
				objOut.delete();
		}
		return objVerify;
	}
        
	/**
	 * Verifies a detached envelope against the separate document OrigDoc. The document's SHA-256
	 * is the expected digest, and the document itself is re-read for SHA-1 signers or signers
	 * without signed attributes. OrigDoc is then tried as an envelope of its own; on success its
	 * signers and marks are appended and flagged internal, and any failure of that attempt is
	 * ignored.
	 */
	public static SignatureVerify verifySignatureDetachedDigest(String in,
			String OrigDoc,  EpcStore objRootStore, Date ControlData, ConfigParameter objConf)
                        throws FileNotFoundException, IOException, FileFormatException,
			CertificateException {
            SignatureVerify objVerify = new SignatureVerify();
			File objOut = null;
			SecureOpen objOpen = null;
			FileImageInputStream objIn2=null;
			try {
				objOpen = BASE64Utils.openfile(in);
				RandomAccessFile objIn = objOpen.getObjFile();
				BerObjectPointer objBerIn = objOpen.getObjPointer();
				SHA256Digest dig = new SHA256Digest();
				objIn2 = new FileImageInputStream(new File(OrigDoc));
				byte[] buf = new byte[1024];
				int letti = objIn2.read(buf);
				while (letti != -1) {
					dig.update(buf, 0, letti);
					letti = objIn2.read(buf);
				}
				byte[] digest = new byte[dig.getDigestSize()];
				dig.doFinal(digest, 0);
				boolean validFormat = false;
				List<X509Verify> lstCert = scanCert(objIn, objBerIn,
						objRootStore, ControlData, objConf,true);
				// Closed right after the scan, before the nested verification opens the same
				// document.
				RandomAccessFile objOut2=new RandomAccessFile(OrigDoc,"r");
				List<Signer> lstSigner = scan_signerinfo(objIn, objBerIn,
						objRootStore, ControlData, lstCert, digest,objOut2,objConf,-1);
				objVerify.setSigner(lstSigner);
				objOut2.close();
				//check if there is an embedded verification
	
				try {
					// With a null out, the nested verification extracts to a temp file that it
					// deletes itself.
					SignatureVerify matrisign=verifySignature(OrigDoc, null, objRootStore, ControlData, objConf);
					for (Signer objSigner : matrisign.getSigner()) {
						objSigner.setInternal(true);
                                                objVerify.getSigner().add(objSigner);
					}
					for (MarkVerify objMark : matrisign.getMark()) {
						objMark.setInternal(true);
                                                objVerify.getMark().add(objMark);
					}
				} catch (Exception ex) {
					// ignored
				}
						

			} finally {
				if (objOpen != null) {
					if (objOpen.getObjFile() != null)
						objOpen.getObjFile().close();
					if (objOpen.getTmpname() != null)
						new File(objOpen.getTmpname()).delete();
				}
				if (objIn2!=null) {
					objIn2.close();
				}
			}
		return objVerify;
	}
        
	/**
	 * ESS v1 identifier: the SHA-1 hash of the DER-encoded certificate, without an issuer-serial
	 * part.
	 */
	private static SigningCertificate createSSv1(X509Certificate cert)
			throws CertificateEncodingException {
		byte[] dercert = cert.getEncoded();
		Digest digest = new SHA1Digest();
		digest.reset();
		digest.update(dercert, 0, dercert.length);
		byte[] certdigest = new byte[digest.getDigestSize()];
		digest.doFinal(certdigest, 0);
		ESSCertID id = new ESSCertID(certdigest);
		return new SigningCertificate(id);
	}

	/**
	 * ESS v2 identifier: the SHA-256 hash of the DER-encoded certificate, labelled id_sha256, plus
	 * an IssuerSerial made of the issuer as a directory name and the serial number. The scan
	 * methods recompute this value to compare certificate hashes.
	 */
	private static SigningCertificateV2 createSSv2(X509Certificate cert)
			throws CertificateEncodingException {
		AlgorithmIdentifier objId = new AlgorithmIdentifier(
				NISTObjectIdentifiers.id_sha256);
		byte[] dercert = cert.getEncoded();
		Digest digest = new SHA256Digest();
		digest.reset();
		digest.update(dercert, 0, dercert.length);
		byte[] certdigest = new byte[digest.getDigestSize()];
		digest.doFinal(certdigest, 0);
		X509Principal name= PrincipalUtil.getIssuerX509Principal(cert);
		GeneralName genname=new GeneralName(name);
		IssuerSerial objIssuer=new IssuerSerial(new GeneralNames(genname), new ASN1Integer(
				cert.getSerialNumber()));
		ESSCertIDv2 id = new ESSCertIDv2(objId, certdigest,objIssuer);
		ESSCertIDv2[] ess = new ESSCertIDv2[1];
		ess[0] = id;
		return new SigningCertificateV2(ess);
	}
        
	/**
	 * Same as createSSv2 but without the IssuerSerial; used by the BNL profile.
	 */
	private static SigningCertificateV2 createSSv2oldStyle(X509Certificate cert)
			throws CertificateEncodingException {
		AlgorithmIdentifier objId = new AlgorithmIdentifier(
				NISTObjectIdentifiers.id_sha256);
		byte[] dercert = cert.getEncoded();
		Digest digest = new SHA256Digest();
		digest.reset();
		digest.update(dercert, 0, dercert.length);
		byte[] certdigest = new byte[digest.getDigestSize()];
		digest.doFinal(certdigest, 0);
		ESSCertIDv2 id = new ESSCertIDv2(objId, certdigest);
		ESSCertIDv2[] ess = new ESSCertIDv2[1];
		ess[0] = id;
		return new SigningCertificateV2(ess);
	}

	/**
	 * Signed attributes for the BNL profile, the same as getSignAttribute except that the ESS v2
	 * value has no IssuerSerial.
	 */
	private static ASN1EncodableVector getSignAttributeoldStyle(X509Certificate cert,
			boolean countersignature, byte[] messagedigest,Time signingtime) throws CertificateEncodingException {
		ASN1EncodableVector objVector = new ASN1EncodableVector();
		if (!countersignature) {
			Attribute attr = new Attribute(CMSAttributes.contentType,
					new DERSet(PKCSObjectIdentifiers.data));
			objVector.add(attr);
		}
		Attribute attr1 = new Attribute(CMSAttributes.signingTime,
				new DERSet(signingtime));
		Attribute attr2 = new Attribute(CMSAttributes.messageDigest,
				new DERSet(new DEROctetString(messagedigest)));
		objVector.add(attr1);
		objVector.add(attr2);
		SigningCertificateV2 ess = createSSv2oldStyle(cert);
		Attribute essattr = new Attribute(
				new DERObjectIdentifier("1.2.840.113549.1.9.16.2.47"),
				new DERSet(ess));
		objVector.add(essattr);
		return objVector;
	}

	/**
	 * Adds contentType (data) only for a primary signature, then signingTime, messageDigest
	 * holding messagedigest as given, and the ESS v2 attribute. A countersignature therefore
	 * carries three attributes and a primary signature four. The encoded order is decided by the
	 * DERSet that wraps this vector.
	 */
	private static ASN1EncodableVector getSignAttribute(X509Certificate cert,
			boolean countersignature, byte[] messagedigest,Time signingtime) throws CertificateEncodingException {
		ASN1EncodableVector objVector = new ASN1EncodableVector();
		if (!countersignature) {
			Attribute attr = new Attribute(CMSAttributes.contentType,
					new DERSet(PKCSObjectIdentifiers.data));
			objVector.add(attr);
		}
		Attribute attr1 = new Attribute(CMSAttributes.signingTime,
				new DERSet(signingtime));
		Attribute attr2 = new Attribute(CMSAttributes.messageDigest,
				new DERSet(new DEROctetString(messagedigest)));
		objVector.add(attr1);
		objVector.add(attr2);
		SigningCertificateV2 ess = createSSv2(cert);
		Attribute essattr = new Attribute(
				new DERObjectIdentifier("1.2.840.113549.1.9.16.2.47"),
				new DERSet(ess));
		objVector.add(essattr);
		return objVector;
	}

	/**
	 * Searches the countersignatures nested under one SignerInfo node for the one whose id equals
	 * objSigner's, counting in the same depth-first order as scan_countersignature. Each
	 * countersignature attribute advances index by one before the comparison, and non-matching
	 * ones are searched recursively. The returned SignerIndex carries the matching node, when
	 * found, and the last index used, so the caller can continue numbering.
	 */
	private static SignerIndex CounterSignerInfoPointerFromSigner(
			RandomAccessFile objIn, Signer objSigner,
			BerObjectPointer objSignerPointer, BerObjectPointer objBerIn,
			int index) throws FileNotFoundException, IOException {
		SignerIndex objReturn = new SignerIndex();
		BerObjectPointer cont1 = null;
		for (BerObjectPointer child : objSignerPointer.getChilds()) {
			if (child.isCont() && child.getContindex() == 1) {
				cont1 = child;
				break;
			}
		}
		// Without unsigned attributes there is nothing to count, and the index is returned
		// unchanged.
		if (cont1 == null) {
			objReturn.setIndex(index);
			return objReturn;
		}

		for (BerObjectPointer objSeq : cont1.getChilds()) {
			DERObjectIdentifier objID = (DERObjectIdentifier) objSeq
					.getChilds().get(0).getObj();
			// Only the first value of each attribute's set is considered, matching
			// scan_countersignature.
			BerObjectPointer objSeqSI = objSeq.getChilds().get(1)
					.getChilds().get(0);
			if (objID.getId().equals(CMSAttributes.counterSignature.getId())) {
				index++;
				if (objSigner.getSigner_id() == index) {
					objReturn.setSigner(objSeqSI);
					break;
				} else {
					objReturn = CounterSignerInfoPointerFromSigner(objIn,
							objSigner, objSeqSI, objBerIn, index);
					index = objReturn.getIndex();
				}
			}
		}
		objReturn.setIndex(index);
		return objReturn;
	}

	/**
	 * Returns the BER node of the SignerInfo or countersignature whose id equals objSigner's,
	 * counting with the same z sequence as scan_signerinfo. Example: signer 0 has
	 * countersignatures 1 and 2, and signer 3 is a second top-level SignerInfo. Id 2 is found
	 * inside signer 0's unsigned attributes, while id 3 is reached after z has moved to 2 and then
	 * 3. Returns null when nothing matches or a SignerInfo is not a DERSequence.
	 */
	private static BerObjectPointer SignerInfoPointerFromSigner(
			RandomAccessFile objIn, Signer objSigner, BerObjectPointer objBerIn)
			throws FileNotFoundException, IOException {
		List<ASN1Sequence> lstSign = new ArrayList<ASN1Sequence>();
		BerObjectPointer objReturn = null;
		if (objBerIn.getChilds().size() > 1
				&& (objBerIn.getChilds().get(1)).isCont()) {
			BerObjectPointer cont = objBerIn.getChilds().get(1);
			if (cont.getChilds().size() > 0
					&& cont.getChilds().get(0).getChilds().size() > 2
					&& cont.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE) { // controllo
																						// se
																						// la
																						// seconda
																						// entità
																						// è
																						// una
																						// sequenza
				BerObjectPointer objSeq = cont.getChilds().get(0)
						.getChilds().get(2);
				boolean trovato = false;
				BerObjectPointer objNptr = null;
				for (int i = 2; i < cont.getChilds().get(0)
						.getChilds().size(); i++) {
					objNptr = cont.getChilds().get(0)
							.getChilds().get(i);
					if (!objNptr.isCont() && objNptr.getTagNo() == BerUtils.SET) {
						trovato = true;
						break;
					}
				}
				if (trovato) {
					ASN1StreamParser objStream;
					ASN1Encodable objDer;
					ASN1Primitive obj;
					int z = 0;
					for (BerObjectPointer objSeqSI : objNptr.getChilds()) {

						objStream = new ASN1StreamParser(BerUtils
								.ExtractBin(objIn, objSeqSI));
						objDer = objStream.readObject();
						obj = objDer.toASN1Primitive();

						if (!(obj instanceof DERSequence))
							return objReturn;
						if (objSigner.getSigner_id() == z) {
							objReturn = objSeqSI;
							return objReturn;
						} else {
							SignerIndex idx = CounterSignerInfoPointerFromSigner(
									objIn, objSigner, objSeqSI, objBerIn, z);
							z = idx.getIndex();
							if (idx.getSigner() != null)
								objReturn = idx.getSigner();
						}
						z++;
					}

				}
			}
		}
		return objReturn;
	}

	/**
	 * Returns the signerInfos SET, the first SET at position 2 or later of SignedData that is not
	 * context-tagged, or null when there is none.
	 */
	private static BerObjectPointer SignerInfoSetPointer(
			BerObjectPointer objBerIn) throws FileNotFoundException,
			IOException {
		List<ASN1Sequence> lstSign = new ArrayList<ASN1Sequence>();
		BerObjectPointer objReturn = null;
		if (objBerIn.getChilds().size() > 1
				&& (objBerIn.getChilds().get(1)).isCont()) {
			BerObjectPointer cont = objBerIn.getChilds().get(1);
			if (cont.getChilds().size() > 0
					&& cont.getChilds().get(0).getChilds().size() > 2
					&& cont.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE) { // controllo
																						// se
																						// la
																						// seconda
																						// entità
																						// è
																						// una
																						// sequenza
				BerObjectPointer objSeq = cont.getChilds().get(0)
						.getChilds().get(2);
				boolean trovato = false;
				BerObjectPointer objNptr = null;
				for (int i = 2; i < cont.getChilds().get(0)
						.getChilds().size(); i++) {
					objNptr = cont.getChilds().get(0)
							.getChilds().get(i);
					if ((!objNptr.isCont() && objNptr.getTagNo() == BerUtils.SET)) {
						trovato = true;
						break;
					}
				}
				if (trovato)
					objReturn = objNptr;
			}
		}
		return objReturn;
	}

	/**
	 * Makes sure the digestAlgorithms SET, the second SignedData element, lists the SHA-256 OID.
	 * When no SEQUENCE in the set starts with that OID, a SEQUENCE of the OID and NULL is
	 * appended, so a second call adds nothing.
	 */
	private static void addDigestIdentifier(BerObjectPointer objBerIn)
			throws IOException {
		if (objBerIn != null && objBerIn.getChilds().size() > 1
				&& (objBerIn.getChilds().get(1)).isCont()) {
			BerObjectPointer cont = objBerIn.getChilds().get(1);
			if (cont.getChilds().size() > 0
					&& cont.getChilds().get(0).getChilds().size() > 1) {
				BerObjectPointer objSet = cont.getChilds().get(0)
						.getChilds().get(1);
				if (objSet.getTagNo() == BerUtils.SET || objSet.getTagNo() == BerUtils.SET_OF) {

					boolean trovato = false;
					for (int i = 0; i < objSet.getChilds().size(); i++) {
						if ((objSet.getChilds().get(i)).getTagNo() == BerUtils.SEQUENCE) { // objSeq
																			// con
																			// digest
							BerObjectPointer objSeq = objSet.getChilds()
									.get(i);
							if (((objSeq.getChilds().get(0)).getObj() instanceof DERObjectIdentifier)
									&& ((DERObjectIdentifier) (objSeq
											.getChilds().get(0)).getObj())
											.getId().equals(
													"2.16.840.1.101.3.4.2.1")) {
								trovato = true;
								break;
							}
						}
					}
					if (!trovato) { // aggiungo l'oggetto
						BerObjectPointer objSeq = BerUtils.createSequence();
						BerObjectPointer objId = BerUtils
								.createObject("2.16.840.1.101.3.4.2.1");
						BerObjectPointer objNull = BerUtils.createNull();
						BerUtils.appendChild(objSeq, objId);
						BerUtils.appendChild(objSeq, objNull);
						BerUtils.appendChild(objSet, objSeq);
					}
				}
			}
		}
	}

	/**
	 * Countersigns the signature that objSigner identifies, where objSigner comes from verifying
	 * this same file. The messageDigest is the SHA-256 of the target's signature value, and the
	 * attributes omit contentType. The new SignerInfo, optionally time-stamped, goes into a
	 * countersignature attribute in the target's unsigned attributes, and the signer certificate
	 * is added to the certificates node. The tree is saved to out + ".parted" and renamed onto
	 * out.
	 */
	public static void createCadesCounterSignature(String in, String out,
			X509Certificate cert,
			PrivateKey privateKey, String Provider, Signer objSigner,
                        ConfigParameter objConf, boolean addMark, String SigningTime)
			throws Exception {
		SecureOpen objOpen = BASE64Utils.openfile(in);
		RandomAccessFile objIn = objOpen.getObjFile();
		BerObjectPointer objBerIn = objOpen.getObjPointer();
		FileOutputStream objOut = new FileOutputStream(out + ".parted");
		addDigestIdentifier(objBerIn);
		// Here Provider is a provider name passed straight to Signature.getInstance, which throws
		// when no provider of that name is registered.
		Signature objSign = Signature.getInstance(
				"SHA256WithRSAEncryption", Provider);
		SignerIdentifier objSignerIdentifier = getSignerIdentifier(cert);
		// Ottengo il digest della firma da controfirmare
		Digest objDIgest = new SHA256Digest();
		objDIgest.reset();
		byte[] tosign = objSigner.getInfo().getEncryptedDigest().getOctets();
		objDIgest.update(tosign, 0, tosign.length);
		byte[] messagedigest = new byte[objDIgest.getDigestSize()];
		objDIgest.doFinal(messagedigest, 0);
		ASN1Set authattr = new DERSet(getSignAttribute(cert, true,
				messagedigest,stringToTime(SigningTime)));
		ASN1Set unauthattr = null;
		objSign.initSign(privateKey);
		objSign.update(authattr.getEncoded("DER"));
		DEROctetString objOct = new DEROctetString(objSign.sign());
		if (addMark) {
			TimeStampResponse objTSR = TSAUtil.getMark(objOct
					.getOctetStream(), objConf);
			ASN1Primitive tst = new ASN1InputStream(objTSR
					.getTimeStampToken().getEncoded()).readObject();
			Attribute attr2 = new Attribute(new DERObjectIdentifier(
					"1.2.840.113549.1.9.16.2.14"), new DERSet(tst));
			ASN1EncodableVector objVector = new ASN1EncodableVector();
			objVector.add(attr2);
			unauthattr = new DERSet(objVector);
		}
		AlgorithmIdentifier objAlgoIdentifier1 = new AlgorithmIdentifier(
				NISTObjectIdentifiers.id_sha256);
		AlgorithmIdentifier objAlgoIdentifier2 = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.sha256WithRSAEncryption);
		SignerInfo objSignerInfo = new SignerInfo(objSignerIdentifier,
				objAlgoIdentifier1, authattr, objAlgoIdentifier2, objOct,
				unauthattr);
		// The target is found by signer id, so objSigner's id must follow the numbering of this
		// same input.
		BerObjectPointer siPointer = SignerInfoPointerFromSigner(objIn,
				objSigner, objBerIn);
		BerObjectPointer CounterSIPointer = BerUtils
				.createDerObject(objSignerInfo.toASN1Primitive());
		BerObjectPointer certsstore = certsPointer(objBerIn);
		BerObjectPointer CounterSICert = BerUtils.createBinary(cert
				.getEncoded());
		BerUtils.appendChild(certsstore, CounterSICert);
		// controfirma
		BerObjectPointer cont1 = null;
		// Reuses the [1] unsigned-attributes node when present; otherwise one is created at the
		// end of the SignerInfo.
		for (BerObjectPointer child : siPointer.getChilds()) {
			if (child.isCont() && child.getContindex() == 1) {
				cont1 = child;
				break;
			}
		}
		if (cont1 == null) {
			cont1 = BerUtils.createCont(1);
			BerUtils.appendChild(siPointer, cont1);
		}
		BerObjectPointer sequence = BerUtils.createSequence();
		BerUtils.appendChild(cont1, sequence);
		// This is the PKCS#9 countersignature attribute type, the one scan_countersignature looks
		// for.
		BerObjectPointer obj = BerUtils
				.createObject("1.2.840.113549.1.9.6");
		BerUtils.appendChild(sequence, obj);
		BerObjectPointer set = BerUtils.createSet();
		BerUtils.appendChild(sequence, set);
		BerUtils.appendChild(set, CounterSIPointer);
		BerUtils.saveObjectPointer(objIn, objOut, objBerIn);
		objOut.close();
		objOpen.getObjFile().close();
		File fout = new File(out);// In ecampase usare un file temporaneo e
									// spostare in alla fine
		File ftmp = new File(out + ".parted");
		if (fout.exists())
			fout.delete();
		boolean copiato = ftmp.renameTo(fout);
		if (!copiato)
			throw new IOException("Unable to write file");
		if (objOpen.getTmpname() != null)
			new File(objOpen.getTmpname()).delete();
	}

	/**
	 * Resolves the provider by name and delegates; throws ProviderException when it is not
	 * registered.
	 */
	public static void addCadesSignature(String in, String out,
			X509Certificate cert, PrivateKey privateKey, String Provider,
			ConfigParameter objConf, boolean addMark, String SigningTime)
			throws Exception {
		Provider prov = Security.getProvider(Provider);
		if (prov != null)
			addCadesSignature(in, out, cert, privateKey, prov, objConf, addMark, SigningTime);
		else
			throw new ProviderException("Impossibile trovare il provider "
					+ Provider);
	}

	/**
	 * Adds a parallel signature to an envelope that embeds its content. The SHA-256 digest comes
	 * from walking the embedded content. The new SignerInfo, with the full attribute set including
	 * contentType and an optional time stamp, is appended to signerInfos, and its certificate to
	 * the certificates field. Existing signers keep their ids because the new signer is added
	 * last.
	 */
	public static void addCadesSignature(String in, String out,
			X509Certificate cert, PrivateKey privateKey, Provider Provider,
			ConfigParameter objConf, boolean addMark, String SigningTime)
			throws Exception {
		SecureOpen objOpen = BASE64Utils.openfile(in);
		RandomAccessFile objIn = objOpen.getObjFile();
		BerObjectPointer objBerIn = objOpen.getObjPointer();
		FileOutputStream objOut = new FileOutputStream(out + ".parted");
		Signature objSign = Signature.getInstance(
				"SHA256WithRSAEncryption", Provider);
		addDigestIdentifier(objBerIn);
		SignerIdentifier objSignerIdentifier = getSignerIdentifier(cert);
		// No output path is passed, so only the digest of the embedded content is taken.
		byte[] messagedigest = _extractDataFromCades(objIn, objBerIn, null,
				true, "2.16.840.1.101.3.4.2.1");
		ASN1Set authattr = new DERSet(getSignAttribute(cert, false,
				messagedigest, stringToTime(SigningTime)));
		ASN1Set unauthattr = null;
		objSign.initSign(privateKey);
		objSign.update(authattr.getEncoded("DER"));
		DEROctetString objOct = new DEROctetString(objSign.sign());
		if (addMark) {
			TimeStampResponse objTSR = TSAUtil.getMark(objOct
					.getOctetStream(), objConf);
			ASN1Primitive tst = new ASN1InputStream(objTSR
					.getTimeStampToken().getEncoded()).readObject();
			Attribute attr2 = new Attribute(new DERObjectIdentifier(
					"1.2.840.113549.1.9.16.2.14"), new DERSet(tst));
			ASN1EncodableVector objVector = new ASN1EncodableVector();
			objVector.add(attr2);
			unauthattr = new DERSet(objVector);
		}
		AlgorithmIdentifier objAlgoIdentifier1 = new AlgorithmIdentifier(
				NISTObjectIdentifiers.id_sha256);
		AlgorithmIdentifier objAlgoIdentifier2 = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.sha256WithRSAEncryption);
		SignerInfo objSignerInfo = new SignerInfo(objSignerIdentifier,
				objAlgoIdentifier1, authattr, objAlgoIdentifier2, objOct,
				unauthattr);
		BerObjectPointer siPointer = SignerInfoSetPointer(objBerIn);
		BerObjectPointer NewSIPointer = BerUtils
				.createDerObject(objSignerInfo.toASN1Primitive());
		BerUtils.appendChild(siPointer, NewSIPointer);
		// The certificate can only be appended when certsPointer finds an existing certificates
		// field.
		BerObjectPointer certsstore = certsPointer(objBerIn);
		BerObjectPointer CounterSICert = BerUtils.createBinary(cert
				.getEncoded());
		BerUtils.appendChild(certsstore, CounterSICert);
		BerUtils.saveObjectPointer(objIn, objOut, objBerIn);
		objOut.close();
		objOpen.getObjFile().close();
		File fout = new File(out);// In ecampase usare un file temporaneo e
									// spostare in alla fine
		File ftmp = new File(out + ".parted");
		if (fout.exists())
			fout.delete();
		boolean copiato = ftmp.renameTo(fout);
		if (!copiato)
			throw new IOException("Unable to write file");
		if (objOpen.getTmpname() != null)
			new File(objOpen.getTmpname()).delete();
	}

	/**
	 * Time-stamps an existing signature. A token over the signature value of the SignerInfo or
	 * countersignature that objSigner identifies is appended as an unsigned attribute, and the [1]
	 * node is created when missing. The output goes through out + ".parted", which the finally
	 * block deletes if it was not renamed; the input and its temporary copy are released there as
	 * well.
	 */
	public static void addMarkToSignature(String in, String out, Signer objSigner,
			ConfigParameter objConf) throws Exception {
		SecureOpen objOpen = BASE64Utils.openfile(in);
		RandomAccessFile objIn = objOpen.getObjFile();
		BerObjectPointer objBerIn = objOpen.getObjPointer();
		File ftmp=new File(out + ".parted");
		FileOutputStream objOut = null;
		try {
			objOut = new FileOutputStream(ftmp);
			// The stamp is requested before the tree is modified, so a failed request leaves the
			// output untouched.
			TimeStampResponse objTSR = TSAUtil.getMark(objSigner
					.getInfo().getEncryptedDigest().getOctetStream(), objConf);
			BerObjectPointer siPointer = SignerInfoPointerFromSigner(objIn,
					objSigner, objBerIn);
			BerObjectPointer TSTPointer = BerUtils.createBinary(objTSR
					.getTimeStampToken().getEncoded());
			// marca temporale come attributo non firmato
			BerObjectPointer cont1 = null;
			for (BerObjectPointer child : siPointer.getChilds()) {
				if (child.isCont() && child.getContindex() == 1) {
					cont1 = child;
					break;
				}
			}
			if (cont1 == null) {
				cont1 = BerUtils.createCont(1);
				BerUtils.appendChild(siPointer, cont1);
			}
			BerObjectPointer sequence = BerUtils.createSequence();
			BerUtils.appendChild(cont1, sequence);
			// Same attribute type that scan_signerinfo reads as a mark and that addCadesSignature
			// writes.
			BerObjectPointer obj = BerUtils
					.createObject("1.2.840.113549.1.9.16.2.14");
			BerUtils.appendChild(sequence, obj);
			BerObjectPointer set = BerUtils.createSet();
			BerUtils.appendChild(sequence, set);
			BerUtils.appendChild(set, TSTPointer);
			BerUtils.saveObjectPointer(objIn, objOut, objBerIn);
			objOut.close();
			File fout = new File(out);// In ecampase usare un file temporaneo e
											// spostare in alla fine
			if (fout.exists())
				fout.delete();
			boolean copiato = ftmp.renameTo(fout);
			if (!copiato)
				throw new IOException("Unable to write file");
		} finally {
			if (objOut!=null) objOut.close();
			if (ftmp.exists())
				ftmp.delete();
			objOpen.getObjFile().close();
			if (objOpen.getTmpname() != null)
				new File(objOpen.getTmpname()).delete();
		}
	}
        
	/**
	 * Identifies the signer by the issuer and serial taken from cert's TBS part; find_cert reads
	 * the SID back in this IssuerAndSerialNumber form. An encoding problem is rethrown as
	 * IllegalArgumentException.
	 */
	static SignerIdentifier getSignerIdentifier(X509Certificate cert) {
		TBSCertificateStructure tbs = null;
		try {
			tbs = getTBSCertificateStructure(cert);
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException(
					"can't extract TBS structure from this cert");
		}

		IssuerAndSerialNumber encSid = new IssuerAndSerialNumber(
				tbs.getIssuer(), tbs.getSerialNumber().getValue());
		return new SignerIdentifier(encSid);
	}

	/**
	 * Parses cert's to-be-signed bytes; an IOException while parsing is rethrown as
	 * CertificateEncodingException.
	 */
	static TBSCertificateStructure getTBSCertificateStructure(X509Certificate cert)
			throws CertificateEncodingException {
		try {
			return TBSCertificateStructure.getInstance(ASN1Primitive
					.fromByteArray(cert.getTBSCertificate()));
		} catch (IOException e) {
			throw new CertificateEncodingException(e.toString());
		}
	}

	/**
	 * Encrypts the file at in for every certificate in cert, writes an enveloped-data stream to
	 * out + ".parted" and renames it onto out. algo is the content-encryption OID, and null
	 * selects CMSEnvelopedDataGenerator.DES_EDE3_CBC. Streams are set to null once closed, so the
	 * finally block closes only what is still open and removes any partial file left behind.
	 */
	public static void createSafeEnvelop(String in, String out,
			X509Certificate cert[],
			String Provider, String algo) throws Exception {
		FileInputStream objIn = new FileInputStream(in);
		FileOutputStream objOut = new FileOutputStream(out + ".parted");
		File fout = new File(out);// In ecampase usare un file temporaneo e
									// spostare in alla fine
		File ftmp = new File(out + ".parted");
		try {
			byte[] buf = new byte[64000];
			CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
			for (int i = 0; i < cert.length; i++) {
				gen.addKeyTransRecipient(cert[i]);
			}
			 // Inizio a creare la busta e scrivere in uscita la busta ASN1
			 // INPUT+FIRMA
			
                       
			int reads = objIn.read(buf);
                        if (algo == null)
                            algo= CMSEnvelopedDataGenerator.DES_EDE3_CBC;
			OutputStream safeOut = gen.open(objOut,
					algo, Provider);

			while (reads != -1) {// scrivo in safeOut
				safeOut.write(buf, 0, reads);
				reads = objIn.read(buf);
			}
			// Closing safeOut completes the enveloped structure before the file is closed and
			// renamed.
			safeOut.close();
			objOut.close();
			objOut = null;
			objIn.close();
			objIn = null;
			if (fout.exists())
				fout.delete();
			boolean copiato = ftmp.renameTo(fout);
			if (!copiato)
				throw new IOException("Unable to write file");
		} finally {
			if (objOut != null)
				objOut.close();
			if (objIn != null)
				objIn.close();
			if (ftmp.exists())
				ftmp.delete();
		}

	}

	/**
	 * Returns the value of CN, C, O or OU from a DN string, or an empty string when the part is
	 * absent or another part is asked for. The text is split at '=', ',', ', ' and '/', and even
	 * positions are read as keys with the value after each one. For example, "CN=Test,O=Org" gives
	 * "Test" for CN and "Org" for O.
	 */
	private static String getDNPart(String strDNInput, String strPart) {
		String strReturn = "";
		String[] strInfoIssuer = strDNInput.split("(=|,|, |/)", -1);
		for (int i = 0; i < strInfoIssuer.length; i += 2) {
			if (strPart.equals("CN") && strInfoIssuer[i].equals("CN")) {
				strReturn = strInfoIssuer[i + 1];
				break;
			}
			if (strPart.equals("C") && strInfoIssuer[i].equals("C")) {
				strReturn = strInfoIssuer[i + 1];
				break;
			}
			if (strPart.equals("O") && strInfoIssuer[i].equals("O")) {
				strReturn = strInfoIssuer[i + 1];
				break;
			}
			if (strPart.equals("OU") && strInfoIssuer[i].equals("OU")) {
				strReturn = strInfoIssuer[i + 1];
				break;
			}
		}
		return strReturn;
	}

	/**
	 * Signs the current time, written as the decimal count of milliseconds since the epoch in
	 * ASCII, into an attached CAdES envelope held in memory. The current time is used as
	 * signingTime, and the provider is looked up by name. Any failure is logged and rethrown.
	 */
	public static byte[] createCNSToken(X509Certificate cert, PrivateKey key,
			String provider) throws Exception {
		byte[] arrReturn = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ByteArrayInputStream is = null;
		try {
			Date date = new Date();
			byte[] data = String.valueOf(date.getTime()).getBytes("ASCII");
			is = new ByteArrayInputStream(data);
			createCadesSignature(is, os, cert, key, provider, false, null);
			arrReturn = os.toByteArray();
			logger.info("Token CNS Creato Con successo");
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw ex;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ex) {
					logger.error(null, ex);
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException ex) {
					logger.error(null, ex);
				}
		}
		return arrReturn;
	}

	/**
	 * Returns the parsed value of the extension with the given OID, or null for a null certificate
	 * or an absent extension. getExtensionValue returns the DER OCTET STRING wrapper, so the bytes
	 * are parsed twice: once to unwrap the octets and once to decode the value.
	 */
	private static ASN1Primitive getExtensionValue(X509Certificate cert,
			String oid) throws IOException {
		if (cert == null) {
			return null;
		}
		byte[] bytes = cert.getExtensionValue(oid);
		if (bytes == null) {
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(
				bytes));
		ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
		aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
		return aIn.readObject();
	}

	/**
	 * Searches the AKS key store for a certificate whose policies carry a user notice containing
	 * "(CNS)", signs a token with its key through createCNSToken and opens a session with
	 * ASUtils.openCNSSession. The error code starts at -4. It becomes -2 when no certificate
	 * qualifies and -1 when an exception message contains INCORRE; otherwise the session call sets
	 * it. Other exceptions are rethrown.
	 */
	public static CNSSession createCNSSession(String username, String domain,
			String pin) throws Exception {
		CNSSession objReturn = new CNSSession();
		objReturn.setError_code(-4);
		KeyStore objKStore = KeyStore.getInstance("AKS");
		ConfigParameter conf = new ConfigParameter(
				ConfigParameter.CONFIG_RUNTIMETYPE_APP);
		objKStore.load(conf);
		PellaVelLogger.get().info("Caricamento Completato");
		Enumeration<String> alias2 = objKStore.aliases();
		String alias;
		X509Certificate cert = null;
		ASN1Primitive derPolicies;
		String sel_alias = null;
		X509Certificate sel_cert = null;
		PrivateKey sel_key = null;
		try {
			while (alias2.hasMoreElements()) {
				alias = alias2.nextElement();
				PellaVelLogger.get().info("Alis:".concat(alias));
				cert = (X509Certificate) objKStore.getCertificate(alias);
				derPolicies = getExtensionValue(cert,
						X509Extension.certificatePolicies.getId());
				if (derPolicies != null) {
					// The extension value is re-encoded and read as the sequence of policy
					// entries.
					ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(
							new ByteArrayInputStream(derPolicies
									.getEncoded("DER"))).readObject();
					for (int y = 0; y < seq.size(); y++) {
						PolicyInformation objPol = PolicyInformation
								.getInstance((ASN1Sequence) (seq
										.getObjectAt(y)));
						System.out.println(""
								+ objPol.getPolicyIdentifier().getId());
						if (objPol.getPolicyQualifiers() != null) {
							for (int i = 0; i < objPol.getPolicyQualifiers()
									.size(); i++) {
								ASN1Encodable o = objPol
										.getPolicyQualifiers().getObjectAt(i);
								if (o instanceof ASN1Sequence) {
									ASN1Encodable o2 = ((ASN1Sequence) o)
											.getObjectAt(0);
									// Only qualifiers whose first element has this OID are parsed,
									// and their second element is read as a UserNotice.
									if (o2.toString().equals(
											"1.3.6.1.5.5.7.2.2")) {
										UserNotice objNotice = UserNotice
												.getInstance((ASN1Sequence) ((ASN1Sequence) o)
														.getObjectAt(1));
										System.out.println("User Notice"
												+ objNotice.getExplicitText()
														.getString());
										// A match selects this alias and loads its private key
										// with pin. The break ends only the qualifier loop and the
										// check below ends the policy loop, but the alias loop
										// goes on, so a later alias can replace the selection.
										if (objNotice.getExplicitText()
												.getString().contains("(CNS)")) {
											sel_alias = alias;
											sel_cert = cert;
											sel_key = (PrivateKey) objKStore
													.getKey(
															alias,
															pin.toCharArray());
											break;
										}
									}
								}
							}
							if (sel_alias != null)
								break;
						}
					}
				}else
                                    PellaVelLogger.get().info("Nessun policy trovato");
			}
			if (sel_alias != null) {
				logger.info("Creo Token CNS...");
				// The token is signed under a fixed provider name.
				byte[] token = createCNSToken(sel_cert, sel_key,
						"ACProvider");
				if (token != null) {
					logger.info("...Token creato correttamente inizio apertura sesione cns...");
					objReturn = ASUtils.openCNSSession(conf,
							username, domain, token);
					if (objReturn.getError_code() == 0)
						logger.info("...Sessione CNS APerta correttamente...");
					else
						logger.info("...Errore apertura sessione numero:"
								+ objReturn.getError_code());
				} else {
					logger.info("...Impossibile firmare il token CNS");
				}
			} else {
				objReturn.setError_code(-2);
			}
		} catch (Exception ex) {
			logger.error(null, ex);
			// An exception message containing INCORRE becomes error code -1, which the code's own
			// comment labels a PIN error; any other exception propagates.
			if (ex.getMessage().contains("INCORRE")) {
				objReturn.setError_code(-1);// PIN ERROR
			} else
				throw ex;
		}
		return objReturn;

	}
}
