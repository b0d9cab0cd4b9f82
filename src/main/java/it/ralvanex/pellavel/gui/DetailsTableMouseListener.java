package it.ralvanex.pellavel.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the whole value of the clicked row of the viewer's details table.
 */
class DetailsTableMouseListener extends MouseAdapter {

    private final CertificateViewer viewer;

    DetailsTableMouseListener(CertificateViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only forwards the event; the viewer's handler shows the value.
        viewer.detailsTableMouseClicked(e);
    }
}
