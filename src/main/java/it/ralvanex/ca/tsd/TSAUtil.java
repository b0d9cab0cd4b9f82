/*
 * Obtains RFC 3161 time-stamps from a remote TSA and verifies them. getMark hashes a stream or
 * file with SHA-256, generateMarkRequest wraps the hash in a request, and getMarkFromRequest posts
 * it to the configured URL. On no answer it fails over to an alternative URL and remembers in
 * static fields, shared by every caller, which URL answered. The file-based verifyMark reads a
 * response or bare token, rehashes the data file with the token's imprint algorithm and hands both
 * to the token-based verifyMark, which checks the signer's chain, the CMS signature and the
 * imprint. TSR_verify adds the CMS signatures found in the data file to that result.
 */
package it.ralvanex.ca.tsd;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.SignatureVerify;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;

/**
 * Has only static members; current_url, alternate_url and last_failover are process-wide state,
 * read and written by getMarkFromRequest and reset by clearStatus.
 */
public class TSAUtil {

    private static final Logger logger = PellaVelLogger.get();
    /**
     * URL for the next request; null means no request has run yet or clearStatus was called, so
     * the next request reloads it from the configuration.
     */
    private static String current_url = null;
    /**
     * URL tried when current_url gives no response or replies "-2"; it swaps places with
     * current_url after the alternative answers.
     */
    private static String alternate_url = null;
    /**
     * Epoch milliseconds of the request that switched away from the primary, or 0 when no failover
     * is in effect; drives the 15-minute retry window.
     */
    private static long last_failover = 0l;

    /**
     * Makes the next getMarkFromRequest start again from the configured primary; alternate_url is
     * not cleared here and is replaced only if the configuration supplies a non-empty alternative.
     */
    public static void clearStatus() {
        TSAUtil.current_url = null;
        TSAUtil.last_failover = 0l;
    }

    /**
     * Genera una marca temporale a partire dal contenuto di uno stream
     *
     * @param in stream di input
     * @param objConf
     * @return una marca generata dal server di marcatura
     * @throws java.io.IOException
     * @throws org.bouncycastle.tsp.TSPException
     * @throws it.ralvanex.ca.tsd.TSAMarkException
     * @throws it.ralvanex.ca.tsd.TSAUserException
     */
    public static TimeStampResponse getMark(InputStream in, ConfigParameter objConf) throws IOException, TSPException, TSAMarkException, TSAUserException {
        TimeStampResponse objReturn = null;
        // SHA-256 is required because generateMarkRequest always labels the imprint as SHA-256;
        // any other digest would give a request whose declared algorithm and hash disagree.
        Digest objDigest = new SHA256Digest();
        objDigest.reset();
        byte[] bytes = new byte[objDigest.getDigestSize()];
        byte[] buffer = new byte[1024];
        // Reads to end of stream in 1024-byte chunks and feeds only the letti bytes actually read,
        // so a short final read is hashed correctly; the stream is left open for the caller to
        // close.
        int letti = in.read(buffer);
        while (letti != -1) {
            objDigest.update(buffer, 0, letti);
            letti = in.read(buffer);
        }
        // Writes the 32-byte digest into bytes; an empty stream still yields a valid hash, that of
        // zero bytes.
        objDigest.doFinal(bytes, 0);
        logger.info("Hash da marcare :" + Hex.getHex(bytes));
        TimeStampRequest objReq = generateMarkRequest(bytes, objConf);
        objReturn = TSAUtil.getMarkFromRequest(objReq, objConf);
        return objReturn;
    }

