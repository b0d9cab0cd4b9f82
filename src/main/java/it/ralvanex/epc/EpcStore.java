/*
 * Keeps a set of root certificates indexed by key identifier and finds the one that issued a given
 * certificate. Each certificate passed to add is filed in a map under the Hex.getHex string of its
 * subject key identifier. When that extension is absent, an identifier computed from its public
 * key is used instead. retriveroot builds the same kind of string from a certificate's authority
 * key identifier and scans that bucket. The constructor seeds the map with three PEM certificates
 * held in instance fields, parsed through one shared CertificateFactory backed by the BouncyCastle
 * provider created in the static block.
 */
package it.ralvanex.epc;

import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

public class EpcStore {

	private static final Logger logger = PellaVelLogger.get();

	/**
	 * Created once in the static block below; if the factory cannot be created it stays null and
	 * the failure is only logged.
	 */
	private static CertificateFactory cf = null;

	/**
	 * Passed directly to getInstance rather than looked up by name, so it need not be registered
	 * with Security.
	 */
	public static final Provider bc_prov = new BouncyCastleProvider();

	static {
		try {
			cf = CertificateFactory.getInstance("X.509", bc_prov);
		} catch (CertificateException ex) {
			PellaVelLogger.get().error(null, ex);
		}
	}

	/**
	 * Maps the Hex.getHex string of a subject key identifier to every certificate filed under it.
	 * It holds a list because distinct certificates, or one certificate added twice, can share an
	 * identifier.
	 */
	HashMap<String, List<X509Certificate>> certs = null;

	/**
	 * The strRoot fields are instance initializers, so they already hold their text when this body
	 * runs; if any of the three fails to parse, construction throws.
	 */
	public EpcStore() throws CertificateException, IOException, InvalidKeyException {

		// getBytes uses the default charset, and the PEM text is plain ASCII, so the bytes match
		// the text.
		byte[] buffer = strRoot1.getBytes();
		byte[] buffer2 = strRoot2.getBytes();
		byte[] buffer3 = strRoot3.getBytes();

		add(buffer, 0, buffer.length);
		add(buffer2, 0, buffer2.length);
		add(buffer3, 0, buffer3.length);

	}

	public static CertificateFactory getCf() {
		return cf;
	}

	/**
	 * Creates an empty map when none exists, so this never returns null, even after setCert(null).
	 */
	public HashMap<String, List<X509Certificate>> getCert() {
		if (certs == null) {
			certs = new HashMap<String, List<X509Certificate>>();
		}
		return certs;
	}

	/**
	 * Stores the caller's map object itself; later adds and lookups read and modify that same map.
	 */
	public void setCert(HashMap<String, List<X509Certificate>> cert) {
		this.certs = cert;
	}

	/**
	 * Returns the first stored certificate in cert's bucket whose validity period covers both
	 * cert's notBefore and notAfter, and whose subject equals cert's issuer. It returns null if
	 * cert has no authority key identifier, the bucket is missing, or no entry qualifies.
	 */
	public X509Certificate retriveroot(X509Certificate cert)
			throws CertificateParsingException, IOException {
		X509Certificate objReturn = null;

		// look up candidate roots by the certificate's authority key identifier; without one
		// there is no candidate
		byte[] ext = cert.getExtensionValue("2.5.29.35");
		if (ext == null) {
			return null;
		}
		ASN1Primitive obj = X509ExtensionUtil.fromExtensionValue(ext);
		AuthorityKeyIdentifier id = AuthorityKeyIdentifier.getInstance(obj);
		// An authority key identifier may carry only an issuer name and serial with no key
		// identifier, and then there is nothing to look up.
		if (id.getKeyIdentifier() == null) {
			return null;
		}
		String strAki = Hex.getHex(id.getKeyIdentifier());
		// Keyed the same way as add, so a root filed by its subject key identifier is found
		// through a child's matching authority key identifier.
		List<X509Certificate> lstCert = certs.get(strAki);

		if (lstCert != null) {
			for (X509Certificate root : lstCert) {
				try {
					// checkValidity throws when the date lies outside the root's validity. For
					// example, a root whose validity ends before cert's notAfter throws on the
					// second check, falls into the catch, and the loop tries the next root.
					root.checkValidity(cert.getNotBefore());
					root.checkValidity(cert.getNotAfter());
					// A matching key identifier alone does not show the names agree, so the issuer
					// name is compared as well before a root is accepted.
					if (root.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						objReturn = root;
						break;
					}
				} catch (Exception ex) {
				}
			}
		}

		return objReturn;
	}

