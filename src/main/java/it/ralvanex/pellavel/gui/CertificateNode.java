package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.x509.X509Verify;

import javax.swing.ImageIcon;

/**
 * A certificate of the viewer's chain tree: its icon, its label (the certificate's CN when none is
 * given) and its verification.
 */
class CertificateNode {

    final CertificateViewer viewer;
    final ImageIcon icon;
    final X509Verify verify;
    private final String label;

    CertificateNode(CertificateViewer viewer, ImageIcon icon, String label, X509Verify verify) {
        this.viewer = viewer;
        this.icon = icon;
        this.label = label;
        this.verify = verify;
    }

    @Override
    public String toString() {
        // The tree draws this text. An explicit label comes first, then the CN, then the full
        // subject name when there is no CN.
        if (label != null) {
            return label;
        }
        String cn = verify.getAttrs().get("CN");
        return cn != null ? cn : verify.getCert().getSubjectX500Principal().getName();
    }
}
