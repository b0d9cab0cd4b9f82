package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EpcStore;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * BatchSignDialog.
 */
public class BatchSignDialog extends JDialog {

    public BatchSignDialog(File[] files, ConfigParameter config, EpcStore store) {
        
        setTitle(Messages.bundle.getString("frmVerify.title"));
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        getContentPane().add(close);
        pack();
        setLocationRelativeTo(null);
    }
}
