package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.update.UpdaterUtils;
import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * The update check at start, in the background: the update URL, then the fallback, is asked
 * whether there is a new version, and its files are downloaded into the update folder. When an
 * update is ready and the user agrees, the updater program (frmUpdate) is started on the install
 * folder and this program ends, so that the updater can take its lock.
 */
public class UpdateWorker extends SwingWorker<Boolean, Void> {

    private final PellaVelMainForm form;
    private final String url;
    private final String fallbackUrl;
    private final String rootDir;
    private final ConfigParameter config;

    public UpdateWorker(PellaVelMainForm form, String url, String fallbackUrl, String rootDir, ConfigParameter config) {
        this.form = form;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.rootDir = rootDir;
        this.config = config;
    }

    @Override
    protected Boolean doInBackground() {
        // A blank primary URL skips the check entirely, even when a fallback is set.
        if (url == null || url.trim().equals("")) {
            PellaVelLogger.get().info("Nessun url di aggiornamento in update.conf");
            return false;
        }
        String installDir = ApplicationUtils.getAppPath();
        // The fallback is asked only if the primary reports no update or fails. Blank entries are
        // skipped, and the first server with an update wins.
        for (String server : new String[] {url, fallbackUrl}) {
            if (server == null || server.trim().equals("")) {
                continue;
            }
            try {
                if (UpdaterUtils.haveNewVersion(installDir, server.trim(), config)) {
                    // No separator is added, so rootDir must end with one, e.g. "/opt/app/" gives
                    // "/opt/app/update".
                    UpdaterUtils.prepareImage(installDir, rootDir + "update", server.trim(), config);
                    PellaVelLogger.get().info("Aggiornamento pronto da " + server);
                    return true;
                }
                PellaVelLogger.get().info("Nessun aggiornamento da " + server);
            } catch (Exception ex) {
                // A failure is only logged; the next server is still tried.
                PellaVelLogger.get().error("Controllo aggiornamenti su " + server + " non riuscito", ex);
            }
        }
        return false;
    }

    @Override
    protected void done() {
        try {
            // Runs on the event thread. Nothing happens unless an update was prepared and the user
            // answers Yes.
            if (!get() || JOptionPane.showConfirmDialog(form, Messages.bundle.getString("update.ask"),
                    Messages.bundle.getString("update.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            // The updater runs in a new JVM with the same java binary, classpath and user.home.
            // inheritIO sends its output to this process's console.
            new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                    "it.ralvanex.ca.update.frmUpdate", ApplicationUtils.getAppPath()).inheritIO().start();
            // Reached only after the updater process has started.
            PellaVelMainForm.shutdown();
        } catch (Exception ex) {
            PellaVelLogger.get().error("Avvio dell'aggiornamento non riuscito", ex);
        }
    }
}
