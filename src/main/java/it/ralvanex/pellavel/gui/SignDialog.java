/*
 * Runs a multi-step signing wizard for a set of selected files in a window with no title bar. The
 * constructor may first collect and check a remote-signing password, either through a CNS session
 * or by a direct password check, and writes the result into the shared ConfigParameter; it then
 * starts a StartupTask whose callback holds this window. showStep switches between four stacked
 * panels according to the step field. The next-button handler checks the destination and the
 * certificate's expiry on step 1. On step 2 it fills a SignWorker with the signature type,
 * appearance, matching input and output file arrays and the password, then executes it while the
 * progress panel listens; the mouse handlers let the window be dragged.
 */
package it.ralvanex.pellavel.gui;

import pellavel.pdf.ArubaPDFApparence;
import pellavel.pdf.PDFSignApparence;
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

public class SignDialog extends javax.swing.JFrame implements MouseListener, MouseMotionListener
{

    /**
     * Current wizard step, as last set by showStep; it is 0 until the first call, and the next and
     * back handlers act only on steps 1 and 2.
     */
    int step = 0;
    /**
     * Files chosen for signing; only entries that are regular files are signed, and the first
     * entry alone is opened to choose the PDF appearance.
     */
    File[] selectedFiles = null;
    ConfigParameter config;
    EpcStore store = null;
    /**
     * Passed unchanged to the SignWorker built in step 2; the constructor leaves it null.
     */
    KeyStore keyStore = null;
    /**
     * Chooses how outputs are named in step 2: 0 resolves one output per input through
     * OutputFileResolver, 1 and 2 use the destination field as typed for every file, and any other
     * value leaves the outputs null.
     */
    int outputMode;
    Signer signer;
    int signingStep = 1;
    StartupTask startupTask = null;
    File workDir;

