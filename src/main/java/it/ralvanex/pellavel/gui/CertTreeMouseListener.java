package it.ralvanex.pellavel.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A double click on the root of the viewer's chain tree opens the root certificate.
 */
class CertTreeMouseListener extends MouseAdapter {

    private final CertificateViewer viewer;

    CertTreeMouseListener(CertificateViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Acts like the issuer button and only while it is enabled, that is, while the selected
        // node is the chain's root.
        if (e.getClickCount() == 2 && viewer.issuerButton.isEnabled()) {
            viewer.issuerButtonActionPerformed(null);
        }
    }
}
