package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EpcStore;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * EncryptDialog.
 */
public class EncryptDialog extends JDialog {

    public EncryptDialog(File[] files, ConfigParameter config, EpcStore store, File dialogDirectory) {
        
        setTitle(Messages.bundle.getString("frmEncrypt.title"));
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        getContentPane().add(close);
        pack();
        setLocationRelativeTo(null);
    }
}
