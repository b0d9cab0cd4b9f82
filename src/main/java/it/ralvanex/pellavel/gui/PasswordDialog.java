package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks the remote-signing user's password, or the CNS card's PIN with the CNS login. password
 * holds what was typed after OK, "-2" after Cancel, and is left as it was when the window is
 * closed ("-1" at first).
 */
public class PasswordDialog extends JDialog {

    /**
     * Callers tell the outcome apart by these sentinel values; compare them with equals.
     */
    public String password = "-1";

    public PasswordDialog(Frame parent, boolean modal, ConfigParameter config) {
        super(parent, modal);
        setTitle(Messages.bundle.getString("frmPassword.title"));
        JPasswordField field = new JPasswordField(20);
        JPanel center = new JPanel(new GridLayout(2, 1));
        // "S" picks the CNS PIN label. Both labels end with the user and domain, as "<label>
        // name@domain".
        center.add(new JLabel(Messages.bundle.getString("S".equals(config.getASUseCNS()) ? "frmPassword.cnsPin" : "frmPassword.user")
                + " " + config.getUserNameAS()
                + "@" + config.getUserDomainAS()));
        center.add(field);
        JButton ok = new JButton(Messages.bundle.getString("frmPassword.ok"));
        JButton cancel = new JButton(Messages.bundle.getString("frmPassword.cancel"));
        ok.addActionListener(e -> {
            // The field is cleared after copying, so showing the dialog again starts with an empty
            // field.
            password = new String(field.getPassword());
            field.setText("");
            setVisible(false);
        });
        cancel.addActionListener(e -> {
            password = "-2";
            setVisible(false);
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the field acts as OK.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(parent);
    }
}
