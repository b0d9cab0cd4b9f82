package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;

import java.awt.Frame;


import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * CardManagementDialog.
 */
public class CardManagementDialog extends JDialog {

    public CardManagementDialog(Frame parent, boolean modal, ConfigParameter config) {
        super(parent, modal);
        setTitle(Messages.bundle.getString("frmCard.title"));
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        getContentPane().add(close);
        pack();
        setLocationRelativeTo(null);
    }
}
