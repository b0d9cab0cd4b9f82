/*
 * Forwards each action event from the button it is registered on to
 * ToolBarPanel.timestampButtonActionPerformed, and holds nothing but the panel.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Timestamp button.
 */
class TimestampListener implements ActionListener {

    private final ToolBarPanel panel;

    TimestampListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.timestampButtonActionPerformed(evt);
    }
}
