/*
 * Records what was found while checking one signer: the certificate check, the signature result,
 * flags for which signed attributes are present, and the countersigners and timestamp marks
 * beneath it. isValid and warning combine these flags and compare verdate with a fixed cutoff
 * instant. Countersigners form a tree, and setInternal pushes the flag down through it. verdate
 * must be set before isValid, isAfterDPCM or the qualified path of warning run, and cert must be
 * set before toString.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.x509.X509Verify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.cms.SignerInfo;

public class Signer {

    List<Signer> countersigner = new ArrayList<Signer>();
    List<MarkVerify> mark = new ArrayList<MarkVerify>();
    boolean cades = false;
    SignerInfo info = null;
    X509Verify cert = null;
    int signer_id;
    boolean validsignature = false;
    boolean internal = false;
    String digestalgo = "";
    String encryptionalgo = "";
    boolean contenteTypeAtt = false;
    boolean messageDigestAtt = false;
    boolean haveEssv2Att = false;
    boolean haveEssAtt = false;
    boolean countersig = false;
    /**
     * Compared against the cutoff, so it must be non-null before isValid or isAfterDPCM is called.
     */
    Date verdate = null;
    private int signerdeep = 0;
    Date signingTime = null;
    /**
     * Stored only; neither isValid nor warning reads it.
     */
    boolean duplicated_signingtime = false;
    boolean invalid_format = false;
    String signType = "Cades";
    boolean tsaSigner=false;
    /**
     * Defaults to true, so a signer whose ESS attribute was never checked does not fail isValid.
     */
    boolean validEssAtt=true;
    boolean haveSignedAttribute=false;
    private boolean pades_warning=false;
    /**
     * This flag and invalid_bes_attribute below are stored only, not consulted by isValid or
     * warning.
     */
    private boolean invalid_pades_filter=false;
    private boolean invalid_bes_attribute=false;
    
    public boolean warning()
    {
        boolean blnReturn=false;
        // && binds tighter than ||, so this reads as (cert present and qualified) or TSA signer.
        if(getCert()!=null && getCert().isQualified() || isTsaSigner())
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            if(verdate.after(dpcm_date))
            {
                // blnReturn is still false here, so after the cutoff the result is true when the
                // signer is not CAdES or the digest OID differs.
                blnReturn=blnReturn || !isCades() ||!digestalgo.equals("2.16.840.1.101.3.4.2.1") ;
            }
        }

        // A negative certificate status raises the warning whatever the date or the format.
        if(getCert()!=null && getCert().getCertstatus().getStatus()<0)
        {
            blnReturn=true;
        }
        if(pades_warning)
            blnReturn=true;
        return blnReturn;
    }
    public boolean isSha2Algo()
    {
        return digestalgo.equals("2.16.840.1.101.3.4.2.1");

    }

    public Date getVerdate() {
        return verdate;
    }

    public void setVerdate(Date verdate) {
        this.verdate = verdate;
    }

    public boolean isCountersig() {
        return countersig;
    }

    public void setCountersig(boolean countersig) {
        this.countersig = countersig;
    }

    public boolean isContenteTypeAtt() {
        return contenteTypeAtt;
    }

    public void setContenteTypeAtt(boolean contenteTypeAtt) {
        this.contenteTypeAtt = contenteTypeAtt;
    }

    public boolean isMessageDigestAtt() {
        return messageDigestAtt;
    }

    public void setMessageDigestAtt(boolean messageDigestAtt) {
        this.messageDigestAtt = messageDigestAtt;
    }

    public boolean isHaveEssv2Att() {
        return haveEssv2Att;
    }

    public void setHaveEssv2Att(boolean haveEssv2Att) {
        this.haveEssv2Att = haveEssv2Att;
    }

    public String getDigestalgo() {
        return digestalgo;
    }

    public void setDigestalgo(String digestalgo) {
        this.digestalgo = digestalgo;
    }

    public String getEncryptionalgo() {
        return encryptionalgo;
    }

    public void setEncryptionalgo(String encryptionalgo) {
        this.encryptionalgo = encryptionalgo;
    }

    public boolean isInternal() {
        return internal;
    }

    /**
     * Recursive, so a whole countersigner subtree takes the same flag.
     */
    public void setInternal(boolean internal) {
        this.internal = internal;
        for (Signer sig : countersigner) {
            sig.setInternal(internal);
        }
    }

    public boolean isValidsignature() {
        return validsignature;
    }

    public void setValidsignature(boolean validsignature) {
        this.validsignature = validsignature;
    }

    public List<MarkVerify> getMark() {
        return mark;
    }

    public void setMark(List<MarkVerify> mark) {
        this.mark = mark;
    }

    public int getSigner_id() {
        return signer_id;
    }

    public void setSigner_id(int signer_id) {
        this.signer_id = signer_id;
    }

    public X509Verify getCert() {
        return cert;
    }

    public void setCert(X509Verify cert) {
        this.cert = cert;
    }

    public SignerInfo getInfo() {
        return info;
    }

    public void setInfo(SignerInfo info) {
        this.info = info;
    }

    /**
     * Countersigner status can stand in for the content-type attribute, but message digest and
     * ESSv2 are always required. Example: digest and ESSv2 present, no content type, countersig
     * true gives true.
     */
    public boolean isCades() {
        return messageDigestAtt && (contenteTypeAtt || countersig) && haveEssv2Att;
    }

    public List<Signer> getCountersigner() {
        return countersigner;
    }

    public void setCountersigner(List<Signer> countersigner) {
        this.countersigner = countersigner;
    }

    /**
     * Delegates to the certificate, so cert must be set.
     */
    @Override
    public String toString() {
        return cert.toString();
    }

    public boolean isAfterDPCM() {
        return verdate.after(dpcm_date);
    }
    /**
     * Declared before the static block so it is initialised before the parse runs; moving it below
     * would leave it null there.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static Date dpcm_date = null;
    static
    {
        try {
            // On ParseException the error is logged and dpcm_date stays null.
            dpcm_date = dateFormat.parse("2011-06-30 23:59:59");
        } catch (ParseException ex) {
            Logger.getLogger(Signer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Starts from the certificate check: no certificate means false, and a certificate whose text
     * matches a fixed name is checked with generic scope instead of signature scope. The result is
     * then ANDed with the signature result, the ESS check after the cutoff, and the format flag.
     * Example: valid cert and signature, after the cutoff, signed attributes present, ESSv2
     * present, validEssAtt false gives false.
     */
    public boolean isValid() {
        boolean afteDPCM = verdate.after(dpcm_date);
        boolean blnReturn = true;

        if(getCert()!=null)
        {
        if (this.toString().equals("Ufficio Sicurezza")) {
            blnReturn = getCert().isValid(X509Verify.CERT_SCOPE_GENERIC);
        } else {
            blnReturn = getCert().isValid(X509Verify.CERT_SCOPE_SIGNATURE);
        }
        }else
            blnReturn=false;
        blnReturn &= isValidsignature();
        // After the cutoff, no signed attributes adds no condition. If they are present but
        // neither ESS attribute is, nothing is added either.
        if (afteDPCM) {
            if(!isHaveSignedAttribute())
                blnReturn &= true;
            else
            if(isHaveEssv2Att()||isHaveEssAtt())
                blnReturn &= isValidEssAtt();
        }
        blnReturn &= !isInvalid_format();
        return blnReturn;
    }

    /**
     * @return the signer depth
     */
    public int getSignerdeep() {
        return signerdeep;
    }

    /**
     * @param signerdeep the signer depth to set
     */
    public void setSignerdeep(int signerdeep) {
        this.signerdeep = signerdeep;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public boolean isDuplicated_signingtime() {
        return duplicated_signingtime;
    }

    public void setDuplicated_signingtime(boolean duplicated_signingtime) {
        this.duplicated_signingtime = duplicated_signingtime;
    }

    public boolean isInvalid_format() {
        return invalid_format;
    }

    public void setInvalid_format(boolean invalid_format) {
        this.invalid_format = invalid_format;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public boolean isTsaSigner() {
        return tsaSigner;
    }

    public void setTsaSigner(boolean tsaSigner) {
        this.tsaSigner = tsaSigner;
    }

    public boolean isValidEssAtt() {
        return validEssAtt;
    }

    public void setValidEssAtt(boolean validEssAtt) {
        this.validEssAtt = validEssAtt;
    }

    public boolean isHaveEssAtt() {
        return haveEssAtt;
    }

    public void setHaveEssAtt(boolean haveEssAtt) {
        this.haveEssAtt = haveEssAtt;
    }

    public boolean isHaveSignedAttribute() {
        return haveSignedAttribute;
    }

    public void setHaveSignedAttribute(boolean haveSignedAttribute) {
        this.haveSignedAttribute = haveSignedAttribute;
    }

    public boolean isPades_warning() {
        return pades_warning;
    }

    public void setPades_warning(boolean pades_warning) {
        this.pades_warning = pades_warning;
    }

    public boolean isInvalid_pades_filter() {
        return invalid_pades_filter;
    }

    public void setInvalid_pades_filter(boolean invalid_pades_filter) {
        this.invalid_pades_filter = invalid_pades_filter;
    }

    public boolean isInvalid_bes_attribute() {
        return invalid_bes_attribute;
    }

    public void setInvalid_bes_attribute(boolean invalid_bes_attribute) {
        this.invalid_bes_attribute = invalid_bes_attribute;
    }
    



}
