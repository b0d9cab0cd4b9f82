package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * VerifyDialog.
 */
public class VerifyDialog extends JDialog {

    public VerifyDialog(File[] files, ConfigParameter config, File dialogDirectory) {
        
        setTitle(Messages.bundle.getString("frmDecrypt.title"));
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        getContentPane().add(close);
        pack();
        setLocationRelativeTo(null);
    }
}
