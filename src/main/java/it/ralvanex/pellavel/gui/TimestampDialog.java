package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * TimestampDialog.
 */
public class TimestampDialog extends JDialog {

    public TimestampDialog(File file, ConfigParameter config) {
        
        setTitle(Messages.bundle.getString("frmTimestamp.title"));
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        getContentPane().add(close);
        pack();
        setLocationRelativeTo(null);
    }
}
