/*
 * Forwards each click of the toolbar's Card button, with its event unchanged, to
 * ToolBarPanel.cardButtonActionPerformed on the panel given at construction.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The toolbar's Card button.
 */
class CardListener implements ActionListener {

    private final ToolBarPanel panel;

    CardListener(ToolBarPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.cardButtonActionPerformed(evt);
    }
}
