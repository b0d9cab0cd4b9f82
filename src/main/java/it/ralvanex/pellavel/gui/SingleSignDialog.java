package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EpcStore;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * SingleSignDialog.
 */
public class SingleSignDialog extends JDialog {

    public SingleSignDialog(SignCallback callback, File file, ConfigParameter config, EpcStore store) {
        
        setTitle(Messages.bundle.getString("frmVerify.title"));
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        getContentPane().add(close);
        pack();
        setLocationRelativeTo(null);
    }
}
