/*
 * Builds a list of recipients and encrypts the given files for all of them as .p7e envelopes.
 * Recipients come either from a certificate file, verified by fromFile, or from an LDAP search. A
 * SwingWorker runs the search against the selected endpoint and loads the results into the found
 * list, and Add copies entries from there. encrypt collects the recipients' certificates on the
 * event thread; a second worker then writes one .p7e per input file into the destination folder
 * and publishes a result line per file. Each worker disables its button while it runs and
 * re-enables it in done.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.ldap.LDAPConfigure;
import it.ralvanex.ca.ldap.LDAPItem;
import it.ralvanex.ca.ldap.LDAPUtils;
import it.ralvanex.ca.ldap.LdapEndPoint;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.epc.EpcStore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Encrypts files to .p7e for recipients added from certificate files or found in an LDAP
 * directory, each shown with its validity.
 */
public class EncryptDialog extends JDialog {

    /**
     * Inputs to encrypt; at least one is needed when no dialog directory is given, because
     * files[0] then supplies the default destination.
     */
    private final File[] files;
    private final ConfigParameter config;
    private final EpcStore store;
    /**
     * Chosen recipients; addElement does not check for duplicates, so the same entry can appear
     * more than once.
     */
    final DefaultListModel<Recipient> recipients = new DefaultListModel<Recipient>();
    /**
     * Results of the latest search, cleared before each new one.
     */
    final DefaultListModel<Recipient> found = new DefaultListModel<Recipient>();
    /**
     * Stays empty when the settings list no endpoints; search then returns without doing anything.
     */
    final JComboBox<LdapEndPoint> endpointCombo = new JComboBox<LdapEndPoint>();
    final JTextField nameField = new JTextField(10);
    final JTextField surnameField = new JTextField(10);
    final JTextField emailField = new JTextField(10);
    final JTextField fiscalCodeField = new JTextField(10);
    final JTextField destinationField = new JTextField(30);
    /**
     * Read-only log that receives one line per encrypted file, or the no-result notice of a
     * search.
     */
    final JTextArea outcomeArea = new JTextArea(5, 40);
    final JButton searchButton = new JButton(Messages.bundle.getString("frmEncrypt.search"));
    final JButton encryptButton = new JButton(Messages.bundle.getString("frmEncrypt.encrypt"));
    /**
     * The most recent search or encryption worker; each new start overwrites it.
     */
    SwingWorker<?, ?> worker;