    /**
     * genera una marca a partire dalla Richiesta Pregenerata
     *
     * @param objReq Richiesta di Marca Temporale
     * @param objConf Parametri di Connessione al sistema
     * @return la TimeStampResponse
     * @throws IOException
     * @throws TSAMarkException
     * @throws TSAUserException
     * @throws TSPException
     */
    public static TimeStampResponse getMarkFromRequest(TimeStampRequest objReq, ConfigParameter objConf) throws IOException, TSAMarkException, TSAUserException, TSPException {
        TimeStampResponse objReturn = null;
        // The start time in milliseconds doubles as a request id that ties together the start and
        // end log lines of one call.
        Date startd = new Date();
        logger.info("Richiesta TSA id :" + startd.getTime());
        long request_time = new Date().getTime();
        boolean primario = true;
        // On first use, adopt the configured primary, and the alternative only when it is
        // configured and non-empty.
        if (current_url == null) {
            current_url = objConf.getTSAUrl();
            if (objConf.getTSAAlternativeUrl() != null && !objConf.getTSAAlternativeUrl().equals("")) {
                alternate_url = objConf.getTSAAlternativeUrl();
            }
        } else {
            //Siamo in failover
            if (!current_url.equals(objConf.getTSAUrl())) {
                // current_url differs from the configured primary, so this request starts on the
                // alternative; primario=false stops the success branch below from clearing
                // last_failover.
                primario = false;
                // Goes back to the primary once more than 15*60*1000 = 900000 ms have passed since
                // the failover, e.g. a failover at t=1000000 allows a retry from t=1900001; an
                // alternative URL must still be configured.
                if (objConf.getTSAAlternativeUrl() != null && !objConf.getTSAAlternativeUrl().equals("") && (request_time - TSAUtil.last_failover > 15 * 60 * 1000)) {
                    logger.info("Riprovo sul primario");
                    current_url = objConf.getTSAUrl();
                    last_failover = 0l;
                    alternate_url = objConf.getTSAAlternativeUrl();
                }
            }
        }

        // Posts the DER-encoded request; a null result is treated as no answer from that URL.
        byte[] response = URLUtils.downloadUrl(current_url, objReq.getEncoded(), objConf, "TSA");
        String strError = "";
        // A body of at most 5 bytes cannot be a time-stamp response and is read as a short text
        // status code; longer bodies leave strError empty.
        if (response != null && response.length <= 5) {
            strError = new String(response).trim();
        }

        // Tries the alternative only when one is known. On any non-null reply the URLs swap and
        // last_failover records the time, so later calls start on the URL that answered; a null
        // reply leaves the state unchanged and is reported below.
        if ((response == null || strError.equals("-2")) && alternate_url != null && !alternate_url.equals("")) {
            logger.info("URL TSA Primario non ha risposto tento sul secondario.");
            response = URLUtils.downloadUrl(alternate_url, objReq.getEncoded(), objConf, "TSA");
            if (response != null) {
                last_failover = request_time;
                String scambio = current_url;
                current_url = alternate_url;
                alternate_url = scambio;
            }

        } else {
            // When the request started on the configured primary and did not fail over, any
            // earlier failover timestamp is cleared.
            if (primario) {
                last_failover = 0l;
            }
        }

        // Short replies become exceptions: "-1030" gives the "Marche terminate" TSAMarkException,
        // any other 5-byte code except "-2" gives TSAUserException, and every other short reply,
        // including "-2" from the last URL tried, gives the request-format TSAMarkException.
        if (response != null && response.length <= 5) {
            String strResp = new String(response).trim();
            if (strResp.equals("-1030")) {
                throw new TSAMarkException("Marche terminate");
            }
            if (response.length == 5 && !strResp.equals("-2")) {
                throw new TSAUserException("Errore utente bloccato");
            }
            throw new TSAMarkException("Errore nel formato della richiesta TSA");
        }
        if (response != null) {
            // Parses the body; a non-null failInfo means the TSA rejected the request and is
            // rethrown as TSAMarkException with its text.
            objReturn = new TimeStampResponse(response);
            if (objReturn.getFailInfo() != null) {
                throw new TSAMarkException("Errore dal server TSA :" + objReturn.getFailInfo().toString());
            }
            Date endd = new Date();
            logger.info("Richiesta TSA id :" + startd.getTime() + " Terminiata in " + (endd.getTime() - startd.getTime()) + " millisecondi");
        } else {
            // Reached when the URL tried, and the alternative if any, returned nothing.
            throw new TSAMarkException("Impossibile accedere al server TSA");
        }

        return objReturn;
    }

