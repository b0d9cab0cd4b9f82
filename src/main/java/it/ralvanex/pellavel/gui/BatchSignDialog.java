/*
 * Shows a non-modal table with one row per file, each first marked as being verified, then
 * verifies the files in order on a SwingWorker thread. Before the worker starts, the user is asked
 * on the event thread for the data file of every timestamp response. Each finished index is
 * published, and process() fills in that row's result and message on the event thread. The results
 * array links the worker to the report button.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.VerifyError;
import it.ralvanex.epc.EpcStore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Verifies several files, as SingleSignDialog does one, and lists file, validity and message;
 * a report for the chosen file on request.
 */
public class BatchSignDialog extends JDialog {

    /**
     * Holds one entry per file by row index. The worker writes it, and an entry stays null until
     * its file has been verified.
     */
    final Verify[] results;
    final DefaultTableModel model = new DefaultTableModel(new Object[] {Messages.bundle.getString("frmVerify.file"),
        Messages.bundle.getString("frmVerify.result"), Messages.bundle.getString("frmVerify.message")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public BatchSignDialog(final File[] files, final ConfigParameter config, final EpcStore store) {
        super((java.awt.Frame) null, Messages.bundle.getString("frmVerify.title"), false);
        // This is a frame-less, non-modal dialog, so the main window stays usable.
        results = new Verify[files.length];
        final JTable table = new JTable(model);
        JButton report = new JButton(Messages.bundle.getString("frmVerify.report"));
        report.addActionListener(e -> {
            int row = table.getSelectedRow();
            // A report is offered only for a selected row whose verification has finished and did
            // not end in a VerifyError.
            if (row >= 0 && results[row] != null && !(results[row] instanceof VerifyError)) {
                SingleSignDialog.saveReport(this, files[row], results[row]);
            }
        });
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(report);
        buttons.add(close);
        for (File file : files) {
            model.addRow(new Object[] {file.getName(), Messages.bundle.getString("frmVerify.verifying"), ""});
        }
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(700, 300);
        setLocationRelativeTo(null);
        // Data files are chosen here, on the event thread, before the worker starts. Files that
        // are not timestamp responses keep null.
        final File[] data = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            if (SingleSignDialog.isTsr(files[i])) {
                data[i] = FileSelector.selectFile(this, Messages.bundle.getString("frmVerify.dataFile") + " " + files[i].getName());
            }
        }
        new SwingWorker<Void, Integer>() {
            @Override
            protected Void doInBackground() {
                for (int i = 0; i < files.length; i++) {
                    // Files are verified one at a time in row order, each with its data file or
                    // null.
                    results[i] = SingleSignDialog.verify(files[i], data[i], null, config, store);
                    // Publishing the row index lets process() update just that row; several
                    // indexes may arrive batched in one call.
                    publish(i);
                }
                return null;
            }

            @Override
            protected void process(List<Integer> rows) {
                for (int row : rows) {
                    Verify verify = results[row];
                    // Column 1 shows valid or not valid, and column 2 shows the message, with null
                    // shown as empty.
                    model.setValueAt(Messages.bundle.getString(verify.isValid() ? "frmVerify.valid" : "frmVerify.notValid"), row, 1);
                    model.setValueAt(verify.getMessage() != null ? verify.getMessage() : "", row, 2);
                }
            }
        }.execute();
    }
}
