package it.ralvanex.pellavel.gui;

import it.ralvanex.cms.Signer;

import java.io.File;

/**
 * Hands a cosign or countersign request of the verify dialog to the toolbar's sign screen.
 */
public class SignCallback {

    private final ToolBarPanel panel;

    public SignCallback(ToolBarPanel panel) {
        this.panel = panel;
    }

    /** option 1 cosigns, 2 countersigns signer. */
    void sign(File file, int option, Signer signer) {
        // Always one file; the last argument is null here.
        panel.signFiles(new File[] {file}, option, signer, null);
    }
}
