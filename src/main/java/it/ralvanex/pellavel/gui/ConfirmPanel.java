/*
 * Lays out step 2 of the sign screen at fixed positions: the validity label, an HTML-wrapped
 * warning and the confirm check box that gates the Next button.
 */
package it.ralvanex.pellavel.gui;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Step 2 of the sign screen: the certificate's legal value, the warning on the signed content and
 * the confirmation.
 */
public class ConfirmPanel extends JPanel {

    final JLabel validityLabel = new JLabel();
    final JPanel warningPanel = new JPanel(new BorderLayout());
    final JCheckBox confirmCheckBox = new JCheckBox(Messages.bundle.getString("frmSignature.conf.confirm"));

    public ConfirmPanel() {
        setOpaque(false);
        // With a null layout, each child is placed by its own setBounds call and does not resize
        // with the panel.
        setLayout(null);
        add(validityLabel);
        validityLabel.setBounds(30, 10, 390, 60);
        warningPanel.setOpaque(false);
        warningPanel.add(new JLabel("<html>" + Messages.bundle.getString("frmSignature.conf.warning") + "</html>"));
        add(warningPanel);
        warningPanel.setBounds(30, 80, 390, 120);
        confirmCheckBox.setOpaque(false);
        add(confirmCheckBox);
        confirmCheckBox.setBounds(30, 220, 390, 24);
        confirmCheckBox.addActionListener(e -> {
            SignatureFrame frame = (SignatureFrame) SwingUtilities.getAncestorOfClass(SignatureFrame.class, this);
            // Only on step 2 does ticking the box enable the enclosing SignatureFrame's Next
            // button, and unticking disables it; outside a SignatureFrame the box changes nothing.
            if (frame != null && frame.step == 2) {
                frame.nextButton.setEnabled(confirmCheckBox.isSelected());
            }
        });
    }
}
