/*
 * Builds a modal dialog that lists the version string each library reports as rows of an HTML
 * table in a single label, with a Close button that disposes the dialog; the constructor does all
 * the work and row formats one table line.
 */
package it.ralvanex.pellavel.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The Info button's dialog: the versions of the program's parts.
 */
public class InfoDialog extends JDialog {

    public InfoDialog() {
        setTitle(Messages.bundle.getString("frmInfo.title"));
        setModal(true);
        // Each version getter is called once, while the dialog is built, and the whole table is
        // one HTML string, so a single JLabel renders the rows and the bold part names.
        String text = "<html><table>"
                + row("Core", it.ralvanex.ca.utils.CoreVersion.getVersion())
                + row("Update", it.ralvanex.ca.update.Version.getVersione())
                + row("CMS", it.ralvanex.cms.Version.getVersion())
                + row("XML", it.ralvanex.ca.xml.XmlVersion.getVersion())
                + row("URL utils", it.ralvanex.urlutils.Version.getVersion())
                + row("Gateway", zalmeno.asb.gw.Version.getVersion())
                + row("PDF", pellavel.pdf.Version.getVersion())
                + "</table></html>";
        JLabel label = new JLabel(text, SwingConstants.LEFT);
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack sizes the dialog to the table before it is centred, so the centring uses the final
        // size; the null argument below centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    private static String row(String part, String version) {
        return "<tr><td><b>" + part + "</b></td><td>" + version + "</td></tr>";
    }
}
