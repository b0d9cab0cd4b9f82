/*
 * Reports a failed verification as a Verify result that holds only an error message, always
 * reports invalid, and throws UnsupportedOperationException when asked for signers, marks or their
 * count.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.cms.Signer;

import java.util.List;

public class VerifyError implements Verify {

    private String message;

    public VerifyError(String message) {
        this.message = message;
    }

    @Override
    public List<Signer> getSigner() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<MarkVerify> getMark() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int numComplessivoFirmaeMarche() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Verify getSubLevel() {
        // No nested level exists below an error result, so null is returned.
        return null;
    }

}
