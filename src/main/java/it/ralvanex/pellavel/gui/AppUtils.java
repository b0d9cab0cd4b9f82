/*
 * Static helpers for the main window: a Windows check, a translucency check, running a shell
 * script, and open-file dialogs. The dialogs share one remembered folder, which initialize() sets
 * to the home folder and each approved choice moves.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Helpers of the main window: platform checks, the driver script and the file choosers.
 */
final class AppUtils {

    private static File lastDirectory;

    private AppUtils() {
    }

    /** Starts the file choosers in the user's home folder. */
    static void initialize() {
        // Until this runs, lastDirectory is null.
        lastDirectory = new File(System.getProperty("user.home"));
    }

    static boolean isTranslucencySupported(Window window) {
        // A window that has not been shown yet may have no graphics configuration, in which case
        // the default screen is asked instead.
        GraphicsDevice device = window.getGraphicsConfiguration() != null ? window.getGraphicsConfiguration().getDevice()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        return device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
    }

    static boolean isWindows(Component component) {
        // The answer comes from the lower-cased os.name property alone, with an empty default.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Runs a script with the shell and waits for it; its exit code, -1 when it can't run. */
    static int runScript(String script) {
        try {
            // The script runs through sh with its input and output shared with this process.
            // waitFor blocks the caller until the script exits.
            Process p = new ProcessBuilder("sh", script).inheritIO().start();
            return p.waitFor();
        } catch (IOException | InterruptedException ex) {
            PellaVelLogger.get().error("Script non eseguito: " + script, ex);
            // An interruption while waiting also gives -1.
            return -1;
        }
    }

    static File[] chooseFiles(Component owner, boolean multi, String title) {
        return choose(owner, multi, title, null);
    }

    static File[] chooseFilesToVerify(Component owner, String title) {
        return choose(owner, true, title, new FileNameExtensionFilter("p7m, pdf, xml, tsd, tsr, tst, m7m",
                "p7m", "pdf", "xml", "tsd", "tsr", "tst", "m7m"));
    }

    static File[] chooseFilesToDecrypt(Component owner, boolean multi, String title) {
        return choose(owner, multi, title, new FileNameExtensionFilter("p7e", "p7e"));
    }

    /** The chosen files, none when cancelled. */
    private static File[] choose(Component owner, boolean multi, String title, FileNameExtensionFilter filter) {
        JFileChooser chooser = new JFileChooser(lastDirectory);
        chooser.setDialogTitle(title);
        chooser.setMultiSelectionEnabled(multi);
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
            // Cancel or error returns an empty array rather than null, so callers can loop over
            // the result without a check.
            return new File[0];
        }
        // Only an approved choice moves the remembered folder.
        lastDirectory = chooser.getCurrentDirectory();
        // A single selection is wrapped in a one-element array so that callers handle both modes
        // alike.
        return multi ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()};
    }
}
