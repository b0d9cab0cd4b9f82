package it.ralvanex.ca.tsd;

import it.ralvanex.ca.base64.BASE64Utils;
import it.ralvanex.ca.base64.SecureOpen;
import it.ralvanex.ca.ber.BerObjectPointer;
import it.ralvanex.ca.ber.BerUtils;
import it.ralvanex.ca.error.FileFormatException;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Builds and reads TSD files. The outer SEQUENCE holds the OID 1.2.840.113549.1.9.16.1.31 and a
 * [0] container with version, metadata, content and temporal evidence.
 */
public class TSDUtils {

    /**
     * Genera un TSD con il livello minimo di protezione mancano hash contenuti.
     *
     * @param in Il file In ingresso
     * @param out L'output file
     * @param Filename Nome del file
     * @param FileType Mime Type del file
     * @param objConf
     * @throws FileNotFoundException
     * @throws IOException
     * @throws TSPException
     * @throws TSAMarkException
     * @throws TSAUserException
     */
    public static void createTsd(String in, String out, String Filename, String FileType, ConfigParameter objConf) throws FileNotFoundException, IOException, TSPException, TSAMarkException, TSAUserException {
        //Recupero per marcatura
        FileInputStream objIn = new FileInputStream(in);

        //Recupero del file di output
        FileOutputStream objOut = new FileOutputStream(out + ".parted");
        //Buffer di Lettura
        byte[] buf = new byte[64000];

        //Creazione della Sequenza Pricipale
        BerObjectPointer mainSequence = BerUtils.createSequence();
        //La Sequenza Principale inizia con l'ObjectIdentifier 1.2.840.113549.1.9.16.1.31
        BerObjectPointer mainObj = BerUtils.createObject("1.2.840.113549.1.9.16.1.31");
        //La sequenza Principale ha come secondo tag nel Tag Explicit 0
        BerObjectPointer mainCont = BerUtils.createCont(0);
        //Genera le Append
        BerUtils.appendChild(mainSequence, mainObj);
        // The child order is fixed. Readers take child index 1 as the [0] container.
        BerUtils.appendChild(mainSequence, mainCont);
//        Sequence ::= SEQUENCE {
//        version Integer,
//        -- sequence di Eventi Specificati
//        metaData Sequence,
//        content,
//        -- sequence di Timestamps
//        temporalEvidence Sequence
//        }
        //Genera la sequenza del Tag Cont
        BerObjectPointer mainContSequence = BerUtils.createSequence();
        //genera la Append
        BerUtils.appendChild(mainCont, mainContSequence);
        //Genera Version 1 -> Version = 1
        BerObjectPointer mainVersion = BerUtils.createInteger(BigInteger.ONE);
        //Genera la sequenza dei metadata
        //METADATA := { HashProtected BOOL FALSE
        BerObjectPointer metadataSequence = BerUtils.createSequence();
        //lo appendo al CONT Generale
        BerUtils.appendChild(mainContSequence, mainVersion);
        // getMetaData skips the version INTEGER and takes the first SEQUENCE. isHashProtected
        // reads the BOOLEAN that must stay first in metadata.
        BerUtils.appendChild(mainContSequence, metadataSequence);
        //Generazione di HashPtected
        BerObjectPointer objHashProtect = BerUtils.createBoolean(false);
        //Appendo a metadata;
        BerUtils.appendChild(metadataSequence, objHashProtect);
        //Filename UTF8String Optional

        if (Filename != null) {
            // The file name is written only when it is non-null.
            BerObjectPointer objUrl = BerUtils.createUTF8String(Filename);
            BerUtils.appendChild(metadataSequence, objUrl);
        }
        //Mimetype IA5String Optional
        if (FileType != null) {
            BerObjectPointer objTypeMime = BerUtils.createIA5String(FileType);
            BerUtils.appendChild(metadataSequence, objTypeMime);
        }
        //GENERO IL CONTENUTO
//        Content := TAG_ExpNum0! {
//        BinaryContent -> OctetStream
//        | -- OctetStringDelta
//        }
        BerObjectPointer objOctectContent = BerUtils.createOctectStringFromFile(in);
        //lo appendo al CONT Generale
        BerUtils.appendChild(mainContSequence, objOctectContent);

        //GENERO L'EVIDENZA TEMORALE TEMPORAL EVIDENCE
//        TempEvidence := SEQUENCE {
//       tstInfo OR ats ANY
//        }
        BerObjectPointer evidenceCont = BerUtils.createCont(0);
        //Lo appendo al CONT Generale
        BerUtils.appendChild(mainContSequence, evidenceCont);
        //Genera Marca Temporale
        TimeStampResponse objResp = TSAUtil.getMark(objIn, objConf);
        if (objResp != null) {
            //Genero una sequence;
            BerObjectPointer evidenceSequence = BerUtils.createSequence();
            // Only the token is embedded, not the whole response. _extracTST reads it back from
            // this sequence.
            BerObjectPointer evidence = BerUtils.createBinary(objResp.getTimeStampToken().getEncoded());
            //lo appendo al CONT tag
            BerUtils.appendChild(evidenceCont, evidenceSequence);
            BerUtils.appendChild(evidenceSequence, evidence);
            BerUtils.saveObjectPointer(null, objOut, mainSequence);
        }

        objOut.close();
        objIn.close();
        //Cancellazione del vecchio file di output e ridenominazione di quello temporaneo
        File fout = new File(out);
        // Writing to out + ".parted" and renaming at the end means out is replaced only once the
        // stamp has been written. An exception before this point leaves any previous out in place.
        File ftmp = new File(out + ".parted");
        if (fout.exists()) {
            fout.delete();
        }
        ftmp.renameTo(fout);

    }