    /**
     * Genera una richiesta di marcatura
     *
     * @param hash Impronta da marcare
     * @param objConf Parametri di configurazione generali
     * @return Richiesta generata senza nonce, con richiesta dei certificati
     */
    public static TimeStampRequest generateMarkRequest(byte[] hash, ConfigParameter objConf) {
        TimeStampRequestGenerator objRequestGen = new TimeStampRequestGenerator();
        // getTSAPolicy() must not return null since it is trimmed; a blank policy leaves the
        // request without a reqPolicy.
        if (!objConf.getTSAPolicy().trim().equals("")) {
            objRequestGen.setReqPolicy(objConf.getTSAPolicy().trim());
        }

        // Asks the TSA to embed its signing certificate; the token-based verifyMark looks the
        // signer up in token.getCertificates() and fails if it is absent.
        objRequestGen.setCertReq(true);
        // The imprint is declared as SHA-256 and no nonce is set, so the caller must pass a
        // SHA-256 digest of the data.
        return objRequestGen.generate(TSPAlgorithms.SHA256, hash);

    }

    /**
     * Genera una marca temporale a partire da un file
     *
     * @param in FileIn
     * @param out FileOut
     * @param objConf
     * @throws java.io.IOException
     * @throws org.bouncycastle.tsp.TSPException
     * @throws it.ralvanex.ca.tsd.TSAMarkException
     * @throws it.ralvanex.ca.tsd.TSAUserException
     */
    public static void getMark(String in, String out, ConfigParameter objConf) throws IOException, TSPException, TSAMarkException, TSAUserException {
        //Recupero dei Files
        FileInputStream objIn = new FileInputStream(in);

        PellaVelLogger.get().info("File in :" + in);
        PellaVelLogger.get().info("File out :" + out);

        //Generazione della marca temporale
        TimeStampResponse objResponse = TSAUtil.getMark(objIn, objConf);
        //Chiusura del primo stream
        objIn.close();
        // The output file is opened only after a mark was obtained, so a failed request creates no
        // output; the whole encoded TimeStampResponse is written, not just the token.
        FileOutputStream objOut = new FileOutputStream(out);
        objOut.write(objResponse.getEncoded());
        objOut.close();

    }