    public SignDialog(final File[] selectedFiles, final ConfigParameter config, final EpcStore store, final int outputMode, Signer signer, final File workDir) throws Exception
    {

        this.workDir = workDir;
        this.selectedFiles = selectedFiles;

        this.outputMode = outputMode;

        this.signer = signer;

        // Clears any password and session left from an earlier run first, so a cancelled or failed
        // login below leaves the config empty rather than holding old values.
        config.setPasswordAS("");
        config.setCnssession(null);

        this.config = config;
        this.store = store;

        //inizializza la GUI
        initComponents();

        // Requires initComponents to have run, because optionsPanel is created there.
        optionsPanel.config = this.config;

        setIconImage(new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/icon.png")).getImage());

        addMouseListener(this);
        this.addMouseMotionListener(this);

        try
        {
            ImageIO.read(this.getClass().getResourceAsStream("/it/ralvanex/pellavel/gui/resource/sfondo.png"));
        }
        catch (IOException ex)
        {
        }

        // The remote-signing login runs only when a user name is configured; otherwise the
        // password stays empty and startup goes straight on.
        if (config.getUserNameAS() != null && !config.getUserNameAS().equals(""))
        {

            //riceve la password di AS

            if (config.getASUseCNS().equals("S"))
            {

                // The password is read as soon as setVisible returns, so the dialog's input must
                // be complete by then; the strings "-1" and "-2" come back as markers rather than
                // as passwords.
                PasswordDialog passwordDialog = new PasswordDialog(JOptionPane.getFrameForComponent(this), true, config);
                passwordDialog.setVisible(true);
                String password = passwordDialog.password;

                CNSSession cnssession = CMSUtils.createCNSSession(config.getUserNameAS(), config.getUserDomainAS(), password);
                int iRet = cnssession.getError_code();
                // If the first attempt returns -4, -5 or -6, the retry loop is skipped; each of
                // these shows the same koser message and leaves the password cleared.
                if (iRet != -4 && iRet != -5 && iRet != -6)
                {
                    // Retries until the login succeeds (code 0) or the dialog returns one of the
                    // two markers. Codes -4, 1, 4, -5 and -6 leave the loop at once after their
                    // message; -1 and -2 show a message and prompt again, and any other code
                    // prompts again without a message.
                    while (password.equals("-1") == false && password.equals("-2") == false && iRet != 0)
                    {

                        if (iRet == -1)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kopin"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                        }
                        else if (iRet == -4)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }
                        else if (iRet == -2)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kocns"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                        }
                        else if (iRet == 1)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kofrrm"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }
                        else if (iRet == 4)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kocnserr"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }
                        else if (iRet == -5)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.Utenza_Fuori_Periodo_Validita"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }
                        else if (iRet == -6)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.Utenza_Sospesa_o_Revocata"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }

                        // Preloads the marker "-1", so that if the dialog closes without setting a
                        // new value, the loop condition ends the retries.
                        passwordDialog.password = "-1";
                        passwordDialog.setVisible(true);
                        password = passwordDialog.password;

                        cnssession = CMSUtils.createCNSSession(config.getUserNameAS(), config.getUserDomainAS(), password);
                        iRet = cnssession.getError_code();

                    }
                }
                else
                {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                }

                passwordDialog.dispose();

                // Hard login errors store nothing. For example, a retry that ends in -5 breaks out
                // of the loop, arrives here, and the config keeps the empty password set at the
                // top.
                if (iRet == -4 || iRet == -5 || iRet == -6)
                {

                }
                else if (password.equals("-2"))
                {
                    // Marker "-2" aborts construction; the caller receives the exception and no
                    // StartupTask is started.
                    throw new Exception("Operazione Annullata");
                }
                else if (password.equals("-1"))
                {
                    // Marker "-1" goes on without a password, after a warning.
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koerrfrm"), Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
                    config.setPasswordAS("");
                }
                else
                {
                    // Codes 1 and 4 also reach this point after their break; only code 0 stores
                    // the session's temporary password and the session itself.
                    if (cnssession.getError_code() == 0)
                    {
                        config.setPasswordAS(cnssession.getTmp_password());
                        config.setCnssession(cnssession);
                    }
                }

            }
            else
            {

                // Direct password check: it uses the same dialog and the same marker handling as
                // the CNS branch, but the password is checked by ASUtils.checkPassword against the
                // config.
                PasswordDialog passwordDialog = new PasswordDialog(JOptionPane.getFrameForComponent(this), true, config);
                passwordDialog.setVisible(true);
                String password = passwordDialog.password;

                int iRet = ASUtils.checkPassword(config, password);
                // Unlike the CNS branch, each of -4, -5 and -6 on the first attempt gets its own
                // message in the branches below.
                if (iRet != -4 && iRet != -5 && iRet != -6)
                {
                    // A -1 shows a wrong-password message and prompts again; -4, -5 and -6 leave
                    // the loop; any other nonzero code prompts again without a message.
                    while (password.equals("-1") == false && password.equals("-2") == false && iRet != 0)
                    {

                        if (iRet == -1)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kopwd"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                        }
                        else if (iRet == -5)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.Utenza_Fuori_Periodo_Validita"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }
                        else if (iRet == -6)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.Utenza_Sospesa_o_Revocata"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }
                        else if (iRet == -4)
                        {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                            break;
                        }

                        passwordDialog.password = "-1";
                        passwordDialog.setVisible(true);
                        password = passwordDialog.password;

                        iRet = ASUtils.checkPassword(config, password);

                    }
                }
                else if (iRet == -4)
                {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koser"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                }
                else if (iRet == -5)
                {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.Utenza_Fuori_Periodo_Validita"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                }
                else if (iRet == -6)
                {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.Utenza_Sospesa_o_Revocata"), Messages.bundle.getString("frmSignature.att"), JOptionPane.OK_OPTION);
                }

                passwordDialog.dispose();

                // Hard errors leave the password empty; a cancel throws; a dismissed dialog warns
                // and clears; anything else counts as success.
                if (iRet == -4 || iRet == -5 || iRet == -6)
                {

                }
                else if (password.equals("-2"))
                {
                    throw new Exception(Messages.bundle.getString("frmSignature.messaggio.koop"));
                }
                else if (password.equals("-1"))
                {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.koerrfrm"), Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
                    config.setPasswordAS("");
                }
                else
                {
                    // On success the password is stored as typed, not as a session token.
                    config.setPasswordAS(password);
                }
            }
        }

        // Runs last, after the login result has been written to config.
        startupTask = new StartupTask(null, new StartupCallback(this));
        startupTask.start(true);

    }

    /**
     * Blocks on the modal error box, then hides and disposes the window, which ends the wizard.
     */
    public final void showErrorAndClose(final String message)
    {

        JOptionPane.showMessageDialog(this, message, Messages.bundle.getString("frmSignature.err"), JOptionPane.ERROR_MESSAGE);

        this.setVisible(false);
        this.dispose();
    }

    /**
     * Tests write access by creating and then deleting a fixed-name file in dir. It returns false
     * when dir is not a directory, when creation throws (the error is logged), or when a file with
     * that name already exists, because createNewFile then returns false; the delete runs in that
     * case as well. dir must not be null.
     */
    private static boolean isDirectoryWritable(final File dir)
    {

        if (dir.isDirectory())
        {
            try
            {
                File tempFile = new File(dir.getAbsolutePath() + File.separator + "Dummy_test_filedjsjfkdskk.fff");
                boolean ret = tempFile.createNewFile();
                tempFile.delete();
                return ret;
            }
            catch (IOException ex)
            {
                Logger.getLogger(SignDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return false;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {

        // All four step panels get the same bounds (0,80,450,400) and overlap; showStep keeps only
        // one of them visible.
        contentPanel = new BackgroundPanel("/it/ralvanex/pellavel/gui/resource/sfondo_firma.jpg", true);
        waitPanel = new WaitPanel();
        progressPanel = new ProgressPanel();
        certPanel = new CertCheckPanel();
        optionsPanel = new SignOptionsPanel();
        nextButton = new JButton();
        backButton = new JButton();
        closeButton = new JButton();
        titleCloseButton = new JButton();
        titleLabel = new JLabel();

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");
        setTitle(bundle.getString("frmSignature.title"));
        // With no native title bar, the window relies on the custom close button at the top right
        // and on the drag handling in the mouse listeners.
        setUndecorated(true);
        setResizable(false);
        // Null layouts are used throughout: every child is placed with setBounds, so moving a
        // component requires explicit coordinates.
        getContentPane().setLayout(null);

        contentPanel.setPreferredSize(new Dimension(450, 550));
        contentPanel.setLayout(null);
        contentPanel.add(waitPanel);
        waitPanel.setBounds(0, 80, 450, 400);
        contentPanel.add(progressPanel);
        progressPanel.setBounds(0, 80, 450, 400);
        contentPanel.add(certPanel);
        certPanel.setBounds(0, 80, 450, 400);
        contentPanel.add(optionsPanel);
        optionsPanel.setBounds(0, 80, 450, 400);

        // Next, back and close sit in one row at y=500, at x=340, 260 and 180 from right to left.
        nextButton.setLabel(bundle.getString("frmSignature.bntNext.label"));
        nextButton.setPreferredSize(new Dimension(75, 23));
        nextButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                nextButtonActionPerformed(evt);
            }
        });
        contentPanel.add(nextButton);
        nextButton.setBounds(340, 500, 75, 23);

        backButton.setLabel(bundle.getString("frmSignature.bntBack.label"));
        backButton.setPreferredSize(new Dimension(75, 23));
        backButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                backButtonActionPerformed(evt);
            }
        });
        contentPanel.add(backButton);
        backButton.setBounds(260, 500, 75, 23);

        closeButton.setLabel(bundle.getString("frmSignature.bntChiudi.label"));
        closeButton.setPreferredSize(new Dimension(75, 23));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeButtonActionPerformed(evt);
            }
        });
        contentPanel.add(closeButton);
        closeButton.setBounds(180, 500, 75, 23);

        titleCloseButton.setIcon(new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/chiudi_finestra.png")));
        titleCloseButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        titleCloseButton.setBorderPainted(false);
        titleCloseButton.setContentAreaFilled(false);
        titleCloseButton.setFocusPainted(false);
        titleCloseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                titleCloseButtonActionPerformed(evt);
            }
        });
        contentPanel.add(titleCloseButton);
        titleCloseButton.setBounds(440, 0, 18, 18);

        titleLabel.setFont(new Font("Tahoma", 0, 24));
        titleLabel.setText(bundle.getString("frmSignature.jLabel1.text"));
        contentPanel.add(titleLabel);
        titleLabel.setBounds(110, 20, 290, 50);

        getContentPane().add(contentPanel);
        contentPanel.setBounds(0, 0, 460, 558);

        // The frame is sized directly because there is no layout to pack; the null argument
        // centres it on the screen.
        setSize(new Dimension(457, 558));
        setLocationRelativeTo(null);
    }

    /**
     * Steps other than 1, 2 and 3 only record the number and change no component.
     */
    public final void showStep(int step)
    {

        this.step = step;

        if (step == 1)
        {

            optionsPanel.setVisible(true);

            certPanel.setVisible(false);
            waitPanel.setVisible(false);
            progressPanel.setVisible(false);
            // Back is disabled on step 1 because there is no earlier step.
            backButton.setEnabled(false);

            backButton.setVisible(true);
            nextButton.setVisible(true);

            // Next starts enabled only if a password has already been typed.
            if (optionsPanel.passwordField.getPassword() != null && optionsPanel.passwordField.getPassword().length > 0)
            {
                nextButton.setEnabled(true);
            }
            else
            {
                nextButton.setEnabled(false);
            }

        }
        else if (step == 2)
        {

            optionsPanel.setVisible(false);

            certPanel.setVisible(true);
            waitPanel.setVisible(false);
            progressPanel.setVisible(false);
            backButton.setEnabled(true);

            backButton.setVisible(true);
            nextButton.setVisible(true);

            // Next stays disabled until the validity checkbox is ticked.
            if (certPanel.validCheck.isSelected())
            {
                nextButton.setEnabled(true);
            }
            else
            {
                nextButton.setEnabled(false);
            }

            // The cast assumes the combo holds X509Verify items and has a selection; a null
            // selection would fail at isQualified.
            X509Verify x509Verify = (X509Verify) optionsPanel.certCombo.getSelectedItem();

            if (x509Verify.isQualified())
            {
                certPanel.qualifiedLabel.setText(Messages.bundle.getString("frmSignature.messaggio.okcrtvalleg"));
            }
            else
            {
                certPanel.qualifiedLabel.setText(Messages.bundle.getString("frmSignature.messaggio.kocrtvalleg"));
            }

            // The multi-file warning is shown for a single file (or none) and hidden when more
            // than one file is selected.
            if (selectedFiles.length > 1)
            {
                certPanel.multiWarning.setVisible(false);
            }
            else
            {
                certPanel.multiWarning.setVisible(true);
            }

        }
        else if (step == 3)
        {

            optionsPanel.setVisible(false);

            certPanel.setVisible(false);
            waitPanel.setVisible(true);
            progressPanel.setVisible(false);

            // Step 3 leaves only the close button as a way out.
            backButton.setVisible(false);
            nextButton.setVisible(false);
            closeButton.setVisible(true);

        }

    }

    /**
     * Empty handlers exist only to satisfy MouseListener; only press and drag do any work.
     */
    public void mouseClicked(final MouseEvent evt)
    {

    }

    // The frame is undecorated, so it is moved by dragging it with the mouse
    public void mousePressed(final MouseEvent evt)
    {
        pressPoint = toScreenPoint(evt);
        // getParentFrame returns this window itself, since SignDialog is a JFrame; the location is
        // saved so that drags add their offset to this fixed origin rather than to the moving
        // position.
        frameOrigin = getParentFrame(this).getLocation();
    }

    public void mouseReleased(final MouseEvent evt)
    {

    }

    public void mouseEntered(final MouseEvent evt)
    {

    }

    public void mouseExited(final MouseEvent evt)
    {

    }

    /**
     * Converts a frame-relative event point into screen coordinates. For example, with the frame
     * at (100,200), a click at (10,5) gives (110,205).
     */
    private Point toScreenPoint(final MouseEvent evt)
    {
        Point origin = evt.getPoint();
        Point frameOrigin = getLocationOnScreen();
        return new Point((int) (frameOrigin.getX() + origin.getX()),
                (int) (frameOrigin.getY() + origin.getY()));
    }

    public void mouseDragged(final MouseEvent evt)
    {
        // Screen coordinates are used because the frame moves under the cursor, so frame-relative
        // points would shift with it. For example, a press at (110,205) with the origin at
        // (100,200), dragged to (150,225), gives an offset of (40,20) and a new location of
        // (140,220).
        Point currentPt = toScreenPoint(evt);
        Point offset = new Point((int) currentPt.getX()
                - (int) pressPoint.getX(),
                (int) currentPt.getY() - (int) pressPoint.getY());
        setLocation(new Point((int) (frameOrigin.getX() + offset.getX()),
                (int) (frameOrigin.getY() + offset.getY())));
    }

    public void mouseMoved(final MouseEvent evt)
    {

    }

    /**
     * Walks up the parent chain until it finds a JFrame; a component with no JFrame ancestor would
     * reach null and fail.
     */
    private static JFrame getParentFrame(Container component)
    {
        while (!(component instanceof JFrame))
        {
            component = component.getParent();
        }
        return (JFrame) component;
    }

    private void nextButtonActionPerformed(ActionEvent evt)
    {

        if (step == 1)
        {

            // checks that the destination can be written
            File destination = new File(optionsPanel.destinationField.getText());
            boolean writable = false;
            // A path that does not exist yet is tested by creating it as a file and deleting it
            // again, so a new output name counts as writable when its folder allows it.
            if (!destination.exists())
            {
                try
                {
                    writable = destination.createNewFile();
                    destination.delete();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(SignDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            else if (destination.isFile())
            {
                // An existing file is judged by its parent folder, where it would be replaced;
                // getParentFile returns null for a bare relative name.
                writable = isDirectoryWritable(destination.getParentFile());
            }
            else
            {
                writable = isDirectoryWritable(destination);
            }

            PellaVelLogger.get().info("Destinazione Scrivibile :" + writable);

            // An unwritable destination keeps the wizard on step 1.
            if (!writable)
            {
                JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("invalid_dest.message"), Messages.bundle.getString("invalid_dest.title"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (optionsPanel.infoPopup != null)
            {
                optionsPanel.infoPopup.setVisible(false);
            }

            X509Verify x509Verify = (X509Verify) optionsPanel.certCombo.getSelectedItem();

            // An expired certificate only produces a warning; the wizard still moves on to step 2.
            if (new Date().after(x509Verify.getCert().getNotAfter()))
            {
                JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), Messages.bundle.getString("frmSignature.messaggio.kocrtnnval"), Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                // warns when the certificate expires within the configured number of days
                if (!AppSettings.getInstance().expiryWarningDays.equals("0"))
                {
                    // 86400000 ms is one day. With "30", the limit is now plus 2,592,000,000 ms,
                    // so a certificate that ends in 10 days triggers the message, with its end
                    // date put in place of <DATE>.
                    Date limit = new Date(new Date().getTime() + 86400000L * Long.parseLong(AppSettings.getInstance().expiryWarningDays));
                    if (x509Verify.getCert().getNotAfter().before(limit))
                    {
                        String message = AppSettings.getInstance().expiryWarningMessage
                                .replace(CharBuffer.wrap("<DATE>"), format.format(x509Verify.getCert().getNotAfter()));
                        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), message, Messages.bundle.getString("frmSignature.att"), JOptionPane.WARNING_MESSAGE);
                    }
                }
            }

            showStep(2);
            return;
        }

        if (step == 2)
        {

            // The certificate panel is hidden here; the progress panel is shown only after the
            // worker has been filled.
            certPanel.setVisible(false);

            SignWorker worker = new SignWorker();

            // Type codes given to the worker are 0 for P7M, 1 for PDF and 2 for any other format;
            // for P7M the envelope is 0 when the chosen extension contains ".P7M" and 1 otherwise.
            if (optionsPanel.formatCombo.getSelectedItem().toString().equals(SignOptionsPanel.FORMAT_P7M))
            {
                worker.signatureType = 0;
                if (optionsPanel.extensionCombo.getSelectedItem().toString().contains(".P7M"))
                {
                    worker.envelopeType = 0;
                }
                else
                {
                    worker.envelopeType = 1;
                }
            }
            else if (optionsPanel.formatCombo.getSelectedItem().toString().equals(SignOptionsPanel.FORMAT_PDF))
            {
                worker.signatureType = 1;
                if (optionsPanel.graphicCheck.isSelected())
                {
                    // The appearance stays null when the graphic box is unticked, when the viewer
                    // returns no choice, or when setup throws before the object is built; errors
                    // are only logged, and signing still goes ahead.
                    ArubaPDFApparence apparence = null;
                    try
                    {
                        Image formIcon = new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/icon.png")).getImage();
                        PDFViewer viewer = new PDFViewer();
                        if (config.getLang().equals("it"))
                        {
                            viewer.setLan("IT");
                        }
                        else
                        {
                            viewer.setLan("EN");
                        }
                        if (AppSettings.getInstance().profile.equals("cdc"))
                        {
                            viewer.setDefaultStamp("defaultASCDC.png");
                        }
                        else
                        {
                            viewer.setDefaultStamp("defaultAS.png");
                        }
                        viewer.setFormIcon(formIcon);

                        // A single appearance, taken from the first selected file, is given to the
                        // worker for the whole batch.
                        File file = selectedFiles[0];
                        // Convertible files that do not end in .pdf (in any case) are converted
                        // first, so the viewer receives a PDF for them; other files are passed as
                        // they are.
                        if (PdfConverter.canConvert(selectedFiles[0].getAbsolutePath())
                                && !selectedFiles[0].getAbsolutePath().toUpperCase().endsWith(".PDF"))
                        {
                            file = PdfConverter.convert(selectedFiles[0]);
                        }

                        PDFSignApparence chosen = viewer.checkApparence(file.getAbsolutePath());
                        if (chosen != null)
                        {
                            // Fields are copied one at a time into a new ArubaPDFApparence, and
                            // only_image is forced to false whatever the viewer chose.
                            apparence = new ArubaPDFApparence();
                            apparence.setAwtImage(chosen.getAwtImage());
                            apparence.setCustomImagePath(chosen.getCustomImagePath());
                            apparence.setLeftx(chosen.getLeftx());
                            apparence.setLefty(chosen.getLefty());
                            apparence.setLocation(chosen.getLocation());
                            apparence.setOnly_image(false);
                            apparence.setPage(chosen.getPage());
                            apparence.setReason(chosen.getReason());
                            apparence.setRightx(chosen.getRightx());
                            apparence.setRighty(chosen.getRighty());
                        }
                    }
                    catch (Exception ex)
                    {
                        PellaVelLogger.get().error(ex.getMessage(), ex);
                    }
                    worker.apparence = apparence;
                }
            }
            else
            {
                worker.signatureType = 2;
            }

            worker.certificate = (X509Verify) optionsPanel.certCombo.getSelectedItem();
            worker.keyStore = keyStore;

            // The two lists grow together, one output per regular file, so index i in outputFiles
            // belongs to index i in inputFiles; directories in the selection are skipped.
            ArrayList<File> inputFiles = new ArrayList<>();
            ArrayList<File> outputFiles = new ArrayList<>();
            for (int i = 0; i < selectedFiles.length; i++)
            {
                if (selectedFiles[i].isFile())
                {
                    inputFiles.add(selectedFiles[i]);
                    File destination = new File(optionsPanel.destinationField.getText());
                    File output = null;
                    try
                    {
                        if (outputMode == 0)
                        {
                            // Suffix and extension by type: a PDF made from a converted file gets
                            // "_signed" and ".pdf"; other PDFs and type 2 get "_signed" with an
                            // empty extension; P7M with envelope 1 gets ".tsd", and with envelope
                            // 0 gets ".p7m".
                            if (worker.signatureType == 1)
                            {
                                if (PdfConverter.canConvert(selectedFiles[i].getAbsolutePath())
                                        && !selectedFiles[i].getAbsolutePath().toUpperCase().endsWith(".PDF"))
                                {
                                    output = OutputFileResolver.resolve(this, selectedFiles[i], destination, "_signed", ".pdf", workDir);
                                }
                                else
                                {
                                    output = OutputFileResolver.resolve(this, selectedFiles[i], destination, "_signed", "", workDir);
                                }
                            }
                            else if (worker.signatureType == 2)
                            {
                                output = OutputFileResolver.resolve(this, selectedFiles[i], destination, "_signed", "", workDir);
                            }
                            else if (worker.envelopeType == 1)
                            {
                                output = OutputFileResolver.resolve(this, selectedFiles[i], destination, null, ".tsd", workDir);
                            }
                            else
                            {
                                // With a single file and a destination that already ends in .p7m
                                // (in any case), the last extension is cut off before the resolver
                                // receives ".p7m"; for example, report.pdf.p7m becomes report.pdf.
                                if (selectedFiles.length == 1 && destination.getCanonicalPath().toUpperCase().endsWith(".P7M"))
                                {
                                    destination = new File(destination.getCanonicalPath()
                                            .substring(0, destination.getCanonicalPath().lastIndexOf(".")));
                                }
                                output = OutputFileResolver.resolve(this, selectedFiles[i], destination, null, ".p7m", workDir);
                            }
                        }
                        else if (outputMode == 1)
                        {
                            // Modes 1 and 2 use the destination text as the output path for every
                            // file, so with several files all outputs name the same path.
                            output = new File(optionsPanel.destinationField.getText());
                        }
                        else if (outputMode == 2)
                        {
                            output = new File(optionsPanel.destinationField.getText());
                        }
                    }
                    catch (IOException ex)
                    {
                        // An I/O error from path resolution abandons the whole step, and no
                        // worker runs: the user is told.
                        PellaVelLogger.get().error(null, ex);
                        JOptionPane.showMessageDialog(this, String.valueOf(ex.getMessage()), Messages.bundle.getString("frmSignature.err"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Receives null when outputMode is outside 0 to 2.
                    outputFiles.add(output);
                }
            }

            worker.inputFiles = inputFiles.toArray(new File[inputFiles.size()]);
            worker.outputFiles = outputFiles.toArray(new File[outputFiles.size()]);

            optionsPanel.formatCombo.getSelectedItem();
            // The worker receives the typed password as the char array read from the field.
            worker.password = optionsPanel.passwordField.getPassword();
            // optionSelected is set only when the box is ticked; otherwise the worker keeps its
            // own default.
            if (optionsPanel.optionCheck.isSelected())
            {
                worker.optionSelected = optionsPanel.optionCheck.isSelected();
            }
            worker.outputMode = outputMode;
            worker.signer = signer;

            progressPanel.setVisible(true);
            worker.progressBar = progressPanel.progressBar;
            worker.statusLabel = progressPanel.statusLabel;
            worker.frame = this;
            // The bar is reset to 0 out of 100 before the worker starts, and progressPanel
            // receives the worker's property changes.
            progressPanel.progressBar.setMaximum(100);
            progressPanel.progressBar.setMinimum(0);
            progressPanel.progressBar.setValue(0);
            progressPanel.progressBar.setStringPainted(true);
            worker.addPropertyChangeListener(progressPanel);
            worker.execute();

            // Back and next are hidden once signing starts, so step 2 cannot be run again from
            // this window, even though step stays at 2.
            backButton.setVisible(false);
            nextButton.setVisible(false);
        }
    }

    /**
     * Only step 2 has an earlier step to return to.
     */
    private void backButtonActionPerformed(ActionEvent evt)
    {
        if (step == 2)
        {
            showStep(1);
        }
    }

    /**
     * Hides and disposes the window, the same as the title close button; nothing here stops a
     * worker that is already running.
     */
    private void closeButtonActionPerformed(ActionEvent evt)
    {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Replaces the native close box, which the window does not have because it is undecorated.
     */
    private void titleCloseButtonActionPerformed(ActionEvent evt)
    {
        this.setVisible(false);
        this.dispose();
    }

    private JLabel titleLabel;
    private JPanel contentPanel;
    /**
     * Screen point of the last mouse press and the frame's location at that moment; mousePressed
     * sets them and mouseDragged reads them.
     */
    private Point pressPoint,  frameOrigin;

    JButton backButton;
    JButton closeButton;
    private JButton titleCloseButton;
    JButton nextButton;
    ProgressPanel progressPanel;
    /**
     * Holds the user's choices (destination, certificate, format, extension, password and options)
     * that the next-button handler reads.
     */
    SignOptionsPanel optionsPanel;
    WaitPanel waitPanel;
    CertCheckPanel certPanel;
}
