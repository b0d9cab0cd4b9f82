/*
 * Forwards each click of the toolbar's Minimize button, with its event, to the ToolBarPanel's
 * minimizeButtonActionPerformed.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Minimize button.
 */
class MinimizeListener implements ActionListener {

    private final ToolBarPanel panel;

    MinimizeListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.minimizeButtonActionPerformed(evt);
    }
}
