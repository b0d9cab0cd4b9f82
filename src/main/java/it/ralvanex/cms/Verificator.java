/*
 * Base type for signature checkers: keeps the root store and configuration for subclasses.
 * verifySignature takes an input path, an output path and a control date for the check.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.epc.EpcStore;

import java.util.Date;

public abstract class Verificator {


    protected EpcStore root_store;
    protected ConfigParameter conf;

    public Verificator(EpcStore root_store,ConfigParameter conf) {
        this.root_store = root_store;
        this.conf=conf;
    }

    /**
     * In CMSVerificator, a null out means the content goes to a deleted temporary file.
     */
    public abstract Verify verifySignature(String in, String out, Date ControlData) throws Exception;
}
