/*
 * Opens a non-modal window for one file, verifies the file on a SwingWorker thread, and shows the
 * result as a label with the validity and message plus a tree of signers, their timestamps and
 * countersigners, with the content of an envelope as a nested branch. verify picks the Verificator
 * from the file extension and turns any failure, or a missing signature, into a VerifyError. show
 * then fills the tree and enables the buttons that the file type allows. Tree selection drives the
 * certificate and countersign buttons through Entry objects, and cosign and countersign requests
 * go back through SignCallback. The static helpers signType, outcome, saveReport and name are
 * package-visible.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.tsd.M7MVerificator;
import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.tsd.TSDVerificator;
import it.ralvanex.ca.tsd.TSRVerificator;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.FileUtils;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.VerifyError;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.ca.xml.XMLVerificator;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.CMSVerificator;
import it.ralvanex.cms.Signer;
import it.ralvanex.cms.Verificator;
import it.ralvanex.epc.EpcStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;

import pellavel.pdf.PDFVerificator;

/**
 * Verifies one signed or timestamped file and shows its signers, countersigners and timestamps
 * as a tree; from it the certificates, the report, the signed content, and cosign or countersign
 * of a .p7m.
 */
public class SingleSignDialog extends JDialog {

    private final SignCallback callback;
    private final File file;
    /**
     * The last result, set by show on the event thread and read by the report button; it is null
     * until verification ends.
     */
    Verify verify;
    /**
     * Temporary file that verify fills with the enveloped content; saveContent copies it for .tsd
     * and .m7m files.
     */
    private File content;
    final JTree tree = new JTree(new DefaultMutableTreeNode());
    final JLabel resultLabel = new JLabel(Messages.bundle.getString("frmVerify.verifying"));
    final JButton certificateButton = new JButton(Messages.bundle.getString("frmVerify.certificate"));
    final JButton reportButton = new JButton(Messages.bundle.getString("frmVerify.report"));
    final JButton contentButton = new JButton(Messages.bundle.getString("frmVerify.saveContent"));
    final JButton cosignButton = new JButton(Messages.bundle.getString("frmVerify.cosign"));
    final JButton countersignButton = new JButton(Messages.bundle.getString("frmVerify.countersign"));

    public SingleSignDialog(SignCallback callback, File file, final ConfigParameter config, final EpcStore store) {
        // A null Frame owner and false make the dialog unowned and non-modal, so other windows
        // stay usable while it verifies; the title ends with the file name.
        super((java.awt.Frame) null, Messages.bundle.getString("frmVerify.title") + " - " + file.getName(), false);
        this.callback = callback;
        this.file = file;
        JPanel buttons = new JPanel(new FlowLayout());
        // All five action buttons start disabled; show and the tree listener enable them once a
        // result exists.
        for (JButton b : new JButton[] {certificateButton, reportButton, contentButton, cosignButton, countersignButton}) {
            b.setEnabled(false);
            buttons.add(b);
        }
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        buttons.add(close);
        certificateButton.addActionListener(e -> {
            // Only rows that hold an Entry with a certificate open the viewer; the root and the
            // content branches hold plain strings, so selected returns null for them.
            Entry entry = selected();
            if (entry != null && entry.cert != null) {
                new CertificateViewer(entry.cert, false).setVisible(true);
            }
        });
        reportButton.addActionListener(e -> saveReport(this, file, verify));
        contentButton.addActionListener(e -> saveContent());
        cosignButton.addActionListener(e -> callback.sign(file, 1, null));
        // Cosign passes option 1 with no signer, while countersign passes option 2 with the
        // selected row's Signer; timestamp rows have no signer, so they can't be countersigned.
        countersignButton.addActionListener(e -> {
            Entry entry = selected();
            if (entry != null && entry.signer != null) {
                callback.sign(file, 2, entry.signer);
            }
        });
        // Recomputed on every selection change: a timestamp row with a TSA certificate enables
        // only the certificate button, and countersign also requires a .p7m file.
        tree.addTreeSelectionListener(e -> {
            Entry entry = selected();
            certificateButton.setEnabled(entry != null && entry.cert != null);
            countersignButton.setEnabled(isP7m(file) && entry != null && entry.signer != null);
        });
        getContentPane().add(resultLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(700, 400);
        setLocationRelativeTo(null);
        // For a .tsr or .tst file the stamped data file is asked for here, on the event thread,
        // before the worker starts; on cancel it stays null and verify reports that the data file
        // is missing.
        final File data = isTsr(file) ? FileSelector.selectFile(this, Messages.bundle.getString("frmVerify.dataFile")) : null;
        new SwingWorker<Verify, Void>() {
            @Override
            protected Verify doInBackground() throws Exception {
                // The temp file is created inside the worker, so a failure to create it reaches
                // done as an exception; failures inside verify itself come back as a VerifyError
                // instead.
                content = File.createTempFile("TMP", ".bin");
                content.deleteOnExit();
                return verify(SingleSignDialog.this.file, data, content, config, store);
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread after doInBackground has finished, so get does
                    // not block; any exception is shown as a VerifyError, so the label always ends
                    // on a result.
                    show(get());
                } catch (Exception ex) {
                    show(new VerifyError(ex.getMessage()));
                }
            }
        }.execute();
    }

