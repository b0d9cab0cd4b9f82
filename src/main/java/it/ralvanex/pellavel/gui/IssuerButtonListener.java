/*
 * Forwards each click of the certificate viewer's Issuer button, with its event unchanged, to the
 * CertificateViewer this listener was built with.
 */
package it.ralvanex.pellavel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The certificate viewer's Issuer button.
 */
class IssuerButtonListener implements ActionListener {

    private final CertificateViewer viewer;

    IssuerButtonListener(CertificateViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        viewer.issuerButtonActionPerformed(e);
    }
}
