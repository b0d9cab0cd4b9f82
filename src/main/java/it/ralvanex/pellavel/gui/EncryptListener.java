/*
 * Forwards each Encrypt button click, with its event, to the ToolBarPanel given at construction,
 * which handles it in encryptButtonActionPerformed.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Encrypt button.
 */
class EncryptListener implements ActionListener {

    private final ToolBarPanel panel;

    EncryptListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.encryptButtonActionPerformed(evt);
    }
}
