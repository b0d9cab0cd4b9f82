package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import javax.swing.SwingWorker;

/**
 * The update check at start, in the background.
 */
public class UpdateWorker extends SwingWorker<Void, Void> {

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
    protected Void doInBackground() {
        if (url == null || url.trim().equals("")) {
            PellaVelLogger.get().info("Nessun url di aggiornamento in update.conf");
        }
        return null;
    }
}
