/*
 * Forwards each click of the toolbar's Sign button, with its event, to the ToolBarPanel's
 * signButtonActionPerformed.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Sign button.
 */
class SignListener implements ActionListener {

    private final ToolBarPanel panel;

    SignListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.signButtonActionPerformed(evt);
    }
}
