/*
 * Passes each click of the certificate viewer's Close button, with its event, to
 * CertificateViewer.closeButtonActionPerformed on the viewer given at construction.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The certificate viewer's Close button.
 */
class CloseButtonListener implements ActionListener {

    private final CertificateViewer viewer;

    CloseButtonListener(CertificateViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        viewer.closeButtonActionPerformed(e);
    }
}
