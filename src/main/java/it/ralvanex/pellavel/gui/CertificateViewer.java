/*
 * Shows one certificate, held in an X509Verify, in a Swing window with three tabs: a summary, a
 * name/value details table and a certificate-chain tree. The constructor first calls
 * initComponents to build the widgets with placeholder texts. It then fills the labels with HTML
 * built from the verifier's attributes, passing every certificate value through escapeHtml. It
 * also swaps the table's placeholder rows for real ones and installs a freshly built tree. The
 * event handlers are package-private, and each listener object is given this window when it is
 * built. Export writes the certificate's encoded bytes to a file the user picks.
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

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Dialog per la visualizzazione delle informazioni su un certificato
 */
@SuppressWarnings({"unchecked"})
public final class CertificateViewer extends JFrame {

    // Certificate under display. It is assigned only after initComponents has run, and every
    // handler below reads it.
    X509Verify verifier;
    // Built during field initialisation, before the constructor body runs, and handed to the tree
    // built at the end of the constructor.
    private TreeCellRenderer treeRenderer = new CertificateTreeCellRenderer(this);
    // Starts as null. issuerButtonActionPerformed compares it with the verifier's root before
    // doing anything.
    Object rootCert = null;

    // The expired flag matters only when the validity check fails: it then picks the KO icon
    // instead of the plain one. initComponents must come first, because every label and table used
    // below is created there.
    public CertificateViewer(X509Verify verify, boolean expired) {
        initComponents();
        this.verifier = verify;
        summaryLabel.setBackground(Color.WHITE);
        // Day/month/four-digit-year format, shared by the summary, the validity line and the two
        // date rows of the details table.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Drops the placeholder tree that initComponents put in the scroll pane. A new tree built
        // from treeModel goes into the viewport at the end.
        treeScrollPane.remove(certTree);
        // Clears the placeholder text loaded from the bundle, so the warning area starts empty.
        warningLabel.setText("");

        /////////////////////////////////////////////////////
        //                 tab sommario                    //
        /////////////////////////////////////////////////////
        DefaultTreeModel treeModel = null;
        // With an issuing root, the tree has two levels: the root on top and the viewed
        // certificate as its only child. Without one, the viewed certificate is the only node.
        if (verify.getRoot() != null) {
            // Each node gets this window, the certificate icon, null, and the X509Verify it stands
            // for.
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(new CertificateNode(this, new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png")), null, verify.getRoot()));
            treeModel = new DefaultTreeModel(root);
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(new CertificateNode(this, new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png")), null, verify));
            root.add(child);
        } else {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(new CertificateNode(this, new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png")), null, verify));
            treeModel = new DefaultTreeModel(root);
        }

        // Everything up to the end of the details tab depends on a verifier. The tree below is
        // built in either case.
        if (verifier != null) {
            if (verifier.isQualified()) {
                // Qualified certificates are checked in the signature scope and the others in the
                // TSA scope. The icon depends on this result and, when it fails, on the expired
                // flag.
                if (verifier.isValid(X509Verify.CERT_SCOPE_SIGNATURE) == true) {
                    // The status cell is an HTML table with the icon in one cell and the message
                    // in the other. The icon's source is the classpath URL of the resource, so the
                    // resource must exist, since toString is called on the lookup result.
                    statusLabel.setText("<html><table><tr><td><img src=" + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato_ok.png").toString() + "></img></td><td>" + Messages.bundle.getString("frmShowCert.messaggio.okcr") + "</td></tr></table></html>");
                } else {
                    // On a failed check, the KO icon is used only for an expired certificate.
                    // Otherwise the plain icon is used, with the same message text.
                    if (expired) {
                        statusLabel.setText("<html><table><tr><td><img src=" + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato_ko.png").toString() + "></img></td><td>" + Messages.bundle.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    } else {
                        statusLabel.setText("<html><table><tr><td><img src=" + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png").toString() + "></img></td><td>" + Messages.bundle.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    }
                }
                // Lists given name, surname, organisation, serial number and DNQ from the subject
                // attributes. The issuer is shown as the root's CN when a root exists, otherwise
                // as the full issuer DN name. An attribute missing from the map comes back as null
                // and is shown as the text "null" by escapeHtml.
                String summaryText = "<html><body bgcolor=white><p><b>" + Messages.bundle.getString("frmShowCert.messaggio.nm") + "</b>: " + escapeHtml(verify.getAttrs().get("GIVENNAME")) + "</p><p><b>" + Messages.bundle.getString("frmShowCert.messaggio.cgn") + "</b>: " + escapeHtml(verify.getAttrs().get("SURNAME")) + "</p><p><b>" + Messages.bundle.getString("frmShowCert.messaggio.org") + "</b>: " + escapeHtml(verify.getAttrs().get("O")) + "</p><p><b>" + Messages.bundle.getString("frmShowCert.messaggio.cdfiva") + "</b>: " + escapeHtml(verify.getAttrs().get("SERIALNUMBER")) + "</p><p><b>" + Messages.bundle.getString("frmShowCert.messaggio.id") + "</b>: " + escapeHtml(verify.getAttrs().get("DNQ")) + "</p><p><b>" + Messages.bundle.getString("frmShowCert.messaggio.rda") + "</b>: " + escapeHtml((verify.getRoot() != null) ? verify.getRoot().getAttrs().get("CN") : verify.getCert().getIssuerDN().getName()) + "</p>";
                if (verify.getAttrs().get("OID.2.5.4.13") != null) {
                    summaryText = summaryText + "<p><b>Description</b>: " + escapeHtml(verify.getAttrs().get("OID.2.5.4.13")) + "</p>";
                }
                // Shows the first policy, if the certificate carries one.
                summaryText = summaryText + "<hr/><p><b>" + Messages.bundle.getString("frmShowCert.messaggio.abil") + "</b>: </p><p>" + escapeHtml(verify.getPolicies().isEmpty() ? "" : verify.getPolicies().get(0)) + "</p>";
                // Each user notice becomes its own paragraph. An empty list adds nothing.
                for (String notice : verify.getUsernotices()) {
                    summaryText = summaryText + "<p>User Notice:" + escapeHtml(notice) + "</p>";
                }
                summaryText = summaryText + "</body></html>";
                summaryLabel.setText(summaryText);

                // Validity line: a "from" label, the start date, an "until" label, the end date.
                validityLabel.setText(Messages.bundle.getString("frmShowCert.messaggio.vdal") + " : " + dateFormat.format(verify.getCert().getNotBefore()) + " " + Messages.bundle.getString("frmShowCert.messaggio.val") + " " + dateFormat.format(verify.getCert().getNotAfter()));
                // A failed retention lookup is logged and treated as absent, so the retention
                // paragraph is simply left out.
                String retention = null;
                try {
                    retention = verify.getQcStatementRetention();
                } catch (IOException ex) {
                    PellaVelLogger.get().error(null, ex);
                }
                // Three optional paragraphs: compliance, the retention period and SSCD. The two
                // <br> separators are emitted even when the paragraphs around them are empty.
                usageLabel.setText(
                        "<html><body bgcolor=white>"
                        + (verify.isComplians() == true ? ("<p>" + Messages.bundle.getString("frmShowCert.messaggio.cnfd") + "</p>") : "")
                        + "<br>"
                        + (retention != null ? ("<p>" + Messages.bundle.getString("frmShowCert.messaggio.cnsca") + " " + escapeHtml(retention) + " " + Messages.bundle.getString("frmShowCert.messaggio.cnsca2") + "</p>") : "")
                        + "<br>"
                        + (verify.isSSCD() == true ? ("<p>" + Messages.bundle.getString("frmShowCert.messaggio.chmemo") + "</p>") : "")
                        + "</body></html>");
            } else {
                // Non-qualified certificates are checked in the TSA scope. A passing check shows
                // the plain icon, the same as a non-expired failure, so here the only visible
                // difference is the KO icon for an expired failure.
                if (verifier.isValid(X509Verify.CERT_SCOPE_TSA) == true) {
                    statusLabel.setText("<html><table><tr><td><img src=" + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png").toString() + "></img></td><td>" + Messages.bundle.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                } else {
                    if (expired) {
                        statusLabel.setText("<html><table><tr><td><img src=" + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato_ko.png").toString() + "></img></td><td>" + Messages.bundle.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    } else {
                        statusLabel.setText("<html><table><tr><td><img src=" + getClass().getResource("/it/ralvanex/pellavel/gui/resource/certificato.png").toString() + "></img></td><td>" + Messages.bundle.getString("frmShowCert.messaggio.cr") + "</td></tr></table></html>");
                    }
                }
                // Unlike the qualified summary, this one carries the subject CN, the issuer, the
                // validity range and the first policy under a different heading. That is why the
                // validity label gets a fixed text below.
                String summaryText = "<html><body bgcolor=white><p>" + Messages.bundle.getString("frmShowCert.messaggio.rla") + " : " + escapeHtml(verify.getAttrs().get("CN")) + "</p><p>" + Messages.bundle.getString("frmShowCert.messaggio.rlda") + ": " + escapeHtml((verify.getRoot() != null) ? verify.getRoot().getAttrs().get("CN") : verify.getCert().getIssuerDN().getName()) + "</p><p>" + Messages.bundle.getString("frmShowCert.messaggio.vdal") + " : " + dateFormat.format(verify.getCert().getNotBefore()) + " " + Messages.bundle.getString("frmShowCert.messaggio.val") + " " + dateFormat.format(verify.getCert().getNotAfter()) + "</p><hr/>" + "<p>" + Messages.bundle.getString("frmShowCert.messaggio.crsc") + ": </p><p>" + escapeHtml(verify.getPolicies().isEmpty() ? "" : verify.getPolicies().get(0)) + "</p>";
                for (String notice : verify.getUsernotices()) {
                    summaryText = summaryText + "<p>User Notice:" + escapeHtml(notice) + "</p>";
                }
                summaryText = summaryText + "</body></html>";
                summaryLabel.setText(summaryText);
                // The validity range is already in the summary, so this label becomes a heading
                // for the key-usage list.
                validityLabel.setText(Messages.bundle.getString("frmShowCert.messaggio.crusi"));
                // The key-usage flags follow the X.509 KeyUsage bit order: index 0 is
                // digitalSignature and index 8 is decipherOnly. For example, an array whose first
                // two entries are true lists digitalSignature and nonRepudiation. With no
                // key-usage extension, the label is blanked.
                if (verify.getCert().getKeyUsage() != null) {
                    usageLabel.setText(
                            "<html><body bgcolor=white>"
                            + (verify.getCert().getKeyUsage()[0] == true ? ("<p>digitalSignature</p>") : "")
                            + (verify.getCert().getKeyUsage()[1] == true ? ("<p>nonRepudiation</p>") : "")
                            + (verify.getCert().getKeyUsage()[2] == true ? ("<p>keyEncipherment</p>") : "")
                            + (verify.getCert().getKeyUsage()[3] == true ? ("<p>dataEncipherment</p>") : "")
                            + (verify.getCert().getKeyUsage()[4] == true ? ("<p>keyAgreement</p>") : "")
                            + (verify.getCert().getKeyUsage()[5] == true ? ("<p>keyCertSign</p>") : "")
                            + (verify.getCert().getKeyUsage()[6] == true ? ("<p>cRLSign</p>") : "")
                            + (verify.getCert().getKeyUsage()[7] == true ? ("<p>encipherOnly</p>") : "")
                            + (verify.getCert().getKeyUsage()[8] == true ? ("<p>decipherOnly</p>") : "") + "</body></html>");
                } else {
                    usageLabel.setText("");
                }


            }
            /////////////////////////////////////////////////////
            //                 tab dettaglio                   //
            /////////////////////////////////////////////////////
            ((DefaultTableModel) detailsTable.getModel()).removeRow(3);
            ((DefaultTableModel) detailsTable.getModel()).removeRow(2);
            ((DefaultTableModel) detailsTable.getModel()).removeRow(1);
            ((DefaultTableModel) detailsTable.getModel()).removeRow(0);

            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.bundle.getString("frmShowCert.messaggio.vrss"), verify.getCert().getVersion() + ""});

            // The four placeholder rows from initComponents were removed from index 3 down to 0,
            // so each index still named an existing row when it was removed. The rows are then
            // rebuilt in this order: version, issuer, serial number, valid-from date, valid-until
            // date, subject.
            String issuerString = "<html>";
            // The issuer DN is split on commas, and each part is trimmed, escaped and re-joined
            // with a trailing comma. For example, "CN=X, O=Y" becomes "<html>CN=X,O=Y,</html>".
            String[] issuerLines = verify.getCert().getIssuerDN().getName().split(",");

            for (int i = 0; i < issuerLines.length; i++) {
                issuerString = issuerString + escapeHtml(issuerLines[i].trim()) + ",";
            }

            issuerString = issuerString + "</html>";

            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.bundle.getString("frmShowCert.messaggio.rlda"), issuerString});
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.bundle.getString("frmShowCert.messaggio.nmser"), verify.getCert().getSerialNumber().toString(16) + ""});
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.bundle.getString("frmShowCert.messaggio.vaada"), dateFormat.format(verify.getCert().getNotBefore()) + ""});
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.bundle.getString("frmShowCert.messaggio.vaal"), dateFormat.format(verify.getCert().getNotAfter()) + ""});

            // Every subject attribute is written as key=value, each followed by a comma, in the
            // iteration order of the map returned by getAttrs.
            String attrString = "<html>";
            for (String key : verify.getAttrs().keySet()) {
                attrString = attrString + escapeHtml(key) + "=" + escapeHtml(verify.getAttrs().get(key)) + ",";
            }
            attrString = attrString + "</html>";
            ((DefaultTableModel) detailsTable.getModel()).addRow(new Object[]{Messages.bundle.getString("frmShowCert.messaggio.rla"), attrString});
        }

        /////////////////////////////////////////////////////
        //                 tab infoTree                    //
        /////////////////////////////////////////////////////
        JTree certTree = new JTree(treeModel);
        // 32-pixel rows leave room for the certificate icons that the renderer draws.
        certTree.setRowHeight(32);
        certTree.setCellRenderer(treeRenderer);
        // The selection and mouse listeners both receive this window, so they can act on its
        // fields.
        CertTreeSelectionListener certTreeListener = new CertTreeSelectionListener(this);
        certTree.addTreeSelectionListener(certTreeListener);
        CertTreeMouseListener certMouseListener = new CertTreeMouseListener(this);
        certTree.addMouseListener(certMouseListener);
        // Row 0 is the top node. With a root present and its node expanded, row 1 is the viewed
        // certificate.
        certTree.setSelectionRow(1);

        // Points the field at the displayed tree, so that issuerButtonActionPerformed expands and
        // collapses the visible one rather than the placeholder.
        this.certTree = certTree;
        treeScrollPane.setViewportView(certTree);
        // Repaints the frame, the tab pane and the summary panel after the labels and the viewport
        // have changed.
        repaint();
        tabbedPane.repaint();
        summaryPanel.repaint();
    }

    // Walks the subtree depth-first and handles the children before the node itself. On collapse,
    // descendants therefore close before their ancestors. On expand, JTree.expandPath also makes
    // each path viewable, so ancestors open too. A leaf has an empty child enumeration and only
    // its own path is handled.
    final void setPathExpanded(JTree certTree, TreePath certPath, boolean exp) {
        TreeNode node = (TreeNode) certPath.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                setPathExpanded(certTree, certPath.pathByAddingChild(n), exp);
            }
        }
        if (exp) {
            certTree.expandPath(certPath);
        } else {
            certTree.collapsePath(certPath);
        }
    }

