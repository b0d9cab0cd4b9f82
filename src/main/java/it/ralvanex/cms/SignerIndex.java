/*
 * Pairs a BER object pointer for a signer with its index; an index of -1 means it was never set.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.ber.BerObjectPointer;

public class SignerIndex {

    int index = -1;
    BerObjectPointer signer;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BerObjectPointer getSigner() {
        return signer;
    }

    public void setSigner(BerObjectPointer signer) {
        this.signer = signer;
    }
}
