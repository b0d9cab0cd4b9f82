/*
 * Checks an X.509 certificate's validity period, its signature against an issuer found in the
 * certificate store, and its revocation status through OCSP and downloaded CRLs, collecting the
 * results in an X509Verify. verifyX509 is the entry point: it finds the issuer, recurses to verify
 * that issuer in root mode, then calls retriveOCSPStatus and, depending on configuration,
 * retriveCRLStatus. Those two methods read URLs from the certificate's extensions and fetch data
 * through URLUtils. Downloaded CRLs may be cached both in a static map and in files under the
 * user's home directory. Failures are mostly logged and turned into null results or status codes
 * rather than thrown.
 */
package it.ralvanex.ca.x509;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

public class X509Utils {

	/**
	 * In-memory CRL cache shared by every caller in the JVM, keyed by the hex SHA-512 digest of
	 * the download URL; entries are replaced when a newer copy is fetched or read from disk, and
	 * stale entries are skipped rather than removed.
	 */
	private static HashMap<String, X509CRL> crls = new HashMap<String, X509CRL>();

	/**
	 * Logger used for CRL URL tracing; the other methods call PellaVelLogger.get() directly.
	 */
	private static final Logger logger = PellaVelLogger.get();

	/**
	 * Verifica la validit√† del certificato rispetto ad una certa data
	 * 
	 * @param cert
	 *            Certificato da verificare
	 * @param ValidityDate
	 *            Data riferimento per la validazione
	 * @param objStore
	 *            Store dei certificati
	 * @param objConfig
	 *            Configurazione
	 * @param isRoot
	 *            Se se stessi il certificato verificato allora per la catena
	 *            dei certificati se stessi
	 * @return Dettaglio della validazione
	 */
	public static X509Verify verifyX509(X509Certificate cert, Date ValidityDate, EpcStore objStore, ConfigParameter objConfig,
			boolean isRoot) {
		FileOutputStream objOut = null;
		// Each check below sets its flag to true only on success, so a failed check just leaves
		// the flag as X509Verify initialised it.
		X509Verify objRet = new X509Verify(cert, ValidityDate);
		X509Certificate objRoot = null;
		// A null ValidityDate means the current time, but the possibly null ValidityDate, not
		// ControlDate, is what gets passed to the recursive call for the issuer.
		Date ControlDate = null;
		// Data di riferimento per la validazione del certificato
		if (ValidityDate != null)
			ControlDate = ValidityDate;
		else
			ControlDate = new Date();
		// Verifica la validitÃ  temporale del certificato di firma
		try {
			// checkValidity throws when ControlDate falls outside the certificate's validity
			// period; that failure is only logged.
			cert.checkValidity(ControlDate);
			objRet.setValidtime(true);
		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
		}
		try {
			// If a self-issued certificate verifies with its own key, it is treated as a root and
			// objRoot stays null, which sends control to the isRoot branch; only when that
			// verification throws is an issuer looked up in the store, as it is for any other
			// certificate.
			if (cert.getIssuerDN().equals(cert.getSubjectDN()) == true) {
				try {
					cert.verify(cert.getPublicKey());
				} catch (Exception ex) {
					objRoot = objStore.retriveroot(cert);
				}
			} else {
				objRoot = objStore.retriveroot(cert);
			}
		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
		}
		if (objRoot != null) {
			// Validazione della catena e della firma del certificato
			objRet.setValidroot(true);
			// The issuer is verified recursively in root mode, so a self-signed root ends in the
			// isRoot branch below, and its result is attached to this one as the next link of the
			// chain.
			X509Verify verroot = verifyX509(objRoot, ValidityDate, objStore, objConfig, true);
			objRet.setRoot(verroot);
			try {
				cert.verify(objRoot.getPublicKey());
				objRet.setValidsign(true);
			} catch (Exception ex) {
				PellaVelLogger.get().error(null, ex);
			}
			// In root mode a self-issued certificate gets no revocation check, and both its OCSP
			// and CRL status are set to OK.
			if (isRoot && cert.getIssuerDN().equals(cert.getSubjectDN())) {
				objRet.setOcspstatus(X509Verify.CERT_STATUS_OK);
				objRet.setCrlstatus(X509Verify.CERT_STATUS_OK);
				objRet.setCrlstatus(X509Verify.CERT_STATUS_OK);
			} else {
				// OCSP is always asked first, and only a non-negative OCSP status is stored as the
				// certificate status.
				CertStatus ocspstatus = retriveOCSPStatus(cert, objRoot, ControlDate, objConfig);
				objRet.setOcspstatus(ocspstatus.getStatus());
				if (ocspstatus.getStatus() >= 0)
					objRet.setCertstatus(ocspstatus);
				// With PreferOCSP set to "S", a non-negative OCSP answer ends the check; otherwise
				// the CRL is consulted as well, and a non-negative CRL status replaces the OCSP
				// one. For example, an OCSP status below zero with PreferOCSP "S" still falls
				// through to the CRL.
				if (objConfig.getPreferOCSP().equals("S") && ocspstatus.getStatus() >= 0) {
				} else {
					// Base su CRLDP estrae l'url di download della CRL
					CertStatus crlstatus = retriveCRLStatus(cert, objRoot, ControlDate, objConfig, false);
					objRet.setCrlstatus(crlstatus.getStatus());
					if (crlstatus.getStatus() >= 0)
						objRet.setCertstatus(crlstatus);
				}
			}
		} else if (isRoot) {
			// No issuer was found but the caller asked for root mode, so the certificate is marked
			// as a valid root and its signature is checked with its own key.
			objRet.setValidroot(true);
			try {
				cert.verify(cert.getPublicKey());
				objRet.setValidsign(true);
			} catch (Exception ex) {
				PellaVelLogger.get().error(null, ex);
			}
			if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
				objRet.setOcspstatus(X509Verify.CERT_STATUS_OK);
				objRet.setCrlstatus(X509Verify.CERT_STATUS_OK);
				objRet.setCrlstatus(X509Verify.CERT_STATUS_OK);
			} else {
				// Here objRoot is null, so the OCSP lookup receives a null issuer, and the CRL
				// check below runs in root mode, verifying the CRL with this certificate's own
				// key.
				CertStatus ocspstatus = retriveOCSPStatus(cert, objRoot, ControlDate, objConfig);
				objRet.setOcspstatus(ocspstatus.getStatus());
				if (ocspstatus.getStatus() >= 0)
					objRet.setCertstatus(ocspstatus);
				if (objConfig.getPreferOCSP().equals("S") && ocspstatus.getStatus() >= 0) {
				} else {
					// Base su CRLDP estrae l'url di download della CRL
					CertStatus crlstatus = retriveCRLStatus(cert, objRoot, ControlDate, objConfig, true);
					objRet.setCrlstatus(crlstatus.getStatus());
					if (crlstatus.getStatus() >= 0)
						objRet.setCertstatus(crlstatus);
				}
			}
		} else {
			// The certificate does not verify with its own key, no issuer was found in the store
			// and the call is not in root mode, so chain and signature are both marked invalid and
			// no revocation check is made.
			objRet.setValidroot(false);
			objRet.setValidsign(false);
		}
		return objRet;
	}

	/**
	 * Estra i CRLDistribution Point dal certificato
	 * 
	 * @param cert
	 *            Certificato di cui estrarre la CRLDP
	 * @return Url dove scaricare la CRL
	 */
	public static String[] retriveCRLUrl(X509Certificate cert) {
		String[] arrUrl = null;
		List<String> lstUrl = new ArrayList<String>();
		try {
			// The extension is parsed as CRL distribution points; every general name of every
			// point is read as a URI, and only values starting with "http" or "ldap" are kept.
			byte[] ext = cert.getExtensionValue("2.5.29.31");
			if (ext != null) {
				ASN1Primitive obj = X509ExtensionUtil.fromExtensionValue(ext);
				CRLDistPoint objDist = CRLDistPoint.getInstance((ASN1Sequence) obj);
				for (int i = 0; i < objDist.getDistributionPoints().length; i++) {
					ASN1Sequence objSeq = (ASN1Sequence) objDist.getDistributionPoints()[i].getDistributionPoint().getName().toASN1Primitive();
					for (int j = 0; j < objSeq.size(); j++) {
						ASN1Primitive obj2 = objSeq.getObjectAt(j).toASN1Primitive();
						DERTaggedObject obj3 = (DERTaggedObject) obj2;
						ASN1Primitive obj4 = obj3.getObjectParser(GeneralName.uniformResourceIdentifier, true).toASN1Primitive();
						String strUrl = obj4.toString();
						if (strUrl.startsWith("http") || strUrl.startsWith("ldap"))
							lstUrl.add(strUrl);
					}
				}
			}
		} catch (Exception ex) {
			// Any parsing error stops the extraction but keeps the URLs already collected.
			PellaVelLogger.get().error(null, ex);
		}
		// Returns null, not an empty array, when nothing was found; retriveCRLStatus relies on
		// that null to report a missing extension.
		if (lstUrl.size() > 0) {
			arrUrl = new String[lstUrl.size()];
			arrUrl = lstUrl.toArray(arrUrl);
		}
		return arrUrl;
	}

	/**
	 * Estrae l'url di verifica OCSP
	 * 
	 * @param cert
	 *            CErtificato oggetto dell'estrazione dell'url di validazione
	 *            OCSP
	 * @return Url di validazione OCSP
	 */
	public static String retriveOCSPUrl(X509Certificate cert) {
		String strUrl = null;
		try {
			// Only the location of the first access description is read, whatever its access
			// method; a missing extension or a parse error yields null, which retriveOCSPStatus
			// reports as a missing extension.
			byte[] ext = cert.getExtensionValue(X509Extension.authorityInfoAccess.getId());
			if (ext != null) {
				ASN1Primitive obj = X509ExtensionUtil.fromExtensionValue(ext);
				AuthorityInformationAccess objAccess = AuthorityInformationAccess.getInstance((ASN1Sequence) obj);
				DERTaggedObject obj3 = (DERTaggedObject) objAccess.getAccessDescriptions()[0].getAccessLocation().toASN1Primitive();
				ASN1Primitive obj4 = obj3.getObjectParser(GeneralName.uniformResourceIdentifier, true).toASN1Primitive();
				strUrl = obj4.toString();
				System.out.println(strUrl);
			}
		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
		}
		return strUrl;
	}

	/**
	 * Scarica una risposta OCSP
	 * 
	 * @param strUrl
	 *            Url di riferimento per il download
	 * @param request
	 *            OCSPRequest codificata
	 * @return Risposta OCSP
	 */
	public static OCSPResp downloadOCSP(String strUrl, byte[] request, ConfigParameter objConfig) {
		OCSPResp ocspresp = null;
		try {
			// URLUtils sends the encoded request to the responder; a null body and an unparsable
			// response both give null, which retriveOCSPStatus reports as a network error.
			byte[] arr = URLUtils.downloadUrl(strUrl, request, objConfig, "OCSP");
			if (arr != null) {
				ByteArrayInputStream is = new ByteArrayInputStream(arr);
				ocspresp = new OCSPResp(is);
			}
		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
		}
		return ocspresp;
	}

	/**
	 * Scarica la CRL
	 * 
	 * @param strUrl
	 *            CRL
	 *
	 */
	public static X509CRL downloadCRL(String strUrl, ConfigParameter objConfig) {
		X509CRL crl = null;
		try {
			// With CacheCRL set to "S", the lookup order is the memory map, then the file, then
			// the network.
			if (objConfig.getCacheCRL().equals("S")) {
				// La chiave della cache e' lo SHA-512 dell'url
				Digest objDigest = new SHA512Digest();
				objDigest.reset();
				byte[] dig = new byte[objDigest.getDigestSize()];
				objDigest.update(strUrl.getBytes(), 0, strUrl.getBytes().length);
				objDigest.doFinal(dig, 0);
				String userhome = System.getProperty("user.home");
				// Cached files live in .arDigiSign under user.home; mkdir creates only that one
				// directory level.
				String configdir = userhome + File.separator + ".arDigiSign";
				File objDir = new File(configdir);
				if (!objDir.exists())
					objDir.mkdir();
				String hexDigest = Hex.getHex(dig);
				X509CRL findCrl = null;
				// The memory map is read only when CrlOnMemory is "S", and an entry whose
				// nextUpdate is not after now is skipped but left in the map.
				if (objConfig.getCrlOnMemory().equals("S")) {
					findCrl = crls.get(hexDigest);
					if (findCrl != null)
						if (findCrl.getNextUpdate().after(new Date()) == false)
							findCrl = null;
				}
				if (findCrl != null)
					return findCrl;

				File objCRL = new File(configdir + File.separator + hexDigest + ".crl");
				// A file copy is used only if it is still current; it is then also put in the
				// memory map, even when CrlOnMemory is not "S".
				if (objCRL.exists()) {
					FileInputStream objIn = new FileInputStream(objCRL);
					crl = (X509CRL) EpcStore.getCf().generateCRL(objIn);
					objIn.close();
					if (crl.getNextUpdate().after(new Date())) {
						crls.put(hexDigest, crl);
						return crl;
					}
				}
				// This point is reached when no current copy exists: the fresh CRL replaces the
				// memory entry and overwrites the file. If the download or parsing fails after a
				// stale file was read, crl still holds that stale CRL and it is returned;
				// retriveCRLStatus then catches it through its nextUpdate check.
				byte[] arrCrl = URLUtils.downloadUrl(strUrl, null, objConfig, "CRL");
				crl = (X509CRL) EpcStore.getCf().generateCRL(new ByteArrayInputStream(arrCrl));
				crls.put(hexDigest, crl);
				FileOutputStream objOut = new FileOutputStream(objCRL);
				objOut.write(arrCrl);
				objOut.close();
			} else {
				// Without caching, every call downloads the CRL, and any failure leaves crl null.
				byte[] arrCrl = URLUtils.downloadUrl(strUrl, null, objConfig, "CRL");
				crl = (X509CRL) EpcStore.getCf().generateCRL(new ByteArrayInputStream(arrCrl));
			}
		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
		}
		return crl;
	}

	/**
	 * Esegue il download dell'OCSPResp, verifica la validitÃ  della risposta ed
	 * estrae lo stato del certificato
	 * 
	 * @param cert
	 *            Certificato oggetto di verifica
	 * @param root
	 *            Certificato root
	 * @param ControlDate
	 *            Data di riferimento per la validazione
	 * @return Stato del certificato
	 */
	public static CertStatus retriveOCSPStatus(X509Certificate cert, X509Certificate root, Date ControlDate, ConfigParameter objConfig) {
		CertStatus objReturn = new CertStatus();
		// Status checks run only when DisableVerCertStatus is null or "F"; any other value yields
		// CERT_STATUS_VER_DISABLE.
		if (objConfig.getDisableVerCertStatus() == null || objConfig.getDisableVerCertStatus().equals("F")) {
			try {
				String strUrl = retriveOCSPUrl(cert);
				if (strUrl != null) {
					// The request identifies the certificate by its issuer and serial number and
					// carries a nonce that is compared with the response below.
					OCSPReq req = generateOcspRequest(root, cert.getSerialNumber());
					if (req != null) {
						OCSPResp resp = downloadOCSP(strUrl, req.getEncoded(), objConfig);
						if (resp != null) {
							BasicOCSPResp objResp = (BasicOCSPResp) resp.getResponseObject();
							X509Certificate[] responseCertificates = objResp.getCerts(BouncyCastleProvider.PROVIDER_NAME);
							boolean signOK = true;
							// A response without embedded certificates must be signed by the
							// issuer itself. Otherwise each embedded certificate must be signed by
							// the issuer and must itself verify the response signature, and the
							// first failure stops the loop.
							if (responseCertificates == null || responseCertificates.length == 0) {
								// Risposta firmata direttamente dalla CA emittente
								try {
									signOK = objResp.verify(root.getPublicKey(), BouncyCastleProvider.PROVIDER_NAME);
								} catch (Exception ex) {
									signOK = false;
								}
							} else {
								for (X509Certificate responseCertificate : responseCertificates) {
									try {
										responseCertificate.verify(root.getPublicKey());
										if (!objResp.verify(responseCertificate.getPublicKey(), BouncyCastleProvider.PROVIDER_NAME)) {
											signOK = false;
											break;
										}
									} catch (Exception ex) {
										signOK = false;
										break;
									}
								}
							}
							// la risposta deve riguardare il certificato richiesto, riportare il nonce
							// della richiesta se ne ha uno e non essere scaduta
							SingleResp single = objResp.getResponses()[0];
							// The response is rejected if its first answer is for another
							// CertificateID, if it carries a nonce that differs from the
							// request's, or if that answer's nextUpdate has already passed; a
							// response with no nonce is accepted.
							byte[] nonce = objResp.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
							if (!single.getCertID().equals(req.getRequestList()[0].getCertID())
									|| (nonce != null && !Arrays.equals(nonce, req.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId())))
									|| (single.getNextUpdate() != null && single.getNextUpdate().before(new Date())))
								signOK = false;
							if (signOK) {
								// A null status means good. A revocation counts only if it
								// happened before ControlDate: a certificate revoked after
								// ControlDate is still OK for that date, while one put on hold
								// before it is SUSPEND.
								if (objResp.getResponses()[0].getCertStatus() == null)
									objReturn.setStatus(X509Verify.CERT_STATUS_OK);
								else {
									RevokedStatus objStatus = (RevokedStatus) objResp.getResponses()[0].getCertStatus();
									objReturn.setRevoke_suspend_date(objStatus.getRevocationTime());
									if (objStatus.getRevocationTime().before(ControlDate)) {
										if (objStatus.getRevocationReason() == CRLReason.certificateHold)
											objReturn.setStatus(X509Verify.CERT_STATUS_SUSPEND);
										else
											objReturn.setStatus(X509Verify.CERT_STATUS_REVOKED);
									}
									else
										objReturn.setStatus(X509Verify.CERT_STATUS_OK);
								}
							} else
								objReturn.setStatus(X509Verify.CERT_STATUS_OCSP_SIGNERROR);
						} else
							objReturn.setStatus(X509Verify.CERT_STATUS_NETWORK_ERROR);
					} else
						objReturn.setStatus(X509Verify.CERT_STATUS_EXTENSION_NOTFOUND);
				} else
					objReturn.setStatus(X509Verify.CERT_STATUS_EXTENSION_NOTFOUND);
			} catch (Exception ex) {
				// Any exception is logged and leaves objReturn with the status CertStatus starts
				// with.
				PellaVelLogger.get().error(null, ex);
			}
		} else
			objReturn.setStatus(X509Verify.CERT_STATUS_VER_DISABLE);
		return objReturn;
	}

	public static OCSPReq generateOcspRequest(X509Certificate issuerCert, BigInteger serialNumber) {
		OCSPReq objReturn = null;
		try {
			// Generate the id for the certificate we are looking for
			CertificateID id = new CertificateID("1.3.14.3.2.26", issuerCert, serialNumber);
			// basic request generation with nonce
			OCSPReqGenerator ocspRequestGenerator = new OCSPReqGenerator();
			ocspRequestGenerator.addRequest(id);
			// create details for nonce extension. The nonce extension is to
			// avoid replay attacks by
			// enclosing a nonce in the request and the responder must then
			// include the same nonce in the
			// respose.
			BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
			// to create the request Extensions
			Vector oids = new Vector();
			Vector values = new Vector();
			oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			// The nonce is the current time in milliseconds as a big-endian two's-complement byte
			// array, wrapped in an octet string and added as a non-critical extension.
			values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

			//
			// create request extensions
			//
			ocspRequestGenerator.setRequestExtensions(new X509Extensions(oids, values));
			// On OCSPException null is returned, and retriveOCSPStatus reports that as a missing
			// extension.
			objReturn = ocspRequestGenerator.generate();
		} catch (OCSPException ex) {
		}
		return objReturn;
	}

	/**
	 * Maps a CRL entry's extension to a status by inspecting only a five-byte extension value and
	 * comparing its last byte with CRLReason.certificateHold. A hold returns that reason value
	 * itself and any other reason returns CERT_STATUS_REVOKED. An entry without the extension, or
	 * with a value of another length, returns CERT_STATUS_UNKNOW.
	 */
	public static int getReasonCode(X509CRLEntry crlEntry) {
		int code = X509Verify.CERT_STATUS_UNKNOW;
		try {
			byte[] obj = crlEntry.getExtensionValue("2.5.29.21");
			if (obj != null && obj.length == 5) {
				if (obj[4] == CRLReason.certificateHold)
					code = obj[4];
				else
					code = X509Verify.CERT_STATUS_REVOKED;
			}

		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
		}
		return code;
	}

	/**
	 * Esegue il download dell'CRL, verifica la validitÃ  della CRL ed estrae
	 * lo stato del certificato
	 * 
	 * @param cert
	 *            Certificato oggetto di verifica
	 * @param root
	 *            Certificato root
	 * @param ControlDate
	 *            Data di riferimento per la validazione
	 * @return Stato del certificato
	 */
	public static CertStatus retriveCRLStatus(X509Certificate cert, X509Certificate root, Date ControlDate, ConfigParameter objConfig, boolean isroot) {
		CertStatus objReturn = new CertStatus();
		if (objConfig.getDisableVerCertStatus() == null || objConfig.getDisableVerCertStatus().equals("F")) {
			// The URLs are tried in order and the first one that yields a CRL wins; a null array
			// means the certificate has no usable distribution point.
			String[] arrUrl = retriveCRLUrl(cert);
			if (arrUrl != null) {
				System.out.println("" + arrUrl);
				X509CRL crl = null;
				for (int i = 0; i < arrUrl.length; i++) {
					String url = arrUrl[i];

					logger.info("Url CRL:" + url);

					// With a CRL proxy configured, each URL is rewritten to go through it. A
					// socket to the proxy is opened only to learn the local address, which is sent
					// as the hostname parameter, and it is closed straight away. The port defaults
					// to 80, also when CrlProxyPort is not a number.
					if (objConfig.getCrlProxy() != null && !objConfig.getCrlProxy().equals("")) {
						Socket sock = null;
						try {
							String host = objConfig.getCrlProxy();
							int port = 80;
							if (objConfig.getCrlProxyPort() != null && !objConfig.getCrlProxyPort().equals(""))
								try {
									port = Integer.parseInt(objConfig.getCrlProxyPort());
								} catch (Exception e) {
									port = 80;
								}

							sock = new Socket(host, port);
							System.out.println("" + sock.getLocalAddress().getHostAddress());
							// Decoding before encoding keeps an already escaped URL from being
							// escaped twice: a "%20" becomes a space and then "+", while ":" and
							// "/" become "%3A" and "%2F".
							String ut = URLDecoder.decode(url, "UTF-8");
							ut = URLEncoder.encode(ut, "UTF-8");

							String ip = URLEncoder.encode(sock.getLocalAddress().getHostAddress(), "UTF-8");

							URI uri = new URI("http://" + host + ":" + port + "/crlproxy/crlproxy?" + "hostname=" + ip + "&uri=" + ut);

							url = uri.toString();

							logger.info("Url Proxy:" + url);

						} catch (Exception ex) {
							// If the proxy can't be reached, url keeps its direct value and the
							// download is tried without the proxy.
							logger.error(null, ex);
						} finally {
							if (sock != null)
								try {
									sock.close();
								} catch (IOException e) {
									logger.error(null, e);
								}
						}
					}

					crl = downloadCRL(url, objConfig);
					if (crl != null)
						break;
				}
				if (crl != null) {
					boolean signOK = false;
					try {
						// In root mode the CRL must be signed by the certificate itself, otherwise
						// by the issuer; any verification exception gives
						// CERT_STATUS_CRL_SIGNERROR.
						if (isroot)
							crl.verify(cert.getPublicKey());
						else
							crl.verify(root.getPublicKey());
						signOK = true;
					} catch (Exception ex) {
						signOK = false;
					}
					if (signOK) {
						// The CRL must still be valid at ControlDate, so its nextUpdate has to be
						// strictly later, or the status is CERT_STATUS_CRL_EXPIRED. An entry dated
						// after ControlDate is ignored, so a certificate revoked a day after
						// ControlDate is still OK for that date; one revoked earlier gets its
						// status from getReasonCode.
						if (crl.getNextUpdate().compareTo(ControlDate) > 0) {
							X509CRLEntry entry = crl.getRevokedCertificate(cert);
							if (entry == null)
								objReturn.setStatus(X509Verify.CERT_STATUS_OK);
							else {
								objReturn.setRevoke_suspend_date(entry.getRevocationDate());
								if (entry.getRevocationDate().after(ControlDate))
									objReturn.setStatus(X509Verify.CERT_STATUS_OK);
								else
									objReturn.setStatus(getReasonCode(entry));
							}
						} else
							objReturn.setStatus(X509Verify.CERT_STATUS_CRL_EXPIRED);
					} else
						objReturn.setStatus(X509Verify.CERT_STATUS_CRL_SIGNERROR);
				} else
					objReturn.setStatus(X509Verify.CERT_STATUS_NETWORK_ERROR);
			} else
				objReturn.setStatus(X509Verify.CERT_STATUS_EXTENSION_NOTFOUND);
		} else
			objReturn.setStatus(X509Verify.CERT_STATUS_VER_DISABLE);
		return objReturn;
	}
}
