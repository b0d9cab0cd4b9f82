/*
 * Holds the signer, time-stamp token and flags for one time-stamp mark, and judges it through
 * isValid and warning.
 */
package it.ralvanex.ca.tsd;

import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.Signer;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Verifica e validazione della Mark
 *
 *
 */
public class MarkVerify {

    Signer signer;//Signer : verific. firma digitale
    TimeStampToken token = null;//object Marca
    boolean internal = false;
    String imprintalgo;

    //algoritmo utilizzato per l'impronta
    public String getImprintalgo() {
        return imprintalgo;
    }

    public void setImprintalgo(String imprintalgo) {
        this.imprintalgo = imprintalgo;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public Signer getSigner() {
        return signer;
    }

    public void setSigner(Signer signer) {
        this.signer = signer;
    }

    public TimeStampToken getToken() {
        return token;
    }

    public void setToken(TimeStampToken token) {
        this.token = token;
    }

    /**
     * Requires signer to be set.
     */
    @Override
    public String toString() {
        return signer.toString();
    }
    
    /**
     * Validazione firma + data valida + dichiarazioni
     */
    public boolean isValid() {
        // Each check uses &=, so all of them run even after an earlier one fails, and both signer
        // and token must be set. Example: a valid signature whose generation time falls after the
        // certificate's notAfter yields false.
        boolean blnReturn = getSigner().getCert().isValid(X509Verify.CERT_SCOPE_TSA);
        blnReturn &= getSigner().isValidsignature();
        blnReturn &= getSigner().isValidEssAtt();

        blnReturn &= !getToken().getTimeStampInfo().getGenTime().after(getSigner().getCert().getCert().getNotAfter());

        // A status above zero is treated as revoked or suspended; the mark stays valid only if it
        // was generated no later than that date.
        if(getSigner().getCert().getCertstatus().getStatus() > 0)
            blnReturn &= !getToken().getTimeStampInfo().getGenTime().after(getSigner().getCert().getCertstatus().getRevoke_suspend_date());

        return blnReturn;
    }
    
    /**
     * Warning
     */
    public boolean warning() {
        boolean blnReturn = false;

        // Any single condition raises the warning: no ESS v2 attribute, a digest OID other than
        // the one compared, or a certificate status other than OK.
        blnReturn = !getSigner().isHaveEssv2Att();
        if(!getSigner().getDigestalgo().equals("2.16.840.1.101.3.4.2.1"))
        {
        	blnReturn = true;
        }
        if(getSigner().getCert().getCertstatus().getStatus() != X509Verify.CERT_STATUS_OK)
            blnReturn = true;

        return blnReturn;
    }

}
