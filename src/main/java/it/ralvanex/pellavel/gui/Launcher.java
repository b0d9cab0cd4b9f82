package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;

import java.awt.Component;
import java.awt.Cursor;
import java.security.KeyStore;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Loads the card key store ("AKS" of "ACProvider") off the event thread and hands it to its
 * StartListener, or the failure.
 */
public class Launcher extends SwingWorker<KeyStore, Void> {

    private final Component owner;
    private final StartListener listener;

    /**
     * @param owner shows the wait cursor while the cards are read; may be null
     */
    public Launcher(Component owner, StartListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    /** Starts the loading, in the background or (false) on this thread. */
    public void start(boolean background) {
        if (owner != null) {
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        if (background) {
            execute();
        } else {
            // run() loads on the calling thread, and done() still follows.
            run();
        }
    }

    @Override
    protected KeyStore doInBackground() throws Exception {
        ConfigParameter config = listener.getConfig();
        // Throws when this provider or type is not registered; done() then passes that cause to
        // failed().
        KeyStore keyStore = KeyStore.getInstance("AKS", "ACProvider");
        // This is load(LoadStoreParameter), so ConfigParameter must be such a parameter.
        keyStore.load(config);
        return keyStore;
    }

    @Override
    protected void done() {
        // Reset before the listener runs, so any dialog it opens shows the normal cursor.
        if (owner != null) {
            owner.setCursor(Cursor.getDefaultCursor());
        }
        try {
            listener.loaded(get());
        } catch (ExecutionException ex) {
            // Unwrapped so the listener gets the exception doInBackground threw.
            listener.failed(ex.getCause());
        } catch (InterruptedException ex) {
            listener.failed(ex);
        }
    }
}
