/*
 * Main window of a desktop signing tool: an undecorated, draggable, optionally translucent frame
 * that hosts a ToolBarPanel and gives it a store of root certificates, a runtime configuration and
 * the files named on the command line. main sets the smart-card library path and look and feel,
 * then either becomes the single running instance and starts the window through AppStarter, or
 * serializes its arguments into an ipc file under the user's .arDigiSign folder. The constructor
 * builds the certificate store from a signed trusted list cached in that folder, refreshed weekly
 * with a bundled copy as fallback. It then adds brand or edition specific roots, reads update URLs
 * from update.conf and starts an UpdateWorker. processArguments routes files to the panel by
 * extension or by a leading option, and the mouse handlers move the frame by hand because it has
 * no title bar.
 */
package it.ralvanex.pellavel.gui;

import com.sun.awt.AWTUtilities;
import com.sun.jna.Platform;

import it.ralvanex.ca.pkcs11.card.ModulesList;
import it.ralvanex.ca.provider.ArubaProvider;
import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.FileUtils;
import it.ralvanex.ca.utils.LockApplication;
import it.ralvanex.ca.utils.SntpClient;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.epc.EPCUtils;
import it.ralvanex.epc.EpcStore;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

/**
 * The frame registers itself as its own mouse and motion listener in the constructor; that is what
 * makes the borderless window draggable.
 */
public class PellaVelMainForm extends JFrame implements MouseListener, MouseMotionListener {

    static final Logger logger = PellaVelLogger.get();
    /*EpcStore con le root necessarie alla verifica dei certificati e caricate
     * da un file XML scaricato dal sito del CNIPA
     */
    private EpcStore epcStore;
    /**
     * Primary update URL; stays empty unless update.conf is found, and becomes null if that file
     * has no first line.
     */
    private String updateUrl = "";
    /**
     * Fallback update URL from the second line of update.conf; same empty and null rules as
     * updateUrl.
     */
    private String updateFallbackUrl = "";
    /**
     * Created and started at the end of the constructor with both URLs, the folder above the
     * application path and the panel's config.
     */
    private UpdateWorker updateWorker;

    /**
     * Grazie a questi due punti è implementata la funzione di trascinamento
     * del widget
     */
    private Point dragOrigin;
    /**
     * Frame location at the moment of the press; mouseDragged adds the pointer's displacement to
     * it.
     */
    private Point frameOrigin;