    // Assumes a row is selected, since getSelectedRow returns -1 otherwise. Column 0 holds the row
    // name and column 1 the value. The name is matched against the same bundle strings the
    // constructor used when it added the rows.
    void detailsTableMouseClicked(MouseEvent evt) {
        String value = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 1).toString();
        String name = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 0).toString();
        // Default: the cell's own text, which may already be HTML built by the constructor.
        String text = value;
        // senza certificato di root resta il valore della riga
        if (name.equals(Messages.bundle.getString("frmShowCert.messaggio.rlda")) && verifier.getRoot() != null) {
            String html = "<html>";
            for (String key : verifier.getRoot().getAttrs().keySet()) {
                String attr = verifier.getRoot().getAttrs().get(key);
                html = html + "<p><b>" + escapeHtml(key) + "</b>=" + escapeHtml(attr) + "</p>";
            }
            text = html + "</html>";
        }
        // The subject row lists every attribute one per paragraph, as the issuer row does.
        if (name.equals(Messages.bundle.getString("frmShowCert.messaggio.rla"))) {
            String html = "<html>";
            for (String key : verifier.getAttrs().keySet()) {
                String attr = verifier.getAttrs().get(key);
                // The description OID is printed under its readable label. continue skips the
                // generic line, so it appears only once.
                if (key.equals("OID.2.5.4.13")) {
                    html = html + "<p><b>Description</b>=" + escapeHtml(attr) + "</p>";
                    continue;
                }
                html = html + "<p><b>" + escapeHtml(key) + "</b>=" + escapeHtml(attr) + "</p>";
            }
            text = html + "</html>";
        }
        detailLabel.setText(text);
        // Resizes the label from the label's height and the table's width, in that argument order.
        detailLabel.setSize(detailLabel.getHeight(), detailsTable.getWidth());
    }

    // Opens a second, independent viewer on the root certificate with expired set to true, so a
    // failed check there shows the KO icon. It then expands or collapses the whole tree from the
    // top node, using the frame's rootPaneCheckingEnabled flag as the direction.
    void issuerButtonActionPerformed(ActionEvent evt) {
        if (rootCert.equals(verifier.getRoot())) {
            CertificateViewer viewer = new CertificateViewer(verifier.getRoot(), true);
            viewer.setVisible(true);
            setPathExpanded(certTree, new TreePath((TreeNode) certTree.getModel().getRoot()), rootPaneCheckingEnabled);
        }
    }

    // Hides the frame without disposing it. The title-bar close action, set in initComponents,
    // disposes it instead.
    void closeButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    // Escapes the five HTML-special characters so certificate text cannot change the markup of the
    // labels. Null input yields "null". For example "A&B <x>" becomes "A&amp;B &lt;x&gt;".
    private static String escapeHtml(Object value) {
        // String.valueOf turns a null argument into the four characters "null".
        String s = String.valueOf(value);
        // The initial capacity is only a hint. Each escaped character adds up to five more, and
        // the builder grows as needed.
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // A file whose path does not end in ".cer" gets that suffix appended. The check is
    // case-sensitive, so "x.CER" becomes "x.CER.cer". A null choice from the file chooser shows
    // the not-exported message. Any exception is logged and reported in an error dialog, and
    // finally closes the stream if it was opened.
    void exportButtonActionPerformed(ActionEvent evt) {
        FileOutputStream stream = null;
        try {
            File file = FileChooserHelper.chooseSaveFile(this);
            if (file != null) {
                String path;
                if (file.getAbsolutePath().endsWith(".cer")) {
                    path = file.getAbsolutePath();
                } else {
                    path = file.getAbsolutePath() + ".cer";
                }
                // Opening the stream replaces any existing file at that path.
                stream = new FileOutputStream(path);
                // getEncoded returns the certificate in its DER encoding, which is written as-is.
                stream.write(verifier.getCert().getEncoded());
                JOptionPane.showMessageDialog(this, Messages.bundle.getString("frmShowCert.messaggio.okesp"),
                        Messages.bundle.getString("frmShowCert.att"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, Messages.bundle.getString("frmShowCert.messaggio.koesp"),
                        Messages.bundle.getString("frmShowCert.att"), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
            JOptionPane.showMessageDialog(this, Messages.bundle.getString("frmShowCert.messaggio.koesperr"),
                    Messages.bundle.getString("frmShowCert.err"), JOptionPane.ERROR_MESSAGE);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    PellaVelLogger.get().error(null, ex);
                }
            }
        }
    }

    // Builds every widget and layout with placeholder texts read from the language bundle. The
    // constructor overwrites most of them afterwards, so this method must run first.
    private void initComponents() {

        tabbedPane = new javax.swing.JTabbedPane();
        summaryPanel = new javax.swing.JPanel();
        validityLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        usageLabel = new javax.swing.JLabel();
        summaryLabel = new javax.swing.JLabel();
        tablePanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        detailsTable = new javax.swing.JTable();
        detailLabel = new javax.swing.JLabel();
        treePanel = new javax.swing.JPanel();
        issuerButton = new javax.swing.JButton();
        treeScrollPane = new javax.swing.JScrollPane();
        certTree = new javax.swing.JTree();
        warningPanel = new javax.swing.JPanel();
        warningLabel = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        exportButton = new javax.swing.JButton();
        separator = new javax.swing.JSeparator();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The bundle is loaded here by its own path and used for the placeholder texts. The
        // constructor reads its texts from Messages.bundle instead.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");
        setTitle(bundle.getString("frmShowCert.title"));

        validityLabel.setText(bundle.getString("frmShowCert.jLabel3.text")); // NOI18N

        statusLabel.setText(bundle.getString("frmShowCert.jLabel5.text")); // NOI18N

        // A JLabel paints its background only when opaque, so the setOpaque call below is what
        // makes the white background show.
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

        // Vertical order: status, summary, validity, usage. Status and validity keep a fixed
        // 28-pixel height, while summary and usage stretch with the window.
        GroupLayout summaryPanelLayout = new GroupLayout(summaryPanel);
        summaryPanel.setLayout(summaryPanelLayout);
        summaryPanelLayout.setHorizontalGroup(
                summaryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(summaryPanelLayout.createSequentialGroup().addContainerGap().addGroup(summaryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(usageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(summaryLabel).addComponent(validityLabel, GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE).addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
        summaryPanelLayout.setVerticalGroup(
                summaryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(summaryPanelLayout.createSequentialGroup().addContainerGap().addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE).addGap(10, 10, 10).addComponent(summaryLabel, GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(validityLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(usageLabel, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE).addGap(20, 20, 20)));

        tabbedPane.addTab(bundle.getString("frmShowCert.jPanel1.TabConstraints.tabTitle"), summaryPanel);

        tablePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Two equal rows: the table on top and the detail label below it.
        tablePanel.setLayout(new java.awt.GridLayout(2, 0));

        tableScrollPane.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Four placeholder rows. The constructor removes exactly these four, by index, before
        // adding the real rows.
        detailsTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {"a", null},
                    {"a", null},
                    {"a", null},
                    {null, null}
                },
                new String[]{
                    "Nome", "Valore"
                }) {

            // Both columns report String as their class.
            Class[] types = new Class[]{
                java.lang.String.class, java.lang.String.class
            };
            // Only the value column is editable.
            boolean[] canEdit = new boolean[]{
                false, true
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // Single selection keeps detailsTableMouseClicked reading one row.
        detailsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        detailsTable.addMouseListener(new DetailsTableMouseListener(this));
        tableScrollPane.setViewportView(detailsTable);

        tablePanel.add(tableScrollPane);

        detailLabel.setBackground(new java.awt.Color(255, 255, 255));
        detailLabel.setText(bundle.getString("frmShowCert.jLabel1.text")); // NOI18N
        detailLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        detailLabel.setAutoscrolls(true);
        detailLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        detailLabel.setOpaque(true);
        tablePanel.add(detailLabel);

        tabbedPane.addTab(bundle.getString("frmShowCert.jPanel2.TabConstraints.tabTitle"), tablePanel);

        issuerButton.setText(bundle.getString("frmShowCert.jButton3.text")); // NOI18N
        // The issuer button starts disabled.
        issuerButton.setEnabled(false);
        issuerButton.addActionListener(new IssuerButtonListener(this));

        // Placeholder tree. The constructor removes it and installs the tree built from the
        // certificate.
        treeScrollPane.setViewportView(certTree);

        warningPanel.setLayout(new java.awt.GridLayout(1, 0));

        warningLabel.setBackground(new java.awt.Color(255, 255, 255));
        warningLabel.setText(bundle.getString("frmShowCert.jLabel7.text")); // NOI18N
        warningLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        warningLabel.setAutoscrolls(true);
        warningLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        warningLabel.setOpaque(true);
        warningPanel.add(warningLabel);
        warningLabel.getAccessibleContext().setAccessibleName(bundle.getString("frmShowCert.jLabel7.AccessibleContext.accessibleName"));

        // The tree scroll pane is on top, the issuer button is pushed to the right below it, and
        // the warning panel is at the bottom. The scroll pane and the warning panel share any
        // extra height.
        GroupLayout treePanelLayout = new GroupLayout(treePanel);
        treePanel.setLayout(treePanelLayout);
        treePanelLayout.setHorizontalGroup(
                treePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(treePanelLayout.createSequentialGroup().addContainerGap().addGroup(treePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(treeScrollPane).addComponent(warningPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.TRAILING, treePanelLayout.createSequentialGroup().addGap(0, 308, Short.MAX_VALUE).addComponent(issuerButton, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        treePanelLayout.setVerticalGroup(
                treePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, treePanelLayout.createSequentialGroup().addContainerGap().addComponent(treeScrollPane, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(issuerButton).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(warningPanel, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE).addContainerGap()));

        tabbedPane.addTab(bundle.getString("frmShowCert.jPanel4.TabConstraints.tabTitle"), treePanel);

        closeButton.setText(bundle.getString("frmShowCert.jButton1.text")); // NOI18N
        closeButton.addActionListener(new CloseButtonListener(this));

        exportButton.setText(bundle.getString("frmShowCert.jButton2.text")); // NOI18N
        exportButton.addActionListener(new ExportButtonListener(this));

        // The tab pane is over a separator, with the export and close buttons right-aligned along
        // the bottom edge.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(exportButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)).addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 481, Short.MAX_VALUE).addComponent(separator)).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(11, 11, 11).addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(separator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(closeButton).addComponent(exportButton)).addContainerGap()));

        // A fixed starting size. Passing null to setLocationRelativeTo centres the window on the
        // screen.
        setSize(new java.awt.Dimension(509, 581));
        setLocationRelativeTo(null);
    }
    private javax.swing.JButton closeButton;
    private javax.swing.JButton exportButton;
    // Package-private, unlike most widgets, so other classes in this package can reach it.
    JButton issuerButton;
    JLabel detailLabel;
    private javax.swing.JLabel summaryLabel;
    private javax.swing.JLabel validityLabel;
    private javax.swing.JLabel usageLabel;
    private javax.swing.JLabel statusLabel;
    JLabel warningLabel;
    private javax.swing.JPanel summaryPanel;
    private javax.swing.JPanel tablePanel;
    private javax.swing.JPanel warningPanel;
    private javax.swing.JPanel treePanel;
    private javax.swing.JScrollPane treeScrollPane;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JSeparator separator;
    private javax.swing.JTabbedPane tabbedPane;
    JTable detailsTable;
    // Reassigned by the constructor to the tree that is actually displayed.
    JTree certTree;
    // End of variables declaration
}
