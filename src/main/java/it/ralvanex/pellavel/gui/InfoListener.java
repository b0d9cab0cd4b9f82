/*
 * Forwards each click of the toolbar's Info button, with its event, to the ToolBarPanel's
 * infoButtonActionPerformed.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Info button.
 */
class InfoListener implements ActionListener {

    private final ToolBarPanel panel;

    InfoListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.infoButtonActionPerformed(evt);
    }
}
