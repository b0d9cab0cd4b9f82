/*
 * Draws each chain tree node with the default label look and, when the node's user object is a
 * CertificateNode, with that node's icon.
 */
package it.ralvanex.pellavel.gui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a node of the viewer's chain tree with its certificate icon.
 */
class CertificateTreeCellRenderer extends DefaultTreeCellRenderer {

    private final CertificateViewer viewer;

    CertificateTreeCellRenderer(CertificateViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The superclass sets the text from the user object's toString and the selection colours;
        // only the icon is replaced afterwards.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        Object node = ((DefaultMutableTreeNode) value).getUserObject();
        if (node instanceof CertificateNode) {
            setIcon(((CertificateNode) node).icon);
        }
        return this;
    }
}
