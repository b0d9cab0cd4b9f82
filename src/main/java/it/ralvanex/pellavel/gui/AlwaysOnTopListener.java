/*
 * Forwards every action event it receives, unchanged, to the ToolBarPanel's
 * alwaysOnTopButtonActionPerformed, which does the actual work.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Always-on-top button.
 */
class AlwaysOnTopListener implements ActionListener {

    private final ToolBarPanel panel;

    AlwaysOnTopListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.alwaysOnTopButtonActionPerformed(evt);
    }
}
