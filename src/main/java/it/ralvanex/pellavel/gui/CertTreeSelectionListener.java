package it.ralvanex.pellavel.gui;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Remembers the certificate chosen in the viewer's chain tree; the issuer button opens it when it
 * is the root.
 */
class CertTreeSelectionListener implements TreeSelectionListener {

    private final CertificateViewer viewer;

    CertTreeSelectionListener(CertificateViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Every node's user object must be a CertificateNode; any other kind would throw
        // ClassCastException here.
        Object node = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
        viewer.rootCert = ((CertificateNode) node).verify;
        // Enabled only when the selected certificate equals the verifier's root; with no root it
        // stays disabled.
        viewer.issuerButton.setEnabled(viewer.verifier.getRoot() != null
                && viewer.rootCert.equals(viewer.verifier.getRoot()));
    }
}