    public EncryptDialog(File[] files, ConfigParameter config, EpcStore store, File dialogDirectory) {
        // Modal, with no owner frame.
        super((java.awt.Frame) null, Messages.bundle.getString("frmEncrypt.title"), true);
        this.files = files;
        this.config = config;
        this.store = store;
        LDAPConfigure ldap = new LDAPConfigure(config);
        if (ldap.getEndpoits() != null) {
            for (LdapEndPoint endpoint : ldap.getEndpoits()) {
                endpointCombo.addItem(endpoint);
            }
        }
        // The destination defaults to the given dialog directory, otherwise to the folder of the
        // first input file.
        File folder = dialogDirectory != null ? dialogDirectory : files[0].getAbsoluteFile().getParentFile();
        destinationField.setText(folder.getPath());

        JPanel search = new JPanel(new GridLayout(0, 2));
        search.add(new JLabel(Messages.bundle.getString("frmEncrypt.directory")));
        search.add(endpointCombo);
        String[] labels = {"frmEncrypt.name", "frmEncrypt.surname", "frmEncrypt.email", "frmEncrypt.fiscalCode"};
        JTextField[] fields = {nameField, surnameField, emailField, fiscalCodeField};
        for (int i = 0; i < labels.length; i++) {
            search.add(new JLabel(Messages.bundle.getString(labels[i])));
            search.add(fields[i]);
        }
        search.add(searchButton);
        JButton fromFile = new JButton(Messages.bundle.getString("frmEncrypt.fromFile"));
        search.add(fromFile);
        final JList<Recipient> foundList = new JList<Recipient>(found);
        final JList<Recipient> recipientList = new JList<Recipient>(recipients);
        JButton add = new JButton(Messages.bundle.getString("frmEncrypt.add"));
        JButton remove = new JButton(Messages.bundle.getString("frmEncrypt.remove"));
        JPanel lists = new JPanel(new GridLayout(1, 2));
        lists.add(new JScrollPane(foundList));
        lists.add(new JScrollPane(recipientList));
        JPanel listButtons = new JPanel(new FlowLayout());
        listButtons.add(add);
        listButtons.add(remove);
        JPanel middle = new JPanel(new BorderLayout());
        middle.add(lists, BorderLayout.CENTER);
        middle.add(listButtons, BorderLayout.SOUTH);

        JButton browse = new JButton("...");
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        JPanel destination = new JPanel(new FlowLayout());
        destination.add(new JLabel(Messages.bundle.getString("frmEncrypt.destination")));
        destination.add(destinationField);
        destination.add(browse);
        destination.add(encryptButton);
        destination.add(close);
        outcomeArea.setEditable(false);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(destination, BorderLayout.NORTH);
        bottom.add(new JScrollPane(outcomeArea), BorderLayout.CENTER);

        getContentPane().add(search, BorderLayout.NORTH);
        getContentPane().add(middle, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        searchButton.addActionListener(e -> search());
        fromFile.addActionListener(e -> {
            File cer = FileSelector.selectFile(this, Messages.bundle.getString("frmEncrypt.fromFile"));
            if (cer != null) {
                try {
                    recipients.addElement(fromFile(cer));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, Messages.bundle.getString("frmEncrypt.badCertificate"), "",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // Copies the selected results; repeated clicks add the same Recipient again.
        add.addActionListener(e -> {
            for (Recipient r : foundList.getSelectedValuesList()) {
                recipients.addElement(r);
            }
        });
        // Recipient does not override equals, so each selected value removes its first identical
        // occurrence.
        remove.addActionListener(e -> {
            for (Recipient r : recipientList.getSelectedValuesList()) {
                recipients.removeElement(r);
            }
        });
        // The chooser opens at whatever path is typed, and only a folder can be picked.
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(destinationField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                destinationField.setText(chooser.getSelectedFile().getPath());
            }
        });
        encryptButton.addActionListener(e -> encrypt());
        close.addActionListener(e -> dispose());
        setSize(760, 520);
        setLocationRelativeTo(null);
    }

    /** A recipient read from a certificate file, checked as a directory entry is. */
    Recipient fromFile(File cer) throws Exception {
        // try-with-resources closes the stream whether or not parsing succeeds.
        try (InputStream in = new FileInputStream(cer)) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return new Recipient(LDAPUtils.verifyX509Ldap(cert, null, store, config, false, false));
        }
    }

    /** Looks for certificates fit for encryption (keyEncipherment) in the chosen directory. */
    void search() {
        final LdapEndPoint endpoint = (LdapEndPoint) endpointCombo.getSelectedItem();
        if (endpoint == null) {
            return;
        }
        searchButton.setEnabled(false);
        found.clear();
        // Bits follow the X.509 KeyUsage order used by X509Certificate.getKeyUsage, where index 2
        // is keyEncipherment; only that bit is required.
        final boolean[] keyUsage = new boolean[9];
        keyUsage[2] = true;
        // Field values are read here on the event thread, before the worker starts, and are
        // captured as final locals.
        final String name = nameField.getText().trim();
        final String surname = surnameField.getText().trim();
        final String email = emailField.getText().trim();
        final String fiscalCode = fiscalCodeField.getText().trim();
        SwingWorker<List<LDAPItem>, Void> search = new SwingWorker<List<LDAPItem>, Void>() {
            @Override
            protected List<LDAPItem> doInBackground() {
                return LDAPUtils.findByName(store, config, endpoint, name, surname, email, fiscalCode, keyUsage, false, 50);
            }

            @Override
            protected void done() {
                // Re-enabled first, so a failed or empty search still leaves the button usable.
                searchButton.setEnabled(true);
                List<LDAPItem> items = null;
                try {
                    items = get();
                } catch (Exception ex) {
                    // A failed search is logged and treated like an empty result, so the user sees
                    // the no-result notice.
                    PellaVelLogger.get().error(null, ex);
                }
                if (items == null || items.isEmpty()) {
                    outcomeArea.setText(Messages.bundle.getString("frmEncrypt.nobody"));
                    return;
                }
                for (LDAPItem item : items) {
                    found.addElement(new Recipient(item));
                }
            }
        };
        worker = search;
        search.execute();
    }

    /** Writes each file as <file>.p7e in the destination folder, for all the recipients. */
    void encrypt() {
        if (recipients.isEmpty()) {
            JOptionPane.showMessageDialog(this, Messages.bundle.getString("frmEncrypt.noRecipient"));
            return;
        }
        // Certificates are taken on the event thread so the background loop never touches the list
        // model.
        final X509Certificate[] certs = new X509Certificate[recipients.size()];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = recipients.get(i).verify.getCert();
        }
        final File folder = new File(destinationField.getText());
        encryptButton.setEnabled(false);
        outcomeArea.setText("");
        SwingWorker<Void, String> encryption = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() {
                for (File file : files) {
                    // The output name appends .p7e to the full input name, for example report.pdf
                    // becomes report.pdf.p7e inside folder.
                    File out = new File(folder, file.getName() + ".p7e");
                    try {
                        // "BC" names the Bouncy Castle JCA provider for the envelope.
                        CMSUtils.createSafeEnvelop(file.getPath(), out.getPath(), certs, "BC", null);
                        publish(file.getName() + ": " + Messages.bundle.getString("frmVerify.saved") + " " + out.getPath());
                    } catch (Exception ex) {
                        // A failure is logged and reported for that file only; the loop goes on
                        // with the remaining files.
                        PellaVelLogger.get().error("Cifratura di " + file + " non riuscita", ex);
                        publish(file.getName() + ": " + Messages.bundle.getString("frmEncrypt.error") + " " + ex.getMessage());
                    }
                }
                return null;
            }

            @Override
            protected void process(List<String> lines) {
                for (String line : lines) {
                    outcomeArea.append(line + "\n");
                }
            }

            @Override
            protected void done() {
                // Runs after every file has been tried, successful or not.
                encryptButton.setEnabled(true);
            }
        };
        worker = encryption;
        encryption.execute();
    }

    /** A recipient's certificate with its validity, as the lists show it. */
    static final class Recipient {

        final X509Verify verify;

        Recipient(X509Verify verify) {
            this.verify = verify;
        }

        @Override
        public String toString() {
            // Shows the name that SingleSignDialog.name gives, followed by valid or not valid for
            // the generic certificate scope.
            return SingleSignDialog.name(verify) + " - "
                    + Messages.bundle.getString(verify.isValid(X509Verify.CERT_SCOPE_GENERIC) ? "frmVerify.valid" : "frmVerify.notValid");
        }
    }
}
