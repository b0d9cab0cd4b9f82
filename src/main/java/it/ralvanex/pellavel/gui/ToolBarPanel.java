/*
 * Builds the application's toolbar as a Swing panel with fixed positions over a background image.
 * Each icon button is wired to a listener object in this package. Chosen or dropped files go to
 * the dialogs for signing, verifying, timestamping and encrypting, and to the VerifyDialog that
 * the decrypt paths open. Files reach the shared helper methods by two paths: the ActionPerformed
 * handlers pick files through AppUtils, while drop flattens a dropped list into files plus a
 * common parent directory. The five drop-enabled buttons are told apart only by their component
 * names, which come from the Messages bundle and are compared in dragOver, dragExit and drop. The
 * config and store fields are handed to the dialogs opened from here.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

/**
 * The panel registers itself as the DropTargetListener of five buttons, so the drag callbacks
 * below serve all of them and must work out which button fired from the event source.
 */
public class ToolBarPanel extends javax.swing.JPanel implements DropTargetListener {

    private javax.swing.JButton cardButton;
    private javax.swing.JLabel cardLabel;
    javax.swing.JButton closeButton;
    private java.awt.image.BufferedImage background;

    private javax.swing.JLabel decryptLabel;
    private javax.swing.JButton decryptButton;
    private javax.swing.JButton encryptButton;
    private javax.swing.JLabel encryptLabel;
    private javax.swing.JButton infoButton;
    private javax.swing.JLabel optionsHintLabel;
    private javax.swing.JButton optionsButton;
    private javax.swing.JLabel optionsLabel;

    private javax.swing.JLabel cardHintLabel;
    javax.swing.JButton alwaysOnTopButton;
    private javax.swing.JButton signButton;
    private javax.swing.JLabel signLabel;
    private javax.swing.JButton timestampButton;

    javax.swing.JButton minimizeButton;
    private javax.swing.JLabel timestampLabel;
    private javax.swing.JButton verifyButton;
    private javax.swing.JLabel verifyLabel;
    /**
     * Passed to the dialogs this panel opens. This class never assigns it, so it holds whatever
     * the rest of the package sets, or null.
     */
    ConfigParameter config;
    /** Shown in the application runtime only. */
    javax.swing.JComponent firstRuntimeControl;
    /**
     * Set in the constructor to the same object as optionsLabel, just as firstRuntimeControl is
     * set to optionsButton.
     */
    javax.swing.JComponent secondRuntimeControl;

    /**
     * Created in the constructor. If EpcStore creation throws, the error is logged and the field
     * stays null, and that null is what every signing, verifying and encrypting dialog then
     * receives.
     */
    EpcStore store = null;

    /**
     * Calls super first so the normal panel painting happens, then draws the background at the
     * top-left corner at its natural size; the image is not scaled to the panel.
     */
    @Override
    public void paintComponent(Graphics grphcs) {
        super.paintComponent(grphcs);
        grphcs.drawImage(this.background, 0, 0, null);
    }

