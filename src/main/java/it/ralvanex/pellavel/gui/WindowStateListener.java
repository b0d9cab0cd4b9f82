package it.ralvanex.pellavel.gui;

import java.awt.event.WindowEvent;

/**
 * Hands the main form's state changes (minimized, restored) to the form.
 */
class WindowStateListener implements java.awt.event.WindowStateListener {

    private final PellaVelMainForm form;

    WindowStateListener(PellaVelMainForm form) {
        this.form = form;
    }

    @Override
    public void windowStateChanged(WindowEvent evt) {
        // Only forwards the event; the handling is in PellaVelMainForm.formWindowStateChanged.
        PellaVelMainForm.formWindowStateChanged(form, evt);
    }
}
