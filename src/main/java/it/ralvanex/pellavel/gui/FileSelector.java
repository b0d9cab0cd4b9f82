/*
 * Shows a modal open dialog with the given title over the owner, a new JFileChooser on every call,
 * and returns the selected file, or null on cancel or close.
 */
package it.ralvanex.pellavel.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Asks for one file; null when cancelled.
 */
final class FileSelector {

    private FileSelector() {
    }

    static File selectFile(Component owner, String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        return chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
