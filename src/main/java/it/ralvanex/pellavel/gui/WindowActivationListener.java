/*
 * Passes each window-activated event, with the form it was built for, to the static
 * PellaVelMainForm.formWindowActivated. The other WindowAdapter events keep their empty defaults.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands the main form's activation to the form.
 */
class WindowActivationListener extends WindowAdapter {

    private final PellaVelMainForm form;

    WindowActivationListener(PellaVelMainForm form) {
        this.form = form;
    }

    @Override
    public void windowActivated(WindowEvent evt) {
        PellaVelMainForm.formWindowActivated(form, evt);
    }
}
