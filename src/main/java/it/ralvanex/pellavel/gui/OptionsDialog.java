/*
 * Shows a modal, undecorated settings dialog that edits a ConfigParameter across five tabs: TSA,
 * rm, proxy, SOCKS and advanced. The constructor stores the config and the owner panel, then
 * initComponents builds every widget at fixed pixel bounds and copies the current values from the
 * config and from Settings into them. While the dialog is open, the domain and auto-proxy checkbox
 * handlers only switch which dependent fields are enabled. Only the save button writes back: it
 * copies every field into the config, switches the default locale, saves, resets the TSA status,
 * refreshes the owner and disposes the dialog. Cancel and close dispose the dialog without
 * touching the config.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.utils.ConfigParameter;

import java.awt.Frame;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Main config dialog
 *
 */
@SuppressWarnings({ "serial" })
public final class OptionsDialog extends javax.swing.JDialog {

    // Panel refreshed after a successful save. Its updateUI runs only when this is non-null, after
    // Messages.bundle has been reloaded.
    ToolBarPanel owner;
    // Values are read into the widgets once, in initComponents, and written back only by
    // saveButtonActionPerformed. Cancel and close leave it unchanged.
    it.ralvanex.ca.utils.ConfigParameter config;

    private JPanel advancedPanel;

    private JButton cancelButton;

    private JButton closeButton;

    private JButton saveButton;

    // The checkbox state is read only when saving, so a box's handler does not need to copy
    // anything into the config.
    JCheckBox atrCheckBox;
    JCheckBox autoProxyCheckBox;
    JCheckBox cnsCheckBox;
    JCheckBox domainCheckBox;
    JCheckBox preferPdfCadesCheckBox;
    JCheckBox sogeiCrlCheckBox;

    // After initComponents the list holds only the two language codes "it" and "en", in that
    // order.
    JComboBox languageComboBox;

    private JButton browseButton;
    private JLabel tsaUrlLabel;
    private JLabel headingLabel;
    private JLabel proxyAddressLabel;
    private JLabel proxyPortLabel;
    private JLabel proxyUserLabel;
    private JLabel proxyPasswordLabel;
    private JLabel proxyHeadingLabel;
    private JLabel socksHeadingLabel;
    private JLabel socksAddressLabel;
    private JLabel socksPortLabel;
    private JLabel socksUserLabel;
    private JLabel tsaUserLabel;
    private JLabel socksPasswordLabel;
    private JLabel titleLabel;

    // Enabled together with domainField, following domainCheckBox.
    JLabel domainLabel;
    private JLabel languageLabel;
    private JLabel tsaPasswordLabel;

    private JLabel tsaPolicyLabel;

    // TSA PANEL
    private JLabel tsaHeadingLabel;

    // RM PANEL
    private JLabel serverLabel;
    private JLabel server2Label;
    private JLabel userNameLabel;
    private JLabel p11Label;

    private JPanel contentPanel;
    private JTabbedPane tabbedPane;

    // PROXY PANEL
    private JPanel proxyPanel;

    private JPanel rmPanel;

    private JPanel socksPanel;

    // TSA PANEL
    private JPanel tsaPanel;

    // Each text field maps to one config getter when loading and one setter when saving. The
    // password fields are turned into Strings from their char arrays on save.
    JTextField p11Field;
    JPasswordField proxyPasswordField;
    JTextField proxyField;
    JTextField proxyPortField;
    JTextField domainField;
    JTextField serverField;
    JTextField server2Field;
    JTextField userNameField;
    JTextField socksProxyField;
    JPasswordField socksPasswordField;
    JTextField socksPortField;
    JTextField socksUserField;
    JPasswordField tsaPasswordField;
    JTextField tsaPolicyField;
    JTextField tsaUrlField;
    JTextField tsaUserField;
    JTextField proxyUserField;

    /**
     * Dialog constructor
     *
     * @param parent not used, the dialog has no owner frame
     * @param modal not used, the dialog is always modal
     * @param config configuration parameters shown and saved by the dialog
     * @param owner panel refreshed after saving, may be null
     */
    public OptionsDialog(java.awt.Frame parent, boolean modal, ConfigParameter config, ToolBarPanel owner) {
        // The config must already be in place when initComponents runs, because initComponents
        // reads it to fill the fields. A null config throws there.
        super((Frame) null, true);
        this.owner = owner;
        this.config = config;
        initComponents();
    }

