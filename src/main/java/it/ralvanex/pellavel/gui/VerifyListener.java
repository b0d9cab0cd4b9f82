/*
 * Forwards each action event from the button it is registered on to
 * ToolBarPanel.verifyButtonActionPerformed, and holds nothing but the panel.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Verify button.
 */
class VerifyListener implements ActionListener {

    private final ToolBarPanel panel;

    VerifyListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.verifyButtonActionPerformed(evt);
    }
}
