/*
 * Supplies credentials when a proxy asks for them: the proxy user and password stored in
 * ConfigParameter if a user is set, otherwise whatever the user types into a confirm dialog that
 * names the requesting host.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;

import java.awt.GridLayout;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Answers a proxy's request for credentials with the configured proxy user and password, and
 * asks the user when none are configured.
 */
public class ProxyAuthenticator extends Authenticator {

    private final ConfigParameter config;

    public ProxyAuthenticator(ConfigParameter config) {
        this.config = config;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A null or empty configured user means there are no stored credentials, so the prompt
        // below is shown; a stored user with a null password is sent with an empty password.
        if (config.getUserProxy() != null && !config.getUserProxy().equals("")) {
            String pwd = config.getPasswordProxy() == null ? "" : config.getPasswordProxy();
            return new PasswordAuthentication(config.getUserProxy(), pwd.toCharArray());
        }
        JTextField user = new JTextField(20);
        JPasswordField password = new JPasswordField(20);
        JPanel panel = new JPanel(new GridLayout(4, 1));
        panel.add(new JLabel(Messages.bundle.getString("frmOpzioni.jLabel13.text")));
        panel.add(user);
        panel.add(new JLabel(Messages.bundle.getString("frmOpzioni.jLabel14.text")));
        panel.add(password);
        // The null parent centres the prompt on the screen, and the requesting host is appended to
        // the title so the user can see which server is asking.
        int answer = JOptionPane.showConfirmDialog(null, panel,
                Messages.bundle.getString("frmOpzioni.jLabel15.text") + " " + getRequestingHost(),
                JOptionPane.OK_CANCEL_OPTION);
        // Cancel, or closing the dialog, returns null, which the java.net Authenticator contract
        // treats as no credentials available.
        return answer == JOptionPane.OK_OPTION ? new PasswordAuthentication(user.getText(), password.getPassword()) : null;
    }
}
