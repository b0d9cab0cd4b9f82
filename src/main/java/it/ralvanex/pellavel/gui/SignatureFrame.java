/*
 * Runs a borderless multi-step Swing window that signs a set of files. The constructor first
 * checks the remote signing account: through a CNS session or a plain password, with a retry loop.
 * It stores the outcome in the shared config, then starts a Launcher that is given a StartListener
 * on this frame. setStep shows one of four panels stacked at the same bounds and sets the
 * navigation buttons to match. The next button validates the destination and certificate on step
 * 1; on step 2 it builds a SignatureTask with format, appearance, paired input/output files and
 * PIN, then starts it with the progress panel listening. The mouse handlers let the user drag the
 * undecorated window.
 */
package it.ralvanex.pellavel.gui;

import pellavel.pdf.ArubaPDFApparence;
import pellavel.pdf.PDFViewer;

import it.ralvanex.ca.provider.remotesign.ASUtils;
import it.ralvanex.ca.provider.remotesign.CNSSession;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SignatureFrame extends JFrame implements MouseListener, MouseMotionListener {

    /**
     * Current wizard step, 0 until setStep is first called; the next and back handlers act only on
     * 1 and 2.
     */
    int step = 0; //Step correnti della fase di firma di piu file
    /**
     * Files to sign; step 2 pairs only the entries that are regular files with outputs, and the
     * PDF appearance lookup reads only the first entry.
     */
    File[] files = null;
    ConfigParameter config;
    EpcStore store = null;
    KeyStore keyStore = null;
    /**
     * 0 makes each output name derive from its input through DestinationResolver; 1 and 2 use the
     * destination field text as is; the value is also handed to the task as cadesMode.
     */
    int destinationMode;
    Signer signer;
    int startMode = 1;
    Launcher task = null;
    File outputDir;
    JButton backButton;
    JButton closeButton;
    private JButton closeIconButton;
    JButton nextButton;
    ProgressPanel progressPanel;
    SelectionPanel selectionPanel;
    ConfirmPanel confirmPanel;
    DonePanel donePanel;
    private JLabel titleLabel;
    private JPanel contentPanel;
    /**
     * Pointer position in screen coordinates at the last mouse press; mouseDragged measures the
     * drag from it.
     */
    private Point pressPoint;
    /**
     * Frame location at the last mouse press; mouseDragged adds the pointer offset to it.
     */
    private Point windowOrigin;

    /**
     * Shows a modal error dialog, then hides and disposes the frame; step 2 uses it when building
     * an output name fails.
     */
    public final void showErrorAndClose(String msg) {
        JOptionPane.showMessageDialog(this, msg, Messages.bundle.getString("frmSignature.err"), JOptionPane.ERROR_MESSAGE);
        setVisible(false);
        dispose();
    }

    /**
     * Probes writability by creating a fixed-name file in the directory and deleting it again. It
     * returns false for a non-directory, when a file of that name already exists (createNewFile
     * returns false), or on an IOException, which is logged.
     */
    private static boolean canWriteDirectory(File dir) {
        if (dir.isDirectory()) {
            try {
                File tmp = new File(dir.getAbsolutePath() + File.separator + "Dummy_test_filedjsjfkdskk.fff");
                boolean result = tmp.createNewFile();
                tmp.delete();
                return result;

            } catch (IOException ex) {
                Logger.getLogger(SignatureFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;

    }

    /**
     * Requires a non-null config, which it changes: the password and CNS session are cleared first
     * so no earlier login carries over. If the user cancels the password dialog, this throws an
     * exception and no launcher is started.
     */
    public SignatureFrame(File[] files, ConfigParameter config, EpcStore store, int destinationMode, Signer signer, File outputDir) throws Exception {
        //Ininzializzo le componenti grafiche

        this.outputDir = outputDir;
        this.files = files;
        this.destinationMode = destinationMode;
        this.signer = signer;
        this.config = config;
        this.config.setPasswordAS("");
        this.config.setCnssession(null);
        this.store = store;
        initComponents();

        // selectionPanel is only created inside initComponents, so the config can be handed to it
        // only after that call.
        this.selectionPanel.config = this.config;
        setIconImage(new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/icon.png")).getImage());
        // The frame listens to its own mouse events because, being undecorated, it has no title
        // bar to drag.
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        try {
            ImageIO.read(getClass().getResourceAsStream("/it/ralvanex/pellavel/gui/resource/sfondo.png"));
        } catch (IOException ex) {
        }
        // With no account user name set, authentication is skipped entirely and the constructor
        // goes straight to starting the launcher.
        if (this.config.getUserNameAS() == null || this.config.getUserNameAS().equals("")) {
        } else {

            if (this.config.getASUseCNS().equals("S")) {
                //CNS
                PasswordDialog ps = new PasswordDialog(JOptionPane.getFrameForComponent(this), true, this.config);
                ps.setVisible(true);
                String password = ps.password;
                CNSSession cs = CMSUtils.createCNSSession(this.config.getUserNameAS(), this.config.getUserDomainAS(), password);
                int result = cs.getError_code();
                // An error code of -4 on the first attempt shows one message and skips the retry
                // loop; nothing is stored and the launcher still starts.
                if (result != -4) {
                    // The loop re-prompts until a sentinel comes back or the session reports 0.
                    // Codes -1 and -2 show a message and ask again. Codes -4, 1 and 4 show a
                    // message and stop. Any other non-zero code asks again silently; for example,
                    // a wrong PIN gives -1, the PIN message, the dialog again and a new session.
                    while (password.equals("-1") == false && password.equals("-2") == false && result != 0) {

                        if (result == -1) {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kopin"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                        } else if (result == -4) {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                            break;
                        } else if (result == -2) {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kocns"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                        } else if (result == 1) {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kofrrm"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                            break;
                        } else if (result == 4) {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kocnserr"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                            break;
                        }
                        // The field is primed with "-1" before the dialog is shown again. If the
                        // dialog leaves it untouched, the loop ends through the "-1" sentinel.
                        ps.password = "-1";
                        ps.setVisible(true);
                        password = ps.password;
                        cs = CMSUtils.createCNSSession(this.config.getUserNameAS(), this.config.getUserDomainAS(), password);
                        result = cs.getError_code();
                    }
                } else {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                }
                ps.dispose();
                // Only a session reporting 0 stores its temporary password and the session itself.
                // After a break on code 1 or 4 the password is a real entry with a non-zero code,
                // so none of these branches match and the password stays empty.
                if (result == -4); else if (password.equals("-2")) {
                    throw new Exception("Operazione Annullata");
                } else if (password.equals("-1")) {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koerrfrm"), Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
                    this.config.setPasswordAS("");
                } else if (cs.getError_code() == 0) {
                    //Se la password č corretta salvo la tmpPassword calcolata dalla CNS in this.config
                    this.config.setPasswordAS(cs.getTmp_password());
                    this.config.setCnssession(cs);

                }
            } else {

                // Password path without CNS: ASUtils.checkPassword gives the code. Only -1 and -4
                // get a message here; other non-zero codes re-prompt silently.
                PasswordDialog ps = new PasswordDialog(JOptionPane.getFrameForComponent(this), true, this.config);
                ps.setVisible(true);
                String password = ps.password;
                int result = ASUtils.checkPassword(this.config, password);
                if (result != -4) {

                    while (password.equals("-1") == false && password.equals("-2") == false && result != 0) {
                        if (result == -1) {

                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kopwd"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                        } else if (result == -4) {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                            break;
                        }
                        ps.password = "-1";
                        ps.setVisible(true);
                        password = ps.password;
                        result = ASUtils.checkPassword(this.config, password);

                    }
                } else {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.ERROR_MESSAGE);
                }

                ps.dispose();
                // The final else is reached only with code 0, because a break on -4 is caught by
                // the first test. There the password is stored exactly as typed.
                if (result == -4); else if (password.equals("-2")) {
                    throw new Exception(Messages.bundle.getString("frmSignature.messaggio.koop"));
                } else if (password.equals("-1")) {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koerrfrm"), Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
                    this.config.setPasswordAS("");
                } else {
                    this.config.setPasswordAS(password);

                }
            }
        }
        // Runs after authentication whether it succeeded or not; only a cancel, which throws
        // above, prevents the launcher from starting.
        task = new Launcher(null, new StartListener(this));
        task.start(true);

    }

    /**
     * Builds the window with a null layout and fixed pixel bounds. All four step panels occupy the
     * same rectangle, and setStep chooses which one is visible.
     */
    private void initComponents() {
        contentPanel = new BackgroundPanel("/it/ralvanex/pellavel/gui/resource/sfondo_firma.jpg", true);
        donePanel = new DonePanel();
        progressPanel = new ProgressPanel();
        confirmPanel = new ConfirmPanel();
        selectionPanel = new SelectionPanel();
        nextButton = new JButton();
        backButton = new JButton();
        closeButton = new JButton();
        closeIconButton = new JButton();
        titleLabel = new JLabel();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Labels built here come from this locally loaded bundle, while dialogs elsewhere use
        // Messages.bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");
        setTitle(bundle.getString("frmSignature.title"));
        // With no native title bar, moving the window relies on the mouse handlers below and
        // closing relies on closeIconButton.
        setUndecorated(true);
        setResizable(false);
        getContentPane().setLayout(null);

        contentPanel.setPreferredSize(new Dimension(450, 550));
        contentPanel.setLayout(null);
        contentPanel.add(donePanel);
        donePanel.setBounds(0, 80, 450, 400);
        contentPanel.add(progressPanel);
        progressPanel.setBounds(0, 80, 450, 400);
        contentPanel.add(confirmPanel);
        confirmPanel.setBounds(0, 80, 450, 400);
        contentPanel.add(selectionPanel);
        selectionPanel.setBounds(0, 80, 450, 400);

        nextButton.setLabel(bundle.getString("frmSignature.bntNext.label"));
        nextButton.setPreferredSize(new Dimension(75, 23));
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });
        contentPanel.add(nextButton);
        nextButton.setBounds(340, 500, 75, 23);

        backButton.setLabel(bundle.getString("frmSignature.bntBack.label"));
        backButton.setPreferredSize(new Dimension(75, 23));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                backButtonActionPerformed(evt);
            }
        });
        contentPanel.add(backButton);
        backButton.setBounds(260, 500, 75, 23);

        closeButton.setLabel(bundle.getString("frmSignature.bntChiudi.label"));
        closeButton.setPreferredSize(new Dimension(75, 23));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        contentPanel.add(closeButton);
        closeButton.setBounds(180, 500, 75, 23);

        closeIconButton.setIcon(new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/chiudi_finestra.png")));
        closeIconButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        closeIconButton.setBorderPainted(false);
        closeIconButton.setContentAreaFilled(false);
        closeIconButton.setFocusPainted(false);
        closeIconButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeIconButtonActionPerformed(evt);
            }
        });
        contentPanel.add(closeIconButton);
        closeIconButton.setBounds(440, 0, 18, 18);

        titleLabel.setFont(new Font("Tahoma", Font.PLAIN, 24));
        titleLabel.setText(bundle.getString("frmSignature.jLabel1.text"));
        contentPanel.add(titleLabel);
        titleLabel.setBounds(110, 20, 290, 50);

        getContentPane().add(contentPanel);
        contentPanel.setBounds(0, 0, 460, 558);

        setSize(new Dimension(457, 558));
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Each of steps 1 to 3 shows exactly one panel; any other value only stores the step. The
     * progress panel is hidden on all three and is shown only by the step 2 next action.
     */
    public final void setStep(int step) {

        this.step = step;

        if (step == 1) { //Selezione comunicazione con AS oppure File p7m e Password
            this.selectionPanel.setVisible(true);
            this.confirmPanel.setVisible(false);
            this.donePanel.setVisible(false);
            this.progressPanel.setVisible(false);

            this.backButton.setEnabled(false);
            this.backButton.setVisible(true);
            this.nextButton.setVisible(true);
            // On step 1 the next button is enabled only when the PIN field holds at least one
            // character; this is evaluated once, when the step is entered.
            if (this.selectionPanel.passwordField.getPassword() == null || this.selectionPanel.passwordField.getPassword().length <= 0) {
                this.nextButton.setEnabled(false);
            } else {
                this.nextButton.setEnabled(true);
            }

        } else if (step == 2) { //Informazioni sulla firma
            this.selectionPanel.setVisible(false);
            this.confirmPanel.setVisible(true);
            this.donePanel.setVisible(false);
            this.progressPanel.setVisible(false);
            this.backButton.setEnabled(true);
            this.backButton.setVisible(true);
            this.nextButton.setVisible(true);

            // On step 2 the next button stays disabled until the confirmation box is ticked.
            if (this.confirmPanel.confirmCheckBox.isSelected()) {
                this.nextButton.setEnabled(true);
            } else {
                this.nextButton.setEnabled(false);
            }

            // The certificate chosen on step 1 decides which validity text is shown, based on
            // whether it reports itself as qualified.
            X509Verify crt = (X509Verify) this.selectionPanel.certificateCombo.getSelectedItem();
            if (crt.isQualified()) {
                this.confirmPanel.validityLabel.setText(Messages.bundle.getString("frmSignature.messaggio.okcrtvalleg"));
            } else {
                this.confirmPanel.validityLabel.setText(Messages.bundle.getString("frmSignature.messaggio.kocrtvalleg"));
            }

            // The warning panel is shown when zero or one file was given, and hidden for two or
            // more.
            if (files.length <= 1) {
                this.confirmPanel.warningPanel.setVisible(true);
            } else {
                this.confirmPanel.warningPanel.setVisible(false);
            }

        } else if (step == 3) { //Completato
            this.selectionPanel.setVisible(false);
            this.confirmPanel.setVisible(false);
            this.donePanel.setVisible(true);
            this.progressPanel.setVisible(false);
            this.backButton.setVisible(false);
            this.nextButton.setVisible(false);
            this.closeButton.setVisible(true);
        }
    }

    @Override
    public void mouseClicked(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // Both values are taken in screen coordinates. findFrame(this) returns this frame itself,
        // since it is already a JFrame.
        pressPoint = toScreenPoint(me);
        windowOrigin = findFrame(this).getLocation();
    }

    @Override
    public void mouseReleased(MouseEvent me) {
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }


    /**
     * Event points are relative to the frame, so the frame's screen location is added. For
     * example, a click at (10,5) on a frame at (100,200) gives (110,205).
     */
    private Point toScreenPoint(MouseEvent me) {
        Point p = me.getPoint();
        Point pt = getLocationOnScreen();
        return new Point((int) (pt.getX() + p.getX()), (int) (pt.getY() + p.getY()));
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        // Screen coordinates are used because the frame moves during the drag, which would shift
        // any frame-relative point. For example, press at (110,205) with origin (100,200), then
        // drag to (150,215): the offset is (40,10) and the frame moves to (140,210).
        Point pt = toScreenPoint(me);
        Point d = new Point((int) pt.getX() - (int) pressPoint.getX(), (int) pt.getY() - (int) pressPoint.getY());
        setLocation(new Point((int) (windowOrigin.getX() + d.getX()), (int) (windowOrigin.getY() + d.getY())));
    }

    @Override
    public void mouseMoved(MouseEvent me) {
    }

    /**
     * Climbs the parent chain until it reaches a JFrame and returns that.
     */
    private static JFrame findFrame(Container c) {
        Container p = c;
        while (!(p instanceof JFrame)) {
            p = p.getParent();
        }
        return (JFrame) p;
    }

    /**
     * Step 1 validates and advances to step 2. Step 2 builds and starts the signing task. On any
     * other step the button does nothing.
     */
    private void nextButtonActionPerformed(ActionEvent evt) {
        if (this.step == 1) {
            // Verifica che la destinazione sia scrivibile
            File dest = new File(this.selectionPanel.destinationField.getText());
            boolean writable = false;
            // A path that does not exist counts as writable if it can be created as a file (it is
            // deleted again). An existing file is judged by its parent directory, and an existing
            // directory is probed directly.
            if (!dest.exists()) {
                try {
                    writable = dest.createNewFile();
                    dest.delete();
                } catch (IOException ex) {
                    Logger.getLogger(SignatureFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (dest.isFile()) {
                writable = canWriteDirectory(dest.getParentFile());
            } else {
                writable = canWriteDirectory(dest);
            }
            PellaVelLogger.get().info("Destinazione Scrivibile :" + writable);
            if (!writable) {
                JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("invalid_dest.message"), Messages.bundle.getString("invalid_dest.title"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Any popup from the selection panel is hidden before leaving step 1.
            if (this.selectionPanel.popupWindow != null) {
                this.selectionPanel.popupWindow.setVisible(false);
            }
            X509Verify crt = (X509Verify) this.selectionPanel.certificateCombo.getSelectedItem();
            // An expired certificate only raises a warning; the wizard still moves on to step 2.
            if (new Date().after(crt.getCert().getNotAfter())) {
                JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kocrtnnval"), Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
            } else {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                // Avviso se il certificato scade entro il numero di giorni configurato
                if (!Settings.getInstance().expiryWarningDays.equals("0")) {
                    Date limit = new Date(new Date().getTime() + 86400000L * Long.parseLong(Settings.getInstance().expiryWarningDays));
                    if (crt.getCert().getNotAfter().before(limit)) {
                        // Every "<DATE>" in the configured message is replaced by the
                        // certificate's expiry date in dd/MM/yyyy form.
                        String msg = Settings.getInstance().expiryWarningMessage.replace(CharBuffer.wrap("<DATE>"), format.format(crt.getCert().getNotAfter()));
                        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), msg, Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
            setStep(2);
            return;
        }
        // fileFormat is 0 for the P7M type, 1 for PDF and 2 for any other type. For P7M,
        // timestampMode is 0 when the chosen format text contains ".P7M" and 1 otherwise.
        if (this.step == 2) {
            this.confirmPanel.setVisible(false);
            SignatureTask signTask = new SignatureTask();
            if (this.selectionPanel.signatureTypeCombo.getSelectedItem().toString().equals(SelectionPanel.TYPE_P7M)) {
                signTask.fileFormat = 0;
                if (this.selectionPanel.formatCombo.getSelectedItem().toString().contains(".P7M")) {
                    signTask.timestampMode = 0;
                } else {
                    signTask.timestampMode = 1;
                }
            } else if (this.selectionPanel.signatureTypeCombo.getSelectedItem().toString().equals(SelectionPanel.TYPE_PDF)) {
                signTask.fileFormat = 1;
                // An appearance is looked for only when the box is ticked. Any exception while
                // looking is logged and leaves the appearance null, and the signing still goes
                // ahead.
                if (this.selectionPanel.appearanceCheckBox.isSelected()) {
                    ArubaPDFApparence apparence = null;
                    try {
                        Image icon = new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/icon.png")).getImage();
                        PDFViewer viewer = new PDFViewer();
                        if (this.config.getLang().equals("it")) {
                            viewer.setLan("IT");
                        } else {
                            viewer.setLan("EN");
                        }
                        if (Settings.getInstance().profile.equals("cdc")) {
                            viewer.setDefaultStamp("defaultASCDC.png");
                        } else {
                            viewer.setDefaultStamp("defaultAS.png");
                        }
                        viewer.setFormIcon(icon);
                        File source = this.files[0];
                        // Only the first file is inspected. It is converted to PDF first when
                        // PdfConverter reports it convertible and its name does not already end in
                        // .PDF, in any case.
                        if (PdfConverter.isConvertible(this.files[0].getAbsolutePath())
                                && !this.files[0].getAbsolutePath().toUpperCase().endsWith(".PDF")) {
                            source = PdfConverter.toPdf(this.files[0]);
                        }
                        ArubaPDFApparence found = viewer.checkApparence(source.getAbsolutePath());
                        // The found appearance is copied field by field into a new object, with
                        // only_image forced to false.
                        if (found != null) {
                            apparence = new ArubaPDFApparence();
                            apparence.setAwtImage(found.getAwtImage());
                            apparence.setCustomImagePath(found.getCustomImagePath());
                            apparence.setLeftx(found.getLeftx());
                            apparence.setLefty(found.getLefty());
                            apparence.setLocation(found.getLocation());
                            apparence.setOnly_image(false);
                            apparence.setPage(found.getPage());
                            apparence.setReason(found.getReason());
                            apparence.setRightx(found.getRightx());
                            apparence.setRighty(found.getRighty());
                        }
                    } catch (Exception ex) {
                        PellaVelLogger.get().error(ex.getMessage(), ex);
                    }
                    signTask.appearance = apparence;
                }
            } else {
                signTask.fileFormat = 2;
            }
            signTask.verifier = (X509Verify) this.selectionPanel.certificateCombo.getSelectedItem();
            signTask.keyStore = this.keyStore;
            ArrayList<File> inputs = new ArrayList<>();
            ArrayList<File> outputs = new ArrayList<>();
            // Inputs and outputs are added together, so the two arrays stay the same length and
            // index-aligned. Entries that are not regular files, such as directories, are skipped.
            for (int i = 0; i < this.files.length; i++) {
                if (this.files[i].isFile()) {
                    inputs.add(this.files[i]);
                    File dest = new File(this.selectionPanel.destinationField.getText());
                    File out = null;
                    try {
                        // In mode 0 the suffix and extension passed to DestinationResolver depend
                        // on the format. A convertible non-PDF file signed as PDF gets "_signed"
                        // and ".pdf". Other PDF signings and format 2 get "_signed" with no new
                        // extension. Timestamp mode 1 gets ".tsd", and plain P7M gets ".p7m".
                        if (this.destinationMode == 0) {
                            if (signTask.fileFormat == 1) {
                                if (PdfConverter.isConvertible(this.files[i].getAbsolutePath())
                                        && !this.files[i].getAbsolutePath().toUpperCase().endsWith(".PDF")) {
                                    out = DestinationResolver.resolve(this, this.files[i], dest, "_signed", ".pdf", this.outputDir);
                                } else {
                                    out = DestinationResolver.resolve(this, this.files[i], dest, "_signed", "", this.outputDir);
                                }
                            } else if (signTask.fileFormat == 2) {
                                out = DestinationResolver.resolve(this, this.files[i], dest, "_signed", "", this.outputDir);
                            } else if (signTask.timestampMode == 1) {
                                out = DestinationResolver.resolve(this, this.files[i], dest, null, ".tsd", this.outputDir);
                            } else {
                                // For a single file whose destination already ends in .p7m, that
                                // extension is cut off before the name is resolved; for example,
                                // out/doc.txt.p7m becomes out/doc.txt.
                                if (this.files.length == 1 && dest.getCanonicalPath().toUpperCase().endsWith(".P7M")) {
                                    dest = new File(dest.getCanonicalPath().substring(0, dest.getCanonicalPath().lastIndexOf(".")));
                                }
                                out = DestinationResolver.resolve(this, this.files[i], dest, null, ".p7m", this.outputDir);
                            }
                        } else if (this.destinationMode == 1) {
                            // In modes 1 and 2 every input gets the same output path, taken
                            // straight from the destination field.
                            out = new File(this.selectionPanel.destinationField.getText());
                        } else if (this.destinationMode == 2) {
                            out = new File(this.selectionPanel.destinationField.getText());
                        }
                    } catch (IOException ex) {
                        // An IOException while resolving a name aborts the whole start, and
                        // nothing is signed: the user is told and the screen closed.
                        PellaVelLogger.get().error(null, ex);
                        // String.valueOf turns a null exception message into the text "null" for
                        // the dialog.
                        showErrorAndClose(String.valueOf(ex.getMessage()));
                        return;
                    }
                    outputs.add(out);
                }
            }
            signTask.inputFiles = inputs.toArray(new File[inputs.size()]);
            signTask.outputFiles = outputs.toArray(new File[outputs.size()]);
            this.selectionPanel.signatureTypeCombo.getSelectedItem();
            // The PIN is handed over as a char array read from the password field.
            signTask.pin = this.selectionPanel.passwordField.getPassword();
            // wrapOutput is set only when the box is ticked; otherwise the task keeps its own
            // default.
            if (this.selectionPanel.optionCheckBox.isSelected()) {
                signTask.wrapOutput = this.selectionPanel.optionCheckBox.isSelected();
            }
            signTask.cadesMode = this.destinationMode;
            signTask.counterSigner = this.signer;
            this.progressPanel.setVisible(true);
            signTask.progressBar = this.progressPanel.progressBar;
            signTask.statusLabel = this.progressPanel.statusLabel;
            signTask.context = this;
            // The bar is reset to 0 on a 0–100 scale, and the progress panel is registered for the
            // task's property changes before the task starts.
            this.progressPanel.progressBar.setMaximum(100);
            this.progressPanel.progressBar.setMinimum(0);
            this.progressPanel.progressBar.setValue(0);
            this.progressPanel.progressBar.setStringPainted(true);
            signTask.addPropertyChangeListener(this.progressPanel);
            signTask.execute();
            // Back and next are hidden once the task starts, so step 2 cannot be repeated or
            // undone while it runs.
            this.backButton.setVisible(false);
            this.nextButton.setVisible(false);
            return;
        }
    }

    /**
     * Back acts only from step 2, returning to step 1; it is ignored on the other steps.
     */
    private void backButtonActionPerformed(ActionEvent evt) {
        if (this.step != 1) {
            if (this.step == 2) {
                setStep(1);
            }
        }
    }

    /**
     * Same effect as the close icon and as closing the window, given the DISPOSE_ON_CLOSE setting.
     */
    private void closeButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    private void closeIconButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        dispose();
    }
}
