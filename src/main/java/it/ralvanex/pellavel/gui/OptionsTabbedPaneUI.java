package it.ralvanex.pellavel.gui;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * The Options tabs drawn without a content border, over the dialog's background image, which is
 * repainted when the tab changes.
 */
class OptionsTabbedPaneUI extends BasicTabbedPaneUI {

    private final OptionsDialog dialog;

    OptionsTabbedPaneUI(OptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        // Repaints the whole dialog, so its background image shows behind the newly selected tab.
        tabPane.addChangeListener(e -> dialog.repaint());
    }

    /**
     * Draws nothing, so no border frames the tab content.
     */
    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
    }
}
