/*
 * Passes each click of the toolbar's Close button, event unchanged, to
 * ToolBarPanel.closeButtonActionPerformed on the panel given at construction.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Close button.
 */
class CloseListener implements ActionListener {

    private final ToolBarPanel panel;

    CloseListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.closeButtonActionPerformed(evt);
    }
}
