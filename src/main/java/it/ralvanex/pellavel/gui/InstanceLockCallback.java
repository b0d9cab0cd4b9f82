package it.ralvanex.pellavel.gui;

import java.awt.EventQueue;
import java.util.function.Consumer;

/**
 * Receives the arguments a second start of the program sends, and hands them to the running
 * form on the event thread.
 */
public class InstanceLockCallback implements Consumer<String[]> {

    /**
     * volatile because setForm writes it and the event thread reads it.
     */
    private volatile PellaVelMainForm form;

    void setForm(PellaVelMainForm form) {
        this.form = form;
    }

    @Override
    public void accept(final String[] args) {
        EventQueue.invokeLater(() -> {
            // The field is read when the task runs, not when accept is called; arguments that
            // arrive before any form is set are dropped.
            if (form != null) {
                form.toFront();
                form.processArguments(args);
            }
        });
    }
}
