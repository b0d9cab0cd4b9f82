package it.ralvanex.pellavel.gui.swingworker;

/**
 * javax.swing.SwingWorker under the name the sign task and the updater import.
 */
public abstract class SwingWorker<T, V> extends javax.swing.SwingWorker<T, V> {
}