    private static boolean checkTSDType(BerObjectPointer objBerIn) {
        boolean blnReturn = false;
        //Il primo bertag deve essere una sequence e il primo deve essere un objectIdentifier bisognerebbe aggiungere anche alcuni check sulla versione.
        if ((objBerIn != null) && (objBerIn.getTagNo() == BerUtils.SEQUENCE)) {
            // Assumes the sequence has at least one child. The version is not checked.
            BerObjectPointer objID = objBerIn.getChilds().get(0);
            if ((objID.getTagNo() == BerUtils.OBJECT_IDENTIFIER) && (objID.getObj() instanceof DERObjectIdentifier)) {
                DERObjectIdentifier objID2 = (DERObjectIdentifier) objID.getObj();
                blnReturn = objID2.getId().equals("1.2.840.113549.1.9.16.1.31");
            }

        }
        return blnReturn;
    }

    private static byte[] _extractDataFromTSD(RandomAccessFile objIn, BerObjectPointer objBerIn, String out, boolean checkType, String digestalgo, byte[] hashprotectdata) throws FileNotFoundException, IOException, FileFormatException {
        byte[] arrReturn = null;
        // Proceeds only when checkType is true and the file is a TSD. Otherwise it throws
        // FileFormatException.
        if (checkType && checkTSDType(objBerIn)) {
            //Occorre Recuperare il contenuto
            if ((objBerIn != null) && (objBerIn.getChilds().size() > 1) && (objBerIn.getChilds().get(1).isCont())) {
                BerObjectPointer tmp = objBerIn.getChilds().get(1);
                tmp = tmp.getChilds().get(0);

                //Quindi la CONTENT.
                for (BerObjectPointer cur : tmp.getChilds()) {
                    // Only the first OCTET STRING is the content. It is hashed with digestalgo,
                    // including hashprotectdata when present, and saved to out. Returns null when
                    // no OCTET STRING is found.
                    if ((cur != null) && (cur.getTagNo() == BerUtils.OCTET_STRING)) {
                        //Estraggo L'octect Specificato
                        arrReturn = BerUtils.OctectString_DigestAndSave(objIn, cur, digestalgo, hashprotectdata, out);
                        break;
                    }
                }
            }
        } else {
            throw new FileFormatException("Il formato del file non è valido");
        }
        return arrReturn;
    }

    private static BerObjectPointer getMetaData(BerObjectPointer objTsd) {
        BerObjectPointer objReturn = null;
        // Returns the first SEQUENCE inside the [0] container, or null if there is none.
        BerObjectPointer current = objTsd.getChilds().get(1);
        if ((current != null) && (current.isCont())) {
            current = current.getChilds().get(0);
            for (BerObjectPointer cur : current.getChilds()) {
                if ((cur != null) && (cur.getTagNo() == BerUtils.SEQUENCE)) {
                    //La Sequence Contiene i MetaData
                    objReturn = cur;
                    break;
                }
            }
        }
        return objReturn;
    }

