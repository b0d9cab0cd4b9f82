/*
 * Holds the result of one CMS check: the top-level signers, each with its own countersigners and
 * marks, plus an optional sub-level Verify for signed content found inside. Validity is the AND
 * over every signer at every depth of the countersigner tree, together with their marks. The total
 * count adds up signers, countersigners and marks at all depths. Marks hang off signers, so
 * getMark returns null at this level.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.utils.Verify;

import java.util.ArrayList;
import java.util.List;

public class SignatureVerify implements Verify {

    List<Signer> signer = new ArrayList<Signer>();
    boolean allcades = true;
    /**
     * Set by CMSVerificator when the content held another signed layer. isValid and the count do
     * not look at it.
     */
    Verify sublevel = null;

    public boolean isAllcades() {
        return allcades;
    }

    public void setAllcades(boolean allcades) {
        this.allcades = allcades;
    }

    /**
     * @return the signer
     */
    @Override
    public List<Signer> getSigner() {
        return signer;
    }

    /**
     * @param signer the signer to set
     */
    public void setSigner(List<Signer> signer) {
        this.signer = signer;
    }

    @Override
    public List<MarkVerify> getMark() {
        return null;
    }

    /**
     * Recurses through countersigners. A signer with no countersigners and no marks is valid here.
     */
    private boolean subSignerIsValid(Signer sig) {
        boolean blnReturn = true;
        for (Signer signer : sig.getCountersigner()) {
            blnReturn = blnReturn && signer.isValid() && subSignerIsValid(signer);
        }
        for (MarkVerify mar : sig.getMark()) {
            blnReturn = blnReturn && mar.isValid();
        }
        return blnReturn;
    }

    @Override
    public boolean isValid() {
        boolean blnReturn = true;
        // An empty signer list gives true; CMSVerificator treats such a result as unsigned.
        for (Signer signer : getSigner()) {
            blnReturn = blnReturn && signer.isValid() && subSignerIsValid(signer);
        }
        return blnReturn;
    }

    @Override
    public String getMessage() {
        return isValid() ? "Tutte le firme Risultano Valide" : "Almeno una firma non valida";
    }

    @Override
    public int numComplessivoFirmaeMarche() {
        return getSignerCount(signer);
    }

    /**
     * Example: two signers, the first with one countersigner and one mark, give 2 + (1 + 0 + 0) +
     * 1 + 0 = 4.
     */
    private int getSignerCount(List<Signer> lstSigner) {
        int intReturnn = lstSigner.size();
        for (Signer sig : lstSigner) {
            intReturnn += getSignerCount(sig.getCountersigner());
            intReturnn += getMarkCount(sig.getMark());
        }
        return intReturnn;
    }

    private int getMarkCount(List<MarkVerify> lstMark) {
        return lstMark.size();
    }

    public void setSubLevel(Verify sublevel) {
        this.sublevel = sublevel;

    }

    @Override
    public Verify getSubLevel() {
        return this.sublevel;

    }


}
