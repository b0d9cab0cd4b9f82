package it.ralvanex.ca.provider;

import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.urlutils.NetworkConfig;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

/**
 * A private RSA key that stays on the card: what the provider needs to use it there (the card,
 * the key's CKA_ID and the PIN). keyName is module, serial, slot and key id joined by "_".
 * A remote-signing key ("AS" alias) has no card: the signing server's URL, the certificate's ID
 * there and the settings with the user's login; its PIN is the OTP.
 */
public class ArubaKey implements PrivateKey, RSAKey {

	private static final long serialVersionUID = 1L;

	private final String keyName;
	private final BigInteger modulus;
	/**
	 * The transient fields are not serialized, so a deserialized key has no card, network settings
	 * or remote settings.
	 */
	private final transient NetworkConfig netConf;
	private transient Card card;
	private byte[] p11_id;
	private char[] pin;
	private transient ConfigParameter config;
	private String certID;
	private String serviceUrl;

	public ArubaKey(String keyName, BigInteger modulus, NetworkConfig netConf) {
		this.keyName = keyName;
		this.modulus = modulus;
		this.netConf = netConf;
	}

	public String getKeyName() {
		return keyName;
	}

	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	public NetworkConfig getNetConf() {
		return netConf;
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public byte[] getP11_id() {
		return p11_id;
	}

	public void setP11_id(byte[] p11_id) {
		this.p11_id = p11_id;
	}

	/**
	 * Returns the stored array itself, so a change by the caller shows here.
	 */
	public char[] getPin() {
		return pin;
	}

	public void setPin(char[] pin) {
		this.pin = pin;
	}

	public ConfigParameter getConfig() {
		return config;
	}

	public String getCertID() {
		return certID;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	/** Makes this a remote-signing key of the server at serviceUrl. */
	public void setRemote(ConfigParameter config, String certID, String serviceUrl) {
		this.config = config;
		this.certID = certID;
		this.serviceUrl = serviceUrl;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		// There is no encoded form, because this object holds no private key material.
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