    private static boolean isHashProtected(BerObjectPointer objTsd) {
        boolean ret = false;
        BerObjectPointer current = getMetaData(objTsd);
        // True only when the first metadata element is a BOOLEAN set to true. createTsd always
        // writes false.
        if ((current != null) && (current.getChilds().get(0).getTagNo() == BerUtils.BOOLEAN)) {
            DERBoolean bln = (DERBoolean) current.getChilds().get(0).getObj();
            ret = bln.isTrue();
        }
        return ret;
    }

    private static TimeStampToken _extracTST(RandomAccessFile objIn, BerObjectPointer objBerIn) throws TSPException, IOException, CMSException {
        TimeStampToken tst = null;
        BerObjectPointer current;

        // Path: [0], inner SEQUENCE, the first [0] child (the evidence), its SEQUENCE, and then
        // the token's own SEQUENCE. Returns null when the shape differs. The loop stops at the
        // first container either way.
        current = objBerIn.getChilds().get(1);
        if ((current != null) && (current.isCont())) {
            current = current.getChilds().get(0);
            for (BerObjectPointer tmp : current.getChilds()) {
                if ((tmp != null) && (tmp.isCont())) {
                    current = tmp.getChilds().get(0);
                    if (current.getTagNo() == BerUtils.SEQUENCE) {
                        current = current.getChilds().get(0);
                        if (current.getTagNo() == BerUtils.SEQUENCE) {
                            //Recupero il binary

                            tst = new TimeStampToken(new CMSSignedData(BerUtils.retriveBinary(objIn, current)));
                        }
                    }
                    break;
                }
            }

        }
        return tst;
    }

    public static VerifyTSD verifyTSD(String in, String out, ConfigParameter objConf, EpcStore objRootStore, Date ControlData) throws FileNotFoundException, IOException, FileFormatException, TSPException, CertStoreException, NoSuchAlgorithmException, CMSException, NoSuchProviderException {
        //CONTROLLO LETTURE DEI FILES dalla funzioni
        VerifyTSD objVerify = new VerifyTSD();
        SecureOpen objOpen = BASE64Utils.openfile(in);
        //File in
        RandomAccessFile objIn = objOpen.getObjFile();
        //Struttura BER
        BerObjectPointer objBerIn = objOpen.getObjPointer();
        //Fileout
        File objOut;
        if (out == null) {
            // With no out, the content goes to a temp file that is deleted at the end.
            objOut = File.createTempFile("TMP", ".bin");
        } else {
            objOut = new File(out);
        }
        //Controllo nel Tipo File IN.
        boolean validFormat = false;
        //Estrazione dei MetaDatas;
        BerObjectPointer metaData = getMetaData(objBerIn);
        //Controllo del primo tag dei MetaDatas
        boolean isHashProtected = isHashProtected(objBerIn);

        byte[] tohash = null;
        // For hash-protected files, the DER encoding of the metadata is included in the content
        // digest.
        if (isHashProtected) {
            //Rilettura dei metadata come oggetto ASN.1 per ottenerne la codifica DER
            ASN1InputStream objStream = new ASN1InputStream(BerUtils.retriveBinary(objIn, metaData));
            tohash = objStream.readObject().getEncoded("DER");
        }
        objVerify.setHashProtected(isHashProtected);
        //Informazioni sulla Marca
        TimeStampToken objToken = _extracTST(objIn, objBerIn);
        //Controllo Algoritmo
        String algo = objToken.getTimeStampInfo().getMessageImprintAlgOID().getId();
        //Verifica del Contenuto
        byte[] digest = _extractDataFromTSD(objIn, objBerIn, objOut.getAbsolutePath(), true, algo, tohash);
        //Verifica TSA
        MarkVerify objMarkVer = TSAUtil.verifyMark(objToken, digest, objConf, objRootStore, ControlData, algo);
        objVerify.getMark().add(objMarkVer);

        if (objOpen.getTmpname() != null) {
            (new File(objOpen.getTmpname())).delete();
        }
        if (out == null) {
            objOut.delete();
        }
        objOpen.getObjFile().close();
        if (objOpen.getTmpname() != null) {
            (new File(objOpen.getTmpname())).delete();
        }

        return objVerify;
    }
}
