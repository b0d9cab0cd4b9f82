package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The install settings, read once from gui.conf in the install folder (a file the updater never
 * replaces); a missing file or key keeps the default.
 */
public final class Settings {

    /**
     * Built on the first getInstance call, so later edits to gui.conf take effect only after a
     * restart.
     */
    private static Settings instance;

    public final String brand;
    public final String edition;
    public final String driverInstall;
    /** Background image of the toolbar; "" for the built-in one. */
    public final String backgroundPath;
    public final String cardEnabled;
    public final String crlEnabled;
    public final String defaultDomain;
    public final String serverAS;
    public final String serverAS2;
    public final String serverOverride;
    /** Days before expiry from which signing warns; "0" never warns. */
    public final String expiryWarningDays;
    /** The warning; <DATE> stands for the expiry date. */
    public final String expiryWarningMessage;
    public final String profile;

    /**
     * Every value is kept as a string; flags are the text "true" or "false".
     */
    private Settings(Properties p) {
        brand = p.getProperty("brand", "");
        edition = p.getProperty("edition", "");
        driverInstall = p.getProperty("driverInstall", "false");
        backgroundPath = p.getProperty("backgroundPath", "");
        cardEnabled = p.getProperty("cardEnabled", "true");
        crlEnabled = p.getProperty("crlEnabled", "false");
        defaultDomain = p.getProperty("defaultDomain", "firma");
        serverAS = p.getProperty("serverAS", "");
        serverAS2 = p.getProperty("serverAS2", "");
        serverOverride = p.getProperty("serverOverride", "");
        expiryWarningDays = p.getProperty("expiryWarningDays", "0");
        expiryWarningMessage = p.getProperty("expiryWarningMessage", "");
        profile = p.getProperty("profile", "");
    }

    /**
     * synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            Properties p = new Properties();
            File conf = new File(ApplicationUtils.getAppPath(), "gui.conf");
            // A missing file is not an error; every key keeps its default.
            if (conf.isFile()) {
                try (InputStream in = new FileInputStream(conf)) {
                    p.load(in);
                } catch (IOException ex) {
                    // The failure is logged, and defaults stand for every key that was not loaded.
                    PellaVelLogger.get().error("gui.conf non leggibile", ex);
                }
            }
            instance = new Settings(p);
        }
        return instance;
    }
}
