/*
 * Builds the first step of the signing form as label-and-field rows placed by absolute bounds, and
 * keeps the dependent controls consistent: changing the signature type or the envelope format
 * re-runs typeChanged, which enables, clears or forces the format, appearance and timestamp
 * options. Every edit of the PIN asks the enclosing SignatureFrame to set step 1 again. Hovering
 * over the certificate list shows the selected certificate's subject and validity in a borderless
 * window just below it. The certificate list starts empty here, and the fields are
 * package-visible.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.x509.X509Verify;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Step 1 of the sign screen: the certificate, the signature type and its options, the
 * destination and the PIN.
 */
public class SelectionPanel extends JPanel {

    /**
     * These strings are themselves the combo items, and typeChanged compares the selected item
     * against them, so changing one also changes what is shown.
     */
    public static final String TYPE_P7M = "P7M";
    public static final String TYPE_PDF = "PDF";
    public static final String TYPE_XML = "XML";
    public static final String FORMAT_P7M = ".P7M";
    public static final String FORMAT_TSD = ".TSD";

    ConfigParameter config;
    final JComboBox certificateCombo = new JComboBox();
    final JComboBox signatureTypeCombo = new JComboBox(new String[] {TYPE_P7M, TYPE_PDF, TYPE_XML});
    final JComboBox formatCombo = new JComboBox(new String[] {FORMAT_P7M, FORMAT_TSD});
    final JCheckBox appearanceCheckBox = new JCheckBox(Messages.bundle.getString("frmSignature.sel.appearance"));
    final JCheckBox optionCheckBox = new JCheckBox(Messages.bundle.getString("frmSignature.sel.timestamp"));
    final JTextField destinationField = new JTextField();
    final JPasswordField passwordField = new JPasswordField();
    /** Details of the certificate under the mouse; null until first shown. */
    Window popupWindow;

    public SelectionPanel() {
        setOpaque(false);
        // Null layout: every child is positioned by setBounds, mostly in a 390-pixel column
        // starting at x 30.
        setLayout(null);
        // addRow puts the label at y and its field 22 pixels lower, so rows at 10, 70 and 130 each
        // take 60 pixels.
        addRow(Messages.bundle.getString("frmSignature.sel.certificate"), certificateCombo, 10);
        addRow(Messages.bundle.getString("frmSignature.sel.type"), signatureTypeCombo, 70);
        addRow(Messages.bundle.getString("frmSignature.sel.format"), formatCombo, 130);
        add(appearanceCheckBox);
        appearanceCheckBox.setOpaque(false);
        appearanceCheckBox.setBounds(30, 185, 390, 22);
        add(optionCheckBox);
        optionCheckBox.setOpaque(false);
        optionCheckBox.setBounds(30, 210, 390, 22);
        addRow(Messages.bundle.getString("frmSignature.sel.destination"), destinationField, 240);
        // Narrows the destination field from addRow's 390 to 300 pixels, leaving room for the
        // Browse button at x 335 (30 + 300 + 5).
        destinationField.setBounds(30, 262, 300, 24);
        JButton browse = new JButton(Messages.bundle.getString("frmSignature.sel.browse"));
        add(browse);
        browse.setBounds(335, 262, 85, 24);
        addRow(Messages.bundle.getString("frmSignature.sel.pin"), passwordField, 300);

        // Both combos share one handler because the timestamp rule depends on the type and the
        // format together.
        signatureTypeCombo.addActionListener(e -> typeChanged());
        formatCombo.addActionListener(e -> typeChanged());
        browse.addActionListener(e -> chooseDestination());
        // Any change to the PIN text, whether an insert, a removal or an attribute change, calls
        // refreshStep.
        passwordField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                refreshStep();
            }

            public void removeUpdate(DocumentEvent e) {
                refreshStep();
            }

            public void changedUpdate(DocumentEvent e) {
                refreshStep();
            }
        });
        // Entering the certificate list shows the details window and leaving hides it; the same
        // window is reused for every hover.
        certificateCombo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                showDetails();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (popupWindow != null) {
                    popupWindow.setVisible(false);
                }
            }
        });
        // Runs once at the end, so the initial P7M and .P7M selection sets the states before the
        // panel is shown: format enabled, appearance disabled and cleared, timestamp enabled.
        typeChanged();
    }

    private void addRow(String label, javax.swing.JComponent field, int y) {
        JLabel l = new JLabel(label);
        add(l);
        l.setBounds(30, y, 390, 20);
        add(field);
        field.setBounds(30, y + 22, 390, 24);
    }

    /**
     * The format applies to P7M, the appearance to PDF; a .TSD envelope holds a timestamp, so
     * choosing it sets the timestamp option.
     */
    final void typeChanged() {
        boolean p7m = TYPE_P7M.equals(signatureTypeCombo.getSelectedItem());
        formatCombo.setEnabled(p7m);
        // Leaving PDF also unticks the appearance box, so a disabled choice never carries over to
        // another type.
        appearanceCheckBox.setEnabled(TYPE_PDF.equals(signatureTypeCombo.getSelectedItem()));
        if (!appearanceCheckBox.isEnabled()) {
            appearanceCheckBox.setSelected(false);
        }
        // Example: P7M with .TSD makes tsd true, so the timestamp box is ticked and locked;
        // switching back to .P7M or to PDF unlocks it but leaves it ticked.
        boolean tsd = p7m && FORMAT_TSD.equals(formatCombo.getSelectedItem());
        if (tsd) {
            optionCheckBox.setSelected(true);
        }
        optionCheckBox.setEnabled(!tsd);
    }

    private void refreshStep() {
        // Nothing happens when the panel has no SignatureFrame ancestor, or when that frame is not
        // on step 1.
        SignatureFrame frame = (SignatureFrame) SwingUtilities.getAncestorOfClass(SignatureFrame.class, this);
        if (frame != null && frame.step == 1) {
            frame.setStep(1);
        }
    }

    private void chooseDestination() {
        JFileChooser chooser = new JFileChooser(destinationField.getText());
        // Both files and folders can be chosen, so the destination may be a folder; the chooser
        // opens at the current text, and the absolute path of the choice replaces that text.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            destinationField.setText(f.getAbsolutePath());
        }
    }

    private void showDetails() {
        // The cast expects the list to hold X509Verify items; when nothing is selected, no window
        // is shown.
        X509Verify crt = (X509Verify) certificateCombo.getSelectedItem();
        if (crt == null) {
            return;
        }
        // The window is created on first use, owned by this panel's window, and its content is
        // replaced on every hover.
        if (popupWindow == null) {
            popupWindow = new JWindow(SwingUtilities.getWindowAncestor(this));
        }
        // Validity dates are shown day first, in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        JToolTip tip = new JToolTip();
        tip.setTipText("<html>" + crt.getCert().getSubjectX500Principal().getName() + "<br>"
                + Messages.bundle.getString("frmSignature.sel.validity") + " " + format.format(crt.getCert().getNotBefore())
                + " - " + format.format(crt.getCert().getNotAfter()) + "</html>");
        ((JWindow) popupWindow).getContentPane().removeAll();
        ((JWindow) popupWindow).getContentPane().add(tip);
        popupWindow.pack();
        // The window is placed in screen coordinates just under the combo's bottom edge;
        // getLocationOnScreen needs the combo to be showing, which a mouse-entered event implies.
        java.awt.Point p = certificateCombo.getLocationOnScreen();
        popupWindow.setLocation(p.x, p.y + certificateCombo.getHeight());
        popupWindow.setVisible(true);
    }
}