    /**
     * Creates the toolbar panel.
     */
    public ToolBarPanel() {
        // Asks for an X.509 CertificateFactory without keeping it. A CertificateException is
        // logged and construction carries on.
        try {
            CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            PellaVelLogger.get().error(null, e);
        }
        
        // A non-opaque panel lets the parent show through wherever the background image does not
        // cover.
        setOpaque(false);
        try {

            // Picks the background in three steps. A non-empty backgroundPath naming an existing
            // file wins. Otherwise the Windows check picks the bundled PNG, and any other platform
            // gets the bundled JPG. An empty path leaves defaultPath null, so the file check is
            // skipped.
            File defaultPath = null;
            if (Settings.getInstance().backgroundPath.equals("")) {
            } else {
                defaultPath = new File(Settings.getInstance().backgroundPath);
            }
            if (defaultPath != null && defaultPath.exists()) {
                // The path is read again from Settings here instead of reusing defaultPath, so
                // both reads must give the same string.
                this.background = ImageIO.read(new FileInputStream(Settings.getInstance().backgroundPath));
            } else if (AppUtils.isWindows(JOptionPane.getRootFrame())) {
                this.background = ImageIO.read(getClass().getResourceAsStream("/it/ralvanex/pellavel/gui/resource/sfondo.png"));
            } else {
                PellaVelLogger.get().info("Sfondo Opaco");
                this.background = ImageIO.read(getClass().getResourceAsStream("/it/ralvanex/pellavel/gui/resource/sfondo_linux_mac.jpg"));
            }
        } catch (IOException ex) {
            // an unreadable background image leaves the panel without background
        }

        // Every button and label is created before any of them is set up, because
        // firstRuntimeControl and secondRuntimeControl alias two of them just below.
        decryptButton = new javax.swing.JButton();
        signButton = new javax.swing.JButton();
        verifyButton = new javax.swing.JButton();
        timestampButton = new javax.swing.JButton();
        optionsButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        cardButton = new javax.swing.JButton();
        encryptButton = new javax.swing.JButton();
        infoButton = new javax.swing.JButton();
        minimizeButton = new javax.swing.JButton();
        alwaysOnTopButton = new javax.swing.JButton();
        verifyLabel = new javax.swing.JLabel();
        timestampLabel = new javax.swing.JLabel();
        optionsLabel = new javax.swing.JLabel();
        optionsHintLabel = new javax.swing.JLabel();
        cardLabel = new javax.swing.JLabel();
        cardHintLabel = new javax.swing.JLabel();
        encryptLabel = new javax.swing.JLabel();
        decryptLabel = new javax.swing.JLabel();
        signLabel = new javax.swing.JLabel();
        firstRuntimeControl = optionsButton;
        secondRuntimeControl = optionsLabel;

        setOpaque(false);
        // With a null layout nothing is placed automatically: every component added below needs
        // its own setBounds, or it stays at zero size and is not shown.
        setLayout(null);

        decryptButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/decifra_standard.png"))); // NOI18N
        decryptButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        decryptButton.setBorderPainted(false);
        decryptButton.setContentAreaFilled(false);
        decryptButton.setFocusPainted(false);
        // The maximum, minimum and preferred sizes are not used by the null layout; the setBounds
        // call after add decides the shown size of 78 by 83.
        decryptButton.setMaximumSize(new java.awt.Dimension(72, 93));
        decryptButton.setMinimumSize(new java.awt.Dimension(72, 93));
        decryptButton.setPreferredSize(new java.awt.Dimension(78, 83));
        decryptButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/decifra_rollover.png"))); // NOI18N
        // The action handling lives in a separate listener class that gets this panel, so the
        // handler methods below are package-private for it to reach.
        decryptButton.addActionListener(new it.ralvanex.pellavel.gui.DecryptListener(this));
        add(decryptButton);
        // The large buttons sit in one row at y 90. Their x positions are 80, 160, 240, 310, 390,
        // 470 and 550, mostly 80 pixels apart, so a 78-wide button leaves a 2-pixel gap. Between
        // timestamp at 240 and options at 310 the buttons overlap by 8 pixels.
        decryptButton.setBounds(550, 90, 78, 83);

        signButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/firma_standard.png"))); // NOI18N
        signButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        signButton.setBorderPainted(false);
        signButton.setContentAreaFilled(false);
        signButton.setFocusPainted(false);
        signButton.setMaximumSize(new java.awt.Dimension(72, 93));
        signButton.setMinimumSize(new java.awt.Dimension(72, 93));
        signButton.setPreferredSize(new java.awt.Dimension(78, 83));
        signButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/firma_rollover.png"))); // NOI18N
        signButton.addActionListener(new it.ralvanex.pellavel.gui.SignListener(this));
        add(signButton);
        signButton.setBounds(80, 90, 78, 83);

        verifyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/verifica_standard.png"))); // NOI18N
        verifyButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        verifyButton.setBorderPainted(false);
        verifyButton.setContentAreaFilled(false);
        verifyButton.setFocusPainted(false);
        verifyButton.setMaximumSize(new java.awt.Dimension(72, 93));
        verifyButton.setMinimumSize(new java.awt.Dimension(72, 93));
        verifyButton.setPreferredSize(new java.awt.Dimension(78, 83));
        verifyButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/verifica_rollover.png"))); // NOI18N
        verifyButton.addActionListener(new it.ralvanex.pellavel.gui.VerifyListener(this));
        add(verifyButton);
        verifyButton.setBounds(160, 90, 78, 83);

        timestampButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/timestamp_standard.png"))); // NOI18N
        timestampButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        timestampButton.setBorderPainted(false);
        timestampButton.setContentAreaFilled(false);
        timestampButton.setFocusPainted(false);
        timestampButton.setMaximumSize(new java.awt.Dimension(72, 93));
        timestampButton.setMinimumSize(new java.awt.Dimension(72, 93));
        timestampButton.setPreferredSize(new java.awt.Dimension(78, 83));
        timestampButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/timestamp_rollover.png"))); // NOI18N
        timestampButton.addActionListener(new it.ralvanex.pellavel.gui.TimestampListener(this));
        add(timestampButton);
        timestampButton.setBounds(240, 90, 78, 83);

        optionsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/opzioni_standard.png"))); // NOI18N
        optionsButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        optionsButton.setBorderPainted(false);
        optionsButton.setContentAreaFilled(false);
        optionsButton.setFocusPainted(false);
        optionsButton.setMaximumSize(new java.awt.Dimension(72, 93));
        optionsButton.setMinimumSize(new java.awt.Dimension(72, 93));
        optionsButton.setPreferredSize(new java.awt.Dimension(78, 83));
        optionsButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/opzioni_rollover.png"))); // NOI18N
        optionsButton.addActionListener(new it.ralvanex.pellavel.gui.OptionsListener(this));
        add(optionsButton);
        optionsButton.setBounds(310, 90, 78, 83);

        // The small window buttons share the row at y 60 in 20-by-20 cells: info at 630, minimize
        // at 650, always-on-top at 670 and close at 690.
        closeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/chiudi.png"))); // NOI18N
        closeButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusPainted(false);
        closeButton.addActionListener(new it.ralvanex.pellavel.gui.CloseListener(this));
        add(closeButton);
        closeButton.setBounds(690, 60, 20, 20);

        cardButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/gestionecarta_standard.png"))); // NOI18N
        cardButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        cardButton.setBorderPainted(false);
        cardButton.setContentAreaFilled(false);
        cardButton.setFocusPainted(false);
        cardButton.setMaximumSize(new java.awt.Dimension(72, 93));
        cardButton.setMinimumSize(new java.awt.Dimension(72, 93));
        cardButton.setPreferredSize(new java.awt.Dimension(78, 83));
        cardButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/gestionecarta_rollover.png"))); // NOI18N
        cardButton.addActionListener(new it.ralvanex.pellavel.gui.CardListener(this));
        add(cardButton);
        cardButton.setBounds(390, 90, 78, 83);

        encryptButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/cifra_standard.png"))); // NOI18N
        encryptButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        encryptButton.setBorderPainted(false);
        encryptButton.setContentAreaFilled(false);
        encryptButton.setFocusPainted(false);
        encryptButton.setMaximumSize(new java.awt.Dimension(72, 93));
        encryptButton.setMinimumSize(new java.awt.Dimension(72, 93));
        encryptButton.setPreferredSize(new java.awt.Dimension(78, 83));
        encryptButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/cifra_rollover.png"))); // NOI18N
        encryptButton.addActionListener(new it.ralvanex.pellavel.gui.EncryptListener(this));
        add(encryptButton);
        encryptButton.setBounds(470, 90, 78, 83);

        infoButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/info_ico.png"))); // NOI18N
        infoButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        infoButton.setBorderPainted(false);
        infoButton.setContentAreaFilled(false);
        infoButton.setFocusPainted(false);
        infoButton.addActionListener(new it.ralvanex.pellavel.gui.InfoListener(this));
        add(infoButton);
        infoButton.setBounds(630, 60, 20, 20);

        minimizeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/riduci_ad_icona.png"))); // NOI18N
        minimizeButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        minimizeButton.setBorderPainted(false);
        minimizeButton.setContentAreaFilled(false);
        minimizeButton.setFocusPainted(false);
        minimizeButton.addActionListener(new it.ralvanex.pellavel.gui.MinimizeListener(this));
        add(minimizeButton);
        minimizeButton.setBounds(650, 60, 20, 20);

        // The starting icon must match the frame's starting always-on-top state, because
        // alwaysOnTopButtonActionPerformed only swaps the icon when it toggles.
        alwaysOnTopButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/NON_in_primo_piano.png"))); // NOI18N
        alwaysOnTopButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        alwaysOnTopButton.setBorderPainted(false);
        alwaysOnTopButton.setContentAreaFilled(false);
        alwaysOnTopButton.setFocusPainted(false);
        alwaysOnTopButton.addActionListener(new it.ralvanex.pellavel.gui.AlwaysOnTopListener(this));
        add(alwaysOnTopButton);
        alwaysOnTopButton.setBounds(670, 60, 20, 20);

        // Labels take their text from the PellaVel bundle for the default locale. They are added
        // after the buttons at coordinates that overlap them, so each text sits over its button's
        // icon.
        ResourceBundle b = ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");
        verifyLabel.setText(b.getString("PannelloBarra.jLabel2.text")); // NOI18N
        add(verifyLabel);
        // The label bounds here set the layout; updateUI repeats only some of them.
        verifyLabel.setBounds(180, 90, 40, 10);

        timestampLabel.setText(b.getString("PannelloBarra.jLabel3.text")); // NOI18N
        add(timestampLabel);
        timestampLabel.setBounds(250, 90, 60, 14);

        optionsLabel.setText(b.getString("PannelloBarra.jLabel4.text")); // NOI18N
        add(optionsLabel);
        optionsLabel.setBounds(320, 90, 70, 10);

        optionsHintLabel.setText(b.getString("PannelloBarra.jLabel5.text")); // NOI18N
        add(optionsHintLabel);
        optionsHintLabel.setBounds(320, 100, 60, 10);

        cardLabel.setText(b.getString("PannelloBarra.jLabel6.text")); // NOI18N
        add(cardLabel);
        cardLabel.setBounds(410, 90, 50, 10);

        cardHintLabel.setText(b.getString("PannelloBarra.jLabel7.text")); // NOI18N
        add(cardHintLabel);
        cardHintLabel.setBounds(420, 100, 30, 10);

        encryptLabel.setText(b.getString("PannelloBarra.jLabel8.text")); // NOI18N
        add(encryptLabel);
        encryptLabel.setBounds(490, 90, 50, 10);

        decryptLabel.setText(b.getString("PannelloBarra.jLabel9.text")); // NOI18N
        add(decryptLabel);
        decryptLabel.setBounds(570, 90, 40, 10);

        signLabel.setText(b.getString("PannelloBarra.jLabel10.text")); // NOI18N
        add(signLabel);
        signLabel.setBounds(100, 90, 60, 10);


        // An alpha of 0 makes these button backgrounds fully transparent, so the panel background
        // shows behind the icons.
        signButton.setBackground(new Color(255, 255, 255, 0));
        verifyButton.setBackground(new Color(255, 255, 255, 0));
        decryptButton.setBackground(new Color(255, 255, 255, 0));
        timestampButton.setBackground(new Color(255, 255, 255, 0));
        optionsButton.setBackground(new Color(255, 255, 255, 0));

        // EpcStore is built after the widgets so a failure here still leaves a complete toolbar;
        // only the store is missing.
        try {
            this.store = new EpcStore();
        } catch (Exception e) {
            PellaVelLogger.get().error(null, e);
        }
        // Each DropTarget is tied to its button and calls back into this panel. The name set right
        // after it is the only key the drag handlers use to pick the icon set and the action, so
        // the five bundle strings bt1 to bt5 must differ. If two were equal, the first matching
        // branch would take both buttons.
        new DropTarget(signButton, this);
        signButton.setName(Messages.bundle.getString("PannelloBarra.bt1"));

        new DropTarget(verifyButton, this);
        verifyButton.setName(Messages.bundle.getString("PannelloBarra.bt2"));

        new DropTarget(timestampButton, this);
        timestampButton.setName(Messages.bundle.getString("PannelloBarra.bt3"));

        new DropTarget(encryptButton, this);
        encryptButton.setName(Messages.bundle.getString("PannelloBarra.bt4"));

        new DropTarget(decryptButton, this);
        decryptButton.setName(Messages.bundle.getString("PannelloBarra.bt5"));
        // Only the exact string "false" turns the card controls off. Any other value, including
        // "False" or an empty string, leaves the button and its two labels enabled.
        if (Settings.getInstance().cardEnabled.equals("false")) {
            cardHintLabel.setEnabled(false);
            cardLabel.setEnabled(false);
            cardButton.setEnabled(false);
        } else {
            cardHintLabel.setEnabled(true);
            cardLabel.setEnabled(true);
            cardButton.setEnabled(true);
        }
    }

 
    /**
     * Sets the label texts again from the bundle so a later look-and-feel update picks up the
     * current default locale. Only the verify, timestamp and card labels get their bounds again;
     * the other labels keep the bounds the constructor gave them.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        // called by the superclass constructor before the labels exist
        if(verifyLabel==null){
            return;
        }
        // The bundle is looked up again on each call rather than cached, so a change of the
        // default locale between calls is reflected.
        ResourceBundle b = ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");
        verifyLabel.setText(b.getString("PannelloBarra.jLabel2.text")); // NOI18N
        add(verifyLabel);
        verifyLabel.setBounds(180, 90, 40, 10);
        timestampLabel.setText(b.getString("PannelloBarra.jLabel3.text")); // NOI18N
        add(timestampLabel);
        timestampLabel.setBounds(250, 90, 60, 14);
        optionsLabel.setText(b.getString("PannelloBarra.jLabel4.text")); // NOI18N
        add(optionsLabel);

        optionsHintLabel.setText(b.getString("PannelloBarra.jLabel5.text")); // NOI18N
        add(optionsHintLabel);

        cardLabel.setText(b.getString("PannelloBarra.jLabel6.text")); // NOI18N
        add(cardLabel);
        cardLabel.setBounds(410, 90, 50, 10);
        cardHintLabel.setText(b.getString("PannelloBarra.jLabel7.text")); // NOI18N
        add(cardHintLabel);
        cardHintLabel.setBounds(420, 100, 30, 10);
        encryptLabel.setText(b.getString("PannelloBarra.jLabel8.text")); // NOI18N
        add(encryptLabel);
        decryptLabel.setText(b.getString("PannelloBarra.jLabel9.text")); // NOI18N
        add(decryptLabel);
        signLabel.setText(b.getString("PannelloBarra.jLabel10.text")); // NOI18N
        signLabel.setMaximumSize(new java.awt.Dimension(40, 40));
        add(signLabel);
    }

    /**
     * Entering needs no action; the highlight icon is set on each dragOver call instead.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
    }

    /**
     * Shows the drag-and-drop icon of whichever button the drag is over. The source is the
     * DropTarget made in the constructor, and its component name picks the icon, for example the
     * bt1 name selects firma_drag&drop.png. A name matching none of the five leaves the icon
     * unchanged. The icon is set again on every dragOver event while the pointer stays over the
     * button.
     */
    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt1"))) {
            ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/firma_drag&drop.png")));
        } else {
            if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt2"))) {
                ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/verifica_drag&drop.png")));
            } else {
                if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt3"))) {
                    ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/timestamp_drag&drop.png")));
                } else {
                    if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt4"))) {
                        ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/cifra_drag&drop.png")));
                    } else {
                        if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt5"))) {
                            ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/decifra_drag&drop.png")));
                        }
                    }
                }
            }
        }
    }

    /**
     * A change of drop action does not alter the icon or the accepted actions.
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * Restores the standard icon for the button the drag left, using the same name matching as
     * dragOver, so the pairs of branches must stay in step.
     */
    @Override
    public void dragExit(DropTargetEvent dte) {
        if (((DropTarget) dte.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt1"))) {
            ((javax.swing.JButton) ((DropTarget) dte.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/firma_standard.png")));
        } else {
            if (((DropTarget) dte.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt2"))) {
                ((javax.swing.JButton) ((DropTarget) dte.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/verifica_standard.png")));
            } else {
                if (((DropTarget) dte.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt3"))) {
                    ((javax.swing.JButton) ((DropTarget) dte.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/timestamp_standard.png")));
                } else {
                    if (((DropTarget) dte.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt4"))) {
                        ((javax.swing.JButton) ((DropTarget) dte.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/cifra_standard.png")));
                    } else {
                        if (((DropTarget) dte.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt5"))) {
                            ((javax.swing.JButton) ((DropTarget) dte.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/decifra_standard.png")));
                        }
                    }
                }

            }
        }

    }

    /**
     * Routes verification by count: one file opens a SingleSignDialog with a SignCallback bound to
     * this panel, more than one opens a BatchSignDialog, and an empty array opens nothing.
     */
    public final void processFiles(File[] files, File dialogDirectory) {
        if (files.length == 1) {
            SingleSignDialog verifyDialog = new SingleSignDialog(new SignCallback(this), files[0], config, this.store);
            verifyDialog.setVisible(true);
        } else {
            if (files.length > 1) {
                BatchSignDialog batchSignDialog = new BatchSignDialog(files, config, this.store);
                batchSignDialog.setVisible(true);
            }
        }
    }

    /**
     * option 0 signs, 1 cosigns and 2 countersigns signer. A failure while building the frame is
     * shown to the user as a warning instead of being thrown.
     */
    public final void signFiles(File[] files, int option, Signer signer, File dialogDirectory) {
        try {
            SignatureFrame signatura = new SignatureFrame(files, config, this.store, option, signer, dialogDirectory);
            signatura.setVisible(true);
        } catch (Exception e) {
            // The exception message becomes the dialog text with an empty title; a null message
            // gives an empty warning.
            JOptionPane.showMessageDialog(this, e.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Failures while building the encrypt dialog are shown as a warning, as in signFiles, rather
     * than thrown to the caller.
     */
    final void encryptFiles(File[] files, File dialogDirectory) {
        try {
            EncryptDialog encryptFile = new EncryptDialog(files, config, this.store, dialogDirectory);
            encryptFile.setVisible(true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Opens one VerifyDialog over all the given files. Both the decrypt button handler and a drop
     * on the decrypt button land here.
     */
    public final void timestampFiles(File[] files, File dialogDirectory) {
        VerifyDialog verifyDialog = new VerifyDialog(files, config, dialogDirectory);
        verifyDialog.setVisible(true);
    }

    /**
     * Handles a single file only; callers with many files pass just the first one.
     */
    public final void timestampFile(File file, File dialogDirectory) {
        TimestampDialog timestampDialog = new TimestampDialog(file, config);
        timestampDialog.setVisible(true);
    }

    /**
     * Flattens a directory tree into a list of its regular files. Each child file is added in
     * listing order, and each subdirectory's files are spliced in at the subdirectory's place.
     * Empty directories add nothing. A non-directory argument returns null, so callers pass only
     * directories.
     */
    private File[] listFilesRecursively(File file) {
        File[] filesResult = null;
        ArrayList<File> fileChildren = new ArrayList<File>();
        if (file.isDirectory()) {
            file.listFiles();
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    fileChildren.add(child);
                }
                // A child that is neither a file nor a directory, such as one removed meanwhile,
                // fails both tests and is skipped.
                if (child.isDirectory()) {
                    File[] otherFiles = listFilesRecursively(child);
                    for (int n = 0; n < otherFiles.length; n++) {
                        fileChildren.add(otherFiles[n]);
                    }
                }
            }
            // toArray fills the presized array in place, so the returned array has exactly as many
            // entries as the list.
            filesResult = new File[fileChildren.size()];
            filesResult = fileChildren.toArray(filesResult);
        }
        return filesResult;
    }

    /**
     * Expands a mixed selection into plain files. For example, dropping report.pdf and a folder
     * holding a.txt and sub/b.txt gives report.pdf, a.txt and b.txt, with folder contents in
     * listing order. Entries that are neither files nor directories are dropped. The result is
     * never null, but it may be empty.
     */
    private File[] collectFiles(File[] files1) {
        ArrayList<File> filesList = new ArrayList<File>();

        for (int n = 0; n < files1.length; n++) {
            if (files1[n].isFile()) {
                filesList.add(files1[n]);
            }
            if (files1[n].isDirectory()) {
                File[] otherFiles = listFilesRecursively(files1[n]);
                for (int o = 0; o < otherFiles.length; o++) {
                    filesList.add(otherFiles[o]);
                }
            }
        }

        File[] filesResult = new File[filesList.size()];
        filesResult = filesList.toArray(filesResult);
        return filesResult;
    }

    /**
     * Finds the deepest directory that contains the parents of all the files, for use as the
     * dialogs' starting directory. It returns null for zero or one file, and also when a canonical
     * path cannot be resolved, since the IOException is logged and parentDir is left unset.
     */
    static File commonParentDirectory(File[] files) {
        File parentDir = null;
        if (files.length > 1) {

            try {
                // The first file's parent is the starting guess. Each later parent that differs
                // makes the guess walk up until the parent's canonical path starts with it.
                File commonDir = files[0].getParentFile();
                for (int n = 0; n < files.length; n++) {
                    File parent = files[n].getParentFile();

                    if (!commonDir.equals(parent)) {
                        File ancestor = commonDir;
                        do {
                            // Worked example: with commonDir /a/b and parent /a/c, the /a/b check
                            // fails, then the walk moves up to /a, which /a/c starts with, so
                            // commonDir becomes /a. The match is a plain string-prefix test on
                            // canonical paths.
                            if (parent.getCanonicalPath().startsWith(ancestor.getCanonicalPath())) {
                                commonDir = ancestor;
                                break;
                            }
                        } while ((ancestor = ancestor.getParentFile()) != null);

                    }
                }
                // Only stored once every file has been checked, so a failure part way through
                // returns null instead of a partial result.
                parentDir = commonDir;
            } catch (IOException ex) {
                Logger.getLogger(ToolBarPanel.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return parentDir;
    }

    /**
     * Handles a drop on any of the five buttons. It accepts only file lists, flattens them with
     * collectFiles, works out their common directory, resets the button icon and then runs the
     * action that the button's name selects.
     */
    @Override
    public void drop(DropTargetDropEvent dtde) {
        // Writes the target button's name to standard output as a trace of which action was hit.
        System.out.println("Azione:" + ((DropTarget) dtde.getSource()).getComponent().getName());

        dtde.getDropAction();

        Transferable transferable = dtde.getTransferable();

        // Anything other than a Java file list, such as plain text, is rejected in the else branch
        // below without touching the icons.
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            System.out.println("DataFlavor.javaFileListFlavor :Supportato");
            try {
                // The drop has to be accepted with the offered action before getTransferData is
                // called; the drag source then learns the outcome through dropComplete.
                dtde.acceptDrop(dtde.getDropAction());

                // javaFileListFlavor data is a java.util.List of File objects, which is why the
                // raw list can be copied into a File array below.
                List droppedFiles = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                // the files are taken: the drag source is told before any dialog opens
                dtde.dropComplete(true);
                File[] files = collectFiles((File[]) droppedFiles.toArray(new File[droppedFiles.size()]));
                // For a single dropped file this is null, and the dialogs receive a null
                // directory.
                File dialogDirectory = commonParentDirectory(files);
                if (files != null) {

                    // Each branch puts the standard icon back before opening its dialog, since the
                    // drag-over icon would otherwise stay in place after the drop.
                    if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt1"))) {
                        ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/firma_standard.png")));
                        // Option 0 with no Signer requests a plain signature, the same as the sign
                        // button.
                        signFiles(files, 0, null, dialogDirectory);
                        return;
                    } else {
                        if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt2"))) {
                            ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/verifica_standard.png")));
                            processFiles(files, dialogDirectory);
                        } else {
                            if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt3"))) {
                                ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/timestamp_standard.png")));
                                // A drop on the timestamp button stamps only the first collected
                                // file. An empty result makes files[0] throw, and that exception
                                // is caught and logged below.
                                timestampFile(files[0], dialogDirectory);
                            } else {
                                if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt4"))) {
                                    ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/cifra_standard.png")));
                                    // encryptFiles shows its own warnings, so an encryption
                                    // failure does not reach the catch below.
                                    encryptFiles(files, dialogDirectory);
                                } else {
                                    if (((DropTarget) dtde.getSource()).getComponent().getName().equals(Messages.bundle.getString("PannelloBarra.bt5"))) {
                                        ((javax.swing.JButton) ((DropTarget) dtde.getSource()).getComponent()).setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/decifra_standard.png")));
                                        // A drop on the decrypt button opens the VerifyDialog
                                        // through timestampFiles, the same dialog the decrypt
                                        // button handler opens.
                                        timestampFiles(files, dialogDirectory);
                                    }
                                }
                            }
                        }

                    }

                }

            } catch (Exception e) {
                // Any failure in the transfer, the file walk or the opening of a dialog is logged;
                // because dropComplete(true) has already run, the drag source still sees a
                // completed drop.
                PellaVelLogger.get().error(null, e);
            }
        } else {
            System.out.println("DataFlavor.javaFileListFlavor :Non Supportato");
            // Unsupported data is refused, so the drag source sees the drop as failed.
            dtde.rejectDrop();
        }

    }

    /**
     * The decrypt chooser is AppUtils.chooseFilesToDecrypt with false as its second argument; a
     * null or empty choice does nothing. Chosen files go to the same VerifyDialog path as a drop
     * on the decrypt button.
     */
    void decryptButtonActionPerformed(ActionEvent evt) {
        File[] files = AppUtils.chooseFilesToDecrypt(this, false, Messages.bundle.getString("PannelloBarra.open4"));
        if (files != null && files.length > 0) {
            try {
                timestampFiles(files, commonParentDirectory(files));
            } catch (Exception e) {
                // errors opening the dialog are ignored
            }
        }
    }

    /**
     * Passes true as the chooser's second argument, as the encrypt handler does, unlike the
     * timestamp handler, and then signs with option 0 and no Signer, as a drop on the sign button
     * does.
     */
    void signButtonActionPerformed(ActionEvent evt) {
        File[] files = AppUtils.chooseFiles(this, true, Messages.bundle.getString("PannelloBarra.open1"));
        if (files != null && files.length > 0) {
            try {
                signFiles(files, 0, null, commonParentDirectory(files));
            } catch (Exception e) {
                // errors opening the dialog are ignored
            }
        }
    }

    /**
     * Verification of chosen files follows the same one-or-many rule in processFiles as a drop on
     * the verify button.
     */
    void verifyButtonActionPerformed(ActionEvent evt) {
        File[] files = AppUtils.chooseFilesToVerify(this, Messages.bundle.getString("PannelloBarra.open2"));
        if (files != null && files.length > 0) {
            try {
                processFiles(files, commonParentDirectory(files));
            } catch (Exception e) {
                // errors opening the dialog are ignored
            }
        }
    }

    /**
     * Only the first chosen file is timestamped, and no starting directory is passed.
     */
    void timestampButtonActionPerformed(ActionEvent evt) {
        File[] files = AppUtils.chooseFiles(this, false, Messages.bundle.getString("PannelloBarra.open3"));
        if (files != null && files.length > 0) {
            try {
                timestampFile(files[0], null);
            } catch (Exception e) {
                // errors opening the dialog are ignored
            }
        }
    }

    /**
     * The options dialog gets null as owner, the shared config, and this panel.
     */
    void optionsButtonActionPerformed(ActionEvent evt) {
        OptionsDialog optionsDialog = new OptionsDialog(null, true, config, this);
        optionsDialog.setVisible(true);
    }

    /**
     * Exiting goes through the static PellaVelMainForm.exitApplication, so it does not depend on
     * where the panel sits in the window tree.
     */
    void closeButtonActionPerformed(ActionEvent evt) {
        getParent().getParent().getParent().getParent();
        PellaVelMainForm.exitApplication();
    }

    /**
     * The dialog is owned by the frame that holds this panel and is created with true as its modal
     * flag. A modal setVisible(true) blocks until the dialog closes, so dispose runs only
     * afterwards and frees its resources.
     */
    void cardButtonActionPerformed(ActionEvent evt) {
        CardManagementDialog cardDialog = new CardManagementDialog(JOptionPane.getFrameForComponent(this), true, config);
        cardDialog.setVisible(true);
        cardDialog.dispose();
    }

    /**
     * Encryption of chosen files goes through the same encryptFiles path as a drop on the encrypt
     * button.
     */
    void encryptButtonActionPerformed(ActionEvent evt) {
        File[] files = AppUtils.chooseFiles(this, true, Messages.bundle.getString("PannelloBarra.open5"));
        if (files != null && files.length > 0) {
            try {
                encryptFiles(files, commonParentDirectory(files));
            } catch (Exception e) {
                // errors opening the dialog are ignored
            }
        }
    }

    /**
     * Shows a new InfoDialog on each click.
     */
    void infoButtonActionPerformed(ActionEvent evt) {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setVisible(true);
    }

    /**
     * Iconifies the main window instead of hiding or disposing it.
     */
    void minimizeButtonActionPerformed(ActionEvent evt) {
        // Four getParent steps reach the frame when the panel is added directly to a JFrame's
        // content pane: content pane, layered pane, root pane, then the frame. Moving the panel
        // into any other container would make this cast fail.
        PellaVelMainForm mainForm = (PellaVelMainForm) getParent().getParent().getParent().getParent();
        mainForm.setState(Frame.ICONIFIED);
    }

    /**
     * Toggles the frame's always-on-top flag and swaps the icon to match the new state, using the
     * same four-step parent lookup as minimize.
     */
    void alwaysOnTopButtonActionPerformed(ActionEvent evt) {
        PellaVelMainForm mainForm = (PellaVelMainForm) getParent().getParent().getParent().getParent();
        // Returning early keeps the two branches apart; without it, the code below would switch
        // the flag straight back on.
        if (mainForm.isAlwaysOnTop()) {
            mainForm.setAlwaysOnTop(false);
            alwaysOnTopButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/NON_in_primo_piano.png")));
            return;
        }
        mainForm.setAlwaysOnTop(true);
        alwaysOnTopButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/poni_in_primo_piano.png")));
    }
}
