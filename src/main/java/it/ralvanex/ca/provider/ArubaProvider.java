/*
 * Registers a JCA provider whose key store lists X.509 certificates read from PKCS#11 cards and,
 * when a remote-signing user is configured, from the signing server, each paired with an ArubaKey
 * under the same alias. Signing hashes in the JVM, wraps the hash in a DER DigestInfo and sends it
 * to the card (onCard, CKM_RSA_PKCS) or to the signing server (onServer), chosen by whether the
 * key has a card. RSA decryption buffers the ciphertext and decrypts it on the card. The PIN
 * reaches the key only through KeyStore.getKey's password, so getKey must come before signing or
 * decrypting.
 */
package it.ralvanex.ca.provider;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardUtils;
import it.ralvanex.ca.pkcs11.card.CertificateInfo;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.provider.remotesign.ASUtilsRs;
import it.ralvanex.ca.provider.remotesign.CertListResponseInfo;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.urlutils.UrlClient;
import zalmeno.asb.gw.GwClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore.LoadStoreParameter;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;

/**
 * The card provider "ACProvider": the key store "AKS" of the certificates on the cards (and of
 * the remote-signing server), RSA signatures and decryption computed on the card with the key
 * of the same CKA_ID, and SHA-256.
 */
public class ArubaProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "ACProvider";

	public ArubaProvider() {
		super(NAME, 1.0, "Card keys through PKCS#11");
		// The values are class names that the JCA framework instantiates by reflection, so each
		// registered class must be public with a public no-argument constructor.
		put("KeyStore.AKS", CardKeyStore.class.getName());
		put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
		// The aliases let lookups by the long name or by the signature OID, with or without the
		// "OID." prefix, reach the same implementation.
		put("Alg.Alias.Signature.SHA256WithRSAEncryption", "SHA256withRSA");
		put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256withRSA");
		put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.11", "SHA256withRSA");
		put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
		put("Alg.Alias.Signature.SHA1WithRSAEncryption", "SHA1withRSA");
		put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
		put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.5", "SHA1withRSA");
		put("MessageDigest.SHA-256", Sha256.class.getName());
		put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
		put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.1", "SHA-256");
		put("Cipher.RSA", CardRsaCipher.class.getName());
		// Restricts this cipher to ArubaKey keys, so when no provider is named, JCA picks this
		// provider only for such a key and leaves ordinary RSA keys to other providers.
		put("Cipher.RSA SupportedKeyClasses", ArubaKey.class.getName());
		put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding", "RSA");
		put("Alg.Alias.Cipher.1.2.840.113549.1.1.1", "RSA");
	}

	/** The login of the settings' remote-signing user; otp as its one-time password. */
	static Auth login(ConfigParameter conf, String otp) {
		// User, domain and password come from the settings; onServer passes the key's PIN as otp,
		// while the certificate listing passes null.
		Auth auth = new Auth();
		auth.setUser(conf.getUserNameAS());
		auth.setDomain(conf.getUserDomainAS());
		auth.setUserPWD(conf.getPasswordAS());
		auth.setOtpPwd(otp);
		return auth;
	}

	/** Signs the DigestInfo with a remote-signing key: the signing server computes the signature. */
	static byte[] onServer(ArubaKey key, byte[] info) throws Exception {
		ConfigParameter conf = key.getConfig();
		UrlClient client = new UrlClient();
		client.setConf(conf.getNetConf());
		GwClient gw = new GwClient(client, PellaVelLogger.get(), null, ArubaTrustStore.getTSRS(), false, true);
		// Enforce mode is on only when the setting is exactly "S".
		gw.setEnforceMode(conf.getEnforceMode().equals("S"));
		SignRequest request = new SignRequest();
		// The PIN must already be set, as engineGetKey does; it is sent as the OTP of the login.
		request.setIdentity(login(conf, new String(key.getPin())));
		request.setCertID(key.getCertID());
		request.setTransport("BYNARYNET");
		request.setProfile("PKCS1");
		// The input is the DER DigestInfo built by engineSign, so the hashing is already done
		// here.
		request.setBinaryinput(info);
		SignResponse response = gw.signop(key.getServiceUrl(), request);
		// A missing reply or any status other than "OK" becomes a SignatureException carrying the
		// server's return code and description.
		if (response == null || !"OK".equals(response.getStatus()))
			throw new SignatureException(response == null ? "Nessuna risposta dal server di firma"
					: response.getReturn_code() + " " + response.getDescription());
		return response.getBinaryoutput();
	}

	/**
	 * Signs (CKM_RSA_PKCS over data) or decrypts data with the card key of the key's CKA_ID,
	 * after logging in with the key's PIN.
	 */
	static byte[] onCard(ArubaKey key, boolean sign, byte[] data) throws PKCS11Exception {
		// Needs a key with a card; remote keys have none and go to onServer instead.
		Card card = key.getCard();
		PKCS11 pkcs11 = card.getModule().getPkcs11().getPKCS11Module();
		// A new read-write session is opened for every operation and closed in the finally block,
		// even when login, search or the operation fails.
		long session = pkcs11.C_OpenSession(card.getSlot(),
				PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
		try {
			try {
				// PKCS#11 keeps the login per token for the application, so a login left from an
				// earlier session raises CKR_USER_ALREADY_LOGGED_IN, which is ignored; any other
				// error, such as a wrong PIN, propagates.
				pkcs11.C_Login(session, PKCS11Constants.CKU_USER, key.getPin(), true);
			} catch (PKCS11Exception ex) {
				if (ex.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN)
					throw ex;
			}
			// Searches for a private key whose CKA_ID equals the stored id bytes, the same id its
			// certificate had when the store was loaded.
			CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
			template[0].type = PKCS11Constants.CKA_CLASS;
			template[0].pValue = Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY);
			template[1].type = PKCS11Constants.CKA_ID;
			template[1].pValue = key.getP11_id();
			pkcs11.C_FindObjectsInit(session, template, true);
			// At most one handle is asked for, so if several keys share the id, the first the
			// token returns is used.
			long[] found = pkcs11.C_FindObjects(session, 1);
			// The search is ended before the empty check, so no find operation is left open when
			// the exception is thrown.
			pkcs11.C_FindObjectsFinal(session);
			if (found.length == 0)
				throw new PKCS11Exception(0x60L); // CKR_KEY_HANDLE_INVALID
			CK_MECHANISM mechanism = new CK_MECHANISM();
			// CKM_RSA_PKCS applies only PKCS#1 v1.5 padding, so for signing the data must already
			// be the DigestInfo; for decryption the card strips the padding and returns the
			// plaintext.
			mechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS;
			if (sign) {
				pkcs11.C_SignInit(session, mechanism, found[0], true);
				return pkcs11.C_Sign(session, data);
			}
			pkcs11.C_DecryptInit(session, mechanism, found[0], true);
			return pkcs11.C_Decrypt(session, data);
		} finally {
			pkcs11.C_CloseSession(session);
		}
	}

	/** The key store "AKS": the certificates of the cards, each with its card key. */
	public static class CardKeyStore extends KeyStoreSpi {

		private final Map<String, X509Certificate> certificates = new LinkedHashMap<String, X509Certificate>();
		private final Map<String, ArubaKey> keys = new LinkedHashMap<String, ArubaKey>();

		@Override
		public void engineLoad(LoadStoreParameter param) {
			// The parameter must be a ConfigParameter, so the store is filled through
			// KeyStore.load(LoadStoreParameter); any other parameter type fails the cast.
			ConfigParameter conf = (ConfigParameter) param;
			// Both maps are emptied so a new load replaces the old contents; each entry below is
			// added to both under the same alias.
			certificates.clear();
			keys.clear();
			// Only CKA_CLASS is set, so every certificate object on each card is read.
			CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
			template[0].type = PKCS11Constants.CKA_CLASS;
			template[0].pValue = Long.valueOf(PKCS11Constants.CKO_CERTIFICATE);
			for (Card card : CardUtils.retriveCardList(conf)) {
				for (CertificateInfo info : CardUtils.retrieveCertificates(card, template)) {
					try {
						// The card code gives the certificate as Base64 text, which is decoded
						// before parsing.
						X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
								.generateCertificate(new ByteArrayInputStream(Base64.decode(info.getX509())));
						// Module "bit4opki", serial "1234 ", slot 2 and id "01" give the alias
						// "bit4opki_1234_2_01"; the serial is trimmed first.
						String alias = card.getModule().getName() + "_" + card.getSerial().trim() + "_"
								+ card.getSlot() + "_" + info.getID();
						ArubaKey key = new ArubaKey(alias, ((RSAPublicKey) cert.getPublicKey()).getModulus(),
								conf.getNetConf());
						// The UTF-8 bytes of the id string become the CKA_ID that onCard searches
						// for.
						key.setP11_id(info.getID().getBytes("UTF-8"));
						key.setCard(card);
						certificates.put(alias, cert);
						keys.put(alias, key);
					} catch (Exception ex) {
						// A certificate that cannot be parsed, or whose key is not RSA so the cast
						// fails, is logged and skipped, and loading goes on with the rest.
						PellaVelLogger.get().error("Certificato della carta non leggibile", ex);
					}
				}
			}
			// Remote-signing keys: aliases starting with "AS", listed by the signing server.
			if (conf.getUserNameAS() != null && !conf.getUserNameAS().equals("")) {
				CertsListRequest request = new CertsListRequest();
				// Listing needs no OTP, so the login carries null in its place.
				request.setIdentity(login(conf, null));
				CertListResponseInfo list = ASUtilsRs.certList(conf, request);
				if (list != null && list.getCertlist() != null) {
					for (byte[] der : list.getCertlist()) {
						try {
							X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
									.generateCertificate(new ByteArrayInputStream(der));
							// The serial in hex, without leading zeros, is both the alias suffix
							// and the certificate ID sent when signing; serial 255 gives "ff" and
							// the alias "AS_" plus the user plus "_ff".
							String id = cert.getSerialNumber().toString(16);
							String alias = "AS_" + conf.getUserNameAS() + "_" + id;
							ArubaKey key = new ArubaKey(alias, ((RSAPublicKey) cert.getPublicKey()).getModulus(),
									conf.getNetConf());
							// The card stays null, and that is what makes engineSign send this
							// key's signatures to onServer.
							key.setRemote(conf, id, list.getServiceurl());
							certificates.put(alias, cert);
							keys.put(alias, key);
						} catch (Exception ex) {
							PellaVelLogger.get().error("Certificato del server di firma non leggibile", ex);
						}
					}
				}
			}
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			throw new UnsupportedOperationException("AKS si carica con ConfigParameter");
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
			// An unknown alias gives null, as KeyStore.getKey expects.
			ArubaKey key = keys.get(alias);
			if (key == null)
				return null;
			// the PIN is checked at the login of the signature or decryption (onCard, onServer)
			key.setPin(password.clone());
			return key;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			X509Certificate cert = certificates.get(alias);
			// Only the entry's own certificate is returned; no issuer certificates are added.
			return cert == null ? null : new Certificate[] { cert };
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return certificates.get(alias);
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// No creation date is kept for card or server entries.
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
				throws KeyStoreException {
			// Every writing method throws, because the entries come only from the cards and the
			// server.
			throw new KeyStoreException("AKS: sola lettura");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("AKS: sola lettura");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("AKS: sola lettura");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("AKS: sola lettura");
		}

		@Override
		public Enumeration<String> engineAliases() {
			// The certificates map is a LinkedHashMap, so aliases come in load order: card
			// certificates first, then server certificates.
			return Collections.enumeration(certificates.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return certificates.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return certificates.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			// Every entry has a private key, so none counts as a certificate-only entry.
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			// Linear search by equals; the first alias whose certificate matches is returned.
			for (Map.Entry<String, X509Certificate> e : certificates.entrySet()) {
				if (e.getValue().equals(cert))
					return e.getKey();
			}
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("AKS: sola lettura");
		}
	}

	/** RSA PKCS#1 v1.5 signature: the digest here, the DigestInfo signed on the card. */
	abstract static class CardRsaSignature extends SignatureSpi {

		/**
		 * The JCA digest name, and the matching identifier written into the DigestInfo.
		 */
		private final String digestName;
		private final AlgorithmIdentifier digestId;
		private MessageDigest digest;
		private ArubaKey key;

		CardRsaSignature(String digestName, AlgorithmIdentifier digestId) {
			this.digestName = digestName;
			this.digestId = digestId;
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			if (!(privateKey instanceof ArubaKey))
				throw new InvalidKeyException("Chiave non della carta");
			// Each init keeps the key and creates a fresh digest; initSign must come before any
			// update, since updates feed that digest.
			key = (ArubaKey) privateKey;
			try {
				digest = MessageDigest.getInstance(digestName);
			} catch (NoSuchAlgorithmException ex) {
				throw new InvalidKeyException(ex);
			}
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("La carta firma soltanto");
		}

		@Override
		protected void engineUpdate(byte b) {
			digest.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			digest.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			try {
				// digest() also resets the digest, so the object can sign again. The DER
				// DigestInfo is the algorithm identifier with NULL parameters followed by the
				// hash: for SHA-256 it is 51 bytes, 19 of header and 32 of hash.
				byte[] info = new DigestInfo(digestId, digest.digest()).getEncoded("DER");
				// A key without a card is a remote-signing key and goes to the server; otherwise
				// the card signs.
				return key.getCard() == null ? onServer(key, info) : onCard(key, true, info);
			} catch (Exception ex) {
				// Any failure on the card, the network or the server is rethrown as a
				// SignatureException that keeps the cause.
				throw new SignatureException(ex.getMessage(), ex);
			}
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("La carta firma soltanto");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}

	public static class Sha256WithRsa extends CardRsaSignature {
		public Sha256WithRsa() {
			// The SHA-256 identifier with explicit NULL parameters, the form a PKCS#1 v1.5
			// DigestInfo uses.
			super("SHA-256", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));
		}
	}

	public static class Sha1WithRsa extends CardRsaSignature {
		public Sha1WithRsa() {
			// SHA-1 under the OIW identifier, also with NULL parameters; its DigestInfo is 35
			// bytes, 15 of header and 20 of hash.
			super("SHA-1", new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE));
		}
	}

	/** SHA-256, which BouncyCastle takes from the signer's provider. */
	public static class Sha256 extends MessageDigestSpi {

		private final MessageDigest sha;

		public Sha256() throws NoSuchAlgorithmException, NoSuchProviderException {
			// Naming the SUN provider means this lookup cannot resolve back to this provider's own
			// SHA-256 entry; it throws NoSuchProviderException if SUN is absent.
			sha = MessageDigest.getInstance("SHA-256", "SUN");
		}

		@Override
		protected void engineUpdate(byte input) {
			sha.update(input);
		}

		@Override
		protected void engineUpdate(byte[] input, int offset, int len) {
			sha.update(input, offset, len);
		}

		@Override
		protected byte[] engineDigest() {
			return sha.digest();
		}

		@Override
		protected int engineGetDigestLength() {
			// SHA-256 output is 32 bytes for every input.
			return 32;
		}

		@Override
		protected void engineReset() {
			sha.reset();
		}
	}

	/** RSA/ECB/PKCS1Padding decryption on the card (the content key of a .p7e). */
	public static class CardRsaCipher extends CipherSpi {

		private ArubaKey key;
		/**
		 * Holds all input until doFinal, because the card decrypts the whole RSA block in one
		 * call.
		 */
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
			// ECB and NONE are accepted in any letter case; both mean a single RSA block.
			if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE"))
				throw new NoSuchAlgorithmException(mode);
		}

		@Override
		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
			if (!padding.equalsIgnoreCase("PKCS1Padding"))
				throw new NoSuchPaddingException(padding);
		}

		@Override
		protected int engineGetBlockSize() {
			// Zero tells the framework this is not a block cipher.
			return 0;
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			// After init this is the modulus length in bytes, so a 2048-bit modulus gives 256;
			// before init there is no key, so the input length is returned.
			return key == null ? inputLen : key.getModulus().bitLength() / 8;
		}

		@Override
		protected byte[] engineGetIV() {
			return null;
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return null;
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			// Only decrypt and unwrap modes and only an ArubaKey are accepted; the buffer is
			// cleared so input left from an earlier use is dropped.
			if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE)
				throw new InvalidKeyException("La carta decifra soltanto");
			if (!(key instanceof ArubaKey))
				throw new InvalidKeyException("Chiave non della carta");
			this.key = (ArubaKey) key;
			buffer.reset();
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException {
			// The parameters and random source are ignored; PKCS#1 v1.5 decryption on the card
			// uses neither.
			engineInit(opmode, key, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException {
			engineInit(opmode, key, random);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int offset, int len) {
			// Update only buffers and returns no output; all plaintext comes from doFinal.
			buffer.write(input, offset, len);
			return new byte[0];
		}

		@Override
		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) {
			buffer.write(input, offset, len);
			return 0;
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int offset, int len) throws BadPaddingException {
			if (input != null)
				buffer.write(input, offset, len);
			try {
				// The whole buffer goes to the card as one ciphertext, so the key must be a card
				// key: decryption always goes through onCard.
				return onCard(key, false, buffer.toByteArray());
			} catch (PKCS11Exception ex) {
				// Card errors, such as a bad padding or a missing key, surface as
				// BadPaddingException with the PKCS#11 message.
				throw new BadPaddingException(ex.getMessage());
			} finally {
				// The buffer is cleared even on failure, so the next operation starts empty.
				buffer.reset();
			}
		}

		@Override
		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
				throws BadPaddingException {
			byte[] out = engineDoFinal(input, offset, len);
			// The output array must have room for out.length bytes from outputOffset; the number
			// of bytes copied is returned.
			System.arraycopy(out, 0, output, outputOffset, out.length);
			return out.length;
		}
	}
}
