package it.ralvanex.pellavel.gui;

/**
 * Hands a cosign or countersign request of the verify dialog to the toolbar's sign screen.
 */
public class SignCallback {

    private final ToolBarPanel panel;

    public SignCallback(ToolBarPanel panel) {
        this.panel = panel;
    }
}