    /**
     * Verifica un file contenente una Marca Temporale
     *
     * @param in fileIn
     * @param objConf configurazione Generale
     * @param objRootStore Store delle Root
     * @param ControlData ControlData
     * @return
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     * @throws org.bouncycastle.tsp.TSPException
     * @throws java.security.NoSuchAlgorithmException
     * @throws org.bouncycastle.cms.CMSException
     * @throws java.security.cert.CertStoreException
     * @throws java.security.NoSuchProviderException
     */
    public static MarkVerify verifyMark(String in, String indata, ConfigParameter objConf, EpcStore objRootStore, Date ControlData) throws FileNotFoundException, IOException, TSPException, NoSuchAlgorithmException, CMSException, CertStoreException, NoSuchProviderException {
        //LETTURA DEI FILE
        //Recupero dei Files
        FileInputStream objStream = new FileInputStream(in);
        // in may hold a full TimeStampResponse or a bare CMS time-stamp token; indata is the file
        // whose content was stamped.
        FileInputStream objStreamData = null;
        try {
            objStreamData = new FileInputStream(indata);
            TimeStampToken objToken = null;
            try {
                // This parse attempt partly consumes objStream, which is why the fallback below
                // reopens the file before reading it as CMS SignedData.
                TimeStampResponse objResp = new TimeStampResponse(objStream);
                //Estrazione del Token
                objToken = objResp.getTimeStampToken();

            } catch (TSPException ex) {
                //Non e' una TimeStampResponse: lettura come token CMS
                objStream.close();
                objStream = new FileInputStream(in);
                objToken = new TimeStampToken(new CMSSignedData(objStream));

            }

            //Lettura dell'algoritmo utilizzato
            System.out.println("" + objToken.getTimeStampInfo().getMessageImprintAlgOID());
            System.out.println(TSPAlgorithms.SHA256);
            byte[] hash = null;
            Digest objDigest = null;
            String digestalgo = objToken.getTimeStampInfo().getMessageImprintAlgOID().toString();
            // Only SHA-256 and SHA-1 imprints are accepted; any other OID ends the call with
            // NoSuchAlgorithmException before the data file is read.
            if (objToken.getTimeStampInfo().getMessageImprintAlgOID().getId().equals(TSPAlgorithms.SHA256.getId())) {
                objDigest = new SHA256Digest();

            } else {
                if (objToken.getTimeStampInfo().getMessageImprintAlgOID().getId().equals(TSPAlgorithms.SHA1.getId())) {
                    objDigest = new SHA1Digest();

                } else {
                    throw new NoSuchAlgorithmException("Algoritmo non riconosciuto per l'impronta");
                }
            }
            // The data file is hashed with the token's own imprint algorithm, giving 32 bytes for
            // SHA-256 or 20 for SHA-1, so it can be compared byte for byte with the imprint.
            hash = new byte[objDigest.getDigestSize()];
            byte[] buff = new byte[1024];
            int letti;
            letti = objStreamData.read(buff);
            while (letti != -1) {
                objDigest.update(buff, 0, letti);

                letti = objStreamData.read(buff);
            }
            objDigest.doFinal(hash, 0);
            return TSAUtil.verifyMark(objToken, hash, objConf, objRootStore, ControlData, digestalgo);
        } finally {
            // Both streams are closed whether verification returns or throws; objStream may be the
            // stream reopened by the fallback.
            objStream.close();
            if (objStreamData != null) {
                objStreamData.close();
            }
        }
    }

    /**
     * Converts the Bouncy Castle certificate holder to a JCA X509Certificate through the provider
     * held in EpcStore.bc_prov.
     */
    private static X509Certificate holderToCert(X509CertificateHolder certificateHolder) throws CertificateException {
        return new JcaX509CertificateConverter().setProvider(EpcStore.bc_prov).getCertificate(certificateHolder);
    }

