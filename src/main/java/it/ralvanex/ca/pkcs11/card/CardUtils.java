/*
 * Drives smart cards through the IAIK PKCS#11 wrapper: it loads token libraries, lists readers and
 * cards, and then runs card operations such as PIN/PUK changes, RSA key-pair generation,
 * certificate install, lookup and removal, a personal data object, and PKCS#10 request creation.
 * Each card operation takes a Card that carries its Module, serial and slot. It opens a serial
 * read-write session on that slot, usually logs in as user (or as security officer for PUK work),
 * does its job and closes the session in a finally block. Two static fields are shared across
 * calls: the blacklisted serial read by both discovery methods, and the override module that
 * retriveCardList replaces on each call. Card operations use the wrapper stored on the card's
 * Module, which the discovery methods initialise and attach to every Card they build. Many
 * failures return a string prefixed with KO-; others return the bare exception message.
 */
package it.ralvanex.ca.pkcs11.card;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import it.ralvanex.ca.pcsc.SCardUtils;
import it.ralvanex.ca.pkcs11.PKCS11Utils;
import it.ralvanex.ca.pkcs11.Platform;
import it.ralvanex.ca.provider.ArubaKey;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class CardUtils {

	/**
	 * Selectors for the certificateType argument of generateKey. createKeyPairs switches on them
	 * to pick the ID and label prefix of the new key pair. KEY_DS is the one type whose pair gets
	 * encrypt/decrypt and wrap/unwrap usage turned off.
	 */
	public final static int KEY_DS = 0;
	public final static int KEY_AUTH = 1;
	public final static int KEY_CNS = 2;
	public final static int KEY_P11 = 3;
	/**
	 * Single serial number that discovery skips. Both discovery methods compare each token's raw,
	 * untrimmed serial with it using equals, so a null value excludes nothing and a value without
	 * the token's padding spaces matches nothing.
	 */
	private static String blackList;
	/**
	 * Module built from the configured override library path. Each override call to
	 * retriveCardList finalises the previous instance and removes it from the global module list
	 * before it creates and registers a new one, so override entries don't pile up in that list.
	 */
	private static Module customModule = null;

	private static final Logger logger = PellaVelLogger.get();

	/**
	 * Stores the serial that both discovery methods should ignore and returns 0.
	 */
	public static int SetBlackList(String serialBlackList) {
		try {
			blackList = serialBlackList;
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Builds one Lector per slot of the first module that reports slots. It then walks every
	 * module's slots and attaches to each reader the first recognised card found at the same slot
	 * index, together with that reader's ATR looked up by description. It returns null if an
	 * exception escapes the inner handlers, and otherwise the list, which may be empty.
	 */
	public static List<Lector> retrieveLectorsInfo() {
		List<Module> list = null;
		// Set once the reader list has been built, so later modules only fill in cards and add no
		// duplicate readers.
		boolean continua = false;
		List<Lector> lectors = null;

		try {
			lectors = new ArrayList<Lector>();
			// First, guarded read of the module list. A failure here is only logged, because the
			// list is fetched again further down.
			try {
				list = ModulesList.lstToken();
			} catch (Throwable ex) {
				logger.error("Errore nella lista atr moduli " + ex.getMessage(), ex);
			}

			if (list != null) {
				PellaVelLogger.get().info("Trovati n." + list.size() + " di moduli compatibili.");
			} else {
				PellaVelLogger.get().info("Nessun Modulo trovato");
			}

			if (list != null) {
				PellaVelLogger.get().info("Trovati n.{0} di moduli compatibili.", list.size());
			} else {
				PellaVelLogger.get().info("Nessun Modulo trovato, li carico tutti per rilevare i lettori");
			}

			// This second fetch is not guarded, so an exception from the module list here falls
			// through to the outer catch and makes the method return null.
			list = ModulesList.lstToken();
			if (list != null && list.size() > 0) {
				Iterator<Module> librariesIterator = list.iterator();
				while (librariesIterator.hasNext()) {
					Module token = librariesIterator.next();
					if (token != null) {
						PellaVelLogger.get()
								.info("Tentativo istanziamento modulo " + token.getName());
						PKCS11 pkcs11 = null;
						try {
							// A module used for the first time is loaded from its library path,
							// initialised, stored on the Module and flagged as initialised. An
							// already initialised module is finalised and loaded and initialised
							// again from the same path, and the new wrapper replaces the old one
							// on the Module.
							if (!token.isInit()) {
								iaik.pkcs.pkcs11.Module lmod = PKCS11Utils.getModule(token.getLib());
								lmod.initialize(null);
								pkcs11 = lmod.getPKCS11Module();
								token.setPkcs11(lmod);
								token.setInit(true);
							} else {
								iaik.pkcs.pkcs11.Module lmod = token.getPkcs11();
								// Modules with an empty name are not reloaded. pkcs11 stays null
								// and the module is skipped for this scan.
								if (!token.getName().equals("")) {
									System.out.println("Inizio Finalizzazione drive :" + token.getName());
									lmod.finalize(null);
									System.out.println("Finalizato drive :" + token.getName());
									lmod = PKCS11Utils.getModule(token.getLib());
									lmod.initialize(null);
									System.out.println("Inizializzato drive drive :" + token.getName());
									token.setPkcs11(lmod);
									pkcs11 = lmod.getPKCS11Module();
								}
							}
						} catch (UnsatisfiedLinkError e) {
							// Link errors and every other load failure end the same way: the
							// module is skipped and the loop moves on to the next one.
							pkcs11 = null;
							PellaVelLogger.get().info(e.getMessage());
						} catch (Throwable e) {
							pkcs11 = null;
							PellaVelLogger.get().info(e.getMessage());
						}

						if (pkcs11 != null) {
							System.out.println("Modulo istanziato correttamente :" + token.getName());
							PellaVelLogger.get().info("Modulo istanziato correttamente :" + token.getName());

							// false asks for every slot, including those with no token present, so
							// readers appear even when they are empty.
							long[] slotList = pkcs11.C_GetSlotList(false);
							if (slotList != null && slotList.length != 0) {
								if (!continua) {
									// Readers come from the first module that returns a non-empty
									// slot list. Their order follows that module's slot list, and
									// the card loop below relies on this when it indexes lectors
									// by i.
									for (int i = 0; i < slotList.length; i++) {
										Lector lector = new Lector();
										CK_SLOT_INFO slotInfo = pkcs11.C_GetSlotInfo(slotList[i]);
										lector.setDescription(new String(slotInfo.slotDescription));
										lectors.add(lector);
									}
									continua = true;
								}

								for (int i = 0; i < slotList.length; i++) {
									try {
										try {
											// On a slot without a token, C_GetTokenInfo fails with
											// a PKCS#11 error. It is caught for that slot alone
											// and the scan carries on with the next slot.
											CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotList[i]);
											String manufacturerID = new String(tokenInfo.manufacturerID).trim();
											String serialNumber = new String(tokenInfo.serialNumber);

											// A token with a blank manufacturer ID, or whose
											// serial equals the blacklist value, is skipped. The
											// manufacturer is trimmed but the serial keeps its
											// padding, so the blacklist value must match the
											// padded form.
											if ((manufacturerID.equals("") || (serialNumber).equals(blackList))) {
												PellaVelLogger.get().info("Carta non riconusciuta");
											} else {
												Card card = new Card();
												card.setModule(token);
												card.setSerial(serialNumber);
												card.setSlot(slotList[i]);
												PellaVelLogger.get().info("Carta " + serialNumber);
												// The first card found at a slot index wins. A later
												// module that reports a card at the same index
												// leaves that reader unchanged. An index beyond the
												// reader list throws, and the per-slot handler
												// catches it.
												if (lectors.get(i).getSmartcard() == null) {
													lectors.get(i).setSmartcard(card);
													lectors.get(i).setAtr(
															SCardUtils.retriveATR(lectors.get(i).getDescription()));
												}

												// On macOS the slot loop stops after the first
												// recognised card of each module.
												if (Platform.isMac()) {
													PellaVelLogger.get().info("Uscita Mac");
													break;
												}
											}
										} catch (PKCS11Exception ex) {
											ex.printStackTrace();
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception that reaches this point discards the partial reader list.
			PellaVelLogger.get().info("Fallita ricerca: " + e.getMessage());
			return null;
		}
		return lectors;
	}

	/**
	 * Chooses which modules to load from the configuration: every known module, those matching the
	 * ATRs of connected readers, or a single override library. In applet mode it adds one extra
	 * named module. It then loads each module and returns one Card per present token, skipping
	 * blank manufacturers, the blacklisted serial and serials already taken from an earlier
	 * module.
	 */
	public static List<Card> retriveCardList(ConfigParameter configparams) {

		List<Card> cards = new ArrayList<Card>();
		List<Module> list = null;
		List<String> ATRList = null;
		// lista chiavi utilizzate
		HashMap<String, String> keys = new HashMap<String, String>();

		// With no override path, an ignore-ATR value that is non-null and empty selects every
		// known module. Any other value, null included, limits the list to modules that match the
		// ATRs of connected readers.
		if (configparams.getP11override() == null || configparams.getP11override().equals("")) {
			if ((configparams.getIgnoreatr()) != null && (configparams.getIgnoreatr().equals(""))) {
				// usare tutti i moduli nellalista
				list = ModulesList.lstToken();
			} else {
				try {
					ATRList = SCardUtils.retriveATR();
					// Modules are merged across ATRs without duplicates. If no reader reports an
					// ATR, or the lookup throws, list stays null; the applet branch and the final
					// size check both cope with that.
					for (String atr : ATRList) {
						if (list == null) {
							list = ModulesList.getFromAtr(atr);
						} else {
							List<Module> moduliget = ModulesList.getFromAtr(atr);

							for (Module mdlGet : moduliget) {
								if (!list.contains(mdlGet)) {
									list.add(mdlGet);
								}
							}

						}
					}
				} catch (Throwable ex) {
					logger.error("Errore nella lista atr moduli " + ex.getMessage(), ex);
				}

				if (list != null) {
					PellaVelLogger.get().info("Trovati n." + list.size() + " di moduli compatibili.");
				} else {
					PellaVelLogger.get().info("Nessun Modulo trovato");
				}
			}
		} else {
			// Caso override
			if (customModule != null) {
				// The previous override module is finalised before it is dropped from the global
				// list. A failure there is only logged, so a stale library never blocks the new
				// override.
				try {
					customModule.getPkcs11().finalize(null);
				} catch (Throwable ex) {
					PellaVelLogger.get().info("errore nel tentativo della chiusura custom :" + ex.getMessage());
				}
				// toglo dalla lista
				list = ModulesList.lstToken();
				list.remove(customModule);
			}

			// In override mode the freshly built module is the sole entry of this scan. It is also
			// added to the global list so that later discovery calls can see it.
			customModule = new Module("CustomOverride", configparams.getP11override(), "12345", "12345678", 1);
			// agginuto
			ModulesList.lstToken().add(customModule);
			// dichiaro lista modificata
			list = new ArrayList<Module>();
			list.add(customModule);
		}

		int vmode = configparams.getRuntimetype();

		// verifico se aggiungere il modulo ArubaKey
		if (vmode == ConfigParameter.CONFIG_RUNTIMETYPE_APPLET) {
			String percorso = "";
			if (Platform.isLinux()) {
				percorso = "";
			} else if (Platform.isMac()) {
				percorso = "";
			}
			Module Akmod = new Module("ArubaKeyModule", percorso, "12345", "12345678", 1);

			PellaVelLogger.get().info("Verifico presenza modulo ArubaKey precaricato");

			// cpnt tracks the position of the current entry so that entry can be removed by index.
			// The loop breaks right after the removal, so the for-each iterator never advances
			// over the changed list.
			int cpnt = 0;
			for (Module mdlGet : ModulesList.lstToken()) {
				if (mdlGet.getName().equals("ArubaKeyModule")) {
					PellaVelLogger.get().info("Trovato - rimuovo");
					ModulesList.lstToken().remove(cpnt);
					break;
				}
				cpnt++;
			}
			// forzo caricamento su runtime!
			PellaVelLogger.get().info("Forzo caricamento modulo AK");

			// If module selection produced nothing, the extra module becomes the only scan entry.
			// Otherwise it is appended to the modules already chosen.
			if (list == null) {
				PellaVelLogger.get().info("Forzo caricamento modulo AK su lista moduli vuota");
				// lo metto nella lista
				ModulesList.lstToken().add(Akmod);
				list = new ArrayList<Module>();
				list.add(Akmod);
			} else {
				PellaVelLogger.get().info("Forzo caricamento modulo AK su lista moduli preesistente");
				// se non vuoto lo aggiungo
				ModulesList.lstToken().add(Akmod);
				// lo metto nella lista
				list.add(Akmod);
			}
		}
		// Dump moduli caricati
		PellaVelLogger.get().info("Elenco moduli caricati");
		for (Module mdlGet : ModulesList.lstToken()) {
			PellaVelLogger.get().info("Modulo: " + mdlGet.getName());
		}

		// Leggo le carte
		if (list != null && list.size() > 0) {
			Iterator<Module> librariesIterator = list.iterator();
			while (librariesIterator.hasNext()) {
				Module token = librariesIterator.next();
				if (token != null) {
					PellaVelLogger.get()
							.info("Tentativo istanziamento modulo " + token.getName());
					PKCS11 pkcs11 = null;
					try {
						// Same load-or-reload logic as retrieveLectorsInfo. The refreshed wrapper
						// is stored on the Module instance that every returned Card references,
						// which is what the card operations later use.
						if (!token.isInit()) {
							PellaVelLogger.get().info("Modulo " + token.getName() + " da inizializzare");
							iaik.pkcs.pkcs11.Module lmod = PKCS11Utils.getModule(token.getLib());
							lmod.initialize(null);
							pkcs11 = lmod.getPKCS11Module();
							token.setPkcs11(lmod);
							token.setInit(true);
						} else {
							PellaVelLogger.get().info("Modulo " + token.getName() + " inizializzato");
							iaik.pkcs.pkcs11.Module lmod = token.getPkcs11();
							if (!token.getName().equals("")) {
								System.out.println("Inizio Finalizzazione drive :" + token.getName());
								lmod.finalize(null);
								System.out.println("Finalizato drive :" + token.getName());
								lmod = PKCS11Utils.getModule(token.getLib());
								lmod.initialize(null);
								System.out.println("Inizializzato drive drive :" + token.getName());
								token.setPkcs11(lmod);
								pkcs11 = lmod.getPKCS11Module();
							}
						}
					} catch (UnsatisfiedLinkError e) {
						pkcs11 = null;
						PellaVelLogger.get().info(e.getMessage());
					} catch (Throwable e) {
						pkcs11 = null;
						PellaVelLogger.get().info(e.getMessage());
					}

					if (pkcs11 != null) {
						System.out.println("Modulo istanziato correttamente :" + token.getName());
						PellaVelLogger.get().info("Modulo istanziato correttamente :" + token.getName());

						long[] slotList = null;
						try {
							// true limits the list to slots with a token present, unlike the
							// reader scan. If the call fails, slotList stays null and this module
							// adds no cards.
							slotList = pkcs11.C_GetSlotList(true);
						} catch (PKCS11Exception e2) {
							PellaVelLogger.get().error("Errore in fase di recupero info Slot: " + e2.getMessage());
						}
						if (slotList != null && slotList.length != 0) {
							PellaVelLogger.get().info("Trovate Carte n. " + slotList.length);
							for (int i = 0; i < slotList.length; i++) {
								try {
									CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotList[i]);
									String manufacturerID = new String(tokenInfo.manufacturerID);
									PellaVelLogger.get().info("manufacturer :" + manufacturerID);
									String serialNumber = new String(tokenInfo.serialNumber);
									PellaVelLogger.get().info("serial :" + serialNumber);
									// elimino doppioni dalla lista
									if (!manufacturerID.trim().equals("") && !serialNumber.equals(blackList)
											&& !keys.containsValue(serialNumber)) {
										// The map key combines module name and serial, but
										// duplicates are found by value. A serial already taken
										// through another module is therefore dropped: serial S
										// seen by module A and then by module B yields a single
										// Card tied to A.
										keys.put(token.getName() + "_" + serialNumber, serialNumber);
										Card card = new Card();
										card.setModule(token);
										card.setSerial(serialNumber);
										card.setSlot(slotList[i]);
										cards.add(card);
										PellaVelLogger.get().info("Carta " + serialNumber);

										// On macOS only the first accepted card of each module is
										// returned.
										if (Platform.isMac()) {
											PellaVelLogger.get().info("Uscita Mac");
											break;
										}
									} else {
										PellaVelLogger.get().info("Carta non riconusciuta");
									}
								} catch (Exception e1) {
									// A failing slot is printed and skipped; the remaining slots
									// are still scanned.
									e1.printStackTrace();
								}
							}
						} else {
							PellaVelLogger.get().error("Nessuna card individuata");
						}
					}
				}
			}
		}
		// The returned list is never null, though it can be empty.
		return cards;
	}

	/**
	 * Checks a user PIN by opening a read-write session on the card's slot and logging in. A wrong
	 * PIN shows up as the PKCS11Exception passed on to the caller, not as false. false comes back
	 * for a null card, a session handle of 0 or below, or a non-PKCS#11 exception, which is
	 * logged.
	 */
	public static boolean verifyPin(Card card, String pin) throws PKCS11Exception {
		boolean verify = false;
		long session = 0;
		iaik.pkcs.pkcs11.Module lmod = null;
		if (card != null) {
			lmod = card.getModule().getPkcs11();
			PKCS11 pkcs11 = lmod.getPKCS11Module();
			session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
					| PKCS11Constants.CKF_RW_SESSION, null, null);
			if (session > 0) {
				try {
					pkcs11.C_Login(session, PKCS11Constants.CKU_USER, pin.toCharArray(), true);
					verify = true;
				} catch (PKCS11Exception e) {
					throw e;
				} catch (Exception e) {
					PellaVelLogger.get().error(null, e);
				} finally {
					// The session is closed even when login throws, so failed attempts don't leave
					// sessions open on the token.
					pkcs11.C_CloseSession(session);
				}
			}
		}
		return verify;
	}

	/**
	 * Uses the PUK as security-officer credential to set the user PIN back to the module default,
	 * then changes the SO PIN from the given PUK to the module default PUK. Codes: 1 means both
	 * steps succeeded, -2 means the PIN was reset but changePuk returned false, -3 means initPin
	 * returned false, and -1 means a null card. PKCS#11 errors from either step propagate as
	 * exceptions.
	 */
	public static int ResetPinPuk(Card card, String puk) throws PKCS11Exception {
		boolean init = false;
		boolean go = false;
		int anwser = -1;

		if (card != null) {
			init = initPin(card, puk, card.getModule().getDefaultPIN());
			if (init) {
				go = changePuk(card, puk, card.getModule().getDefaultPUK());
				if (go) {
					anwser = 1;
				} else {
					anwser = -2;
				}
			} else
				anwser = -3;
		}
		return anwser;
	}

	/**
	 * The UTF-8 bytes of pin are the key material and encryptstring is Base64 ciphertext. The
	 * result is the first 8 characters of the decrypted 16-character block.
	 */
	public static String DecryptCodiceUtente(String pin, String encryptstring) {

		String decripted = null;
		try {
			decripted = decryptData(pin.getBytes("UTF-8"), Base64.decode(encryptstring.getBytes("UTF-8")))
					.substring(0, 8);
		} catch (UnsupportedEncodingException e) {
			decripted = "KO-Errore in fase di decifratura: " + e.getMessage();
		}
		return decripted;
	}

	/**
	 * Same decryption as DecryptCodiceUtente, but the result is cut to the first 5 characters of
	 * the decrypted block.
	 */
	public static String DecryptPIN(String pin, String encryptstring) {

		String decripted = null;
		try {
			decripted = decryptData(pin.getBytes("UTF-8"), Base64.decode(encryptstring.getBytes("UTF-8"))).substring(0,
					5);
		} catch (UnsupportedEncodingException e) {
			decripted = "KO-Errore in fase di decifratura: " + e.getMessage();
		}
		return decripted;
	}

	/**
	 * Same decryption as DecryptCodiceUtente, keeping the first 8 characters of the decrypted
	 * block.
	 */
	public static String DecryptPUK(String pin, String encryptstring) {

		String decripted = null;
		try {
			decripted = decryptData(pin.getBytes("UTF-8"), Base64.decode(encryptstring.getBytes("UTF-8"))).substring(0,
					8);
		} catch (UnsupportedEncodingException e) {
			decripted = "KO-Errore in fase di decifratura: " + e.getMessage();
		}
		return decripted;
	}

	/**
	 * Decrypts one AES-CBC block. The key is the SHA-256 digest of the key bytes, read back as a
	 * string, which makes a 32-byte AES-256 key. The IV is taken from the first 8 payload bytes
	 * followed by 8 zero bytes, and the ciphertext is payload bytes 16 to 31. Failures are
	 * returned as strings starting with KO- rather than thrown.
	 */
	private static String decryptData(byte[] key, byte[] encData) {
		String decrypted = "";
		byte[] inBlock = new byte[16];
		byte[] iv = new byte[16];
		byte[] outBlock = new byte[16];

		// Fewer than 32 bytes cannot hold both the IV area and one cipher block, so null or short
		// input is refused before any copying.
		if (encData == null || encData.length < 32) {
			return "KO-Errore in fase di decifratura: dati cifrati incompleti";
		}

		// Estraggo dal parametro encdata iv e inblock
		for (int i = 0; i < 32; i++) {
			if (i < 16) {
				if (i > 7)
					iv[i] = 0x00;
				else
					iv[i] = encData[i];
			} else {
				inBlock[i - 16] = encData[i];
			}
		}

		// PARTE LOGICA DI DECIFRATURA
		AESEngine engine = new AESEngine();
		CBCBlockCipher cbcEngine = new CBCBlockCipher(engine);
		// PaddedBufferedBlockCipher defaults to PKCS7 padding. If the decrypted block's padding
		// does not check out, the catch below retries with zero-byte padding.
		PaddedBufferedBlockCipher blocchiDaSedici = new PaddedBufferedBlockCipher(cbcEngine);

		try {
			blocchiDaSedici.init(false, new ParametersWithIV(new KeyParameter(sha256Digest(new String(key))), iv));
			// When decrypting, the padded buffered cipher keeps the last block back, so
			// processBytes on exactly 16 bytes returns 0. doFinal then writes the unpadded
			// plaintext into outBlock, and the bytes after it stay zero and end up as NUL
			// characters in the string.
			int cipherLen = blocchiDaSedici.processBytes(inBlock, 0, 16, outBlock, 0);
			if (cipherLen == 0)
				blocchiDaSedici.doFinal(outBlock, cipherLen);
			decrypted = new String(outBlock);
		} catch (Exception e) {
			// Only the pad-block-corrupted message triggers the zero-padding retry. A new CBC
			// wrapper around the same AES engine is initialised with the same key and IV. Any
			// other error is returned as a KO- text.
			if (e.getMessage().equals("pad block corrupted")) {
				CBCBlockCipher cbcEngine2 = new CBCBlockCipher(engine);
				PaddedBufferedBlockCipher blocchiDaSedici2;
				try {
					blocchiDaSedici2 = new PaddedBufferedBlockCipher(cbcEngine2, new ZeroBytePadding());

					blocchiDaSedici2.init(false,
							new ParametersWithIV(new KeyParameter(sha256Digest(new String(key))), iv));
					int cipherLen2 = blocchiDaSedici2.processBytes(inBlock, 0, 16, outBlock, 0);
					if (cipherLen2 == 0)
						blocchiDaSedici2.doFinal(outBlock, cipherLen2);
					decrypted = new String(outBlock);
				} catch (Exception e1) {
					decrypted = "KO-Errore in fase di decifratura: " + e1.getMessage();
				}
			} else
				decrypted = "KO-Errore in fase di decifratura: " + e.getMessage();
		}
		return decrypted;
	}

	/**
	 * Installs the certificate after logging in with the caller's PIN.
	 */
	public static String installX509(Card card, String pin, String keyID, String certificate) {
		return installCertificate(card, pin, keyID, certificate);
	}

	/**
	 * Installs the certificate after logging in with the module default PIN, which
	 * installCertificate falls back to when the PIN is empty.
	 */
	public static String installX509(Card card, String keyID, String certificate) {
		return installCertificate(card, "", keyID, certificate);
	}

	/**
	 * Logs in as user, using the module default PIN when none is given. It refuses if a
	 * certificate object with the same CKA_ID already exists; otherwise it decodes the Base64
	 * certificate and creates a public, token-resident X.509 certificate object whose ID and label
	 * are both the UTF-8 bytes of keyID. The session is closed in every case once it has been
	 * opened.
	 */
	private static String installCertificate(Card card, String pin, String keyID, String certificate) {
		String anwser = "";
		if (card != null) {
			iaik.pkcs.pkcs11.Module lmod = card.getModule().getPkcs11();
			PKCS11 pkcs11 = lmod.getPKCS11Module();

			try {
				long session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
						| PKCS11Constants.CKF_RW_SESSION, null,
						null);
				if (session > 0) {
					try {
						if (pin == null || pin.equals(""))
							pkcs11.C_Login(session, PKCS11Constants.CKU_USER,
									card.getModule().getDefaultPIN().toCharArray(), true);
						else
							pkcs11.C_Login(session, PKCS11Constants.CKU_USER, pin.toCharArray(), true);

						// Search template that matches the certificate class plus CKA_ID, so a
						// second certificate under the same key ID is refused.
						CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE()};
						template[0].type = PKCS11Constants.CKA_CLASS;
						template[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
						template[1].type = PKCS11Constants.CKA_ID;
						template[1].pValue = keyID.getBytes("UTF-8");

						// countObjects returns 1 on a match, 0 on none and -1 on a search error.
						// Only 0 goes ahead; both 1 and -1 lead to the already-present message.
						if (countObjects(session, template, pkcs11) == 0) {

							X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("").generateCertificate(new ByteArrayInputStream(Base64.decode(certificate)));
							// The certificate serial is wrapped as an ASN.1 INTEGER so its DER
							// encoding can fill CKA_SERIAL_NUMBER.
							DERInteger serial = new DERInteger(x509.getSerialNumber());

							if (x509 != null) {
								// CKA_PRIVATE false makes the certificate readable without login,
								// and CKA_TOKEN true stores it on the card rather than only for
								// the session. CKA_VALUE holds the full DER certificate and
								// CKA_SUBJECT holds the DER subject taken from it.
								CK_ATTRIBUTE certTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(),
										new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(),
										new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
								certTemplate[0].type = PKCS11Constants.CKA_CLASS;
								certTemplate[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
								certTemplate[1].type = PKCS11Constants.CKA_CERTIFICATE_TYPE;
								certTemplate[1].pValue = new Long(PKCS11Constants.CKC_X_509);
								certTemplate[2].type = PKCS11Constants.CKA_PRIVATE;
								certTemplate[2].pValue = Boolean.FALSE;
								certTemplate[3].type = PKCS11Constants.CKA_TOKEN;
								certTemplate[3].pValue = Boolean.TRUE;
								certTemplate[4].type = PKCS11Constants.CKA_SERIAL_NUMBER;
								certTemplate[4].pValue = serial.getEncoded("");
								certTemplate[5].type = PKCS11Constants.CKA_ID;
								certTemplate[5].pValue = keyID.getBytes("UTF-8");
								certTemplate[6].type = PKCS11Constants.CKA_LABEL;
								certTemplate[6].pValue = keyID.getBytes("UTF-8");
								certTemplate[7].type = PKCS11Constants.CKA_VALUE;
								certTemplate[7].pValue = x509.getEncoded();
								certTemplate[8].type = PKCS11Constants.CKA_SUBJECT;
								certTemplate[8].pValue = x509.getSubjectX500Principal().getEncoded();
								try {
									pkcs11.C_CreateObject(session, certTemplate, true);
									anwser = "";
								} catch (PKCS11Exception e3) {
									anwser = "" + e3.getMessage();
								}
							} else
								anwser = "KO-Errore in fase di generazione dell'oggetto X509";
						} else
							anwser = "KO-La card contiene gi\u00e0\u00a0 un certificato con la chiave indicata";
					} catch (PKCS11Exception e2) {
						// PKCS#11 errors raised after the session opened, from login or from the
						// presence search, map to this message. Errors from C_CreateObject are
						// caught separately above and return their own message.
						anwser = "KO-Errore in fase di login alla card";
					} catch (Exception e1) {
						anwser = "KO-Errore in fase di installazione del certificato";
					} finally {
						pkcs11.C_CloseSession(session);
					}
				}
			} catch (PKCS11Exception e) {
				anwser = "KO-Errore in fase di accesso alla card";
			}
		} else
			anwser = "KO-Nessuna card individuata";
		return anwser;
	}

	/**
	 * Runs changePin and, only if it returned true, changePuk. The returned text names the step
	 * that returned false, while PKCS#11 errors from either step propagate to the caller.
	 */
	public static String ChangePinPuk(Card card, String oldPIN, String newPIN, String oldPUK, String newPUK)
			throws PKCS11Exception {
		String anwser;
		boolean go = changePin(card, oldPIN, newPIN);
		if (go) {
			go = changePuk(card, oldPUK, newPUK);
			if (go) {
				anwser = "";
			} else
				anwser = "KO-Fallito changePuk";
		} else
			anwser = "KO-Fallito changePin";
		return anwser;
	}

	/**
	 * Logs in as user with the old PIN, then C_SetPIN replaces it within the same session. A wrong
	 * old PIN throws from C_Login before anything changes. false comes back for a null card, a
	 * null wrapper, or a non-PKCS#11 exception, which is logged.
	 */
	public static boolean changePin(Card card, String oldPIN, String newPIN) throws PKCS11Exception {
		boolean cpin = false;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session;
		if (card != null) {
			lmod = card.getModule().getPkcs11();
			PKCS11 pkcs11 = lmod.getPKCS11Module();

			if (pkcs11 != null) {
				session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
						| PKCS11Constants.CKF_RW_SESSION, null, null);
				try {
					pkcs11.C_Login(session, PKCS11Constants.CKU_USER, oldPIN.toCharArray(), true);
					pkcs11.C_SetPIN(session, oldPIN.toCharArray(), newPIN.toCharArray(), true);
					cpin = true;
				} catch (PKCS11Exception e) {
					throw e;
				} catch (Exception e) {
					PellaVelLogger.get().error(null, e);
				} finally {
					pkcs11.C_CloseSession(session);
				}
			}
		}
		return cpin;
	}

	/**
	 * Same flow as changePin, but the login is as security officer, so C_SetPIN changes the SO
	 * PIN, which this code calls the PUK.
	 */
	public static boolean changePuk(Card card, String oldPUK, String newPUK) throws PKCS11Exception {
		iaik.pkcs.pkcs11.Module lmod = null;
		boolean cpin = false;
		long session;

		if (card != null) {
			lmod = card.getModule().getPkcs11();
			PKCS11 pkcs11 = lmod.getPKCS11Module();
			if (pkcs11 != null) {
				session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
						| PKCS11Constants.CKF_RW_SESSION, null, null);
				try {
					pkcs11.C_Login(session, PKCS11Constants.CKU_SO, oldPUK.toCharArray(), true);
					pkcs11.C_SetPIN(session, oldPUK.toCharArray(), newPUK.toCharArray(), true);
					cpin = true;
				} catch (PKCS11Exception e) {
					throw e;
				} catch (Exception e) {
					PellaVelLogger.get().error(null, e);
				} finally {
					pkcs11.C_CloseSession(session);
				}
			}
		}
		return cpin;
	}

	/**
	 * Logs in as security officer with the PUK and calls C_InitPIN, which sets a new user PIN
	 * without needing the old one. ResetPinPuk uses this to restore the module default PIN.
	 */
	public static boolean initPin(Card card, String puk, String pin) throws PKCS11Exception {
		long session;
		iaik.pkcs.pkcs11.Module lmod = null;
		boolean init = false;

		if (card != null) {
			lmod = card.getModule().getPkcs11();
			PKCS11 pkcs11 = lmod.getPKCS11Module();
			if (pkcs11 != null) {
				session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
						| PKCS11Constants.CKF_RW_SESSION, null, null);
				try {
					pkcs11.C_Login(session, PKCS11Constants.CKU_SO, puk.toCharArray(), true);
					pkcs11.C_InitPIN(session, pin.toCharArray(), true);
					init = true;
				} catch (PKCS11Exception e) {
					throw e;
				} catch (Exception e) {
					PellaVelLogger.get().error(null, e);
				} finally {
					pkcs11.C_CloseSession(session);
				}
			}
		}
		return init;
	}

	/**
	 * Generates a key pair after logging in with the caller's PIN.
	 */
	public static String generateKey(Card card, String pin, int certificateType, int lunghezzaChiave) {
		return generateKeyPair(card, pin, certificateType, lunghezzaChiave);
	}

	/**
	 * Generates a key pair after logging in with the module default PIN.
	 */
	public static String generateKey(Card card, int certificateType, int lunghezzaChiave) {
		return generateKeyPair(card, "", certificateType, lunghezzaChiave);
	}

	/**
	 * Checks card, module, serial and slot, opens a session, logs in as user (with the module
	 * default PIN when none is given) and delegates to createKeyPairs. It returns what
	 * createKeyPairs produces, or an error text prefixed with this class's name.
	 */
	private static String generateKeyPair(Card card, String pin, int certificateType, int lunghezzaChiave) {
		long session = 0;
		String retVal = "";
		try {
			if (card != null) {
				Module lmod = card.getModule();
				if (lmod != null) {
					PKCS11 pkcs11 = lmod.getPkcs11().getPKCS11Module();
					if (card.getSerial() != null) {
						if (pkcs11 != null) {
							// Slot 0 is accepted; only a negative slot or an empty serial is
							// refused here.
							if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
								session = pkcs11.C_OpenSession(card.getSlot(),
										PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null,
										null);
								// A session handle of 0 skips both login and generation.
								if (session != 0) {
									try {
										if (pin != null && !pin.equals("")) {
											loginUser(pkcs11, session, pin.toCharArray());
										} else {
											loginUser(pkcs11, session, card.getModule().getDefaultPIN().toCharArray());
										}
										retVal = createKeyPairs(session, certificateType, lunghezzaChiave,
												card.getModule().getLib(), pkcs11);
									} catch (Exception e1) {
										retVal = "" + CardUtils.class.getName() + "-" + e1.getMessage();
									}
								}
								// Login and generation errors are caught inside, so the session is
								// still closed after them. An exception from C_CloseSession itself
								// reaches the outer catch.
								pkcs11.C_CloseSession(session);
							} else {
								retVal = "" + CardUtils.class.getName() + "-Errore in fase di acesso alla card";
							}
						} else {
							retVal = "" + CardUtils.class.getName() + "-Errore modulo P11 non impostato";
						}
					} else {
						retVal = "" + CardUtils.class.getName() + "-Errore seriale carta non accessibile";
					}
				} else {
					retVal = "" + CardUtils.class.getName() + "-Errore in fase di recupero modulo";
				}
			} else {
				retVal = "" + CardUtils.class.getName() + "-Errore nessuna card individuata";
			}
		} catch (PKCS11Exception e2) {
			retVal = "" + CardUtils.class.getName() + "-" + e2.getMessage();
		} catch (Exception e2) {
			retVal = "" + CardUtils.class.getName() + "-" + e2.getMessage();
		}
		return retVal;
	}

	/**
	 * Picks a key ID from the key type and probes for an existing private key with that ID. While
	 * one is found it raises a numeric suffix, trying suffixes 0 to 9. It then generates an RSA
	 * pair on the token, with the ID and labels on both the public and private templates, and
	 * returns the chosen ID on success.
	 */
	private static String createKeyPairs(long session, int certificateType, int size, String driver, PKCS11 pkcs11) {
		String retVal = "";
		boolean exit = false;
		int i = 0;
		String pKey = "";
		String sKey = "";
		String id = "";

		try {
			if (session != -1) {
				// Each case sets id, the public label and the private label to the same prefix
				// followed by suffix 0; for KEY_AUTH that gives AUTH0.
				switch (certificateType) {
				case KEY_DS:
					if (driver.contains("")) {
						pKey = id = "Firma" + "0";
						sKey = id = "Firma" + "0";
						id = "Firma" + "0";
					} else {
						pKey = id = ""+ "0";
						sKey = id = ""+ "0";
						id = "" + "0";
					}
					break;
				case KEY_AUTH:
					pKey = id = "AUTH" + "0";
					sKey = id = "AUTH" + "0";
					id = "AUTH" + "0";
					break;
				case KEY_CNS:
					pKey = id = "" + "0";
					sKey = id = "" + "0";
					id = "" + "0";
					break;
				case KEY_P11:
					pKey = id = "" + "0";
					sKey = id = "" + "0";
					id = "" + "0";
					break;
				}

				// prima di fare delle operazioni vedo se esiste già una chiave privata con quell'id
				CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
				template[0] = new CK_ATTRIBUTE();
				template[0].type = PKCS11Constants.CKA_CLASS;
				template[0].pValue = new Long(PKCS11Constants.CKO_PRIVATE_KEY);
				template[1] = new CK_ATTRIBUTE();
				template[1].type = PKCS11Constants.CKA_ID;
				template[1].pValue = id.getBytes("UTF-8");

				// cerco il primo id libero, al massimo 10 tentativi
				while (true) {
					if (countObjects(session, template, pkcs11) == 1) {
						i++;

						// Reimposto le 3 stringhe
						switch (certificateType) {
						case KEY_DS:
							if (driver.contains("")) {
								pKey = id = "Firma" + String.valueOf(i);
								sKey = id = "Firma" + String.valueOf(i);
								id = "Firma" + String.valueOf(i);
							} else {
								pKey = id = "" + String.valueOf(i);
								sKey = id = "" + String.valueOf(i);
								id = "" + String.valueOf(i);
							}
							break;
						case KEY_AUTH:
							pKey = id = "AUTH" + String.valueOf(i);
							sKey = id = "AUTH" + String.valueOf(i);
							id = "AUTH" + String.valueOf(i);
							break;
						case KEY_CNS:
							pKey = id = "" + String.valueOf(i);
							sKey = id = "" + String.valueOf(i);
							id = "" + String.valueOf(i);
							break;
						case KEY_P11:
							pKey = id = "" + String.valueOf(i);
							sKey = id = "" + String.valueOf(i);
							id = "" + String.valueOf(i);
							break;
						}

						template[1].pValue = id;

						if (i <= 9) {
							continue;
						}
						exit = true;
					}
					break;
				}

				if (exit == false) {
					byte[] pub_exponent = new byte[] {};
					Boolean truevalue = false;
					Boolean truevalue2 = false;
					// KEY_DS pairs get encrypt/decrypt and wrap/unwrap turned off, while every
					// other type turns them on. Verify and sign are set for every type.
					if (certificateType == KEY_DS) {
						truevalue = false;
						truevalue2 = false;
					} else {
						truevalue = true;
						truevalue2 = true;
					}
					// The public half is a public token object. Its CKA_MODULUS_BITS takes the
					// requested size, for example 2048 for a 2048-bit modulus.
					CK_ATTRIBUTE publicKeyTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE(),
							new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(),
							new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
					publicKeyTemplate[0].type = PKCS11Constants.CKA_CLASS;
					publicKeyTemplate[0].pValue = new Long(PKCS11Constants.CKO_PUBLIC_KEY);
					publicKeyTemplate[1].type = PKCS11Constants.CKA_ID;
					publicKeyTemplate[1].pValue = id;
					publicKeyTemplate[2].type = PKCS11Constants.CKA_PRIVATE;
					publicKeyTemplate[2].pValue = Boolean.FALSE;
					publicKeyTemplate[3].type = PKCS11Constants.CKA_TOKEN;
					publicKeyTemplate[3].pValue = Boolean.TRUE;
					publicKeyTemplate[4].type = PKCS11Constants.CKA_LABEL;
					publicKeyTemplate[4].pValue = pKey;
					publicKeyTemplate[5].type = PKCS11Constants.CKA_ENCRYPT;
					publicKeyTemplate[5].pValue = truevalue;
					publicKeyTemplate[6].type = PKCS11Constants.CKA_VERIFY;
					publicKeyTemplate[6].pValue = Boolean.TRUE;
					publicKeyTemplate[7].type = PKCS11Constants.CKA_WRAP;
					publicKeyTemplate[7].pValue = truevalue2;
					publicKeyTemplate[8].type = PKCS11Constants.CKA_MODULUS_BITS;
					publicKeyTemplate[8].pValue = size;
					publicKeyTemplate[9].type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
					publicKeyTemplate[9].pValue = pub_exponent;

					// The private half is token-resident, private and sensitive: it needs a login
					// to be used, and its key value cannot be read out in the clear.
					CK_ATTRIBUTE privateKeyTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE(),
							new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(),
							new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
					privateKeyTemplate[0].type = PKCS11Constants.CKA_CLASS;
					privateKeyTemplate[0].pValue = new Long(PKCS11Constants.CKO_PRIVATE_KEY);
					privateKeyTemplate[1].type = PKCS11Constants.CKA_ID;
					privateKeyTemplate[1].pValue = id;
					privateKeyTemplate[2].type = PKCS11Constants.CKA_PRIVATE;
					privateKeyTemplate[2].pValue = Boolean.TRUE;
					privateKeyTemplate[3].type = PKCS11Constants.CKA_TOKEN;
					privateKeyTemplate[3].pValue = Boolean.TRUE;
					privateKeyTemplate[4].type = PKCS11Constants.CKA_LABEL;
					privateKeyTemplate[4].pValue = sKey;
					privateKeyTemplate[5].type = PKCS11Constants.CKA_PRIVATE;
					privateKeyTemplate[5].pValue = Boolean.TRUE;
					privateKeyTemplate[6].type = PKCS11Constants.CKA_SENSITIVE;
					privateKeyTemplate[6].pValue = Boolean.TRUE;
					privateKeyTemplate[7].type = PKCS11Constants.CKA_DECRYPT;
					privateKeyTemplate[7].pValue = truevalue;
					privateKeyTemplate[8].type = PKCS11Constants.CKA_SIGN;
					privateKeyTemplate[8].pValue = Boolean.TRUE;
					privateKeyTemplate[9].type = PKCS11Constants.CKA_UNWRAP;
					privateKeyTemplate[9].pValue = truevalue2;

					CK_MECHANISM keyGenMechanism = new CK_MECHANISM();
					// CKM_RSA_PKCS_KEY_PAIR_GEN creates the RSA pair on the token itself. Both
					// templates carry the same id value, which ties the two halves together.
					keyGenMechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN;
					try {
						pkcs11.C_GenerateKeyPair(session, keyGenMechanism, publicKeyTemplate, privateKeyTemplate,
								true);
						// Success returns the chosen ID, which callers pass on later to build a
						// request or install a certificate for this key pair.
						retVal = id;
					} catch (Exception e) {
						retVal = "KO-Errore generazione chiave " + id + " " + e.getMessage();
					}
				} else {
					retVal = "" + CardUtils.class.getName() + "Errore in fase di generazione chiave: " + "elenco chiavi esarito";
				}
			} else {
				retVal = "" + CardUtils.class.getName() + "Errore in fase di generazione chiave: " + "sessione non valida";
			}
		} catch (Exception e) {
			retVal = "" + CardUtils.class.getName() + "Errore in fase di generazione chiave: " + e.getMessage();
		}
		return retVal;
	}

	/**
	 * Opens its own session, logs in with the given PIN and reports countObjects for the template:
	 * 1 for found, 0 for not found, and -1 for a PKCS#11 error, a failed login included. Logout
	 * and close run in finally; if either of them throws, the outer catch also returns -1.
	 */
	public static int existObject(Card card, CK_ATTRIBUTE template[], PKCS11 pkcs11, String pin) {
		int retVal = 0;
		long session = 0;
		try {
			try {
				session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
						| PKCS11Constants.CKF_RW_SESSION, null,
						null);
				loginUser(pkcs11, session, pin.toCharArray());
				if (session != 0) {
					retVal = countObjects(session, template, pkcs11);
				}
			} catch (PKCS11Exception e) {
				retVal = -1;
			} finally {
				pkcs11.C_Logout(session);
				pkcs11.C_CloseSession(session);
			}
		} catch (PKCS11Exception e) {
			retVal = -1;
		}
		return retVal;
	}

	/**
	 * A presence test rather than a count. It fetches at most one handle, so it returns 1 when any
	 * object matches, 0 when none does, and -1 when the search fails. The search is finalised
	 * right away, because a session may hold only one active find operation at a time.
	 */
	private static int countObjects(long session, CK_ATTRIBUTE template[], PKCS11 pkcs11) {
		int retVal = 0;

		try {
			pkcs11.C_FindObjectsInit(session, template, true);
			long[] findHandles = null;
			findHandles = pkcs11.C_FindObjects(session, 1);
			pkcs11.C_FindObjectsFinal(session);
			if (findHandles.length > 0)
				retVal = 1;
		} catch (PKCS11Exception e) {
			retVal = -1;
		}

		return retVal;
	}

	/**
	 * Removes every plus sign from the distinguished name, so "CN=A+B" becomes "CN=AB".
	 * X500Principal would otherwise read a plus sign as a separator of a multi-valued RDN.
	 */
	private static String removePlusSigns(String UNcodeddn) {
		String codeddn = "";
		char[] chars = UNcodeddn.toCharArray();

		for (int i = 0; i <= chars.length - 1; i++) {
			if (chars[i] != '+') {
				codeddn += chars[i];
			}
		}
		return codeddn;
	}

	/**
	 * Lower-case hex of the value, left-padded with zeros to digits characters; longer values are
	 * kept whole. For example, toPaddedHex(10, 2) gives "0a" and toPaddedHex(300, 2) gives "12c".
	 * The loop runs digits times, which is enough because each pass adds at most one zero.
	 */
	private static String toPaddedHex(int tolong, int digits) {
		String chiusura;
		int i;
		chiusura = Integer.toHexString(tolong);
		for (i = 1; i <= digits; i++) {
			if (chiusura.length() < digits) {
				chiusura = "0" + chiusura;
			}
		}
		return chiusura;
	}

	/**
	 * Logs in with the given PIN, finds the first CKO_DATA object on the token and destroys it,
	 * then searches for data objects again. When no data object exists, nothing is destroyed and
	 * no error text is set.
	 */
	public static String destroyUserDataFile(Card card, String pin) {
		String retVal = "";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;
		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();
				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
					} catch (PKCS11Exception e) {
						retVal = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					}
					// An unchanged retVal means the session opened. The same test guards the block
					// below, so a failed open skips the login entirely.
					if (session != 0 && retVal.equals("")) {
						try {
							if (retVal.equals("")) {
								// Verifico PDATA
								loginUser(pkcs11, session, pin.toCharArray());
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								template[0].type = PKCS11Constants.CKA_CLASS;
								template[0].pValue = new Long(PKCS11Constants.CKO_DATA);
								pkcs11.C_FindObjectsInit(session, template, true);
								long[] findHandles = null;
								findHandles = pkcs11.C_FindObjects(session, 1);
								pkcs11.C_FindObjectsFinal(session);
								if (findHandles.length > 0) {
									pkcs11.C_DestroyObject(session, findHandles[0]);
									// The class-only template is searched again after the destroy,
									// so any remaining data object, not only the one just
									// destroyed, makes this call report a failure.
									if (countObjects(session, template, pkcs11) != 1) {
										retVal = "";
									} else {
										retVal = "KO-Errore in fase di cancellazione PDATA";
									}
								}
							}
						} catch (PKCS11Exception e2) {
							retVal = "KO-Errore in fase di Login: " + e2.getMessage();
						} finally {
							pkcs11.C_CloseSession(session);
						}
					}
				} else {
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e) {
			retVal = "" + e.getMessage();
		}
		return retVal;
	}

	/**
	 * Opens a session without login and, if the caller's template matches anything, returns the
	 * CKA_VALUE of the first match Base64 encoded. With no login, PKCS#11 exposes only public
	 * objects to the search. Card and session problems return KO- texts.
	 */
	public static String retrieveCertificate(Card card, CK_ATTRIBUTE template[]) {
		String retVal = "KO-Errore in fase di recupero certificato da rimuovere";
		PKCS11 pkcs11 = null;
		long session = 0;

		try {
			if (card != null) {
				iaik.pkcs.pkcs11.Module lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();
				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
						if (session != 0) {
							// The template is searched twice: countObjects tests for presence,
							// then a second search fetches the handle. The second search runs only
							// after the first found something, so findHandles[0] is expected to
							// exist.
							if (countObjects(session, template, pkcs11) == 1) {
								pkcs11.C_FindObjectsInit(session, template, true);
								long[] findHandles = null;
								findHandles = pkcs11.C_FindObjects(session, 1);
								pkcs11.C_FindObjectsFinal(session);
								CK_ATTRIBUTE attTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								attTemplate[0].type = PKCS11Constants.CKA_VALUE;
								pkcs11.C_GetAttributeValue(session, findHandles[0], attTemplate, true);
								// A certificate's CKA_VALUE is its DER encoding, so the result is
								// Base64 DER without PEM header lines.
								String res = new String(Base64.encode((byte[]) attTemplate[0].pValue));
								retVal = res;
							} else {
								retVal = "";
							}
						}
					} catch (PKCS11Exception e) {
						retVal = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					} finally {
						pkcs11.C_CloseSession(session);
					}
				} else {
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			retVal = "" + e1.getMessage();
		}
		return retVal;
	}

	/**
	 * Same lookup as the template overload, with the template fixed to a certificate whose CKA_ID
	 * equals the UTF-8 bytes of csr_label.
	 */
	public static String retrieveCertificate(Card card, String csr_label) {
		String retVal = "KO-Errore in fase di recupero certificato da rimuovere";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
						if (session != 0) {
							CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
							template[0].type = PKCS11Constants.CKA_CLASS;
							template[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
							template[1].type = PKCS11Constants.CKA_ID;
							template[1].pValue = csr_label.getBytes("UTF-8");

							if (countObjects(session, template, pkcs11) == 1) {
								pkcs11.C_FindObjectsInit(session, template, true);
								long[] findHandles = null;
								findHandles = pkcs11.C_FindObjects(session, 1);
								pkcs11.C_FindObjectsFinal(session);
								CK_ATTRIBUTE attTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								attTemplate[0].type = PKCS11Constants.CKA_VALUE;
								pkcs11.C_GetAttributeValue(session, findHandles[0], attTemplate, true);
								String res = new String(Base64.encode((byte[]) attTemplate[0].pValue));
								retVal = res;
							} else {
								retVal = "";
							}
						}
					} catch (PKCS11Exception e) {
						retVal = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					} finally {
						pkcs11.C_CloseSession(session);
					}
				} else {
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			retVal = "" + e1.getMessage();
		}
		return retVal;
	}

	/**
	 * Returns the Base64 value and the UTF-8 decoded ID of every object that matches the template,
	 * collecting the handles through findAllObjects. Errors are swallowed, and the caller gets
	 * whatever was collected so far, possibly an empty list.
	 */
	public static List<CertificateInfo> retrieveCertificates(Card card, CK_ATTRIBUTE template[]) {
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;
		CertificateInfo certifictaeInfo;
		List<CertificateInfo> certinfo = new ArrayList<CertificateInfo>();
		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();
				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
						// countObjects finishes its own search before findAllObjects starts
						// another, so the two never overlap within the session.
						if (session != 0 && countObjects(session, template, pkcs11) > 0) {
							long[] findHandles = null;
							findHandles = findAllObjects(pkcs11, session, template);
							for (int i = 0; i < findHandles.length; ++i) {
								CK_ATTRIBUTE attCer[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								attCer[0].type = PKCS11Constants.CKA_VALUE;
								CK_ATTRIBUTE attID[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								attID[0].type = PKCS11Constants.CKA_ID;

								pkcs11.C_GetAttributeValue(session, findHandles[i], attCer, true);
								pkcs11.C_GetAttributeValue(session, findHandles[i], attID, true);
								certifictaeInfo = new CertificateInfo();
								certifictaeInfo.setX509(new String(Base64.encode((byte[]) attCer[0].pValue)));
								// CKA_ID bytes are decoded as UTF-8, the same charset
								// installCertificate uses to encode keyID.
								certifictaeInfo.setID(new String((byte[]) attID[0].pValue, "UTF-8"));
								certinfo.add(certifictaeInfo);
							}
						}
					} catch (PKCS11Exception e) {

					} catch (Exception e1) {
						System.out.println("");
					} finally {
						pkcs11.C_CloseSession(session);
					}
				}
			}
		} catch (Exception e) {
		}

		return certinfo;
	}

	/**
	 * Same traversal as retrieveCertificates, but each matching object becomes a DataFileInfo
	 * holding its Base64 value and UTF-8 ID. Errors are printed and swallowed, and the partial
	 * list is returned.
	 */
	public static List<DataFileInfo> retrieveDataFiles(Card card, CK_ATTRIBUTE template[]) {
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;
		DataFileInfo dataInfo;
		List<DataFileInfo> dataFiles = new ArrayList<DataFileInfo>();
		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();
				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
						if (session != 0 && countObjects(session, template, pkcs11) > 0) {
							long[] findHandles = null;
							findHandles = findAllObjects(pkcs11, session, template);
							for (int i = 0; i < findHandles.length; ++i) {
								CK_ATTRIBUTE attDates[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								attDates[0].type = PKCS11Constants.CKA_VALUE;
								CK_ATTRIBUTE attID[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								attID[0].type = PKCS11Constants.CKA_ID;

								pkcs11.C_GetAttributeValue(session, findHandles[i], attDates, true);
								pkcs11.C_GetAttributeValue(session, findHandles[i], attID, true);
								dataInfo = new DataFileInfo();
								dataInfo.setContent(new String(Base64.encode((byte[]) attDates[0].pValue)));
								dataInfo.setID(new String((byte[]) attID[0].pValue, "UTF-8"));
								dataFiles.add(dataInfo);
							}
						}
					} catch (PKCS11Exception e) {
						System.out.println("");
					} catch (Exception e) {
						System.out.println("");
					} catch (Throwable e) {
						System.out.println("");
					} finally {
						pkcs11.C_CloseSession(session);
					}
				}
			}
		} catch (Exception e1) {
		}
		return dataFiles;
	}

	/**
	 * Reads the first CKO_DATA object visible without login and returns its value as text. Every
	 * Throwable is caught, so errors come back either as a KO- text or as the bare exception
	 * message and never propagate to the caller.
	 */
	public static String retrieveUserDataFile(Card card) {
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;
		String ret = "";
		String retVal = "";

		try {
			PellaVelLogger.get().info("Inizio retrieveUserDataFile");
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						PellaVelLogger.get().info("Apro sessione");
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
					} catch (PKCS11Exception e) {
						retVal = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					}
					if (session != 0 && retVal.equals("")) {
						PellaVelLogger.get().info("Sessione aperta");
						try {
							if (retVal.equals("")) {
								PellaVelLogger.get().info("Ricerco PDATA");
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								template[0].type = PKCS11Constants.CKA_CLASS;
								template[0].pValue = new Long(PKCS11Constants.CKO_DATA);
								// Reading goes ahead only after countObjects has confirmed at
								// least one data object, so findHandles[0] below is expected to
								// exist.
								if (countObjects(session, template, pkcs11) == 1) {
									PellaVelLogger.get().info("PDATA Individuato");
									pkcs11.C_FindObjectsInit(session, template, true);
									PellaVelLogger.get().info("FindObjectsInit eseguito");
									long[] findHandles = null;
									findHandles = pkcs11.C_FindObjects(session, 1);
									PellaVelLogger.get().info("FindObjects eseguito");
									pkcs11.C_FindObjectsFinal(session);
									PellaVelLogger.get().info("FindObjectsFinal eseguito");
									CK_ATTRIBUTE attTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
									attTemplate[0].type = PKCS11Constants.CKA_VALUE;
									PellaVelLogger.get().info("Recupero attributo VALUE");
									pkcs11.C_GetAttributeValue(session, findHandles[0], attTemplate, true);
									// The value bytes are decoded with the platform default
									// charset, not Base64 encoded as in the list methods.
									ret = new String((byte[]) attTemplate[0].pValue);
									PellaVelLogger.get().info("Recupero il valore ottenuto: " + ret);
									retVal = ret;
								} else {
									PellaVelLogger.get().info("PDATA Assente");
									retVal = "";
								}
							}
						} catch (PKCS11Exception e2) {
							retVal = "" + e2.getMessage();
						} catch (Exception e1) {
							retVal = "" + e1.getMessage();
						} catch (Error e3) {
							retVal = "" + e3.getMessage();
						} catch (Throwable e4) {
							retVal = "" + e4.getMessage();
						} finally {
							pkcs11.C_CloseSession(session);
						}
					}
				} else {
					// Errore accesso card
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e5) {
			retVal = "" + e5.getMessage();
		} catch (Error e6) {
			retVal = "" + e6.getMessage();
		} catch (Throwable e7) {
			retVal = "" + e7.getMessage();
		}
		PellaVelLogger.get().info("Fine retrieveUserDataFile");
		return retVal;
	}

	/**
	 * Logs in with the given password, looks up a private or public key by CKA_ID and returns its
	 * RSA modulus Base64 encoded. The lookup runs only after a successful login, because PKCS#11
	 * hides private objects from sessions that are not logged in. A failed login returns a KO-
	 * text carrying the error message.
	 */
	public static String retrieveKeyModulus(Card card, String key_label, String p11_password,
											boolean privatekey) {
		String retVal = "KO-Errore in fase di recupero certificato da rimuovere";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
						if (session != 0) {
							boolean login = true;
							try {
								loginUser(pkcs11, session, p11_password.toCharArray());
							} catch (PKCS11Exception e) {
								login = false;
								retVal = "KO-Errore in fase di login per recupero oggetto privato: "
										+ e.getMessage();
							}

							if (login) {
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
								if (privatekey) {
									template[0].type = PKCS11Constants.CKA_CLASS;
									template[0].pValue = new Long(PKCS11Constants.CKO_PRIVATE_KEY);
								} else {
									template[0].type = PKCS11Constants.CKA_CLASS;
									template[0].pValue = new Long(PKCS11Constants.CKO_PUBLIC_KEY);
								}

								template[1].type = PKCS11Constants.CKA_ID;
								template[1].pValue = key_label.getBytes("UTF-8");

								if (countObjects(session, template, pkcs11) == 1) {
									pkcs11.C_FindObjectsInit(session, template, true);
									long[] findHandles = null;
									findHandles = pkcs11.C_FindObjects(session, 1);
									pkcs11.C_FindObjectsFinal(session);
									CK_ATTRIBUTE attTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
									attTemplate[0].type = PKCS11Constants.CKA_MODULUS;
									pkcs11.C_GetAttributeValue(session, findHandles[0], attTemplate, true);
									String res = new String(Base64.encode((byte[]) attTemplate[0].pValue));
									retVal = res;
								} else {
									retVal = "";
								}
							}
						}
					} catch (PKCS11Exception e) {
						retVal = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					} finally {
						pkcs11.C_CloseSession(session);
					}
				} else {
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			retVal = "" + e1.getMessage();
		}
		return retVal;
	}

	/**
	 * Deletes the certificate, then the private key, then the public key that share the given
	 * CKA_ID. Each step runs only if the previous one set no error. A missing certificate, private
	 * key or public key is not treated as an error, so key deletion still goes ahead when no
	 * certificate is found.
	 */
	public static String destroyCert(Card card, String label, String pin) {
		String retVal = "";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
					} catch (PKCS11Exception e) {
						retVal = "" + e.getMessage();
					}
					// Login uses the caller's PIN; unlike installCertificate, there is no fallback
					// to the module default.
					if (session != 0 && retVal.equals("")) {
						try {
							loginUser(pkcs11, session, pin.toCharArray());
							// Cancello certificato
							CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
							template[0].type = PKCS11Constants.CKA_CLASS;
							template[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
							template[1].type = PKCS11Constants.CKA_ID;
							template[1].pValue = label.getBytes("UTF-8");
							pkcs11.C_FindObjectsInit(session, template, true);
							long[] findHandles = null;
							findHandles = pkcs11.C_FindObjects(session, 1);
							pkcs11.C_FindObjectsFinal(session);

							if (findHandles.length > 0) {
								try {
									pkcs11.C_DestroyObject(session, findHandles[0]);
									retVal = "";
								} catch (PKCS11Exception e) {
									retVal = "KO-Errore in fase di cancellazione Certificato";
								}
							}

							if (retVal.equals("")) {
								// template2 is reused for the public key search that follows, with
								// its class value switched to CKO_PUBLIC_KEY.
								CK_ATTRIBUTE template2[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };

								// Cancello chiave privata
								template2[0].type = PKCS11Constants.CKA_CLASS;
								template2[0].pValue = new Long(PKCS11Constants.CKO_PRIVATE_KEY);
								template2[1].type = PKCS11Constants.CKA_ID;
								template2[1].pValue = label.getBytes("UTF-8");
								pkcs11.C_FindObjectsInit(session, template2, true);
								long[] findHandles2 = null;
								findHandles2 = pkcs11.C_FindObjects(session, 1);
								pkcs11.C_FindObjectsFinal(session);

								if (findHandles2.length > 0) {
									try {
										pkcs11.C_DestroyObject(session, findHandles2[0]);
										retVal = "";
									} catch (PKCS11Exception e) {
										retVal = "KO-Errore in fase di cancellazione chiave privata";
									}
								} else {
									retVal = "";
								}

								if (retVal.equals("")) {
									// Cancello chiave pubblica
									template2[0].type = PKCS11Constants.CKA_CLASS;
									template2[0].pValue = new Long(PKCS11Constants.CKO_PUBLIC_KEY);
									template2[1].type = PKCS11Constants.CKA_ID;
									template2[1].pValue = label.getBytes("UTF-8");
									pkcs11.C_FindObjectsInit(session, template2, true);
									long[] findHandles3 = null;
									findHandles3 = pkcs11.C_FindObjects(session, 1);
									pkcs11.C_FindObjectsFinal(session);

									if (findHandles3.length > 0) {
										try {
											pkcs11.C_DestroyObject(session, findHandles3[0]);
											retVal = "";
										} catch (PKCS11Exception e) {
											retVal = "KO-Errore in fase di cancellazione chiave pubblica";
										}
									} else {
										retVal = "";
									}
								}
							}
						} catch (PKCS11Exception e4) {
							retVal = "" + e4.getMessage();
						} finally {
							pkcs11.C_CloseSession(session);
						}
					}
				} else {
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			retVal = "" + e1.getMessage();
		}
		return retVal;
	}

	/**
	 * Logs in, searches for a certificate with the given CKA_ID and sets the result from whether a
	 * handle came back. PKCS#11 errors return their message. If the login failed, C_Logout in the
	 * finally throws too, and the outer catch replaces the result with that error's message.
	 */
	public static String existsCert(Card card, String csr_label, String pin) {
		String retVal = "KO-Errore verifica esistenza certificato";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
						if (session != 0) {
							try {
								loginUser(pkcs11, session, pin.toCharArray());
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
								template[0].type = PKCS11Constants.CKA_CLASS;
								template[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
								template[1].type = PKCS11Constants.CKA_ID;
								template[1].pValue = csr_label.getBytes("UTF-8");
								pkcs11.C_FindObjectsInit(session, template, true);
								long[] findHandles = null;
								findHandles = pkcs11.C_FindObjects(session, 1);
								pkcs11.C_FindObjectsFinal(session);
								if (findHandles.length > 0)
									retVal = ""; // Si Certificato
								else
									retVal = ""; // No Certificato
							} catch (PKCS11Exception e) {
								retVal = "" + e.getMessage();
							} finally {
								pkcs11.C_Logout(session);
								pkcs11.C_CloseSession(session);
							}
						}
					} catch (PKCS11Exception e) {
						retVal = "" + e.getMessage();
					}
				} else {
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			retVal = "" + e1.getMessage();
		}
		return retVal;
	}

	/**
	 * Same check as existsCert, but for a private or public key chosen by privatekey, searched by
	 * CKA_ID.
	 */
	public static String existsKey(Card card, String label, String pin, boolean privatekey) {
		String retVal = "KO-Errore verifica esistenza certificato";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
						if (session != 0) {
							try {
								loginUser(pkcs11, session, pin.toCharArray());
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
								if (privatekey) {
									template[0].type = PKCS11Constants.CKA_CLASS;
									template[0].pValue = new Long(PKCS11Constants.CKO_PRIVATE_KEY);
								} else {
									template[0].type = PKCS11Constants.CKA_CLASS;
									template[0].pValue = new Long(PKCS11Constants.CKO_PUBLIC_KEY);
								}
								template[1].type = PKCS11Constants.CKA_ID;
								template[1].pValue = label.getBytes("UTF-8");
								pkcs11.C_FindObjectsInit(session, template, true);
								long[] findHandles = null;
								findHandles = pkcs11.C_FindObjects(session, 1);
								pkcs11.C_FindObjectsFinal(session);
								if (findHandles.length > 0)
									retVal = ""; // Si chiave
								else
									retVal = ""; // No chiave
							} catch (PKCS11Exception e) {
								retVal = "" + e.getMessage();
							} finally {
								pkcs11.C_Logout(session);
								pkcs11.C_CloseSession(session);
							}
						}
					} catch (PKCS11Exception e) {
						retVal = "" + e.getMessage();
					}
				} else {
					retVal = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			retVal = "" + e1.getMessage();
		}
		return retVal;
	}

	/**
	 * Builds a length-prefixed record from the user fields. If the token holds no data object yet,
	 * it writes the record into a 400-character buffer, with an optional MAC comment starting at
	 * index 201, and creates a token data object. It returns the record's Base64 SHA-1 digest when
	 * no error text was set, and a KO- text otherwise. Login always uses the module default PIN.
	 */
	public static String createUserDataFile(Card card, String codice_utente, String nome, String cognome,
											String data_nascita, String sesso, String codice_fiscale, String comune_nascita, String id_provincia,
											String tessera_sanitaria, String codice_ente, String sottocodice_ente, String matricola, String PAN, String TCRS,
											String ICC, String MAC) {
		String hashedData = "";
		String pdata = "";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
					} catch (PKCS11Exception e) {
						pdata = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					}
					if (session != 0 && pdata.equals("")) {
						try {
							loginUser(pkcs11, session, card.getModule().getDefaultPIN().toCharArray());
							if (pdata.equals("")) {
								// Verifico PDATA
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								template[0].type = PKCS11Constants.CKA_CLASS;
								template[0].pValue = new Long(PKCS11Constants.CKO_DATA);
								// Any data object already on the token (countObjects returns 1)
								// blocks creation. A result of 0, or -1 for a search error, goes
								// ahead.
								if (countObjects(session, template, pkcs11) != 1) {

									// creo stringa
									int nome_ut_len = codice_utente.length();
									int nome_len = nome.length();
									int cognome_len = cognome.length();
									int datanasc_len = data_nascita.length();
									int sesso_len = sesso.length();
									int cf_len = codice_fiscale.length();
									int prov_len = id_provincia.length();
									int enteid_len = codice_ente.length();
									int subentid_len = sottocodice_ente.length();
									int comment_len = MAC.length();

									String data;

									// Length rules: user code, name and sex must have 1 to 8
									// characters, surname 1 to 49, birth date up to 49 (empty
									// allowed); the fiscal-code field must have exactly 1, the
									// province field exactly 16, and entity and sub-entity exactly
									// 4. Anything else returns the malformed-data message.
									if ((nome_ut_len > 0 && nome_ut_len < 9 && nome_len > 0 && nome_len < 9
													&& cognome_len > 0 && cognome_len < 50 && datanasc_len < 50
													&& sesso_len > 0 && sesso_len < 9 && cf_len == 1 && prov_len == 16
													&& enteid_len == 4 && subentid_len == 4)) {
										// Each field is preceded by its length as two lower-case
										// hex digits, and some fields are followed by 00
										// placeholders. The record starts with 04 and the first
										// four characters of the card serial. For example,
										// codice_utente "AB12" contributes "04AB12".
										data = toPaddedHex(4, 2)
												+ card.getSerial().substring(0, 4)
												+ toPaddedHex(nome_ut_len, 2)
												+ codice_utente
												+ toPaddedHex(nome_len, 2)
												+ nome
												+ toPaddedHex(cognome_len, 2)
												+ cognome
												+ toPaddedHex(datanasc_len, 2)
												+ data_nascita
												+ toPaddedHex(sesso_len, 2)
												+ sesso
												+ toPaddedHex(cf_len, 2)
												+ codice_fiscale
												+ toPaddedHex(0, 2)
												+ toPaddedHex(prov_len, 2)
												+ id_provincia
												+ toPaddedHex(0, 2)
												+ toPaddedHex(enteid_len, 2)
												+ codice_ente
												+ toPaddedHex(0, 2)
												+ toPaddedHex(0, 2)
												+ toPaddedHex(subentid_len, 2)
												+ sottocodice_ente
												+ toPaddedHex(0, 2)
												+ toPaddedHex(0, 2);

										// lunghezza totale in testa al record
										String record = toPaddedHex(data.length() + 6, 6) + data;
										// The digest covers the whole record including its header.
										// A 150-character data string gets the header
										// toPaddedHex(156, 6) = "00009c", since the stated length
										// also counts the six header characters.
										try {
											hashedData = sha1Base64(record);
											if (hashedData != "") {
												// Fixed 400-character buffer that stays zero past
												// the record. The comment goes from index 201: a
												// 10-character MAC fills 201 to 210. An empty MAC,
												// or one of 200 characters or more, is not copied,
												// which keeps the last index at 399 or below.
												char[] file2write = new char[400];
												char[] dati = record.toCharArray();
												for (int i = 0; i < dati.length; i++) {
													file2write[i] = dati[i];
												}

												if (comment_len > 0 && comment_len < 200) {
													char[] commentCH = MAC.toCharArray();
													for (int cnt = 0; cnt < comment_len; cnt++) {
														file2write[cnt + 201] = commentCH[cnt];
													}
												}

												CK_ATTRIBUTE labelTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
												labelTemplate[0].type = PKCS11Constants.CKA_CLASS;
												labelTemplate[0].pValue = new Long(PKCS11Constants.CKO_DATA);
												labelTemplate[1].type = PKCS11Constants.CKA_LABEL;
												labelTemplate[1].pValue = "";
												// A second search looks for a data object with the
												// same label as the new one and skips creation if it
												// finds one.
												if (countObjects(session, labelTemplate, pkcs11) != 1) {
													try {
														CK_ATTRIBUTE template2[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE(),
																new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
														template2[0].type = PKCS11Constants.CKA_CLASS;
														template2[0].pValue = new Long(PKCS11Constants.CKO_DATA);
														template2[1].type = PKCS11Constants.CKA_TOKEN;
														template2[1].pValue = Boolean.TRUE;
														template2[2].type = PKCS11Constants.CKA_LABEL;
														template2[2].pValue = "";
														template2[3].type = PKCS11Constants.CKA_VALUE;
														// CKA_VALUE gets a String built from the whole
														// 400-character buffer, trailing zero characters
														// included.
														template2[3].pValue = new String(file2write);
														try {
															pkcs11.C_CreateObject(session, template2, true);
														} catch (PKCS11Exception e3) {
															pdata = "KO-Errore in fase di creazione file dati personali: "
																	+ e3.getMessage();
														}
													} catch (Exception e2) {
														pdata = "KO-Errore in fase di ricerca file dati personali: "
																+ e2.getMessage();
													}
												}
											}
										} catch (NoSuchAlgorithmException e) {
											pdata = "KO-Errore in fase di creazione file dati personali: " + e.getMessage();
										} catch (UnsupportedEncodingException e) {
											pdata = "KO-Errore in fase di creazione file dati personali: " + e.getMessage();
										}
									} else {
										pdata = "KO-I dati forniti son malformati";
									}
								} else {
									pdata = "KO-La card contiene gi\u00e0\u00a0 un PDATA";
								}
							}
						} catch (Exception e2) {
							pdata = "KO-Errore in fase di Login: " + e2.getMessage();
						} finally {
							pkcs11.C_CloseSession(session);
						}
					}
				} else {
					pdata = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			pdata = "" + e1.getMessage();
		}
		// With no error text set, the record digest becomes the result.
		if (pdata.equals(""))
			pdata = hashedData;
		return pdata;
	}

	/**
	 * Applies the same checks and record layout as createUserDataFile, but only returns the record
	 * string: no login, no hashing, no write. It still opens a session so it can refuse cards that
	 * already hold a data object.
	 */
	public static String createUserDataFileString(Card card, String codice_utente, String nome,
												  String cognome, String data_nascita, String sesso, String codice_fiscale,
												  String comune_nascita, String id_provincia, String tessera_sanitaria,
												  String codice_ente, String sottocodice_ente, String matricola, String PAN,
												  String TCRS, String ICC, String MAC) {
		String pdata = "";
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();
				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null,
								null);
					} catch (PKCS11Exception e) {
						pdata = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					}
					if (session != 0 && pdata.equals("")) {
						try {
							if (pdata.equals("")) {
								// Verifico PDATA
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
								template[0].type = PKCS11Constants.CKA_CLASS;
								template[0].pValue = new Long(PKCS11Constants.CKO_DATA);
								if (countObjects(session, template, pkcs11) != 1) {
									// creo stringa
									int nome_ut_len = codice_utente.length();
									int nome_len = nome.length();
									int cognome_len = cognome.length();
									int datanasc_len = data_nascita.length();
									int sesso_len = sesso.length();
									int cf_len = codice_fiscale.length();
									int prov_len = id_provincia.length();
									int enteid_len = codice_ente.length();
									int subentid_len = sottocodice_ente.length();
									MAC.length();
									if ((nome_ut_len > 0 && nome_ut_len < 9 && nome_len > 0 && nome_len < 9
													&& cognome_len > 0 && cognome_len < 50 && datanasc_len < 50
													&& sesso_len > 0 && sesso_len < 9 && cf_len == 1 && prov_len == 16
													&& enteid_len == 4 && subentid_len == 4)) {
										String data;
										data = toPaddedHex(4, 2)
												+ card.getSerial().substring(0, 4)
												+ toPaddedHex(nome_ut_len, 2)
												+ codice_utente
												+ toPaddedHex(nome_len, 2)
												+ nome
												+ toPaddedHex(cognome_len, 2)
												+ cognome
												+ toPaddedHex(datanasc_len, 2)
												+ data_nascita
												+ toPaddedHex(sesso_len, 2)
												+ sesso
												+ toPaddedHex(cf_len, 2)
												+ codice_fiscale
												+ toPaddedHex(0, 2)
												+ toPaddedHex(prov_len, 2)
												+ id_provincia
												+ toPaddedHex(0, 2)
												+ toPaddedHex(enteid_len, 2)
												+ codice_ente
												+ toPaddedHex(0, 2)
												+ toPaddedHex(0, 2)
												+ toPaddedHex(subentid_len, 2)
												+ sottocodice_ente
												+ toPaddedHex(0, 2)
												+ toPaddedHex(0, 2);
										pdata = toPaddedHex(data.length() + 6, 6) + data;
									} else {
										pdata = "KO-I dati forniti son malformati";
									}
								} else {
									pdata = "KO-La card contiene gi\u00e0 un PDATA";
								}
							}
						} catch (Exception e2) {
							pdata = "KO-Errore in fase di creazione stringa PDATA: " + e2.getMessage();
						} finally {
							pkcs11.C_CloseSession(session);
						}

					}
				} else {
					pdata = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			pdata = "" + e1.getMessage();
		}
		return pdata;
	}

	/**
	 * Writes caller-prepared user data of at most 400 characters into a new token data object,
	 * after logging in with the given PIN or the module default. On success it returns the Base64
	 * SHA-1 of user_data; on failure, a KO- text.
	 */
	public static String createUserDataFileV2(Card card, String user_data, String p11_password) {
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		long session = 0;
		String ret = "";
		String hashedData = "";

		try {
			PellaVelLogger.get().info("Inizio createUserDataFileV2");
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						PellaVelLogger.get().info("Fine createUserDataFileV2");
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null, null);
					} catch (PKCS11Exception e) {
						PellaVelLogger.get().error("Errore in fase di apertura sessione: " + e.getMessage());
						ret = "KO-Errore in fase di apertura sessione: " + e.getMessage();
					}
					if (session != 0 && ret.equals("")) {
						try {
							PellaVelLogger.get().info("Effettuo login");
							// An empty password falls back to the module default PIN. A null
							// password throws inside this try and is reported as a login error.
							if (p11_password.equals("")) {
								p11_password = card.getModule().getDefaultPIN();
							}
							loginUser(pkcs11, session, p11_password.toCharArray());
							if (ret.equals("")) {
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE()};
								template[0].type = PKCS11Constants.CKA_CLASS;
								template[0].pValue = new Long(PKCS11Constants.CKO_DATA);
								PellaVelLogger.get().info("Verifico presenza PDATA");
								// Size is checked before the presence search, so 401 characters
								// are refused without searching the token at all.
								if (user_data.length() > 400) {
									PellaVelLogger.get().error("Dati PDATA oltre la dimensione massima");
									ret = "KO-Dati PDATA oltre la dimensione massima";
								} else if (countObjects(session, template, pkcs11) != 1) {
									try {
										hashedData = sha1Base64(user_data);
										if (hashedData != "") {

											char[] file2write = new char[400];
											char[] dati = user_data.toCharArray();
											int cnt;

											for (cnt = 0; cnt < dati.length; cnt++) {
												file2write[cnt] = dati[cnt];
											}

											CK_ATTRIBUTE labelTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
											labelTemplate[0].type = PKCS11Constants.CKA_CLASS;
											labelTemplate[0].pValue = new Long(PKCS11Constants.CKO_DATA);
											labelTemplate[1].type = PKCS11Constants.CKA_LABEL;
											labelTemplate[1].pValue = "";

											if (countObjects(session, labelTemplate, pkcs11) != 1) {
												try {
													CK_ATTRIBUTE template2[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(),
															new CK_ATTRIBUTE(), new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
													template2[0].type = PKCS11Constants.CKA_CLASS;
													template2[0].pValue = new Long(PKCS11Constants.CKO_DATA);
													template2[1].type = PKCS11Constants.CKA_TOKEN;
													template2[1].pValue = Boolean.TRUE;
													template2[2].type = PKCS11Constants.CKA_LABEL;
													template2[2].pValue = "";
													template2[3].type = PKCS11Constants.CKA_VALUE;
													// Here CKA_VALUE gets the 400-character array
													// itself, zero-filled after user_data.
													template2[3].pValue = file2write;
													try {
														pkcs11.C_CreateObject(session, template2, true);
														ret = hashedData;
													} catch (PKCS11Exception e3) {
														PellaVelLogger.get()
																.error("Errore in fase di installazione PDATA: " + e3.getMessage());
														ret = "KO-Errore in fase di installazione PDATA: " + e3.getMessage();
													}
												} catch (Exception e2) {
													PellaVelLogger.get()
															.error("Errore in fase di creazione Template PDATA: " + e2.getMessage());
													ret = "KO-Errore in fase di creazione Template PDATA: " + e2.getMessage();
												}
											}
										}
									} catch (NoSuchAlgorithmException e) {
										PellaVelLogger.get()
												.error("Errore in fase di installazione PDATA: " + e.getMessage());
										ret = "KO-Errore in fase di installazione PDATA: " + e.getMessage();
									} catch (UnsupportedEncodingException e) {
										ret = "KO-Errore in fase di installazione PDATA: " + e.getMessage();
									}
								} else {
									PellaVelLogger.get().error("La card contiene gi\u00c3\u00a0 un PDATA");
									ret = "KO-La card contiene gi\u00c3\u00a0 un PDATA";
								}
							}
						} catch (Exception e) {
							PellaVelLogger.get().error("Errore in fase di Login: " + e.getMessage());
							ret = "KO-Errore in fase di Login: " + e.getMessage();
						} finally {
							pkcs11.C_CloseSession(session);
						}
					}
				} else {
					PellaVelLogger.get().error("Errore in fase di accesso alla card");
					ret = "KO-Errore in fase di accesso alla card";
				}
			}
		} catch (Exception e1) {
			ret = "" + e1.getMessage();
			PellaVelLogger.get().error("Errore in fase di generazione PDATA: " + e1.getMessage());
		} finally {
			// The finally turns an unset result into the digest, which is how success returns the
			// SHA-1 of user_data.
			if (ret.equals(""))
				ret = hashedData;

			PellaVelLogger.get().info("Valore di ritorno: " + ret);
			PellaVelLogger.get().info("Fine createUserDataFileV2");
		}
		return ret;
	}

	/**
	 * Public entry that takes an explicit PIN. noteauto and fiscalID are not passed on to the
	 * private builder.
	 */
	public static String createCSR(Card card, String password, String keyType, String privateKeyID,
								   String givenname, String surname, String dirPostLev1, String dirPostLev2, String expiredate,
								   String startdate, String codicereferente, String referente, String noteauto, String fiscalCode,
								   String subjectSuffix, String email, String fiscalID, String beni_materiali_rete,
								   String dataNascita, String ndg) {
		// chiamo privati passando la password come privata
		return createCSR(card, password, keyType, privateKeyID, givenname, surname, dirPostLev1, dirPostLev2,
				expiredate, startdate, codicereferente, referente, fiscalCode, subjectSuffix, email,
				beni_materiali_rete, dataNascita, ndg);

	}

	/**
	 * Entry without a PIN: the private createCSR then gives the key object the module default PIN.
	 */
	public static String createCSR(Card card, String keyType, String privateKeyID,
								   String givenname, String surname, String dirPostLev1, String dirPostLev2, String expiredate,
								   String startdate, String codicereferente, String referente, String noteauto, String fiscalCode,
								   String subjectSuffix, String email, String fiscalID, String beni_materiali_rete,
								   String dataNascita, String ndg) {
		// Passandoli la password vuota
		return createCSR(card, "", keyType, privateKeyID, givenname, surname, dirPostLev1, dirPostLev2,
				expiredate, startdate, codicereferente, referente, fiscalCode, subjectSuffix, email,
				beni_materiali_rete, dataNascita, ndg);

	}

	/**
	 * Finds the public key whose CKA_ID is privateKeyID and rebuilds it from its modulus and
	 * exponent. It wraps the token key in a provider key object carrying the PIN and the ID, then
	 * assembles the subject DN and an extension request (e-mail SAN plus an optional birth-date
	 * attribute). That key object signs a PKCS#10 request through the named JCA provider, and the
	 * method returns the Base64 DER request or an error text prefixed with this class's name. No
	 * login happens in this method.
	 */
	private static String createCSR(Card card, String password, String keyType, String privateKeyID,
									String givenname, String surname, String dirPostLev1, String dirPostLev2,
									String expiredate, String startdate, String codicereferente, String referente,
									String fiscalCode, String subjectSuffix, String email, String beni_materiali_rete,
									String dataNascita, String ndg) {
		long session = 0;
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		String retVal = "";
		PublicKey mypublickey = null;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();
				if (pkcs11 != null) {
					if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
						try {
							session = pkcs11.C_OpenSession(card.getSlot(),
									PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
						} catch (PKCS11Exception e) {
							retVal = "" + CardUtils.class.getName() + "-Errore in fase di apertura Session: "
									+ e.getMessage();
						}

						if (session != 0 && retVal.equals("")) {
							try {
								CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
								template[0].type = PKCS11Constants.CKA_CLASS;
								template[0].pValue = new Long(PKCS11Constants.CKO_PUBLIC_KEY);
								template[1].type = PKCS11Constants.CKA_ID;
								template[1].pValue = privateKeyID.getBytes("UTF-8");

								long[] data = null;
								try {
									// Only the first matching public key is used. If the search
									// throws, retVal already holds the error, so data.length is
									// never read.
									pkcs11.C_FindObjectsInit(session, template, true);
									data = pkcs11.C_FindObjects(session, 1);
									pkcs11.C_FindObjectsFinal(session);
								} catch (PKCS11Exception e) {
									retVal = "" + CardUtils.class.getName() + "-Errore in fase di ricerca chiave pubblica: " + e.getMessage();
								}

								if (retVal.equals("")) {
									if (data.length > 0) {
										// Puntatore alla chiave privata
										ArubaKey p11key = null;
										try {
											// keyName joins module name, serial, slot and key ID
											// with underscores: for example M_S_3_K for module M,
											// serial S, slot 3, ID K.
											String keyName = card.getModule().getName() + "_" + card.getSerial() + "_"
													+ card.getSlot() + "_" + privateKeyID;

											// Recupero Modulo
											CK_ATTRIBUTE publicKeyTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
											publicKeyTemplate[0].type = PKCS11Constants.CKA_MODULUS;
											pkcs11.C_GetAttributeValue(session, data[0], publicKeyTemplate, true);
											try {
												// The key object is built from the modulus read as
												// an unsigned number (signum 1, so a leading 1 bit
												// is not taken as negative) and from the network
												// settings of an app-runtime configuration. Its PIN
												// is the caller's, or the module default.
												p11key = new ArubaKey(keyName, new BigInteger(1,
														(byte[]) publicKeyTemplate[0].pValue),
														new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP).getNetConf());
												p11key.setP11_id(privateKeyID.getBytes("UTF-8"));
												if (password != null && !password.equals("")) {
													p11key.setPin(password.toCharArray());
												} else {
													p11key.setPin(card.getModule().getDefaultPIN().toCharArray());
												}
											} catch (Exception e) {
												retVal = "" + CardUtils.class.getName() + "-Errore in fase di recupero chiave privata: "
														+ e.getMessage();
											}

											// Recupero Public Exponent
											CK_ATTRIBUTE publicKeyTemplate1[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
											publicKeyTemplate1[0].type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
											pkcs11.C_GetAttributeValue(session, data[0], publicKeyTemplate1, true);

											// Ricostruisco la chiave pubblica da modulo ed esponente
											try {
												// Modulus and exponent are both read as unsigned
												// big-endian numbers; for example, exponent bytes 01
												// 00 01 give 65537.
												RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(
														new BigInteger(1, (byte[]) publicKeyTemplate[0].pValue), new BigInteger(1,
														(byte[]) publicKeyTemplate1[0].pValue));

												KeyFactory keyFactory = KeyFactory.getInstance("RSA");

												mypublickey = keyFactory.generatePublic(rsaPublicKeySpec);
											} catch (NoSuchAlgorithmException e) {
												retVal = "" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: "
														+ e.getMessage();

											} catch (InvalidKeySpecException e) {
												retVal = "" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: "
														+ e.getMessage();
											} catch (Exception e) {
												retVal = "" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: "
														+ e.getMessage();
											}
										} catch (Exception e) {
											retVal = "" + CardUtils.class.getName() + "-Errore in fase di recupero chiave: "
													+ e.getMessage();
										}

										try {
											// The e-mail is lower-cased and stripped of double
											// quotes before it becomes the rfc822Name in the
											// subject alternative name.
											GeneralName gname = new GeneralName(GeneralName.rfc822Name, email.toLowerCase()
													.replace("\"", ""));
											GeneralNames genNam = new GeneralNames(gname);
											Vector oids = new Vector();
											Vector values = new Vector();

											oids.add(X509Extension.subjectAlternativeName);
											values.add(new X509Extension(false, new DEROctetString(genNam)));

											// An optional birth date is parsed as dd/MM/yyyy,
											// reformatted and added as a GeneralizedTime inside a
											// subjectDirectoryAttributes extension. Input in any
											// other layout makes parse throw, and the outer catch
											// reports a CSR build error.
											if (dataNascita != null && !dataNascita.equals("")
													&& dataNascita.matches("")) {
												oids.add(X509Extension.subjectDirectoryAttributes);
												ASN1EncodableVector v = new ASN1EncodableVector();
												SimpleDateFormat formatter = new SimpleDateFormat("");

												String formatted_nascita = formatter.format(
														new SimpleDateFormat("dd/MM/yyyy").parse(dataNascita)) + "";

												v.add(new DERGeneralizedTime(formatted_nascita));
												Attribute attr = new Attribute(new ASN1ObjectIdentifier(
														""), new DERSet(v));
												Vector attributes = new Vector();
												attributes.add(attr);

												SubjectDirectoryAttributes da = new SubjectDirectoryAttributes(attributes);

												values.add(new X509Extension(false, new DEROctetString(da)));
											}

											// Both extensions travel inside a PKCS#9
											// extensionRequest attribute, which is how a PKCS#10
											// request asks the CA to include extensions.
											X509Extensions extensions = new X509Extensions(oids, values);
											Attribute attr = new Attribute(
													PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
													new DERSet(extensions));

											PKCS10CertificationRequest kpGen = null;

											String distname = "";

											X500Principal subjectName;
											if (keyType.startsWith("FIRMA")) {
												distname = "SERIALNUMBER=" + fiscalCode + ""
														+ surname + " " + givenname + ", GIVENNAME=" + givenname
														+ ", SURNAME=" + surname + ""
														+ (subjectSuffix == null ? "" : subjectSuffix) + "" + dirPostLev1;

												if (referente != null && !referente.equals("")) {
													distname += "" + referente;
												}

												if (codicereferente != null && !codicereferente.equals("")) {
													distname += "" + codicereferente;
												}
												if (startdate != null && !startdate.equals("")) {
													distname += "" + startdate;
												}
												if (expiredate != null && !expiredate.equals("")) {
													distname += "" + expiredate;
												}
												if (dirPostLev2 != null && !dirPostLev2.equals("")) {
													distname += "" + dirPostLev2;
												}

												if (beni_materiali_rete != null && !beni_materiali_rete.equals("")) {
													distname += ", 2.5.4.13=" + beni_materiali_rete;
												}
											} else {
												distname = "SERIALNUMBER=" + fiscalCode + ""
														+ fiscalCode + "/" + card.getSerial() + "." + ndg + ", GIVENNAME="
														+ givenname + ", SURNAME=" + surname + ""
														+ (subjectSuffix == null ? "" : subjectSuffix) + "" + dirPostLev1
														+ "" + dirPostLev2;
											}

											// Double quotes are removed first and plus signs next,
											// so neither character from user input reaches the
											// X500Principal parser.
											distname = distname.replace("\"", "");
											subjectName = new X500Principal(removePlusSigns(distname));
											try {
												// mypublickey supplies the subject public key and
												// the key object supplies the signature through the
												// named provider. Any error here overwrites an
												// earlier message in retVal.
												kpGen = new PKCS10CertificationRequest("", subjectName,
														mypublickey, new DERSet(attr), p11key, "ACProvider");
												byte[] check = kpGen.getEncoded();
												if (null != check) {
													new Base64();
													retVal = new String(Base64.encode(check));
												}
											} catch (NoSuchAlgorithmException e) {
												retVal = "" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: "
														+ e.getMessage();
											} catch (NoSuchProviderException e) {
												retVal = "" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: "
														+ e.getMessage();
											} catch (InvalidKeyException e) {

												retVal = "" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: "
														+ e.getMessage();
											} catch (SignatureException e) {
												retVal = "" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: "
														+ e.getMessage();
											}
										} catch (Exception e) {
											retVal = "" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: "
													+ e.getMessage();
										}
									} else {
										retVal = "" + CardUtils.class.getName() + "-Nessuna chiave pubblica corrispondente al keyID passato trovata";
									}
								}
							} catch (Exception e) {
								retVal = "" + CardUtils.class.getName() + "-Errore in fase di Login: " + e.getMessage();
							} finally {
								// The session is closed whether the request was built or not; no
								// login was done in this method, so none needs to be undone.
								pkcs11.C_CloseSession(session);
							}
						}
					}
				}
			}
		} catch (PKCS11Exception e3) {

			retVal = "" + CardUtils.class.getName() + "-" + e3.getMessage();
		}
		return retVal;
	}

	/**
	 * Entry without a PIN. privateUserCertID and fiscalID are not passed to the private builder.
	 */
	public static String createCSR_CNS(Card card, String fiscalCode, String privateKeyID,
									   String privateUserCertID, String fiscalID, String givenname, String surname,
									   String dirPostLev1, String dirPostLev2, String dataNascita, String email,
									   String ndg, String subjectSuffix, String otherName) {
		return createCSR_CNS(card, "", fiscalCode, privateKeyID, givenname, surname, dirPostLev1, dirPostLev2,
				dataNascita, email, ndg, subjectSuffix, otherName);
	}

	/**
	 * Entry with a PIN. privateUserCertID and fiscalID are not passed to the private builder.
	 */
	public static String createCSR_CNS(Card card, String password, String fiscalCode, String privateKeyID,
									   String privateUserCertID, String fiscalID, String givenname, String surname,
									   String dirPostLev1, String dirPostLev2, String dataNascita, String email,
									   String ndg, String subjectSuffix, String otherName) {
		return createCSR_CNS(card, password, fiscalCode, privateKeyID, givenname, surname, dirPostLev1, dirPostLev2,
				dataNascita, email, ndg, subjectSuffix, otherName);
	}

	/**
	 * Works like createCSR, but fetches up to 50 public keys matching privateKeyID and keeps the
	 * last one whose CKA_ID decodes to exactly that string. It uses one subject layout built from
	 * fiscal code, card serial and ndg, and can add an otherName to the SAN. Errors come back as
	 * bare exception messages.
	 */
	private static String createCSR_CNS(Card card, String password, String fiscalCode, String privateKeyID,
										String givenname, String surname, String dirPostLev1, String dirPostLev2,
										String dataNascita, String email, String ndg, String subjectSuffix,
										String otherName) {
		long session;
		PKCS11 pkcs11 = null;
		iaik.pkcs.pkcs11.Module lmod = null;
		String retVal = "";
		PublicKey mypublickey = null;

		try {
			if (card != null) {
				lmod = card.getModule().getPkcs11();
				pkcs11 = lmod.getPKCS11Module();

				if (pkcs11 != null && !(card.getSerial()).equals("") && card.getSlot() >= 0) {
					try {
						session = pkcs11.C_OpenSession(card.getSlot(), PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION, null, null);
					} catch (PKCS11Exception e) {
						retVal = "" + e.getMessage();
						session = 0;
					}

					if (session != 0 && retVal.equals("")) {
						try {
							CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(), new CK_ATTRIBUTE() };
							template[0].type = PKCS11Constants.CKA_CLASS;
							template[0].pValue = new Long(PKCS11Constants.CKO_PUBLIC_KEY);
							template[1].type = PKCS11Constants.CKA_ID;
							template[1].pValue = privateKeyID.getBytes("UTF-8");

							long[] data = null;
							try {
								pkcs11.C_FindObjectsInit(session, template, true);
								data = pkcs11.C_FindObjects(session, 50);
								pkcs11.C_FindObjectsFinal(session);
							} catch (PKCS11Exception e) {
								retVal = "" + e.getMessage();
							}

							if (retVal.equals("")) {
								if (data.length > 0) {
									// cerco la chiave con id esattamente uguale a quello passato
									long pkey = -1;
									// When several handles match exactly, the last one wins: hits
									// at positions 0 and 2 leave pkey at 2.
									for (int i = 0; i < data.length; i++) {
										CK_ATTRIBUTE template2[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
										template2[0].type = PKCS11Constants.CKA_ID;
										pkcs11.C_GetAttributeValue(session, data[i], template2, true);
										String serv2 = new String((byte[]) template2[0].pValue, "UTF-8");
										if (serv2.equals(privateKeyID)) {
											pkey = i;
										}
									}

									if (pkey >= 0) {
										ArubaKey p11key = null;
										try {
											String keyName = card.getModule().getName() + "_" + card.getSerial() + "_"
													+ card.getSlot() + "_" + privateKeyID;
											CK_ATTRIBUTE publicKeyTemplate[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
											publicKeyTemplate[0].type = PKCS11Constants.CKA_MODULUS;
											pkcs11.C_GetAttributeValue(session, data[(int) pkey], publicKeyTemplate, true);
											try {
												p11key = new ArubaKey(keyName, new BigInteger(1,
														(byte[]) publicKeyTemplate[0].pValue),
														new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP).getNetConf());
												p11key.setP11_id(privateKeyID.getBytes("UTF-8"));
												if (password != null && !password.equals("")) {
													p11key.setPin(password.toCharArray());
												} else {
													p11key.setPin(card.getModule().getDefaultPIN().toCharArray());
												}
											} catch (Exception e) {
												retVal = "" + e.getMessage();
											}

											CK_ATTRIBUTE publicKeyTemplate1[] = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE() };
											publicKeyTemplate1[0].type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
											pkcs11.C_GetAttributeValue(session, data[0], publicKeyTemplate1, true);
											try {
												RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(
														new BigInteger(1, (byte[]) publicKeyTemplate[0].pValue), new BigInteger(1,
														(byte[]) publicKeyTemplate1[0].pValue));
												KeyFactory keyFactory = KeyFactory.getInstance("RSA");
												mypublickey = keyFactory.generatePublic(rsaPublicKeySpec);
											} catch (NoSuchAlgorithmException e) {
												retVal = "" + e.getMessage();
											} catch (InvalidKeySpecException e) {
												retVal = "" + e.getMessage();
											} catch (Exception e) {
												retVal = "" + e.getMessage();
											}
										} catch (Exception e) {
											retVal = "" + e.getMessage();
										}

										try {
											GeneralNames genNam;
											// A null or blank otherName gives an e-mail-only SAN.
											// Otherwise the SAN holds the e-mail plus an otherName
											// sequence made of a type OID and the string as an
											// explicitly tagged [0] UTF8String.
											if (otherName == null || otherName.trim().equals("")) {
												GeneralName gname = new GeneralName(GeneralName.rfc822Name, email.toLowerCase()
														.replace("\"", ""));
												genNam = new GeneralNames(gname);
											} else {
												ASN1EncodableVector otherNameVector = new ASN1EncodableVector();
												otherNameVector.add(new DERObjectIdentifier(""));
												otherNameVector.add(new DERTaggedObject(true, 0, new DERUTF8String(otherName)));
												DERSequence otherNameSequence = new DERSequence(otherNameVector);
												GeneralName nothergname = new GeneralName(GeneralName.otherName,
														otherNameSequence);
												GeneralName gname = new GeneralName(GeneralName.rfc822Name, email.toLowerCase()
														.replace("\"", ""));
												genNam = new GeneralNames(new GeneralName[] { gname, nothergname });
											}

											Vector oids = new Vector();
											Vector values = new Vector();

											oids.add(X509Extension.subjectAlternativeName);
											values.add(new X509Extension(false, new DEROctetString(genNam)));

											if (dataNascita != null && !dataNascita.equals("")
													&& dataNascita.matches("")) {
												oids.add(X509Extension.subjectDirectoryAttributes);
												ASN1EncodableVector v = new ASN1EncodableVector();
												SimpleDateFormat formatter = new SimpleDateFormat("");

												String formatted_nascita = formatter.format(
														new SimpleDateFormat("dd/MM/yyyy").parse(dataNascita)) + "";

												v.add(new DERGeneralizedTime(formatted_nascita));
												Attribute attr = new Attribute(new ASN1ObjectIdentifier(
														""), new DERSet(v));
												Vector attributes = new Vector();
												attributes.add(attr);

												SubjectDirectoryAttributes da = new SubjectDirectoryAttributes(
														attributes);

												values.add(new X509Extension(false, new DEROctetString(da)));
											}

											X509Extensions extensions = new X509Extensions(oids, values);
											Attribute attr = new Attribute(
													PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
													new DERSet(extensions));
											PKCS10CertificationRequest kpGen = null;

											String distname = "";
											X500Principal subjectName;

											distname = "SERIALNUMBER=" + fiscalCode + ""
													+ fiscalCode + "/" + card.getSerial() + "." + ndg + ", GIVENNAME=" + givenname
													+ ", SURNAME=" + surname + ""
													+ (subjectSuffix == null ? "" : subjectSuffix) + "" + dirPostLev1
													+ "" + dirPostLev2;
											// Double quotes and then plus signs are removed before
											// parsing, as in createCSR.
											distname = distname.replace("\"", "");
											subjectName = new X500Principal(removePlusSigns(distname));
											try {

												kpGen = new PKCS10CertificationRequest("", subjectName,
														mypublickey, new DERSet(attr), p11key, "ACProvider");
												byte[] check = kpGen.getEncoded();

												if (null != check) {
													new Base64();
													retVal = new String(Base64.encode(check));
												}
											} catch (NoSuchAlgorithmException e) {
												retVal = "" + e.getMessage();
											} catch (NoSuchProviderException e) {
												retVal = "" + e.getMessage();
											} catch (InvalidKeyException e) {
												retVal = "" + e.getMessage();
											} catch (SignatureException e) {
												e.printStackTrace();
												retVal = "" + e.getMessage();
											}
										} catch (Exception e) {
											retVal = "" + e.getMessage();
										}
									} else {
										retVal = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";
									}
								} else {
									retVal = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";
								}
							}
						} catch (Exception e) {
							retVal = "" + e.getMessage();
						} finally {
							pkcs11.C_CloseSession(session);
						}
					}
				}
			}
		} catch (PKCS11Exception e4) {

			retVal = "" + e4.getMessage();
		}
		return retVal;
	}

	/**
	 * SHA-1 over the ISO-8859-1 bytes, Base64 encoded, so 20 digest bytes give 28 characters. The
	 * char count passed as length equals the byte count in this one-byte charset; characters
	 * outside it are encoded as '?'.
	 */
	private static String sha1Base64(String stringToDigest) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(stringToDigest.getBytes("iso-8859-1"), 0, stringToDigest.length());
		byte[] sha1hash = md.digest();
		String retVal = new String(Base64.encode(sha1hash));
		return retVal;
	}

	/**
	 * Returns the raw 32-byte SHA-256 of the string's ISO-8859-1 bytes, which decryptData uses
	 * directly as an AES-256 key.
	 */
	private static byte[] sha256Digest(String key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(key.getBytes("iso-8859-1"), 0, key.length());
		byte[] sha256hash = md.digest();
		byte[] retVal = sha256hash;
		retVal = sha256hash;
		return sha256hash;
	}

	/**
	 * Logs in as CKU_USER. A wrong PIN, or any other error the token reports, reaches the caller
	 * as a PKCS11Exception.
	 */
	private static void loginUser(PKCS11 pkcs11, long session, char[] pin) throws PKCS11Exception {
		pkcs11.C_Login(session, PKCS11Constants.CKU_USER, pin, true);
	}

	/**
	 * Collects every handle matching the template in growing batches: first up to 1024, then,
	 * while a batch comes back full, twice as many as before. With 1500 matches, the first call
	 * returns 1024 (full), the second asks for 2048 and returns 476, and the result holds 1500
	 * handles.
	 */
	private static long[] findAllObjects(PKCS11 pkcs11, long session, CK_ATTRIBUTE template[])
			throws PKCS11Exception {
		long[] data;

		pkcs11.C_FindObjectsInit(session, template, true);
		int max = 1024;
		long[] tempData = pkcs11.C_FindObjects(session, max);
		if (tempData.length < max) {
			data = tempData;
		} else {
			long[] newTempData;
			data = tempData;
			do {
				max <<= 1;
				newTempData = pkcs11.C_FindObjects(session, max);
				long[] newData = new long[data.length + newTempData.length];
				System.arraycopy(data, 0, newData, 0, data.length);
				System.arraycopy(newTempData, 0, newData, data.length, newTempData.length);
				data = newData;
			} while (newTempData.length >= max);
		}
		// C_FindObjectsFinal ends the search so the session can start another one.
		pkcs11.C_FindObjectsFinal(session);

		return data;
	}
}