    // Creates the widgets, sets their text from the resource bundle and places them at absolute
    // positions. Then it loads values from config and Settings, and installs the custom tab UI.
    // Each panel uses a null layout, so every position and size comes from its setBounds call, and
    // moving a widget means editing those numbers.
    private void initComponents() {
        // The background panel is the single child of the content pane. The tabs, buttons and
        // title all sit on it.
        contentPanel = new BackgroundPanel("/it/ralvanex/pellavel/gui/resource/opsioni_e_parametri.jpg", true);
        tabbedPane = new javax.swing.JTabbedPane();
        tsaPanel = new javax.swing.JPanel();
        tsaUrlField = new javax.swing.JTextField();
        tsaUrlLabel = new JLabel();
        tsaUserLabel = new JLabel();
        tsaUserField = new javax.swing.JTextField();
        tsaPasswordLabel = new JLabel();
        tsaPolicyLabel = new JLabel();
        tsaPolicyField = new javax.swing.JTextField();
        tsaHeadingLabel = new JLabel();
        tsaPasswordField = new javax.swing.JPasswordField();
        rmPanel = new javax.swing.JPanel();
        serverLabel = new JLabel();
        serverField = new javax.swing.JTextField();
        server2Label = new JLabel();
        server2Field = new javax.swing.JTextField();
        userNameLabel = new JLabel();
        userNameField = new javax.swing.JTextField();
        headingLabel = new JLabel();
        cnsCheckBox = new javax.swing.JCheckBox();
        domainLabel = new JLabel();
        domainField = new javax.swing.JTextField();
        domainCheckBox = new javax.swing.JCheckBox();
        proxyPanel = new javax.swing.JPanel();
        proxyAddressLabel = new JLabel();
        proxyField = new javax.swing.JTextField();
        proxyPortLabel = new JLabel();
        proxyPortField = new javax.swing.JTextField();
        proxyUserLabel = new JLabel();
        proxyUserField = new javax.swing.JTextField();
        proxyPasswordLabel = new JLabel();
        proxyHeadingLabel = new JLabel();
        proxyPasswordField = new javax.swing.JPasswordField();
        autoProxyCheckBox = new javax.swing.JCheckBox();
        socksPanel = new javax.swing.JPanel();
        socksHeadingLabel = new JLabel();
        socksAddressLabel = new JLabel();
        socksPortLabel = new JLabel();
        socksUserLabel = new JLabel();
        socksPasswordLabel = new JLabel();
        socksUserField = new javax.swing.JTextField();
        socksPortField = new javax.swing.JTextField();
        socksProxyField = new javax.swing.JTextField();
        socksPasswordField = new javax.swing.JPasswordField();
        advancedPanel = new javax.swing.JPanel();
        p11Label = new JLabel();
        p11Field = new javax.swing.JTextField();
        atrCheckBox = new javax.swing.JCheckBox();
        browseButton = new javax.swing.JButton();
        preferPdfCadesCheckBox = new javax.swing.JCheckBox();
        sogeiCrlCheckBox = new javax.swing.JCheckBox();
        languageLabel = new JLabel();
        languageComboBox = new javax.swing.JComboBox();
        saveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        titleLabel = new JLabel();

        // With no title bar, this mostly takes effect when the window is closed by the platform,
        // for example by a keyboard shortcut.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // getBundle without a locale resolves against the default locale at construction time. The
        // dialog's own texts therefore stay in the language that was active when it opened, even
        // after a new language is picked in the combo.
        ResourceBundle bundle = ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");
        setTitle(bundle.getString("frmOpzioni.title")); // NOI18N
        setAlwaysOnTop(true);
        // Without decorations there is no title bar. The closeButton is then the only
        // window control, and the dialog cannot be dragged.
        setUndecorated(true);
        setResizable(false);
        // A null layout on the content pane means contentPanel is placed only by its setBounds
        // call further down.
        getContentPane().setLayout(null);

        contentPanel.setLayout(null);

        // Style 1 is Font.BOLD, so these fonts are bold 11 point Tahoma.
        tabbedPane.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N

        tsaPanel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        tsaPanel.setOpaque(false);
        tsaPanel.setLayout(null);

        // The preferred size has no effect under the null layout. The setBounds call decides the
        // real size, here 280 by 21.
        tsaUrlField.setPreferredSize(new java.awt.Dimension(6, 21));
        tsaPanel.add(tsaUrlField);
        // The TSA rows are 27 pixels apart, at y 53, 80, 107 and 134. Each label sits 3 pixels
        // lower than its field, for example 53 + 3 = 56, which centres a 14 pixel label on a 21
        // pixel field.
        tsaUrlField.setBounds(122, 53, 280, 21);

        tsaUrlLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        tsaUrlLabel.setText(bundle.getString("frmOpzioni.jLabel1.text")); // NOI18N
        tsaPanel.add(tsaUrlLabel);
        tsaUrlLabel.setBounds(10, 56, 104, 14);

        tsaUserLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        tsaUserLabel.setText(bundle.getString("frmOpzioni.jLabel2.text")); // NOI18N
        tsaPanel.add(tsaUserLabel);
        tsaUserLabel.setBounds(10, 83, 104, 14);

        tsaUserField.setPreferredSize(new java.awt.Dimension(6, 21));
        tsaPanel.add(tsaUserField);
        tsaUserField.setBounds(122, 80, 280, 21);

        tsaPasswordLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        tsaPasswordLabel.setText(bundle.getString("frmOpzioni.jLabel3.text")); // NOI18N
        tsaPanel.add(tsaPasswordLabel);
        tsaPasswordLabel.setBounds(10, 110, 104, 14);

        tsaPolicyLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        tsaPolicyLabel.setText(bundle.getString("frmOpzioni.jLabel4.text")); // NOI18N
        tsaPanel.add(tsaPolicyLabel);
        tsaPolicyLabel.setBounds(10, 137, 104, 14);

        tsaPolicyField.setPreferredSize(new java.awt.Dimension(6, 21));
        tsaPanel.add(tsaPolicyField);
        tsaPolicyField.setBounds(122, 134, 280, 21);

        tsaHeadingLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        tsaHeadingLabel.setText(bundle.getString("frmOpzioni.jLabel5.text")); // NOI18N
        tsaPanel.add(tsaHeadingLabel);
        tsaHeadingLabel.setBounds(100, 10, 210, 14);

        tsaPasswordField.setPreferredSize(new java.awt.Dimension(6, 21));
        tsaPanel.add(tsaPasswordField);
        tsaPasswordField.setBounds(122, 107, 280, 21);

        // Tabs are added in this order, giving indices 0 to 4: TSA, rm, proxy, SOCKS, advanced.
        tabbedPane.addTab(bundle.getString("frmOpzioni.tsaPanel.TabConstraints.tabTitle"), tsaPanel); // NOI18N

        rmPanel.setOpaque(false);
        rmPanel.setLayout(null);

        serverLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        serverLabel.setText(bundle.getString("frmOpzioni.jLabel6.text")); // NOI18N
        rmPanel.add(serverLabel);
        serverLabel.setBounds(10, 50, 150, 14);

        // An action event fires when Enter is pressed in the field. The handler does nothing, and
        // the text is read only on save.
        serverField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serverFieldActionPerformed(evt);
            }
        });
        rmPanel.add(serverField);
        serverField.setBounds(170, 50, 230, 20);

        server2Label.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        server2Label.setText(bundle.getString("frmOpzioni.jLabel7.text")); // NOI18N
        rmPanel.add(server2Label);
        server2Label.setBounds(10, 75, 160, 14);

        rmPanel.add(server2Field);
        server2Field.setBounds(170, 75, 230, 20);

        userNameLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        userNameLabel.setText(bundle.getString("frmOpzioni.jLabel8.text")); // NOI18N
        rmPanel.add(userNameLabel);
        userNameLabel.setBounds(10, 100, 150, 14);

        rmPanel.add(userNameField);
        userNameField.setBounds(170, 100, 230, 20);

        headingLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        headingLabel.setText(bundle.getString("frmOpzioni.jLabel10.text")); // NOI18N
        rmPanel.add(headingLabel);
        headingLabel.setBounds(130, 10, 140, 14);

        cnsCheckBox.setText(bundle.getString("frmOpzioni.chkCNS.text")); // NOI18N
        cnsCheckBox.setToolTipText(bundle.getString("frmOpzioni.chkCNS.toolTipText")); // NOI18N
        cnsCheckBox.setOpaque(false);
        cnsCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cnsCheckBoxActionPerformed(evt);
            }
        });
        rmPanel.add(cnsCheckBox);
        cnsCheckBox.setBounds(170, 170, 140, 23);

        domainLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        domainLabel.setText(bundle.getString("frmOpzioni.jLabel22.text")); // NOI18N
        // The domain label and field start disabled. The load logic below enables them only when a
        // custom domain is stored, and domainCheckBoxActionPerformed switches them afterwards.
        domainLabel.setEnabled(false);
        rmPanel.add(domainLabel);
        domainLabel.setBounds(10, 145, 150, 14);

        domainField.setEnabled(false);
        rmPanel.add(domainField);
        domainField.setBounds(170, 145, 230, 20);

        domainCheckBox.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        domainCheckBox.setText(bundle.getString("frmOpzioni.chkDominio.text")); // NOI18N
        domainCheckBox.setToolTipText(bundle.getString("frmOpzioni.chkDominio.toolTipText")); // NOI18N
        domainCheckBox.setOpaque(false);
        domainCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                domainCheckBoxActionPerformed(evt);
            }
        });
        rmPanel.add(domainCheckBox);
        // The domain checkbox row, at y 120, sits directly above the domain label and field row at
        // y 145.
        domainCheckBox.setBounds(10, 120, 390, 23);

        tabbedPane.addTab(bundle.getString("frmOpzioni.rmPanel.TabConstraints.tabTitle"), rmPanel); // NOI18N

        proxyPanel.setOpaque(false);
        proxyPanel.setLayout(null);

        proxyAddressLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        proxyAddressLabel.setText(bundle.getString("frmOpzioni.jLabel11.text")); // NOI18N
        proxyPanel.add(proxyAddressLabel);
        proxyAddressLabel.setBounds(10, 56, 120, 14);

        // The proxy rows are 26 pixels apart, at y 53, 79, 105 and 131, with labels 3 pixels
        // lower. The SOCKS tab uses the same grid.
        proxyPanel.add(proxyField);
        proxyField.setBounds(146, 53, 256, 20);

        proxyPortLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        proxyPortLabel.setText(bundle.getString("frmOpzioni.jLabel12.text")); // NOI18N
        proxyPanel.add(proxyPortLabel);
        proxyPortLabel.setBounds(10, 82, 120, 14);

        proxyPanel.add(proxyPortField);
        proxyPortField.setBounds(146, 79, 256, 20);

        proxyUserLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        proxyUserLabel.setText(bundle.getString("frmOpzioni.jLabel13.text")); // NOI18N
        proxyPanel.add(proxyUserLabel);
        proxyUserLabel.setBounds(10, 108, 120, 14);

        proxyPanel.add(proxyUserField);
        proxyUserField.setBounds(146, 105, 256, 20);

        proxyPasswordLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        proxyPasswordLabel.setText(bundle.getString("frmOpzioni.jLabel14.text")); // NOI18N
        proxyPanel.add(proxyPasswordLabel);
        proxyPasswordLabel.setBounds(10, 134, 120, 14);

        proxyHeadingLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        proxyHeadingLabel.setText(bundle.getString("frmOpzioni.jLabel15.text")); // NOI18N
        proxyPanel.add(proxyHeadingLabel);
        proxyHeadingLabel.setBounds(83, 11, 220, 14);

        proxyPanel.add(proxyPasswordField);
        proxyPasswordField.setBounds(146, 131, 256, 20);

        // The white background is not painted because the box is set non-opaque on the next lines.
        autoProxyCheckBox.setBackground(new java.awt.Color(255, 255, 255));
        autoProxyCheckBox.setText(bundle.getString("frmOpzioni.chkAutoProxy.text")); // NOI18N
        autoProxyCheckBox.setOpaque(false);
        autoProxyCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoProxyCheckBoxActionPerformed(evt);
            }
        });
        proxyPanel.add(autoProxyCheckBox);
        autoProxyCheckBox.setBounds(150, 160, 250, 23);

        tabbedPane.addTab(bundle.getString("frmOpzioni.proxyPanel.TabConstraints.tabTitle"), proxyPanel);

        socksPanel.setOpaque(false);
        socksPanel.setLayout(null);

        socksHeadingLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        socksHeadingLabel.setText(bundle.getString("frmOpzioni.jLabel16.text")); // NOI18N
        socksPanel.add(socksHeadingLabel);
        socksHeadingLabel.setBounds(50, 10, 310, 14);

        socksAddressLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        socksAddressLabel.setText(bundle.getString("frmOpzioni.jLabel17.text")); // NOI18N
        socksPanel.add(socksAddressLabel);
        socksAddressLabel.setBounds(10, 56, 130, 14);

        socksPortLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        socksPortLabel.setText(bundle.getString("frmOpzioni.jLabel18.text")); // NOI18N
        socksPanel.add(socksPortLabel);
        socksPortLabel.setBounds(10, 82, 130, 14);

        socksUserLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        socksUserLabel.setText(bundle.getString("frmOpzioni.jLabel19.text")); // NOI18N
        socksPanel.add(socksUserLabel);
        socksUserLabel.setBounds(10, 108, 130, 14);

        socksPasswordLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        socksPasswordLabel.setText(bundle.getString("frmOpzioni.jLabel20.text")); // NOI18N
        socksPanel.add(socksPasswordLabel);
        socksPasswordLabel.setBounds(10, 134, 130, 14);

        // The SOCKS fields are added out of row order. Their on-screen position comes only from
        // the y in setBounds: 53 for the address, 79 for the port, 105 for the user and 131 for
        // the password.
        socksPanel.add(socksUserField);
        socksUserField.setBounds(146, 105, 256, 20);

        socksPanel.add(socksPortField);
        socksPortField.setBounds(146, 79, 256, 20);

        socksPanel.add(socksProxyField);
        socksProxyField.setBounds(146, 53, 256, 20);

        socksPanel.add(socksPasswordField);
        socksPasswordField.setBounds(146, 131, 256, 20);

        tabbedPane.addTab(bundle.getString("frmOpzioni.socksPanel.TabConstraints.tabTitle"), socksPanel);

        advancedPanel.setOpaque(false);
        advancedPanel.setLayout(null);

        p11Label.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        p11Label.setText(bundle.getString("frmOpzioni.jLabel9.text")); // NOI18N
        advancedPanel.add(p11Label);
        p11Label.setBounds(30, 20, 100, 20);

        advancedPanel.add(p11Field);
        p11Field.setBounds(130, 20, 230, 20);

        atrCheckBox.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        atrCheckBox.setText(bundle.getString("frmOpzioni.chkATR.text")); // NOI18N
        atrCheckBox.setOpaque(false);
        atrCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                atrCheckBoxActionPerformed(evt);
            }
        });
        advancedPanel.add(atrCheckBox);
        atrCheckBox.setBounds(30, 50, 170, 23);

        browseButton.setText(bundle.getString("frmOpzioni.jButton1.text")); // NOI18N
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        advancedPanel.add(browseButton);
        // The button starts where p11Field ends, 130 + 230 = 360, so the two touch on the same
        // row.
        browseButton.setBounds(360, 20, 40, 23);

        preferPdfCadesCheckBox.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        preferPdfCadesCheckBox.setText(bundle.getString("frmOpzioni.chkPreferPdfCades.text")); // NOI18N
        preferPdfCadesCheckBox.setOpaque(false);
        preferPdfCadesCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                preferPdfCadesCheckBoxActionPerformed(evt);
            }
        });
        advancedPanel.add(preferPdfCadesCheckBox);
        preferPdfCadesCheckBox.setBounds(30, 80, 290, 23);

        // This box has no listener. Its visibility and initial state come from the CRL section
        // below, and its state is read only on save.
        sogeiCrlCheckBox.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        sogeiCrlCheckBox.setText(bundle.getString("frmOpzioni.chkSogeiCrl.text")); // NOI18N
        sogeiCrlCheckBox.setOpaque(false);
        advancedPanel.add(sogeiCrlCheckBox);
        sogeiCrlCheckBox.setBounds(30, 110, 280, 23);

        languageLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        languageLabel.setText(bundle.getString("frmOpzioni.jLabel23.text")); // NOI18N
        advancedPanel.add(languageLabel);
        languageLabel.setBounds(30, 140, 160, 14);

        // These are placeholder entries, replaced by the language list further on, before the dialog is
        // shown.
        languageComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        languageComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                languageComboBoxActionPerformed(evt);
            }
        });
        advancedPanel.add(languageComboBox);
        languageComboBox.setBounds(30, 160, 200, 20);

        tabbedPane.addTab(bundle.getString("frmOpzioni.avanzate.TabConstraints.tabTitle"), advancedPanel); // NOI18N

        contentPanel.add(tabbedPane);
        // The tabs span y 40 to 270, which leaves the strip below for the buttons at y 280.
        tabbedPane.setBounds(10, 40, 420, 230);
        tabbedPane.getAccessibleContext().setAccessibleName(bundle.getString("frmOpzioni.jTabbedPane1.AccessibleContext.accessibleName")); // NOI18N

        saveButton.setLabel(bundle.getString("frmOpzioni.bntSalva.label")); // NOI18N
        saveButton.setPreferredSize(new java.awt.Dimension(69, 24));
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        contentPanel.add(saveButton);
        // Save occupies x 360 to 429 and cancel x 280 to 349, leaving an 11 pixel gap between
        // them.
        saveButton.setBounds(360, 280, 69, 24);

        cancelButton.setLabel(bundle.getString("frmOpzioni.bntAnnulla.label")); // NOI18N
        cancelButton.setPreferredSize(new java.awt.Dimension(69, 24));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        contentPanel.add(cancelButton);
        cancelButton.setBounds(280, 280, 69, 24);

        // getResource returns null if the image is not on the classpath, and the ImageIcon
        // constructor then throws.
        closeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/chiudi_finestra.png")));
        closeButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusPainted(false);
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        contentPanel.add(closeButton);
        // The close button covers x 415 to 435, at the top right inside the 437 pixel wide window.
        closeButton.setBounds(415, 0, 20, 20);

        titleLabel.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        titleLabel.setText(bundle.getString("frmOpzioni.jLabel21.text")); // NOI18N
        contentPanel.add(titleLabel);
        titleLabel.setBounds(10, 10, 370, 20);

        getContentPane().add(contentPanel);
        contentPanel.setBounds(0, 0, 440, 310);

        // The size is set before setLocationRelativeTo(null), so the centring on screen uses the
        // final window size.
        setSize(new java.awt.Dimension(437, 311));
        setLocationRelativeTo(null);

        // This replaces the placeholder model set above. The list order decides the fallback
        // selection described below.
        Vector lang = new Vector();
        // getLanguage gives the two-letter codes, so the list is "it" then "en".
        lang.add(Locale.ITALY.getLanguage());
        lang.add(Locale.ENGLISH.getLanguage());
        languageComboBox.setModel(new javax.swing.DefaultComboBoxModel(lang));
        // JComboBox ignores a non-editable selection that is not in the list, and a null one
        // would clear it. An unknown or null language therefore leaves the model's first entry,
        // "it", selected, and saving then stores "it".
        if (config.getLang() != null) {
            languageComboBox.setSelectedItem(config.getLang());
        }
        // A null getter result clears the field, because setText on a text component treats null
        // as deleting the old text.
        tsaUrlField.setText(config.getTSAUrl());
        tsaUserField.setText(config.getTSAUser());
        tsaPasswordField.setText(config.getTSAPassword());
        tsaPolicyField.setText(config.getTSAPolicy());
        serverField.setText(config.getServerAS());
        server2Field.setText(config.getServerAS2());
        userNameField.setText(config.getUserNameAS());
        // A null, empty or default-domain value counts as no custom domain. For example, a stored
        // value equal to Settings' defaultDomain leaves the box unchecked and the field empty.
        // Saving then writes the default domain back.
        if (config.getUserDomainAS() == null || config.getUserDomainAS().equals("")
                || config.getUserDomainAS().equals(Settings.getInstance().defaultDomain)) {
            domainCheckBox.setSelected(false);
            domainField.setText("");
            domainField.setEnabled(false);
        } else {
            domainCheckBox.setSelected(true);
            domainField.setText(config.getUserDomainAS());
            domainField.setEnabled(true);
            domainLabel.setEnabled(true);
        }
        proxyUserField.setText(config.getUserProxy());
        proxyField.setText(config.getProxy());
        proxyPortField.setText(config.getProxyPort());
        proxyPasswordField.setText(config.getPasswordProxy());
        socksProxyField.setText(config.getSocksProxy());
        socksUserField.setText(config.getSocksUserProxy());
        socksPortField.setText(config.getSocksProxyPort());
        socksPasswordField.setText(config.getSocksPasswordProxy());
        // The key goes into the global UIManager defaults before setUI installs the custom UI. It
        // also stays set for any tabbed pane UI created afterwards in the application that reads
        // it.
        UIManager.put("TabbedPane.contentOpaque", Boolean.valueOf(false));
        tabbedPane.setUI(new OptionsTabbedPaneUI(this));

        // ADVANCED PANEL
        p11Field.setText(config.getP11override());
        // These flags are the strings "S" or "F". Any other stored value, including "F", leaves
        // the box unchecked. saveButtonActionPerformed always writes back "S" or "F". A null getter result
        // throws here, because equals is called on it.
        atrCheckBox.setSelected(config.getIgnoreatr().equals("S"));
        cnsCheckBox.setSelected(config.getASUseCNS().equals("S"));
        preferPdfCadesCheckBox.setSelected(config.getPreferpdfcades().equals("S"));
        // The same Settings singleton supplies the default domain above and the server override
        // and CRL flag below.
        Settings settings = Settings.getInstance();
        // SERVER AS OVERRIDE
        if (settings.serverOverride != null && !settings.serverOverride.equals("")) {
            serverField.setEnabled(false);
            server2Field.setEnabled(false);
        }
        //CRL SECTION
        if (settings.crlEnabled.equals("true")) {
            sogeiCrlCheckBox.setVisible(true);
            // A non-empty stored CRL proxy host counts as on. The stored port is not checked.
            if (config.getCrlProxy() != null && !config.getCrlProxy().equals("")) {
                sogeiCrlCheckBox.setSelected(true);
            } else {
                sogeiCrlCheckBox.setSelected(false);
            }
        } else {
            sogeiCrlCheckBox.setVisible(false);
            sogeiCrlCheckBox.setSelected(false);
        }
        // Auto discovery disables all four manual proxy fields. Their loaded values are still
        // saved unchanged.
        if (this.config.isAutomaticProxyDiscovery()) {
            autoProxyCheckBox.setSelected(true);
            proxyField.setEnabled(false);
            proxyPortField.setEnabled(false);
            proxyPasswordField.setEnabled(false);
            proxyUserField.setEnabled(false);
        } else {
            proxyField.setEnabled(true);
            proxyPortField.setEnabled(true);
            proxyPasswordField.setEnabled(true);
            proxyUserField.setEnabled(true);
        }
    }

    private void serverFieldActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void cnsCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    // The domain label and field are enabled together with the box. The initial state is set
    // from the stored domain.
    private void domainCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the enabled state changes. The field keeps its text, and save ignores that text
        // while the box is unchecked.
        if (domainCheckBox.isSelected()) {
            domainField.setEnabled(true);
            domainLabel.setEnabled(true);
        } else {
            domainField.setEnabled(false);
            domainLabel.setEnabled(false);
        }
    }

    // This mirrors the initial state set in initComponents. The manual proxy fields are editable only while
    // auto discovery is off.
    private void autoProxyCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Disabling does not clear the fields, so turning auto discovery off again shows the
        // previous manual values.
        if (autoProxyCheckBox.isSelected()) {
            proxyField.setEnabled(false);
            proxyPortField.setEnabled(false);
            proxyPasswordField.setEnabled(false);
            proxyUserField.setEnabled(false);
        } else {
            proxyField.setEnabled(true);
            proxyPortField.setEnabled(true);
            proxyPasswordField.setEnabled(true);
            proxyUserField.setEnabled(true);
        }
    }

    private void atrCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // A null result, such as a cancelled selection, leaves the current path unchanged. The
        // prompt comes from Messages.bundle, not the dialog's local bundle.
        File file = FileSelector.selectFile(this, Messages.bundle.getString("frmOpzioni.pk11sel"));
        if (file != null) {
            // The absolute path is stored, so a relative choice never reaches the config.
            p11Field.setText(file.getAbsolutePath());
        }
    }

    private void preferPdfCadesCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void languageComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    // Copies every field into config, then saves it in one call. The order matters at the end: the
    // default locale must be set before the bundle reload, and save runs before the TSA status is
    // reset and the owner is refreshed.
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        config.setTSAUrl(tsaUrlField.getText());
        config.setTSAUser(tsaUserField.getText());
        // getPassword returns a char array, which is turned into a String for the setter.
        config.setTSAPassword(new String(tsaPasswordField.getPassword()));
        config.setTSAPolicy(tsaPolicyField.getText());
        config.setServerAS(serverField.getText());
        config.setServerAS2(server2Field.getText());
        config.setUserNameAS(userNameField.getText());
        // An unchecked box or an empty field both store the default domain, never an empty string.
        // This matches the load logic in initComponents, which treats the default domain as "no custom
        // domain". Saving and reopening then shows the box unchecked again.
        if (domainCheckBox.isSelected() && !domainField.getText().equals("")) {
            config.setUserDomainAS(domainField.getText());
        } else {
            config.setUserDomainAS(Settings.getInstance().defaultDomain);
        }
        config.setUserProxy(proxyUserField.getText());
        config.setProxy(proxyField.getText());
        config.setProxyPort(proxyPortField.getText());
        config.setPasswordProxy(new String(proxyPasswordField.getPassword()));
        config.setSocksProxy(socksProxyField.getText());
        config.setSocksProxyPort(socksPortField.getText());
        config.setSocksUserProxy(socksUserField.getText());
        config.setSocksPasswordProxy(new String(socksPasswordField.getPassword()));
        // Only this field is trimmed. The other text fields are stored exactly as typed, including
        // surrounding spaces.
        config.setP11override(p11Field.getText().trim());
        // Each of these three flags is written as "S" when checked and "F" otherwise, the only
        // values the load code treats as meaningful.
        config.setIgnoreatr(atrCheckBox.isSelected() ? "S" : "F");
        config.setASUseCNS(cnsCheckBox.isSelected() ? "S" : "F");
        config.setPreferpdfcades(preferPdfCadesCheckBox.isSelected() ? "S" : "F");
        // Auto discovery is stored as a boolean, unlike the "S"/"F" flags above. The manual proxy
        // fields are still saved alongside it.
        config.setAutomaticProxyDiscovery(autoProxyCheckBox.isSelected());
        // Checking the box stores a fixed host and port 80. Unchecking clears both to empty
        // strings, which the load test in initComponents reads as off.
        if (sogeiCrlCheckBox.isSelected()) {
            config.setCrlProxy("crlgw.sogei.it");
            config.setCrlProxyPort("80");
        } else {
            config.setCrlProxy("");
            config.setCrlProxyPort("");
        }
        // The default locale is changed before the bundle is reloaded below, because getBundle
        // without a locale argument resolves against the default. If this line moved after the
        // reload, the toolbar would keep the previous language until the next restart. The default
        // locale is changed even when owner is null.
        Locale.setDefault(ConfigParameter.fromString(languageComboBox.getSelectedItem().toString()));
        // The selected item is never null here, because the model always has its two codes and one
        // of them is selected, the first by default. The same string is stored that was used for
        // the locale above.
        config.setLang(languageComboBox.getSelectedItem().toString());
        // Every setter above runs before this call.
        config.save();
        // the next timestamp goes to the TSA address just saved
        TSAUtil.clearStatus();
        if (owner != null) {
            // reload the messages for the newly selected language
            Messages.bundle = ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");
            // Runs only after Messages.bundle has been reloaded in the new default locale, so the
            // toolbar redraws with the new texts.
            owner.updateUI();
        }
        // The dialog is hidden and then disposed, so a new OptionsDialog must be built to edit the
        // settings again.
        setVisible(false);
        dispose();
    }

    // Nothing is written to config, so all edits made in the dialog are discarded, including a
    // language change.
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    // Behaves exactly like cancel. This button is the only window control, because the dialog has
    // no title bar.
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }

}