    /**
     * Adds the PEM roots embedded below to the given store, depending on the brand and edition
     * settings, and returns the same store instance. It runs after the store has been chosen in
     * the constructor, so the roots end up in whichever store was built, including the empty
     * fallback.
     */
    private static EpcStore addCertificates(Settings settings, EpcStore epcstore) {

        // Substring match, so any brand value containing this marker gets the extra root.
        if (settings.brand.contains("icbpi")) {
            String cert = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIF8jCCBNqgAwIBAgIIOurmzmnHWtQwDQYJKoZIhvcNAQEFBQAwgYQxCzAJBgNV\n"
                    + "BAYTAklUMSEwHwYDVQQKDBhJQ0JQSSBTLnAuQS4vMTMyMTI4ODAxNTAxJzAlBgNV\n"
                    + "BAsMHkNlcnRpZmljYXRpb24gU2VydmljZSBQcm92aWRlcjEpMCcGA1UEAwwgQ2Vy\n"
                    + "dGlmaWNhdGlvbiBBdXRob3JpdHkgSUNCUEkgTlEwHhcNMTMwNTE2MTIzNzQ5WhcN\n"
                    + "MzgwNTE2MTIzNzQ5WjCBhDELMAkGA1UEBhMCSVQxITAfBgNVBAoMGElDQlBJIFMu\n"
                    + "cC5BLi8xMzIxMjg4MDE1MDEnMCUGA1UECwweQ2VydGlmaWNhdGlvbiBTZXJ2aWNl\n"
                    + "IFByb3ZpZGVyMSkwJwYDVQQDDCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBJQ0JQ\n"
                    + "SSBOUTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALeNc9DfdlqXAnq2\n"
                    + "k38b5acb3PIWSJVo0a4YBsCnwTx0vxTXDcE3oT0uVzTzcU5Ttci/29pD8LXW55rs\n"
                    + "S5B18m6W0ZjHE+eRlo9N3dEQq/VxbjEgAuwZHWqRSi0F5VlV98TYpcGGhqOoD9oy\n"
                    + "Sr1YWvxYFtOYZBmygJgHd9r0lOgzmN3c3S3k5gW7eZhKm56pEMUxIejcwnCH/8QA\n"
                    + "3G/zZ5FEReuVZIWnk+7aq7SDE83ORks3gxFvU51tPoHjoYNVwC7+J5BjUcnjGnff\n"
                    + "qevynfJ+DsrXAJ2u3yt9LZqUwNyDCfyQSK1Eun+d3Cr0w1PzaDZXVCOrWjoETrxs\n"
                    + "CPFIEIsCAwEAAaOCAmQwggJgMB0GA1UdDgQWBBS1RBJOTnrmNXaAqc10L0eSlkAt\n"
                    + "WzAPBgNVHRMBAf8EBTADAQH/MB8GA1UdIwQYMBaAFLVEEk5OeuY1doCpzXQvR5KW\n"
                    + "QC1bMIIBAQYDVR0gBIH5MIH2MIHzBgorBgEEAYK+XAIBMIHkMIGnBggrBgEFBQcC\n"
                    + "AjCBmgyBl0wndXNvIGRlaSBjZXJ0aWZpY2F0aSBlbWVzc2kgZGEgSUNCUEkgUy5w\n"
                    + "LkEuIChSRUEgbi4zMTg4NDcsIFRyaWIuIE1pbGFubykgZScgc29nZ2V0dG8gYWxs\n"
                    + "ZSBjb25kaXppb25pIHByZWNpc2F0ZSBuZWwgZG9jdW1lbnRvIGRlc2NyaXR0aXZv\n"
                    + "IGRlbGxhIHBvbGljeS4wOAYIKwYBBQUHAgEWLGh0dHBzOi8vY2EuaWNicGkuaXQv\n"
                    + "UmVwb3NpdG9yeS9Qb2xpY3kvTlEvQ1BTMIH3BgNVHR8Ege8wgewwgbqggbeggbSG\n"
                    + "gbFsZGFwOi8vbGRhcC5pY2JwaS5pdC9jbiUzZENlcnRpZmljYXRpb24lMjBBdXRo\n"
                    + "b3JpdHklMjBJQ0JQSSUyME5RLG91JTNkQ2VydGlmaWNhdGlvbiUyMFNlcnZpY2Ul\n"
                    + "MjBQcm92aWRlcixvJTNkSUNCUEklMjBTLnAuQS4lMmYxMzIxMjg4MDE1MCxjJTNk\n"
                    + "SVQ/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdDtiaW5hcnkwLaAroCmGJ2h0dHA6\n"
                    + "Ly9jYS5pY2JwaS5pdC9SZXBvc2l0b3J5L05RL2dldENSTDAOBgNVHQ8BAf8EBAMC\n"
                    + "AQYwDQYJKoZIhvcNAQEFBQADggEBAG/FtDLx+2jwmy6E4ipJbyccrQAhgE7dQEGs\n"
                    + "Kc9cBKC8GlnIMoewEvcKsi8VK52jearyDdFN2LSiTqaowB33XYarSw8ujJXcf/0/\n"
                    + "XOZXXUnOzH9u4WPEmfQ5jjE2H8RZikOvCrMHFtC1LQv5mhxLSsB4964dCiPc5ajG\n"
                    + "shJ1LQ/GkTkOeUKTGDAu93PNX69B1WUO9WQMpG1FXaKR+81XbLIxEpGJf64bFaxw\n"
                    + "PHklSkEZw8n76eadZAFb918TsNrfws8KI0v7FIy72mWXEbK47ZptvUkqZPb4d4jY\n"
                    + "jeZ3V4W6Yr0VgK4mbSufTZpFuLaUDlsGptzJj51arIX5THztFug=\n"
                    + "-----END CERTIFICATE-----";

            // A certificate that fails to load is logged and skipped; the store is still returned,
            // so startup goes on with the roots it already had.
            try {
                epcstore.add(cert.getBytes(), 0, cert.getBytes().length);
            } catch (CertificateException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvalidKeyException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // Exact match on the same edition that the constructor limits to an evaluation period.
        if (settings.edition.equals("fetianportable")) {
            String cert = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIEsTCCA5mgAwIBAgIQE7iCevDomTb/w9eWtzA33zANBgkqhkiG9w0BAQUFADBx\n"
                    + "MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSswKQYDVQQL\n"
                    + "DCJTZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIHBlciB0ZXN0MRswGQYDVQQDDBJB\n"
                    + "cnViYVBFQyBUZXN0IENBIDEwHhcNMDkwMTI4MDAwMDAwWhcNMjkwMTI4MjM1OTU5\n"
                    + "WjBxMQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSswKQYD\n"
                    + "VQQLDCJTZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIHBlciB0ZXN0MRswGQYDVQQD\n"
                    + "DBJBcnViYVBFQyBUZXN0IENBIDEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEK\n"
                    + "AoIBAQDP05+YCtBIQE2zsA1ZjX0MwvqbfLWxpP1fYn2zV2YpG5uR9V6JbP5jljg2\n"
                    + "A5KeqPVlid0b4MaKKT4AHNTLM+8ssilcOXW2b8KgoGISy/vNX/G0sDXa4ztPBRwE\n"
                    + "1r4AReXUGX7YKq7byoVPwcvknHxGK0EOpmQtx3oM9KnGaah7ahxup4pt8PvbSZm5\n"
                    + "WDeSbiuooxFbkitwc+i3+RINBwXKsdb5ItXNzVvrCQAbZqVuTHVx4rNbcke8LhEB\n"
                    + "bqcgyPe2t/2IyRl1Mywi20T2qd0+gvLwSUCUypoU089FjjkGZou18LGXCVEo0a4S\n"
                    + "+hsC/ED1Z38vu/S0n0aCmP4TLvwdAgMBAAGjggFDMIIBPzA/BggrBgEFBQcBAQQz\n"
                    + "MDEwLwYIKwYBBQUHMAGGI2h0dHA6Ly9vY3NwLmFydWJhcGVjLnRydXN0aXRhbGlh\n"
                    + "Lml0MBIGA1UdEwEB/wQIMAYBAf8CAQAwRgYDVR0gBD8wPTA7BgorBgEEAYHoLQEE\n"
                    + "MC0wKwYIKwYBBQUHAgEWH2h0dHBzOi8vY2EuYXJ1YmFwZWMuaXQvY3BzLmh0bWww\n"
                    + "cQYDVR0fBGowaDBmoGSgYoZgaHR0cDovL29uc2l0ZWNybC5hcnViYXBlYy50cnVz\n"
                    + "dGl0YWxpYS5pdC9BcnViYVBFQ1NwQVNlcnZpemlkaWNlcnRpZmljYXppb25lcGVy\n"
                    + "dGVzdC9MYXRlc3RDUkwuY3JsMA4GA1UdDwEB/wQEAwIBBjAdBgNVHQ4EFgQU6MfU\n"
                    + "PDCTXDF/UK7Mj5fBVEdwxr8wDQYJKoZIhvcNAQEFBQADggEBABEVbHWWs7UKiV9C\n"
                    + "GMVTccpKrrwp9wi9lUxETrpMRO5W40vr1LRRNYIttH/U94Y0ATKTqLNQwYGlTwHb\n"
                    + "SvK5SQKmkz5yIxvOzqLRp3RBQts4tfnEqtqBxI5CzjWrox581EvlCuadNy0lTD3f\n"
                    + "iDFW79VUEPKA1y3nnDf7KVAcAthYfSQ8yPwA3ZF3PKupzLDoLiKGjZ/C5xxMxmve\n"
                    + "1Sy27zLOOQDng6dEvKarIs/X+eHDya7VZlLr7oKeagIv9HKocZ4lkix52LTTdqqI\n"
                    + "kZxnifzc95miRK1jAePNnT+/UmpnoUVNyKWXz+Z2uKt0rW5he2FXHfgb95udxBay\n"
                    + "bZfP8QU=\n"
                    + "-----END CERTIFICATE-----";

            try {
                epcstore.add(cert.getBytes(), 0, cert.getBytes().length);
            } catch (CertificateException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvalidKeyException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        return epcstore;

    }

    /** Creates new form PellaVelMainForm */
    public PellaVelMainForm() {

        logger.info("Inizializzazione Main Form");

        setResizable(false);
        // This close operation is replaced a few steps later by DO_NOTHING_ON_CLOSE on the same
        // frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addMouseListener(this);
        addMouseMotionListener(this);

        // versione di valutazione: termina dopo la data limite
        if (Settings.getInstance().edition.equals("fetianportable")) {

            // Evaluation edition: compares the current time with a fixed cut-off and ends the
            // program once it has passed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SntpClient sntpClient = new SntpClient();
            long dataLocale = new Date().getTime();
            // If the cut-off string cannot be parsed, the bound stays one second before local
            // time, so the check below ends the program.
            long limiteSuperiore = dataLocale - 1000;
            try {
                limiteSuperiore = sdf.parse("2014-08-04").getTime();
            } catch (ParseException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Network time with a 4000 ms timeout replaces the local clock when the server
            // answers, so moving the system clock back does not help then; with no answer the
            // local clock is used.
            if (sntpClient.requestTime("wwv.nist.gov", 4000)) {
                dataLocale = sntpClient.getNtpTime();
            }
            if (dataLocale > limiteSuperiore) {
                JOptionPane.showMessageDialog(null, "The evaluation period end");
                System.exit(0);
            }

        }

        // The panel receives every file action from this form; it must exist before the store and
        // config are assigned to it further down.
        signPanel = new ToolBarPanel();
        PellaVelMainForm aForm = this;

        // Replaces the EXIT_ON_CLOSE set above, so closing the window no longer ends the program
        // by itself.
        aForm.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        aForm.setTitle("Acme Sign");
        aForm.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        aForm.setForeground(Color.white);
        // setUndecorated is only allowed while the frame is not displayable, so it has to stay
        // here, before the frame is shown.
        aForm.setUndecorated(true);
        aForm.setResizable(false);
        aForm.addWindowListener(new FormWindowListener(aForm));
        aForm.addWindowStateListener(new WindowStateListener(aForm));
        Container container = aForm.getContentPane();
        // Null layout: the panel's bounds and the frame size are set by hand and never recomputed.
        container.setLayout(null);
        container.add(signPanel);
        signPanel.setBounds(0, 0, 730, 210);
        aForm.setSize(new Dimension(720, 198));

        // Centring uses the current size, so it has to follow setSize.
        aForm.setLocationRelativeTo(null);

        // Non-opaque only when the platform supports translucency; otherwise the frame stays
        // opaque and the fact is logged.
        if (AppUtils.isTranslucencySupported(this)) {
            AWTUtilities.setWindowOpaque(this,
                    // Translucent
                    false);
        } else {
            logger.info("Nessun supporto all traslucido");
        }
        if (Settings.getInstance().brand.contains("icbpi")) {
            this.setTitle("Globex Sign");

            // Global system properties, so any code in this JVM reading these keys sees the brand
            // defaults; they are set before the panel's config is built below.
            System.setProperty("zalmeno.default.tsaurl", "https://tsa.example/tsa/FrontEnd");
            System.setProperty("zalmeno.default.ldapurl", "ldap://ldap.example:389");
            System.setProperty("zalmeno.default.rsdomain", "icbpi");

        }

        logger.info("Main Form Inizializzato");

        try {

            // This config holds the driver-script status and is passed to the trusted-list
            // download; the panel gets its own instance later.
            ConfigParameter config = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);

            {//Linux: inizio
                // Driver installation is offered only while the setting is "true" and the saved
                // script status is not "1".
                if (Settings.getInstance().driverInstall.equals("true")) {
//Installa i drive di linux al primo login
                    if (Settings.getInstance().driverInstall.equals("true") && !config.getScript_status().equals("1")) {

                        // Linux and macOS ask first; any other platform goes to the else branch
                        // and is marked done at once.
                        if (Platform.isLinux() || Platform.isMac()) {
                            int returnValue = JOptionPane.showConfirmDialog(null,
                                    Messages.bundle.getString("driveinstallatio.question"),
                                    Messages.bundle.getString("driveinstallatio.title"),
                                    JOptionPane.YES_NO_OPTION);

                            if (returnValue == JOptionPane.YES_OPTION) {

                                // The script sits in the folder above the application path; macOS
                                // swaps in its own script name.
                                File script = new File(ApplicationUtils.getAppPath() + File.separator + ".." + File.separator + "Install_linux.bat");
                                if (Platform.isMac()) {
                                    script = new File(ApplicationUtils.getAppPath() + File.separator + ".." + File.separator + "Install_macosx.sh");
                                }

                                if (script.exists()) {
                                    logger.info("path script rilevato:" + script.getAbsolutePath());
                                    // Exit code 0 is the only success; status "1" is saved only
                                    // then, so a failed or missing script is offered again on the
                                    // next start.
                                    int errorCode = AppUtils.runScript(script.getAbsolutePath()); // eseguo script installazione
                                    if (errorCode == 0) {
                                        config.setScript_status("1");
                                        config.save();

                                        if (Platform.isMac()) {
                                            JOptionPane.showMessageDialog(null,
                                                    Messages.bundle.getString("driveinstallatio.informationmac"));
                                            // On macOS the program ends after the message, so
                                            // nothing below runs in that start.
                                            System.exit(0);
                                        } else {
                                            JOptionPane.showMessageDialog(null,
                                                    Messages.bundle.getString("driveinstallatio.information"));
                                        }

                                    } else {
                                        JOptionPane.showMessageDialog(null,
                                                Messages.bundle.getString("driveinstallatio.error"));
                                        logger.info("installazione drive terminata con codice :" + errorCode);

                                    }

                                } else {
                                    JOptionPane.showMessageDialog(null,
                                            Messages.bundle.getString("driveinstallatio.error"));

                                }

                            }

                        } else {

                            // No script is needed here, so the status is saved as done and the
                            // question never appears.
                            config.setScript_status("1");
                            config.save();

                        }

                    }
                }

            }//Linux: fine

            //scaricamento dell'url
            try {
                // Set only when a fresh download was written; the load step uses it to replace the
                // cached copy.
                File tmpFile = null;
                String userhome = System.getProperty("user.home");
                userhome = userhome + File.separator + ".arDigiSign";
                File dirhome = new File(userhome);
                if (!dirhome.exists()) {
                    dirhome.mkdirs();
                }
                // Cached copy in the user's folder; the bundled copy is in the working directory
                // when the application path is blank, otherwise in the folder above it.
                File updatepath = new File(userhome + File.separator + "IT_TSL_signed.xml");
                File cnipapath;
                if (ApplicationUtils.getAppPath().trim().equals("")) {
                    cnipapath = new File("IT_TSL_signed.xml");
                } else {
                    cnipapath = new File(ApplicationUtils.getAppPath() + File.separator + ".." + File.separator + "IT_TSL_signed.xml");
                }
                logger.info("ricerca db root: " + updatepath.getAbsolutePath());
                // aggiorna se manca o se più vecchio di una settimana
                if (!updatepath.exists() || ((new Date().getTime() - updatepath.lastModified()) > (1000 * 60 * 60 * 24 * 7))) {
                    try {
                        logger.info("Tentativo aggiornamento DB root.");
                        // A null result means no download; the store then comes from the bundled
                        // copy, and only when no cached copy exists.
                        byte[] file = URLUtils.downloadUrl("https://applicazioni.cnipa.gov.it/TSL/IT_TSL_signed.xml", null, config, "");
                        if (file != null) {
                            tmpFile = File.createTempFile("TMP", ".xml");
                            FileOutputStream fos = new FileOutputStream(tmpFile);
                            fos.write(file);
                            fos.close();
                            epcStore = EPCUtils.createEPCFromSignedXml(tmpFile.getAbsolutePath());
                            logger.info("Elenco Root Aggiornato e Caricato");
                        } else if (!updatepath.exists()) {
                            logger.info("Impossibile scaricare le root non essendoci in home utente controolo se esiste una versione base");

                            //carico la versione di distro e la copio nella home

                            if (cnipapath.exists()) {
                                epcStore = EPCUtils.createEPCFromSignedXml(cnipapath.getAbsolutePath());
                                logger.error("Elenco Root Caricato dalla base");
                                // The bundled list is copied into the user's folder so later
                                // starts find a cached copy and skip this branch.
                                FileUtils.copyfile(cnipapath, updatepath);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("Tentativo aggiornamento root fallito:" + ex.getMessage());
                        // A failed refresh clears the store, which makes the load step below parse
                        // the cached copy instead.
                        epcStore = null;
                    }

                }
//elenco load
                if (ApplicationUtils.getAppPath().trim().equals("")) {

                    // A non-empty store built from a fresh download promotes the temp file to the
                    // cached copy; otherwise the cached copy is parsed, and any failure there
                    // lands in the Throwable handler.
                    if ((epcStore != null) && (epcStore.getCert().size() > 0)) {
                        if (tmpFile != null) {
                            updatepath.delete();
                            tmpFile.renameTo(updatepath);
                        }
                    } else {
                        epcStore = EPCUtils.createEPCFromSignedXml(updatepath.getAbsolutePath());
                        logger.info("Elenco Root Caricato");
                    }

                } else {
                    if ((epcStore != null) && (epcStore.getCert().size() > 0)) {
                        if (tmpFile != null) {
                            updatepath.delete();
                            tmpFile.renameTo(updatepath);
                        }
                    } else {
                        epcStore = EPCUtils.createEPCFromSignedXml(updatepath.getAbsolutePath());
                        logger.info("Elenco Root Caricato");

                    }

                }

            } catch (Throwable ex) {
                logger.error("Errore Aggiornamento root", ex);
                // Falls back to an empty store so the window still opens without roots.
                epcStore = new EpcStore();

            }

            //lettura del file update.conf
            FileInputStream update = null;
            // update.conf is looked up beside the bundled list; if it cannot be opened, update
            // stays null and both URLs keep their empty defaults.
            if (ApplicationUtils.getAppPath().trim().equals("")) {
                try {
                    update = new FileInputStream("update.conf");
                } catch (Exception e) {

                }

            } else {
                try {
                    update = new FileInputStream(ApplicationUtils.getAppPath() + File.separator + ".." + File.separator + "update.conf");

                } catch (Exception e) {
                }

            }
            // update.conf is read as two lines: the update URL first, then the fallback URL. A
            // missing line gives null.
            if (update != null) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(update));
                updateUrl = reader.readLine();
                updateFallbackUrl = reader.readLine();
                reader.close();
                logger.info("Url updater :" + updateUrl);
            }

        } catch (Exception ex) {
            // Any other startup failure leaves an empty store; only if even that cannot be created
            // does the program exit with status 1.
            PellaVelLogger.get().error(null, ex);
            try {
                epcStore = new EpcStore();
            } catch (Exception e) {
                PellaVelLogger.get().error(null, e);
                System.exit(1);
            }

        }
        logger.info("Inizio Inizializzazzione barra");

        // Runs after every branch above, so the extra roots reach the downloaded, cached, bundled
        // or empty store alike.
        epcStore = addCertificates(Settings.getInstance(), epcStore);

        signPanel.store = epcStore;

        setIconImage(new ImageIcon(getClass().getResource("/it/ralvanex/pellavel/gui/resource/icon.png")).getImage());
        String installPath = ApplicationUtils.getAppPath();
        // A fresh config for the panel with the CRL cache setting set to "S"; it is independent of
        // the config used above.
        signPanel.config = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        signPanel.config.setCacheCRL("S");
        // Security.addProvider appends at the end of the preference list and does nothing if a
        // provider of that name is already installed.
        Security.addProvider(new ArubaProvider());
        Security.addProvider(new BouncyCastleProvider());
        // Proxy credentials for network access go through an authenticator built on the panel's
        // config.
        signPanel.config.getNetConf().setProxyauthenticator(new ProxyAuthenticator(signPanel.config));
        if (signPanel.config.getRuntimetype() == ConfigParameter.CONFIG_RUNTIMETYPE_APP) {
            signPanel.firstRuntimeControl.setVisible(true);
            signPanel.secondRuntimeControl.setVisible(true);
        } else {
            try {
                signPanel.firstRuntimeControl.setVisible(false);
                signPanel.secondRuntimeControl.setVisible(false);
                // Outside the application runtime type the runtime controls are hidden and the
                // store is reloaded from the install path, replacing the one built above.
                signPanel.store = EPCUtils.createEPCFromSignedXmlUrl(installPath + "/IT_TSL_signed.xml", signPanel.config);
            } catch (Exception ex) {
                PellaVelLogger.get().error(null, ex);
            }
        }
        Settings settings = Settings.getInstance();
        // The secondary server is copied together with the first one, whatever its own value, and
        // neither is set when the first is null or empty.
        if (settings.serverAS != null && !settings.serverAS.equals("")) {
            signPanel.config.setServerAS(settings.serverAS);
            signPanel.config.setServerAS2(settings.serverAS2);
        }

        // The target directory is the folder above the application path, with a trailing
        // separator.
        updateWorker = new UpdateWorker(this, updateUrl, updateFallbackUrl, ApplicationUtils.getAppPath() + File.separator + ".." + File.separator, signPanel.config);
        updateWorker.execute();

        this.addWindowListener(new WindowActivationListener(this));
        Runtime runtime = Runtime.getRuntime();

        // Heap figures go to standard output, not to the logger.
        long freeMemory = runtime.freeMemory();
        System.out.println("Free:" + freeMemory);
        long totalMemory = runtime.totalMemory();
        System.out.println("Total:" + totalMemory);
        long maxMemory = runtime.maxMemory();
        System.out.println("max:" + maxMemory);

        logger.info("Fine Inizializzazzione barra");

    }

    /**
     * Same as shutdown.
     */
    public static void exitApplication() {
        shutdown();
    }

    /**
     * Releases the token modules before exiting with status 0, so the card connection is closed;
     * System.exit does not return.
     */
    public static void shutdown() {
        // fine connessione al token
        ModulesList.releaseModules();
        //uscita forzata
        System.exit(0);
    }

    /**
     * Wraps one file in an array and picks the panel action from its extension.
     */
    private void signFile(File file) {

        File[] f = new File[1];
        String filename = file.getAbsolutePath();
        f[0] = file;
        try {
            // The test is case-insensitive and has no dot, so any name ending in these letters
            // matches, e.g. "doc.pdf" and "DOC.PDF" both go to processFiles.
            if (filename.toUpperCase().endsWith("P7M")) {
                signPanel.processFiles(f,
                        null);
            } else if (filename.toUpperCase().endsWith("PDF")) {
                signPanel.processFiles(f,
                        null);
            } else if (filename.toUpperCase().endsWith("TSD")) {
                signPanel.processFiles(f,
                        null);
            } else if (filename.toUpperCase().endsWith("TST")) {
                signPanel.processFiles(f,
                        null);
            } else if (filename.toUpperCase().endsWith("TSR")) {
                signPanel.processFiles(f,
                        null);
            } else if (filename.toUpperCase().endsWith("M7M")) {
                signPanel.processFiles(f,
                        null);
            } else if (filename.toUpperCase().endsWith("P7E")) {
                // P7E files are timestamped instead of processed.
                signPanel.timestampFiles(f,
                        null);
            } else {
                // Every other extension is signed.
                signPanel.signFiles(f, 0,
                        null, null);
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Handles a list file: each line is a path, paths that exist are collected, the list file is
     * deleted and the collected files go to the panel according to the option.
     */
    private void signFileWithOption(String optParam, File file) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        File[] file_array;
        try {
            // Empty, -fdm, -mtm and -mfm read the list; any other option treats the given file
            // itself as a document.
            if (optParam.equals("") || optParam.equals("-fdm") || optParam.equals("-mtm") || optParam.equals("-mfm")) {
                fis = new FileInputStream(file);

                //reading
                reader = new BufferedReader(new InputStreamReader(fis));
                List<File> primoopz = new ArrayList<File>();

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {

                    File f = new File(line);
                    // Lines naming missing files are dropped without notice.
                    if (f.exists()) {

                        primoopz.add(f);
                    }

                }
                reader.close();
                fis.close();
                // The list file is deleted after reading and before dispatch, so it is gone even
                // if the panel call fails.
                file.delete();
                file_array = primoopz.toArray(new File[primoopz.size()]);

                //set la gui
                if (optParam.equals("-fdm")) {

                    signPanel.signFiles(file_array, 0,
                            null, null);
                } else if (optParam.equals("-mtm")) {
                    // Only the first listed file is timestamped; when no listed path exists, this
                    // index throws and the catch logs it.
                    signPanel.timestampFile(file_array[0], null);
                } else if (optParam.equals("-mfm")) {
                    signPanel.signFiles(file_array, 0,
                            null, null);
                } else {

                    // An empty option sends the whole list to processFiles.
                    signPanel.processFiles(file_array, null);
                }

            } else {
                // Unknown option: the file is handled like a single document argument.
                signFile(file);
            }

        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);

        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                PellaVelLogger.get().error(null, ex);
            }

        }

    }

    /**
     * One argument: a document, or a list file when its name starts with the temp prefix, e.g.
     * "ardigitmp123" goes to signFileWithOption with an empty option. Two arguments: an option
     * starting with "-" and an existing list file, e.g. "-mtm list.txt". Other argument counts do
     * nothing.
     */
    public final void processArguments(String[] args) {
        if (args.length > 0) {

            if (args.length == 1) {
                File file = new File(args[0]);
                // Documents are handled only if they exist; temp list files are passed on without
                // that check and a missing one ends in the logged exception.
                if (!file.getName().startsWith("ardigitmp")) {
                    if (file.exists()) {

                        signFile(file);

                    }

                } else {

                    signFileWithOption("", file);

                }
            } else if (args.length == 2) {
                if (args[0].startsWith("-")) {

                    File file = new File(args[1]);
                    if (file.exists()) {
                        signFileWithOption(args[0], file);
                    }

                }

            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Points the smart-card API at the first libpcsclite found, checked in this order; if none
        // exists the property is left unset.
        if (Platform.isLinux()) {

            File fpcscl = new File("/lib/i386-linux-gnu/libpcsclite.so.1");

            if (fpcscl.exists()) {

                System.getProperties().put("sun.security.smartcardio.library", "/lib/i386-linux-gnu/libpcsclite.so.1");

            } else {
                fpcscl = new File("/lib/libpcsclite.so.1");
                if (fpcscl.exists()) {
                    System.getProperties().put("sun.security.smartcardio.library", "/lib/libpcsclite.so.1");
                } else {

                    fpcscl = new File("/usr/lib/libpcsclite.so.1");
                    if (fpcscl.exists()) {
                        System.getProperties().put("sun.security.smartcardio.library", "/usr/lib/libpcsclite.so.1");

                    } else {
                        //Provo a cercare il file libpcsclite nell'altra archittettura
                        fpcscl = new File("/lib/x86_64-linux-gnu/libpcsclite.so.1");
                        if (fpcscl.exists()) {
                            System.getProperties().put("sun.security.smartcardio.library", "/lib/x86_64-linux-gnu/libpcsclite.so.1");
                        }

                    }
                }

            }

        }
        try {

            if (Platform.isLinux()) {
                // Nimbus on Linux when installed; otherwise the default look and feel stays.
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(info.getName())) {
                        UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                }
            } else {
                // Every non-Linux platform asks for the Windows look and feel.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            }

            // Shares the try with the look-and-feel calls, so if setting the look and feel throws,
            // AppUtils.initialize is skipped and the error is dropped.
            AppUtils.initialize();
        } catch (Exception e) {
        }

        Settings.getInstance();

        ConfigParameter config = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);

        logger.info("Lingua :" + config.getLang());

        String home = System.getProperty("user.home");
        home += File.separator + ".arDigiSign";
        System.out.println(home);
        File f = new File(home);
        if (!f.exists()) {
            f.mkdir();
        }

        // Lock file in the user's folder; whoever obtains it runs the window, every later start
        // becomes a sender.
        String LOCK_PATH = home + File.separator + "use.lck";
        System.out.println("Applicazione gira nel path : " + ApplicationUtils.getAppPath());
        InstanceLockCallback callback = new InstanceLockCallback();
        // True means this process is the main instance; the callback is handed to AppStarter along
        // with the arguments.
        if (LockApplication.lockInstanceSocket(LOCK_PATH, callback)) {
            // finestra vera
            EventQueue.invokeLater(new AppStarter(args, callback));

        } else {

            // Another instance is running: this process writes its arguments to the ipc file and
            // then returns without opening a window.
            String ipcPath = home + File.separator + "ipc";

            File lockFile = new File(ipcPath);
            RandomAccessFile randomAccessFile = null;
            FileLock lock = null;
            try {
                // mi invio il mex
                randomAccessFile = new RandomAccessFile(lockFile, "rw");
                FileChannel channel = randomAccessFile.getChannel();
                // tryLock returns null when another process holds the lock; the finally releases
                // only a lock actually obtained.
                lock = channel.tryLock();
                //serializo array
                byte[] mex = serialize(args);
                //mando i dati al processo principale
                randomAccessFile.write(mex);
            } catch (FileNotFoundException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);

            } finally {
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (IOException ex) {
                        java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                try {
                    randomAccessFile.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }

    }

    /**
     * Java-serializes obj into a byte array; logs and returns null if writing fails, and ignores
     * errors while closing both streams.
     */
    private static byte[] serialize(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutput os = null;
        try {
            os = new ObjectOutputStream(out);
            os.writeObject(obj);
            return out.toByteArray();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(PellaVelMainForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                // ignore close exception
            }
            try {
                out.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return null;
    }

    // Interfaccia listener mouse
    /**
     * Implement MouseListener.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
    }

//Trascinamento: inizio
    /**
     * Implement MouseListener.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // Both points are taken in screen coordinates, so the drag stays correct while the frame
        // itself moves.
        dragOrigin = getScreenPoint(e);
        frameOrigin = findFrame(this).getLocation();
    }

    /**
     * Implement MouseListener.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
    }

//Trascinamento: fine
    /**
     * Implement MouseListener.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        repaint();
    }

    /**
     * Implement MouseListener.
     */
    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Converts an event point, which is relative to the frame, into screen coordinates: frame at
     * (100,50) with event at (10,5) gives (110,55).
     */
    private Point getScreenPoint(MouseEvent e) {
        Point p = e.getPoint();
        Point l = getLocationOnScreen();

        return new Point((int) (l.getX() + p.getX()), (int) (l.getY()
                + p.getY()));

    }
// Interfaccia listener mouse

//Implementazione interfaccia MouseMotionListener
    /**
     * Implement MouseMotionListener.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        // Relies on mousePressed having set dragOrigin and frameOrigin; AWT delivers drag events
        // only after a press. Example: press at (500,300) with the frame at (400,250), drag to
        // (520,290), vector (20,-10), new location (420,240).
        Point location;
        Point screen = getScreenPoint(e);
        Point origin = this.dragOrigin;
        Point vector;

        vector = new Point((int) screen.getX() - (int) origin.getX(),
                (int) screen.getY() - (int) origin.getY());

        location = new Point((int) (frameOrigin.getX() + vector.getX()),
                (int) (frameOrigin.getY() + vector.getY()));

        setLocation(location);

    }

    /**
     * Implement MouseMotionListener.
     */
    @Override
    public void mouseMoved(MouseEvent evt) {
    }

    /**
     * Climbs parents until a JFrame is found; it is called here only with this frame, so the loop
     * ends at once.
     */
    private static JFrame findFrame(Container c) {
        while (!(c instanceof JFrame)) {
            c = c.getParent();
        }
        return (JFrame) c;
    }
//Implementazione interfaccia MouseMotionListener

    static void formWindowActivated(PellaVelMainForm form, WindowEvent evt) {
        // Re-applies the non-opaque setting on each activation and prints the Java version to
        // standard output.
        logger.info("Attivazione Form");
        String javaVersion = System.getProperty("java.version");
        System.out.println("Versione Java:" + javaVersion);
        if (AppUtils.isTranslucencySupported(form)) {
            AWTUtilities.setWindowOpaque(form, false);
        } else {
            logger.info("Nessun supporto all traslucido");
        }
    }

    static void formWindowClosing(PellaVelMainForm form, WindowEvent evt) {
    }

    static void formWindowStateChanged(PellaVelMainForm form, WindowEvent evt) {
    }

    /**
     * Created first in the constructor; the store, the config and every file action from this form
     * go through it.
     */
    private ToolBarPanel signPanel;
}
