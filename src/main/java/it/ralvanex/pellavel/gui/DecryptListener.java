/*
 * Passes each click of the toolbar's Decrypt button, event unchanged, to
 * ToolBarPanel.decryptButtonActionPerformed on the panel given at construction.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Decrypt button.
 */
class DecryptListener implements ActionListener {

    private final ToolBarPanel panel;

    DecryptListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.decryptButtonActionPerformed(evt);
    }
}