    /**
     * Verifica un Token Con la sua impronta
     *
     * @param token Token Generato
     * @param datahash L'impronta da verificare
     * @param objConf Configurazione generale
     * @param objRootStore Store delle Root
     * @param ControlData Data di Controllo
     * @return
     * @throws java.security.cert.CertStoreException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.NoSuchProviderException
     * @throws org.bouncycastle.cms.CMSException
     */
    public static MarkVerify verifyMark(TimeStampToken token, byte[] datahash, ConfigParameter objConf, EpcStore objRootStore, Date ControlData, String digestalgo) throws CertStoreException, NoSuchAlgorithmException, NoSuchProviderException, CMSException, IOException {
        // The result always carries the token and imprint algorithm, even when every signature
        // check below fails.
        MarkVerify objReturn = new MarkVerify();
        objReturn.setToken(token);
        objReturn.setImprintalgo(digestalgo);

        //Recupero del Certificato seguendo la sequenza
        Store objCertStore = token.getCertificates();
        // Picks the certificate matching the token's signer id; if none matches, next() throws
        // NoSuchElementException out of this method because it sits outside the try blocks.
        Collection col = objCertStore.getMatches(token.getSID());
        X509CertificateHolder cert = (X509CertificateHolder) col.iterator().next();
        X509Verify certver = null;
        try {

            // Checks the certificate chain against objRootStore at ControlData; if conversion
            // fails certver stays null and the Signer is given a null certificate.
            certver = X509Utils.verifyX509(holderToCert(cert), ControlData,
                    objRootStore, objConf, false);

        } catch (CertificateException e) {
            // certificato non convertibile: certver resta null
        }

        Signer si = new Signer();
        si.setCert(certver);
        si.setVerdate(ControlData);
        si.setTsaSigner(true);
        //Verifica Certificato Firmatario
        try {
            X509CertificateHolder Certholder = new X509CertificateHolder(cert.getEncoded());
            // Builds a verifier from the signer certificate itself; token.validate throws on a bad
            // signature, and the catch below turns that into validsignature=false.
            SignerInformationVerifier siv = new JcaSimpleSignerInfoVerifierBuilder()
                    .setProvider(EpcStore.bc_prov)
                    .build(cert);

            token.validate(siv);
            CMSSignedData cms = token.toCMSSignedData();
            SignerInformationStore infostore = cms.getSignerInfos();
            Collection<SignerInformation> allsigners = infostore.getSigners();
            Iterator i = allsigners.iterator();
            // Only the first SignerInformation is read, as an RFC 3161 token has a single signer.
            SignerInformation info_sign = (SignerInformation) i.next();
            si.setDigestalgo(info_sign.getDigestAlgOID());
            si.setEncryptionalgo(info_sign.getEncryptionAlgOID());

            si.setInfo(info_sign.toSignerInfo());

            //Estrae gli attributi firmati:
            Iterator it = token.getSignedAttributes().toHashtable().keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                Attribute a = (Attribute) token.getSignedAttributes().toHashtable().get(key);
                //Attributo di essvs2
                if (a.getAttrType().getId().equals("1.2.840.113549.1.9.16.2.47")) {
                    si.setHaveEssv2Att(true);
                } else if (a.getAttrType().getId().equals("1.2.840.113549.1.9.4")) {
                    si.setMessageDigestAtt(true);
                } else if (a.getAttrType().getId().equals("1.2.840.113549.1.9.3")) {
                    si.setContenteTypeAtt(true);
                }
            }

            // validsignature ends true only when validate passed and the given hash equals the
            // token's imprint byte for byte; a differing data hash gives false without an
            // exception.
            boolean verify = Arrays.equals(datahash, token.getTimeStampInfo().getMessageImprintDigest());
            si.setValidsignature(verify);

        } catch (Exception ex) {
            // Any failure in the block is only logged; the method still returns a result, with
            // validsignature false.
            logger.info(ex.getMessage());
            si.setValidsignature(false);

        }

        objReturn.setSigner(si);
        return objReturn;
    }

    /**
     * Combines the mark check of in against indata with a CMS signature check of indata itself,
     * labelling each signer found as "Time Stamp Token"; errors from the mark check propagate.
     */
    public static TSRVerify TSR_verify(String in, String indata, ConfigParameter objConf, EpcStore objRootStore, Date ControlData) throws FileNotFoundException, IOException, TSPException, NoSuchAlgorithmException, CMSException, NoSuchProviderException, CertStoreException, CertificateException {
        TSRVerify objReturn = new TSRVerify();
        MarkVerify objVer = TSAUtil.verifyMark(in, indata, objConf, objRootStore, ControlData);
        objReturn.getMark().add(objVer);
        //Verifica delle firme CMS contenute nel file dati
        SignatureVerify objVer2;
        try {
            // Failures of the CMS check are logged and ignored, so a data file without CMS
            // signatures still yields the mark result.
            objVer2 = CMSUtils.verifySignature(indata, null, objRootStore, ControlData, objConf);
            for (Signer sig : objVer2.getSigner()) {
                sig.setSignType("Time Stamp Token");
                objReturn.getSigner().add(sig);
            }
        } catch (Exception ex) {
            logger.info(null, ex);
        }

        return objReturn;
    }
}
