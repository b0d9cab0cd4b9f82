package it.ralvanex.pellavel.gui;

/**
 * Builds and shows the main form on the event thread, then hands it the program's arguments.
 */
public class AppStarter implements Runnable {

    private final String[] args;
    private final InstanceLockCallback callback;

    public AppStarter(String[] args, InstanceLockCallback callback) {
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run() {
        PellaVelMainForm form = new PellaVelMainForm();
        form.setVisible(true);
        // The form is visible and handed to the callback before the arguments are processed.
        callback.setForm(form);
        form.processArguments(args);
    }
}