	/**
	 * Wraps the key's encoded SubjectPublicKeyInfo in a BouncyCastle AuthorityKeyIdentifier, whose
	 * constructor computes a key identifier as a SHA-1 digest of the key bits. add uses this in
	 * place of a missing subject key identifier extension.
	 */
	private static AuthorityKeyIdentifier createSubjectKeyId(PublicKey _pubKey)
			throws IOException {
		ByteArrayInputStream _bais = new ByteArrayInputStream(_pubKey.getEncoded());
		SubjectPublicKeyInfo _info = new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(_bais).readObject());
		return new AuthorityKeyIdentifier(_info);
	}

	/**
	 * A null certificate is ignored. The map is created here if needed, so adds work before any
	 * getCert call.
	 */
	public void add(X509Certificate cert)
			throws CertificateParsingException, IOException, InvalidKeyException {
		if (certs == null) {
			certs = new HashMap<String, List<X509Certificate>>();
		}
		if (cert != null) {
			// Prints the issuer name to standard output when it contains the fixed text; this does
			// not change how the certificate is stored.
			if (cert.getIssuerDN().getName().toLowerCase().contains("actalis ca per firma digitale qualificata")) {
				System.out.println("" + cert.getIssuerDN().getName());
			}
			byte[] derValue = cert.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			byte[] ski = null;

			// The extension value is an OCTET STRING wrapping the encoded identifier, so
			// fromExtensionValue unwraps it before SubjectKeyIdentifier parses it.
			if (derValue != null) {
				ASN1Primitive o = X509ExtensionUtil.fromExtensionValue(derValue);
				SubjectKeyIdentifier ki = SubjectKeyIdentifier.getInstance(o);
				ski = ki.getKeyIdentifier();
			} else {
				AuthorityKeyIdentifier obj = null;
				logger.info("Root Senza subjecid: " + cert.getIssuerDN().getName());
				obj = createSubjectKeyId(cert.getPublicKey());
				ski = obj.getKeyIdentifier();
			}

			// This is the same string form that retriveroot builds from authority key identifiers;
			// an entry keyed any other way would never be found.
			String strSki = Hex.getHex(ski);
			List<X509Certificate> lstCert = certs.get(strSki);
			if (lstCert == null) {
				lstCert = new LinkedList<X509Certificate>();
				certs.put(strSki, lstCert);
			}
			// Appends without checking for an equal entry, so adding one certificate twice stores
			// it twice.
			lstCert.add(cert);
		}
	}

	/**
	 * Parses exactly len bytes starting at off with the static factory, then files the result
	 * through add(X509Certificate). A parse failure throws CertificateException and stores
	 * nothing.
	 */
	public void add(byte[] cert, int off, int len)
			throws CertificateException, IOException, InvalidKeyException {
		ByteArrayInputStream bis = new ByteArrayInputStream(cert, off, len);
		X509Certificate objCert = (X509Certificate) cf.generateCertificate(bis);
		add(objCert);
	}

	/**
	 * The first of three PEM certificates loaded by the constructor; the factory accepts this
	 * Base64 text form as well as raw DER.
	 */
	String strRoot1 = "-----BEGIN CERTIFICATE-----\n" +
			"MIIEXDCCA0SgAwIBAgIQBs0cD9vfj0qS3YhvDN+RRTANBgkqhkiG9w0BAQsFADA7\n"
			+
			"MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNp\n"
			+
			"byBTaWN1cmV6emEwHhcNMTAwNTIwMDgyOTU3WhcNMzAwNTE1MDgyOTU3WjA7MQsw\n"
			+
			"CQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNpbyBT\n"
			+
			"aWN1cmV6emEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCIM7VylOqb\n"
			+
			"eGaJOPkmrXUfkRsmheNJ7c4o277AvDMTNc8ZOimFne6mSRai8rg6genkppWdLgV9\n"
			+
			"XdbugK3X1sLW+u6rvMBbsB043ob/RzGK3prN1IwUjpXvUO2bd4gEHwoQgUJieAOE\n"
			+
			"jlLhubDvEJ7ir3eJagetarahgvil1DUMA0L2HvAXohPDlJVud8hkFZpMdcmzCXDq\n"
			+
			"YM9bTnjBDKzBKyIF4rsOA1vDCoZ6QLTWBMh2xZGts3oNUYa2nA1MtuaT+9dSPjWH\n"
			+
			"xxl9gP/VmnKUlRQcdQ3PouHpkBNXI8+M53jMgYDnCdTG5ouUSbrDFfcTpEiZWngF\n"
			+
			"eYxHTtJtd6NNAgMBAAGjggFaMIIBVjAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB\n" +
			"/wQEAwIBBjBBBgNVHR8EOjA4MDagNKAyhjBodHRwczovL2FwcGxpY2F6aW9uaS5j\n" +
			"bmlwYS5nb3YuaXQvVFNML0lUX1RTTC5jcmwwga4GA1UdIASBpjCBozCBoAYDK0wQ\n" +
			"MIGYMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmRpZ2l0cGEuZ292Lml0LzBuBggr\n" +
			"BgEFBQcCAjBiMA4WB0RpZ2l0UEEwAwIBARpQQ0EgdXNlZCB0byBnZW5lcmF0ZSBj\n" +
			"ZXJ0aWZpY2F0ZXMgdG8gc3Vic2NyaWJlIG5hdGlvbmFsIFRydXN0IFNlcnZpY2Ug\n" +
			"c3RhdHVzIExpc3QwHQYDVR0OBBYEFLkD13Ppt5BkNx5Ao3n0xi+KqfCqMCAGA1Ud\n" +
			"EQQZMBeBFUlUX1RTTEBkaWdpdHBhLmdvdi5pdDANBgkqhkiG9w0BAQsFAAOCAQEE\n" +
			"Fyr9aWuyn/no2XF7OtzTFH7rrq66A+iujTiNrkwIsw1VziPeNS78sYJ/XD92rROW\n" +
			"bOOLWlJADDZ3I1ohbKwHSEMhCuXcnTF6OKO98aFo6jvXH9i/IQVnQ84//9PzGRvo\n" +
			"h3rUbpXU+ptBtgtRBQmHlojtgV+9tszJfpFXhyD1rF/NYXM65/5ZD5qDWD0mXvuj\n" +
			"EMjkEWmgLCI/U9NLyIDqeQkZKlS0E+tXQ4KRwvK1sNQk4AWhKOHHcFA0SlmkSdob\n" +
			"5979oky5GZx5B6tqApdEPizBFeSIPsXJBXVUvaIbX2KXXt/hG/svKQYiOxn2pq4X\n" +
			"fvJp5IMTLAkfXQxdql8c8A==\n" +
			"-----END CERTIFICATE-----";

	/**
	 * The second seeded certificate, added after strRoot1.
	 */
	String strRoot2 = "-----BEGIN CERTIFICATE-----\n" +
			"MIIExjCCA66gAwIBAgIQNdl1lNG2dU22NkLLterPzzANBgkqhkiG9w0BAQsFADA7\n" +
			"MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNp\n" +
			"byBTaWN1cmV6emEwHhcNMTAwNTIwMDgzOTQ2WhcNMjAwNTE3MDgzOTQ2WjBbMQsw\n" +
			"CQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEQMA4GA1UEKhMHVWZmaWNpbzES\n" +
			"MBAGA1UEBBMJU2ljdXJlenphMRQwEgYDVQQFEws5NzEwMzQyMDU4MDCCASIwDQYJ\n" +
			"KoZIhvcNAQEBBQADggEPADCCAQoCggEBAI6sLMeL0AXS/zG30Nvh+mmtimUFvIVL\n" +
			"eFZLaqg47bi5d7E1/IpkQnAwTyTT4yJGfrYrIrPnAK13wLcB4Za0WhYlBueW69uN\n" +
			"HXhpkueIiGO9Wfeasx9T5tYcnrOUsoQTigTx3zcwY36DETwNqECu0uVH7K0al51s\n" +
			"53SE5eVbQKMgJKa/uvP6hLxcvDdilsv9kyR4oNWOxlFeCSxl2aMVzs4zpSyNnmHw\n" +
			"t2mQAgbzREnVvcjwOKAgRH9Kg6z5WiWsM2rNGRIeEkUIzHIxoc5WxkdNrBHppa79\n" +
			"cmUCEIuBIE2ZtaNjOIVXvzYwkLq5TpgD5rSauUQZO3nduZxiPHVWmrMCAwEAAaOC\n" +
			"AaQwggGgMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgZAMCgGA1UdCQQhMB8w\n" +
			"HQYIKwYBBQUHCQExERgPMjAxMDA1MTMyMjAwMDBaMEEGA1UdHwQ6MDgwNqA0oDKG\n" +
			"MGh0dHBzOi8vYXBwbGljYXppb25pLmNuaXBhLmdvdi5pdC9UU0wvSVRfVFNMLmNy\n" +
			"bDCBsAYDVR0gBIGoMIGlMIGiBgMrTBAwgZowJgYIKwYBBQUHAgEWGmh0dHA6Ly93\n" +
			"d3cuZGlnaXRwYS5nb3YuaXQvMHAGCCsGAQUFBwICMGQwDhYHRGlnaXRQQTADAgEB\n" +
			"GlJLZXlzIHVzZWQgdG8gZ2VuZXJhdGUgY2VydGlmaWNhdGVzIHRvIHN1YnNjcmli\n" +
			"ZSBuYXRpb25hbCBUcnVzdCBTZXJ2aWNlIHN0YXR1cyBMaXN0MB0GA1UdDgQWBBRI\n" +
			"k1ErMuBTlDGOEariH5O7InkS7TAfBgNVHSMEGDAWgBS5A9dz6beQZDceQKN59MYv\n" +
			"iqnwqjAgBgNVHREEGTAXgRVJVF9UU0xAZGlnaXRwYS5nb3YuaXQwDQYJKoZIhvcN\n" +
			"AQELBQADggEBACsvm2YLT0bB2Rgk5W1iG9mMYZCWE7rA+1h6Y9DmxS5zwdzFlwCr\n" +
			"7EQ7DbWElQD0glq0hYO5COP6Z0YRhQsn2LypxLrzpWN/qhDBvA8Tol4/MPUqYznU\n" +
			"1yBttt3aopqn0GR5iGlTCCYhDF3G8qj4sgOUsG6kJ/TGVbFiV9YRyUBUv7+3FN9e\n" +
			"d95mtV2Cy0NVuG1JDSGot60qZfekHn1ZCg1KdaGnoYzk7Dzh2yio0/fEBPP9+r8s\n" +
			"VCJCuujQYx+M5qQB/NHyAGXMUS//F3/4qhZAElz5/D/kN6Q3eYTtw04XIShGt89p\n" +
			"bGsP7lXmvSLHSKPz98xBFQLqEwJn1QcWDLE=\n" +
			"-----END CERTIFICATE-----";

	/**
	 * The third seeded certificate, added last.
	 */
	String strRoot3 = "-----BEGIN CERTIFICATE-----\n" +
			"MIIExjCCA66gAwIBAgIQdtzgmr2zX0yD9uLx9tDb7DANBgkqhkiG9w0BAQsFADA7\n" +
			"MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNp\n" +
			"byBTaWN1cmV6emEwHhcNMTAwNTIwMDgzNzUzWhcNMjAwNTE3MDgzNzUzWjBbMQsw\n" +
			"CQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEQMA4GA1UEKhMHVWZmaWNpbzES\n" +
			"MBAGA1UEBBMJU2ljdXJlenphMRQwEgYDVQQFEws5NzEwMzQyMDU4MDCCASIwDQYJ\n" +
			"KoZIhvcNAQEBBQADggEPADCCAQoCggEBAIMXfgDFACvr2K1L4kv656ix8B/CnTWf\n" +
			"mTtciEwTKSXt3O2qRSZBLJwF7/EdwtcpIxkzoR7ewG8Q3MZ+mOBFX/uH824TxJJD\n" +
			"54CfZpxtWjBQtdrcPxiNcgu7FMb87FRqqsdELwqx7YGdzm6t1Y4hWVt4rT2nTuX3\n" +
			"d5iTvCV7IvkKRnwecsrmK4tKEKgrnHrjliO+7TXQiEt2vt7pCrrGmhHhN+sv/4Tz\n" +
			"+EMnCiQhXnm6BcjnPDkDWbqJnGufJLnf2xoXA9EGBzQqRz0G+x6LPDtmjhu7iEcP\n" +
			"C+l12um//tdAfiHlHT7/eycd5dJLk/uX0zYYfUb5JqwnVrYB11MK8ukCAwEAAaOC\n" +
			"AaQwggGgMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgZAMCgGA1UdCQQhMB8w\n" +
			"HQYIKwYBBQUHCQExERgPMjAxMDA1MTgyMjAwMDBaMEEGA1UdHwQ6MDgwNqA0oDKG\n" +
			"MGh0dHBzOi8vYXBwbGljYXppb25pLmNuaXBhLmdvdi5pdC9UU0wvSVRfVFNMLmNy\n" +
			"bDCBsAYDVR0gBIGoMIGlMIGiBgMrTBAwgZowJgYIKwYBBQUHAgEWGmh0dHA6Ly93\n" +
			"d3cuZGlnaXRwYS5nb3YuaXQvMHAGCCsGAQUFBwICMGQwDhYHRGlnaXRQQTADAgEB\n" +
			"GlJLZXlzIHVzZWQgdG8gZ2VuZXJhdGUgY2VydGlmaWNhdGVzIHRvIHN1YnNjcmli\n" +
			"ZSBuYXRpb25hbCBUcnVzdCBTZXJ2aWNlIHN0YXR1cyBMaXN0MB0GA1UdDgQWBBRD\n" +
			"pCb02wWUtsbNdlVzoB1O6mlfXDAfBgNVHSMEGDAWgBS5A9dz6beQZDceQKN59MYv\n" +
			"iqnwqjAgBgNVHREEGTAXgRVJVF9UU0xAZGlnaXRwYS5nb3YuaXQwDQYJKoZIhvcN\n" +
			"AQELBQADggEBAC4IwfhlAKUKhDwvRoeBIFkPDx+pil/F+1vFUP2k9vs7qpGzJaLL\n" +
			"2TJMeoQlhpIBZ7SlzlhJOuwIiM8wYDPY+FGdFqV5Caa5hHLD/WxFK2asQmZXqAr0\n" +
			"cGo54ljWjvZctabcIg6VdxLL/ta6TVST/zIjvj7K0X+Dk9S0t5/EwMoKQU9EvksL\n" +
			"3DWM0RyHMnmb87V6fRJxJvnbNrPjybEVeMo0LktJY+DUv/e2mTPbREOr3VIP6zuc\n" +
			"t6ZcV1fMhvQORWTb/cgHeKUyDliFNG9XqyguWRHpLciYUNVXT3o9XdTnvJE0SKui\n" +
			"CiUzF2GObp9kXuennjq9AYCG4yM8LDCbH78=\n" +
			"-----END CERTIFICATE-----";

}
