/*
 * Passes the main form's window-closing event to the static PellaVelMainForm.formWindowClosing,
 * together with the form this listener was created for.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands the main form's closing to the form.
 */
class FormWindowListener extends WindowAdapter {

    private final PellaVelMainForm form;

    FormWindowListener(PellaVelMainForm form) {
        this.form = form;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        PellaVelMainForm.formWindowClosing(form, evt);
    }
}
