/*
 * Forwards each click of the toolbar's Options button, with its event, to the ToolBarPanel's
 * optionsButtonActionPerformed.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Options button.
 */
class OptionsListener implements ActionListener {

    private final ToolBarPanel panel;

    OptionsListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.optionsButtonActionPerformed(evt);
    }
}