    /**
     * Verifies a file with the Verificator for its type; a .tsr or .tst needs the file it stamps.
     * The enveloped content of a .p7m, .tsd or .m7m is written to out. Any failure is a VerifyError.
     */
    static Verify verify(File file, File data, File out, ConfigParameter config, EpcStore store) {
        // The extension is matched case-insensitively and in this order; anything unmatched, such
        // as .p7m, goes to the CMS verifier.
        String name = file.getName().toLowerCase();
        try {
            Verificator verificator;
            if (name.endsWith(".pdf")) {
                verificator = new PDFVerificator(store, config);
            } else if (name.endsWith(".xml")) {
                verificator = new XMLVerificator(store, config);
            } else if (name.endsWith(".tsd")) {
                // Envelope types get fresh CMS, PDF and XML verifiers for what they contain, so
                // the inner level can be verified as well.
                TSDVerificator tsd = new TSDVerificator(store, config);
                for (Verificator content : contentVerificators(config, store)) {
                    tsd.addContentVerficator(content);
                }
                verificator = tsd;
            } else if (name.endsWith(".m7m")) {
                M7MVerificator m7m = new M7MVerificator(store, config);
                for (Verificator content : contentVerificators(config, store)) {
                    m7m.addContentVerficator(content);
                }
                verificator = m7m;
            } else if (isTsr(file)) {
                // A .tsr can't be checked without the stamped data, so the data-file prompt text
                // is returned as the error.
                if (data == null) {
                    return new VerifyError(Messages.bundle.getString("frmVerify.dataFile"));
                }
                TSRVerificator tsr = new TSRVerificator(store, config);
                for (Verificator content : contentVerificators(config, store)) {
                    tsr.addContentVerficator(content);
                }
                // The timestamp result is returned directly, so it skips the not-signed check
                // below, and nothing is written to out.
                return tsr.verifySignature(file.getPath(), data.getPath(), new Date());
            } else {
                verificator = new CMSVerificator(store, config);
            }
            Verify verify = verificator.verifySignature(file.getPath(), out == null ? null : out.getPath(), new Date());
            // The result counts as not signed when it is null, when its signer list is null, or
            // when the signer list is empty and there is no timestamp; for example, a .tsd with no
            // signers but one mark passes.
            if (verify == null || verify.getSigner() == null
                    || verify.getSigner().isEmpty() && (verify.getMark() == null || verify.getMark().isEmpty())) {
                return new VerifyError(Messages.bundle.getString("frmVerify.notSigned"));
            }
            return verify;
        } catch (Throwable ex) {
            PellaVelLogger.get().error("Verifica di " + file + " non riuscita", ex);
            return new VerifyError(Messages.bundle.getString("frmVerify.notSigned")
                    + (ex.getMessage() != null ? ": " + ex.getMessage() : ""));
        }
    }

    private static Verificator[] contentVerificators(ConfigParameter config, EpcStore store) {
        return new Verificator[] {new CMSVerificator(store, config), new PDFVerificator(store, config),
            new XMLVerificator(store, config)};
    }

