/*
 * Shows one X.509 certificate, wrapped in an X509Verify, in a Swing window with three tabs: a
 * general summary, a name/value details table, and a tree of the certificate under its root when
 * the verifier has one. The constructor reads everything from the verifier once. It fills the
 * status, summary, validity and usage labels along one of two branches, qualified or not. It then
 * rebuilds the details table and swaps the form-built tree for a freshly modelled one. Values from
 * the certificate are passed through escapeHtml before going into HTML labels. The handler methods
 * are package-visible and take this frame's shared fields, such as verifier, rootCert and the
 * widgets, through the listener objects wired in initComponents.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Verify;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The window is built by initComponents, then filled from the verifier given to the constructor.
 * Closing it by the window frame disposes it, while the close button only hides it.
 */
public final class ShowCertificateFrame extends javax.swing.JFrame {

    /**
     * Creates new form ShowCertificateFrame
     *
     * @param cv verifier of the certificate to show
     * @param showInvalid whether an invalid certificate is marked with the error icon
     */
    public ShowCertificateFrame(final X509Verify cv, final boolean showInvalid) {
        // The widgets must exist before the constructor writes into them, so the generated layout
        // runs first.
        initComponents();
        verifier = cv;
        summaryLabel.setBackground(Color.WHITE);
        // A single day/month/year pattern is used for every date shown here, so a validity start
        // of 5 March gives text like 05/03/2024.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        DefaultTreeModel model;
        // The placeholder tree made by the form is taken out here; the real tree is built further
        // down and put back into the same scroll pane as its viewport.
        treeScroll.remove(certTree);
        // The hint area starts empty rather than with its bundle text from initComponents.
        hintLabel.setText("");

        // With a root, the tree gets two levels: the root's verifier on top and this certificate's
        // verifier as its only child. Without a root, this certificate is the single node.
        if (verifier.getRoot() != null) {

            // Each CertNode keeps a reference to this frame, its icon and the verifier it stands
            // for, which the tree renderer and listeners use.
            final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new CertNode(this, new ImageIcon(this.getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png")), null, verifier.getRoot()));
            model = new DefaultTreeModel(root);
            root.add(new DefaultMutableTreeNode(new CertNode(this, new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png")), null, verifier)));
        } else {
            final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new CertNode(this, new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png")), null, verifier));
            model = new DefaultTreeModel(root);
        }
        if (verifier != null) {
            // Qualified certificates fill the labels with personal-identity fields and
            // qualified-statement facts. Other certificates get common name, issuer and key usage
            // bits instead.
            if (verifier.isQualified()) {

                // The qualified branch checks validity with isValid(1) and the other branch with
                // isValid(0). Only the validity outcome and showInvalid choose the icon.
                if (verifier.isValid(1)) {

                    // Swing renders text starting with <html> as HTML, so the icon is loaded from
                    // the classpath URL of the image resource inside an img tag next to the
                    // localized message.
                    statusLabel.setText("<html><table><tr><td><img src="
                            + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato_ok.png").toString()
                            + "></img>"
                            + "</td><td>" + Messages.messages.getString("frmShowCert.messaggio.okcr") + "</td></tr></table></html>");

                } else {
                    // For an invalid certificate, showInvalid picks the error icon; otherwise the
                    // neutral icon is shown with the same message, so the window looks the same as
                    // for a valid non-qualified one.
                    if (showInvalid) {
                        statusLabel.setText("<html><table><tr><td><img src="
                                + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato_ko.png").toString()
                                + "></img>"
                                + "</td><td>" + Messages.messages.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    } else {
                        statusLabel.setText("<html><table><tr><td><img src="
                                + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png").toString()
                                + "></img>"
                                + "</td><td>" + Messages.messages.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    }
                }
                // Each field is looked up by its attribute key in the verifier's attribute map and
                // escaped. A missing key gives a null, which escapeHtml prints as the text "null".
                // The issuer line prefers the root's CN and falls back to the full issuer DN.
                String s = "<html><body bgcolor=white><p>" + Messages.messages.getString("frmShowCert.messaggio.nm") + ": " + escapeHtml(verifier.getAttrs().get("GIVENNAME")) + "</p>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.cgn") + ": " + escapeHtml(verifier.getAttrs().get("SURNAME")) + "</p>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.org") + ": " + escapeHtml(verifier.getAttrs().get("O")) + "</p>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.cdfiva") + ": " + escapeHtml(verifier.getAttrs().get("SERIALNUMBER")) + "</p>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.id") + ": " + escapeHtml(verifier.getAttrs().get("DNQ")) + "</p>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.rda") + ": " + escapeHtml((verifier.getRoot() != null) ? verifier.getRoot().getAttrs().get("CN") : verifier.getCert().getIssuerDN().getName()) + "</p>"
                        + "<hr/>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.abil") + ": </p><p>" + escapeHtml(verifier.getPolicies().isEmpty() ? "" : verifier.getPolicies().get(0)) + "</p>";
                // Every user notice becomes its own paragraph after the first policy, so a
                // certificate with two notices shows two "User Notice:" lines.
                for (final String usernotice : verifier.getUsernotices()) {
                    s = s + "<p>User Notice:" + escapeHtml(usernotice) + "</p>";
                }
                s = s + "</body></html>";
                summaryLabel.setText(s);

                // In the qualified branch, the validity label holds both dates, for example "from
                // 01/01/2023 to 01/01/2026" with the localized words between them.
                validityLabel.setText(Messages.messages.getString("frmShowCert.messaggio.vdal") + " : " + sdf.format(verifier.getCert().getNotBefore()) + " " + Messages.messages.getString("frmShowCert.messaggio.val") + " " + sdf.format(verifier.getCert().getNotAfter()));
                // qualita stays null when reading the retention statement fails. The error is only
                // logged, and the retention paragraph below is then left out.
                String qualita = null;
                try {
                    qualita = verifier.getQcStatementRetention();
                } catch (final IOException ex) {
                    PellaVelLogger.get().error(null, ex);
                }
                // Up to three optional paragraphs are joined with <br> breaks between them. A flag
                // that is false leaves its paragraph out but keeps the breaks.
                usageLabel.setText("<html><body bgcolor=white>"
                        + (verifier.isComplians() ? "<p>" + Messages.messages.getString("frmShowCert.messaggio.cnfd") + "</p>" : "")
                        + "<br>"
                        + (qualita != null ? "<p>" + Messages.messages.getString("frmShowCert.messaggio.cnsca") + " " + escapeHtml(qualita) + " " + Messages.messages.getString("frmShowCert.messaggio.cnsca2") + "</p>" : "")
                        + "<br>"
                        + (verifier.isSSCD() ? "<p>" + Messages.messages.getString("frmShowCert.messaggio.chmemo") + "</p>" : "")
                        + "</body></html>");
            } else {
                if (verifier.isValid(0)) {
                    statusLabel.setText("<html><table><tr><td><img src="
                            + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png").toString()
                            + "></img>"
                            + "</td><td>" + Messages.messages.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                } else {
                    if (showInvalid) {
                        statusLabel.setText("<html><table><tr><td><img src="
                                + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato_ko.png").toString()
                                + "></img>"
                                + "</td><td>" + Messages.messages.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    } else {
                        statusLabel.setText("<html><table><tr><td><img src="
                                + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png").toString()
                                + "></img>"
                                + "</td><td>" + Messages.messages.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    }
                }
                // The issuer text takes the same choice as in the qualified branch: the root's CN
                // when there is a root, else the certificate's issuer DN name.
                String issuer;
                if (verifier.getRoot() != null) {
                    issuer = (String) verifier.getRoot().getAttrs().get("CN");
                } else {
                    issuer = verifier.getCert().getIssuerDN().getName();
                }
                String s = "<html><body bgcolor=white><p>" + Messages.messages.getString("frmShowCert.messaggio.rla") + " : " + escapeHtml(verifier.getAttrs().get("CN")) + "</p>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.rlda") + ": " + escapeHtml(issuer) + "</p>";
                // Here the validity dates go into the summary, because the validity label is
                // reused below for a fixed key-usage caption.
                s = s + "<p>" + Messages.messages.getString("frmShowCert.messaggio.vdal") + " : " + sdf.format(verifier.getCert().getNotBefore()) + " " + Messages.messages.getString("frmShowCert.messaggio.val") + " " + sdf.format(verifier.getCert().getNotAfter()) + "</p>"
                        + "<hr/>"
                        + "<p>" + Messages.messages.getString("frmShowCert.messaggio.crsc") + ": </p><p>" + escapeHtml(verifier.getPolicies().isEmpty() ? "" : verifier.getPolicies().get(0)) + "</p>";
                for (final String usernotice : verifier.getUsernotices()) {
                    s = s + "<p>User Notice:" + escapeHtml(usernotice) + "</p>";
                }
                s = s + "</body></html>";
                summaryLabel.setText(s);
                validityLabel.setText(Messages.messages.getString("frmShowCert.messaggio.crusi"));
                // getKeyUsage returns null when the certificate has no key usage extension, which
                // leaves the usage label empty. Otherwise each true bit, read in the standard
                // KeyUsage order from digitalSignature to decipherOnly, adds one paragraph.
                if (verifier.getCert().getKeyUsage() != null) {
                    usageLabel.setText("<html><body bgcolor=white>"
                            + (verifier.getCert().getKeyUsage()[0] ? "<p>digitalSignature</p>" : "")
                            + (verifier.getCert().getKeyUsage()[1] ? "<p>nonRepudiation</p>" : "")
                            + (verifier.getCert().getKeyUsage()[2] ? "<p>keyEncipherment</p>" : "")
                            + (verifier.getCert().getKeyUsage()[3] ? "<p>dataEncipherment</p>" : "")
                            + (verifier.getCert().getKeyUsage()[4] ? "<p>keyAgreement</p>" : "")
                            + (verifier.getCert().getKeyUsage()[5] ? "<p>keyCertSign</p>" : "")
                            + (verifier.getCert().getKeyUsage()[6] ? "<p>cRLSign</p>" : "")
                            + (verifier.getCert().getKeyUsage()[7] ? "<p>encipherOnly</p>" : "")
                            + (verifier.getCert().getKeyUsage()[8] ? "<p>decipherOnly</p>" : "") + "</body></html>");
                } else {
                    usageLabel.setText("");

                }
            }

            ((DefaultTableModel) detailsTable.getModel()).removeRow(3);
            ((DefaultTableModel) detailsTable.getModel()).removeRow(2);
            ((DefaultTableModel) detailsTable.getModel()).removeRow(1);
            ((DefaultTableModel) detailsTable.getModel()).removeRow(0);

            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.messages.getString("frmShowCert.messaggio.vrss"), "" + verifier.getCert().getVersion()});
            // The issuer DN is split on commas and each part trimmed, then rejoined with a
            // trailing comma after every part. "CN=Foo, O=Bar" becomes
            // "<html>CN=Foo,O=Bar,</html>", and the click handler later turns these commas into
            // line breaks.
            String rlda = "<html>";
            final String split[] = verifier.getCert().getIssuerDN().getName().split(",");
            for (int i = 0; i < split.length; i++) {
                rlda = rlda + escapeHtml(split[i].trim()) + ",";
            }
            rlda = rlda + "</html>";
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.messages.getString("frmShowCert.messaggio.rlda"), rlda});
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.messages.getString("frmShowCert.messaggio.nmser"), verifier.getCert().getSerialNumber().toString(16) + ""});
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.messages.getString("frmShowCert.messaggio.vaada"), sdf.format(verifier.getCert().getNotBefore()) + ""});
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.messages.getString("frmShowCert.messaggio.vaal"), sdf.format(verifier.getCert().getNotAfter()) + ""});
            // The subject attributes are joined as key=value, in the iteration order of the
            // attribute map's key set, each followed by a comma for the same line-break handling
            // as the issuer row.
            String attributi2 = "<html>";
            final Iterator<String> iterator = verifier.getAttrs().keySet().iterator();
            while (iterator.hasNext()) {
                final String type = iterator.next();
                attributi2 = attributi2 + escapeHtml(type) + "=" + escapeHtml(verifier.getAttrs().get(type)) + ",";
            }
            attributi2 = attributi2 + "</html>";
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.messages.getString("frmShowCert.messaggio.rla"), attributi2});
        }
        // A new JTree is made over the model chosen at the top. Its 32-pixel row height leaves
        // room for the certificate icons drawn by the shared renderer.
        final JTree tree;
        (tree = new JTree(model)).setRowHeight(32);
        tree.setCellRenderer(treeRenderer);
        // Selection and mouse listeners get this frame, so they can act on its fields, such as the
        // hint label and the open-root button.
        tree.addTreeSelectionListener(new CertTreeSelectionListener(this));
        tree.addMouseListener(new CertTreeMouseListener(this));
        // Row 1 is the second visible row. When a root is present that is the node for this
        // certificate, and selecting it here triggers the selection listener once during
        // construction.
        tree.setSelectionRow(1);
        // The field is pointed at the new tree before it is shown, because
        // openRootButtonActionPerformed walks certTree.
        certTree = tree;
        treeScroll.setViewportView(certTree);
        // The content was swapped after layout, so the frame and its panels are redrawn to show
        // the new tree and texts.
        this.repaint();
        tabbedPane.repaint();
        generalPanel.repaint();
    }

    /**
     * This escapes the five HTML-significant characters so values show literally in Swing HTML
     * labels, for example "a<b&c" becomes "a&lt;b&amp;c". A null value turns into the text "null"
     * through String.valueOf.
     */
    private static String escapeHtml(final Object value) {
        // String.valueOf turns null into "null", so callers can pass attribute map lookups
        // straight in without checking them.
        final String text = String.valueOf(value);
        // The builder starts at the input length because most characters are copied unchanged.
        // Each escaped one only adds a few more.
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                // Any other character, including non-ASCII letters, is appended as is.
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

// espande o comprime ricorsivamente tutti i path dell'albero
    void expandAll(final JTree tree, final TreePath treePath, final boolean expand) {
        // The path's last component is the node to visit. Its children are handled first, so
        // expanding or collapsing works from the leaves up to this node.
        final TreeNode treeNode;
        if ((treeNode = (TreeNode) treePath.getLastPathComponent()).getChildCount() >= 0) {
            final Enumeration<? extends TreeNode> children = treeNode.children();
            while (children.hasMoreElements()) {
                // Each child is reached by extending the current path by one node, so the
                // recursion always works with full paths from the tree root.
                expandAll(tree, treePath.pathByAddingChild(children.nextElement()), expand);
            }

        }

        // After the subtree is done, the node itself is expanded or collapsed. For a two-level
        // tree, expanding from the root opens the child's path and then the root's path.
        if (expand) {
            tree.expandPath(treePath);
        } else {
            tree.collapsePath(treePath);
        }

    }

    /**
     * Shows the value of the clicked details row in the label below the table. The issuer and
     * subject rows are rendered one component per line.
     */
    void detailsTableMouseClicked(final MouseEvent evt) {
        // Column 1 holds the value and column 0 the localized name, both read from the model at
        // the selected row index.
        String value = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 1).toString();
        final String name = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 0).toString();
        // Only the issuer and subject rows are recognised, by comparing the name with the same
        // localized strings used when the rows were added.
        if (name.equals(Messages.messages.getString("frmShowCert.messaggio.rlda"))
                || name.equals(Messages.messages.getString("frmShowCert.messaggio.rla"))) {
            // The commas added after each DN part become HTML breaks, so
            // "<html>CN=Foo,O=Bar,</html>" shows CN=Foo and O=Bar on separate lines, ending with
            // an empty break.
            value = value.replace(",", "<br>");
        }
        // The value keeps its leading <html>, so the label renders the breaks as line breaks.
        detailLabel.setText(value);
        detailLabel.setSize(detailLabel.getHeight(), detailsTable.getWidth());
    }

    /**
     * Opens a second window for the root certificate, but only when rootCert equals the verifier's
     * root object.
     */
    void openRootButtonActionPerformed(final ActionEvent evt) {
        if (rootCert.equals(verifier.getRoot())) {
            final ShowCertificateFrame rootFrame;
            (rootFrame = new ShowCertificateFrame(verifier.getRoot(), true)).setVisible(true);
            // After opening the root window, the whole tree in this window is walked from its top
            // node, and expanding or collapsing follows the flag passed as the last argument.
            expandAll(certTree, new TreePath((TreeNode) certTree.getModel().getRoot()), rootPaneCheckingEnabled);
        }
    }

    /**
     * Only hides the window, so its fields and tree stay in memory, unlike closing through the
     * frame, which disposes it.
     */
    void closeButtonActionPerformed(final ActionEvent evt) {
        setVisible(false);
    }

    void exportButtonActionPerformed(final ActionEvent evt) {
        // The stream is declared outside the try so the finally block can close it whether the
        // write succeeds or throws.
        FileOutputStream stream = null;
        try {
            final File file;
            // A null from the chooser means nothing was chosen, which shows the information
            // message instead of writing.
            if ((file = CertFileChooser.chooseSaveFile(this)) != null) {
                String absolutePath;
                // The .cer suffix is added unless the path already ends with it. The check is
                // case-sensitive, so "cert.CER" is saved as "cert.CER.cer".
                if (file.getAbsolutePath().endsWith(".cer")) {
                    absolutePath = file.getAbsolutePath();
                } else {
                    absolutePath = file.getAbsolutePath() + ".cer";
                }
                (stream = new FileOutputStream(absolutePath)).write(verifier.getCert().getEncoded());
                JOptionPane.showMessageDialog(this, Messages.messages.getString("frmShowCert.messaggio.okesp"),
                        Messages.messages.getString("frmShowCert.att"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, Messages.messages.getString("frmShowCert.messaggio.koesp"),
                        Messages.messages.getString("frmShowCert.att"), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (final Exception ex) {
            PellaVelLogger.get().error(null, ex);
            JOptionPane.showMessageDialog(this, Messages.messages.getString("frmShowCert.messaggio.koesperr"),
                    Messages.messages.getString("frmShowCert.err"), JOptionPane.ERROR_MESSAGE);
        } finally {
            // Closing is attempted only if the stream was opened. A failed close is logged without
            // showing a second dialog.
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException ex) {
                    PellaVelLogger.get().error(null, ex);
                }
            }
        }
    }

    /**
     * A single renderer shared by the tree built in the constructor. It is created with this frame
     * during field initialisation, before the constructor body runs.
     */
    private TreeCellRenderer treeRenderer = new CertTreeCellRenderer(this);
    /**
     * Starts as null. openRootButtonActionPerformed compares it with the verifier's root before
     * opening the root window.
     */
    Object rootCert = null;
    /**
     * The verifier set by the constructor. All labels, the details table, export and the root
     * window read from it.
     */
    X509Verify verifier;

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All widgets are created before any of them is configured, because the layout groups
        // below refer to several at once.
        tabbedPane = new javax.swing.JTabbedPane();
        generalPanel = new javax.swing.JPanel();
        validityLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        usageLabel = new javax.swing.JLabel();
        summaryLabel = new javax.swing.JLabel();
        detailsPanel = new javax.swing.JPanel();
        tableScroll = new javax.swing.JScrollPane();
        detailsTable = new javax.swing.JTable();
        detailLabel = new javax.swing.JLabel();
        treePanel = new javax.swing.JPanel();
        openRootButton = new javax.swing.JButton();
        treeScroll = new javax.swing.JScrollPane();
        certTree = new javax.swing.JTree();
        hintPanel = new javax.swing.JPanel();
        hintLabel = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        exportButton = new javax.swing.JButton();
        separator = new javax.swing.JSeparator();

        // Closing through the window frame releases the window, unlike the close button, which
        // only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Texts come from the PellaVel resource bundle for the default locale. The constructor
        // later overwrites most label texts with certificate data.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel"); // NOI18N
        setTitle(bundle.getString("frmShowCert.title")); // NOI18N

        validityLabel.setText(bundle.getString("frmShowCert.jLabel3.text")); // NOI18N

        statusLabel.setText(bundle.getString("frmShowCert.jLabel5.text")); // NOI18N

        // The summary, usage, detail and hint labels are made opaque with a white background and
        // top alignment, so long HTML text starts at the top on a white box.
        usageLabel.setBackground(new java.awt.Color(255, 255, 255));
        usageLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        usageLabel.setAutoscrolls(true);
        usageLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        usageLabel.setOpaque(true);

        summaryLabel.setBackground(new java.awt.Color(255, 255, 255));
        summaryLabel.setText(bundle.getString("frmShowCert.jLabel2.text")); // NOI18N
        summaryLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        summaryLabel.setAutoscrolls(true);
        summaryLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        summaryLabel.setOpaque(true);

        javax.swing.GroupLayout generalPanelLayout = new javax.swing.GroupLayout(generalPanel);
        generalPanel.setLayout(generalPanelLayout);
        generalPanelLayout.setHorizontalGroup(
            generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(usageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(summaryLabel)
                    .addComponent(validityLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
                    .addComponent(statusLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        generalPanelLayout.setVerticalGroup(
            generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(summaryLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(validityLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(usageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
                .addGap(20, 20, 20))
        );

        tabbedPane.addTab(bundle.getString("frmShowCert.jPanel1.TabConstraints.tabTitle"), generalPanel); // NOI18N

        detailsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        detailsPanel.setLayout(new java.awt.GridLayout(2, 0));

        tableScroll.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // The four placeholder rows are what the constructor later removes by index. Changing
        // their number here means changing the removeRow calls too.
        detailsTable.setModel(new CertTableModel(this, new Object[][]{
            {"a", null},
            {"a", null},
            {"a", null},
            {null, null}
        },
                new String[]{
            "Nome", "Valore"
        }));
        // Single selection keeps getSelectedRow pointing at the one row whose value the click
        // handler shows.
        detailsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        detailsTable.addMouseListener(new DetailsTableMouseListener(this));
        tableScroll.setViewportView(detailsTable);

        detailsPanel.add(tableScroll);

        detailLabel.setBackground(new java.awt.Color(255, 255, 255));
        detailLabel.setText(bundle.getString("frmShowCert.jLabel1.text")); // NOI18N
        detailLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        detailLabel.setAutoscrolls(true);
        detailLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        detailLabel.setOpaque(true);
        detailsPanel.add(detailLabel);

        tabbedPane.addTab(bundle.getString("frmShowCert.jPanel2.TabConstraints.tabTitle"), detailsPanel); // NOI18N

        openRootButton.setText(bundle.getString("frmShowCert.jButton3.text")); // NOI18N
        // The open-root button starts disabled and only becomes usable if enabled from elsewhere.
        openRootButton.setEnabled(false);
        openRootButton.addActionListener(new OpenRootListener(this));

        treeScroll.setViewportView(certTree);

        hintPanel.setLayout(new java.awt.GridLayout(1, 0));

        hintLabel.setBackground(new java.awt.Color(255, 255, 255));
        hintLabel.setText(bundle.getString("frmShowCert.jLabel7.text")); // NOI18N
        hintLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        hintLabel.setAutoscrolls(true);
        hintLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        hintLabel.setOpaque(true);
        hintPanel.add(hintLabel);
        hintLabel.getAccessibleContext().setAccessibleName(bundle.getString("frmShowCert.jLabel7.AccessibleContext.accessibleName")); // NOI18N

        javax.swing.GroupLayout treePanelLayout = new javax.swing.GroupLayout(treePanel);
        treePanel.setLayout(treePanelLayout);
        treePanelLayout.setHorizontalGroup(
            treePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(treePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(treePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(treeScroll)
                    .addComponent(hintPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, treePanelLayout.createSequentialGroup()
                        .addGap(0, 308, Short.MAX_VALUE)
                        .addComponent(openRootButton, javax.swing.GroupLayout.PREFERRED_SIZE, 161, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        treePanelLayout.setVerticalGroup(
            treePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, treePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(treeScroll, javax.swing.GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(openRootButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(hintPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab(bundle.getString("frmShowCert.jPanel4.TabConstraints.tabTitle"), treePanel); // NOI18N

        closeButton.setText(bundle.getString("frmShowCert.jButton1.text")); // NOI18N
        // The close, export and open-root listeners each take this frame and route their events to
        // the handler methods above.
        closeButton.addActionListener(new CloseListener2(this));

        exportButton.setText(bundle.getString("frmShowCert.jButton2.text")); // NOI18N
        exportButton.addActionListener(new ExportCertListener(this));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(exportButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 71, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 481, Short.MAX_VALUE)
                    .addComponent(separator))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(11, 11, 11)
                .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separator, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(closeButton)
                    .addComponent(exportButton))
                .addContainerGap())
        );

        // The window starts at 509 by 581 pixels, and passing null centers it on the screen.
        setSize(new java.awt.Dimension(509, 581));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    /**
     * Package-private, unlike the other widgets, so other classes in the package, such as the
     * listeners given this frame, can reach the tree, details table, labels and open-root button.
     */
    JTree certTree;
    private javax.swing.JButton exportButton;
    /**
     * Shows the value of the clicked details row. The click handler sets its text and size.
     */
    JLabel detailLabel;
    JTable detailsTable;
    private javax.swing.JPanel detailsPanel;
    private javax.swing.JPanel generalPanel;
    JLabel hintLabel;
    private javax.swing.JPanel hintPanel;
    JButton openRootButton;
    private javax.swing.JScrollPane tableScroll;
    private javax.swing.JPanel treePanel;
    private javax.swing.JScrollPane treeScroll;
    private javax.swing.JSeparator separator;
    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel summaryLabel;
    private javax.swing.JLabel usageLabel;
    private javax.swing.JLabel validityLabel;
    // End of variables declaration//GEN-END:variables
}
