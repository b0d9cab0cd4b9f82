package it.ralvanex.pellavel.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * The last step of the sign screen: each file with its output and outcome.
 */
public class DonePanel extends JPanel {

    final JLabel outputLabel = new JLabel();

    public DonePanel() {
        setOpaque(false);
        setLayout(null);
        // Top-aligned so a short list starts at the top instead of being centred in the scroll
        // area.
        outputLabel.setVerticalAlignment(SwingConstants.TOP);
        JScrollPane scroll = new JScrollPane(outputLabel);
        add(scroll);
        // No layout manager, so the scroll area gets fixed pixel bounds.
        scroll.setBounds(20, 10, 410, 380);
    }
}