    static boolean isTsr(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".tsr") || name.endsWith(".tst");
    }

    private static boolean isP7m(File file) {
        return file.getName().toLowerCase().endsWith(".p7m");
    }

    /** The signature type the report names, from the file's extension. */
    static String signType(File file) {
        String name = file.getName().toLowerCase();
        // Example: report.xml gives XAdES and a.tsd gives TSD; a name with no dot gives the whole
        // name upper-cased, because lastIndexOf returns -1 and substring then starts at 0.
        return name.endsWith(".pdf") ? "PAdES" : name.endsWith(".xml") ? "XAdES" : name.endsWith(".p7m") ? "CAdES"
                : name.substring(name.lastIndexOf('.') + 1).toUpperCase();
    }

    /** The validity of a result with its message, as the dialogs show it. */
    static String outcome(Verify verify) {
        String text = Messages.bundle.getString(verify.isValid() ? "frmVerify.valid" : "frmVerify.notValid");
        // Example: a valid result with message ok shows the valid text followed by ": ok", while a
        // null or empty message shows the bare text.
        return verify.getMessage() != null && !verify.getMessage().isEmpty() ? text + ": " + verify.getMessage() : text;
    }

    /** Asks where to save the PDF report of a result and writes it. */
    static void saveReport(Component owner, File file, Verify verify) {
        File dest = FileChooserHelper.chooseSaveFile(owner);
        if (dest == null) {
            return;
        }
        // Cancel returns silently; .pdf is appended unless the chosen name already ends in .pdf in
        // any case, so out becomes out.pdf and Out.PDF stays as it is.
        String path = dest.getName().toLowerCase().endsWith(".pdf") ? dest.getPath() : dest.getPath() + ".pdf";
        try {
            // Failures are logged and shown in an error box with the exception's message rather
            // than being thrown to the caller.
            SignatureReportGenerator.createReport(path, verify, file.getName(), new Date(), signType(file));
            JOptionPane.showMessageDialog(owner, Messages.bundle.getString("frmVerify.saved") + " " + path);
        } catch (Exception ex) {
            PellaVelLogger.get().error("Rapporto non creato", ex);
            JOptionPane.showMessageDialog(owner, ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void show(Verify result) {
        // The result is stored before the error check; for a VerifyError the tree stays empty and
        // every action button stays disabled.
        verify = result;
        resultLabel.setText(outcome(result));
        if (result instanceof VerifyError) {
            return;
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(file.getName());
        addLevel(root, result);
        tree.setModel(new javax.swing.tree.DefaultTreeModel(root));
        // getRowCount grows as rows open, so this single pass also reaches the nested rows and
        // expands the whole tree.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        reportButton.setEnabled(true);
        String name = file.getName().toLowerCase();
        // Content can be saved only for the envelope types .p7m, .tsd and .m7m, and cosign is
        // offered only for .p7m.
        contentButton.setEnabled(isP7m(file) || name.endsWith(".tsd") || name.endsWith(".m7m"));
        cosignButton.setEnabled(isP7m(file));
    }

    private static void addLevel(DefaultMutableTreeNode parent, Verify level) {
        // A level's signers and timestamps go directly under parent; a sub-level, which is the
        // verified content of an envelope, becomes a child branch and is built recursively.
        addSigners(parent, level.getSigner());
        addMarks(parent, level.getMark());
        if (level.getSubLevel() != null) {
            DefaultMutableTreeNode sub = new DefaultMutableTreeNode(Messages.bundle.getString("frmVerify.content"));
            addLevel(sub, level.getSubLevel());
            parent.add(sub);
        }
    }

    private static void addSigners(DefaultMutableTreeNode parent, List<Signer> signers) {
        if (signers == null) {
            return;
        }
        for (Signer signer : signers) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Entry(signer, signer.getCert(),
                    Messages.bundle.getString("frmVerify.signer") + ": " + name(signer.getCert()), signer.isValid()));
            // Each signer node holds its own timestamps first and then its countersigners, nested
            // by recursion to any depth.
            addMarks(node, signer.getMark());
            addSigners(node, signer.getCountersigner());
            parent.add(node);
        }
    }

    private static void addMarks(DefaultMutableTreeNode parent, List<MarkVerify> marks) {
        if (marks == null) {
            return;
        }
        for (MarkVerify mark : marks) {
            // A timestamp with no signer still gets a row, but without a certificate, so the
            // certificate button stays disabled for it.
            X509Verify tsa = mark.getSigner() != null ? mark.getSigner().getCert() : null;
            // The generation time is formatted day first, to the second, in the default time zone.
            String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(mark.getToken().getTimeStampInfo().getGenTime());
            parent.add(new DefaultMutableTreeNode(new Entry(null, tsa, Messages.bundle.getString("frmVerify.mark")
                    + ": " + time + (tsa != null ? " - " + name(tsa) : ""), mark.isValid())));
        }
    }

    static String name(X509Verify cert) {
        // Uses the CN attribute when there is one, otherwise the full subject distinguished name.
        String cn = cert.getAttrs().get("CN");
        return cn != null ? cn : cert.getCert().getSubjectX500Principal().getName();
    }

    private Entry selected() {
        Object node = tree.getLastSelectedPathComponent();
        Object entry = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : null;
        return entry instanceof Entry ? (Entry) entry : null;
    }

    private void saveContent() {
        File dest = FileChooserHelper.chooseSaveFile(this);
        if (dest == null) {
            return;
        }
        try {
            // For a .p7m the content is extracted again from the signed file; the other envelopes
            // copy the temporary file that verify filled.
            if (isP7m(file)) {
                CMSUtils.extractDataFromCades(file.getPath(), dest.getPath(), true, false, true);
            } else {
                FileUtils.copyfile(content, dest);
            }
            JOptionPane.showMessageDialog(this, Messages.bundle.getString("frmVerify.saved") + " " + dest.getPath());
            // After a successful save the file is opened with the desktop's default application
            // where that is supported; a failure to open it is reported in the same way as a
            // failure to save.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dest);
            }
        } catch (Exception ex) {
            PellaVelLogger.get().error("Contenuto non salvato", ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** A row of the tree: a signer or a timestamp, with its certificate and validity. */
    private static final class Entry {

        /**
         * Null on timestamp rows, which is what keeps countersign disabled for them.
         */
        final Signer signer;
        final X509Verify cert;
        final String text;

        Entry(Signer signer, X509Verify cert, String text, boolean valid) {
            this.signer = signer;
            this.cert = cert;
            // The validity is fixed into the text when the row is created; toString returns this
            // text because the tree's default renderer displays the user object's toString.
            this.text = text + " - " + Messages.bundle.getString(valid ? "frmVerify.valid" : "frmVerify.notValid");
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
