/*
 * Registered as a property-change listener, the panel copies each progress value into a progress
 * bar placed by absolute bounds; this class never sets the status label, which is package-visible.
 */
package it.ralvanex.pellavel.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The sign screen while the files are signed: the sign task's progress and status.
 */
public class ProgressPanel extends JPanel implements PropertyChangeListener {

    final JProgressBar progressBar = new JProgressBar();
    final JLabel statusLabel = new JLabel();

    public ProgressPanel() {
        setOpaque(false);
        setLayout(null);
        add(progressBar);
        progressBar.setBounds(30, 150, 390, 24);
        add(statusLabel);
        statusLabel.setBounds(30, 180, 390, 40);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the progress property moves the bar and other events are ignored; the cast expects
        // an Integer, which is the type SwingWorker's progress property carries.
        if ("progress".equals(evt.getPropertyName())) {
            progressBar.setValue((Integer) evt.getNewValue());
        }
    }
}
