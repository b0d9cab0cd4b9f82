/*
 * Shows a modal save dialog over the owner, using a new JFileChooser on every call, and returns
 * the chosen file, or null on cancel or close.
 */
package it.ralvanex.pellavel.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Asks where to save; null when cancelled.
 */
final class FileChooserHelper {

    private FileChooserHelper() {
    }

    static File chooseSaveFile(Component owner) {
        JFileChooser chooser = new JFileChooser();
        return chooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
