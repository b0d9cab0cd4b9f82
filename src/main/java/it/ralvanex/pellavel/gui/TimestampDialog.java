/*
 * Offers one radio button per timestamp kind, and each button writes its kind into the kind field.
 * stamp copies that kind and runs the static timestamp method in a SwingWorker. done then
 * re-enables the button and shows either the written path or the unwrapped failure cause.
 * timestamp names the output by appending the kind to the file's path. For a signature it writes a
 * temp file in the same folder, which then takes the original's place.
 */
package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.tsd.M7MUtils;
import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.tsd.TSDUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;

/**
 * Timestamps one file with the TSA of the options: a .tsr token, a .tsd or .m7m envelope, or, for
 * a .p7m, a timestamp added to its signature.
 */
public class TimestampDialog extends JDialog {

    /**
     * These suffixes are also the kind values and the endings of the message keys, as in
     * "frmTimestamp.kind" + ".tsr".
     */
    static final String TSR = ".tsr";
    static final String TSD = ".tsd";
    static final String M7M = ".m7m";
    static final String SIGNATURE = ".p7m";

    private final File file;
    private final ConfigParameter config;
    final ButtonGroup kinds = new ButtonGroup();
    final JLabel resultLabel = new JLabel(" ");
    final JButton stampButton = new JButton(Messages.bundle.getString("frmTimestamp.stamp"));
    String kind = TSR;
    /**
     * Holds the most recently started job. Each click on stamp replaces it.
     */
    SwingWorker<File, Void> worker;

    public TimestampDialog(File file, ConfigParameter config) {
        super((java.awt.Frame) null, Messages.bundle.getString("frmTimestamp.title") + " - " + file.getName(), true);
        this.file = file;
        this.config = config;
        JPanel options = new JPanel(new GridLayout(0, 1));
        // The extension check ignores case, so "A.P7M" also gets the signature option.
        boolean p7m = file.getName().toLowerCase().endsWith(".p7m");
        for (String k : p7m ? new String[] {SIGNATURE, TSR, TSD, M7M} : new String[] {TSR, TSD, M7M}) {
            JRadioButton button = new JRadioButton(Messages.bundle.getString("frmTimestamp.kind" + k));
            button.addActionListener(e -> kind = k);
            button.setSelected(k.equals(p7m ? SIGNATURE : TSR));
            kinds.add(button);
            options.add(button);
        }
        kind = p7m ? SIGNATURE : TSR;
        stampButton.addActionListener(e -> stamp());
        JButton close = new JButton(Messages.bundle.getString("frmSignature.bntChiudi.label"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(stampButton);
        buttons.add(close);
        getContentPane().add(options, BorderLayout.NORTH);
        getContentPane().add(resultLabel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(560, 240);
        setLocationRelativeTo(null);
    }

    /** Makes the chosen kind off the event thread and shows where it was written, or why not. */
    void stamp() {
        stampButton.setEnabled(false);
        resultLabel.setText(Messages.bundle.getString("frmTimestamp.working"));
        // Copied on the event thread, so radio clicks made while the job runs do not change what
        // it makes.
        final String chosen = kind;
        worker = new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                return timestamp(file, chosen, config);
            }

            @Override
            protected void done() {
                stampButton.setEnabled(true);
                try {
                    // get() rethrows a failure of doInBackground wrapped in an ExecutionException,
                    // which is unwrapped just below.
                    resultLabel.setText(Messages.bundle.getString("frmVerify.saved") + " " + get().getPath());
                } catch (Exception ex) {
                    // The wrapped cause is used when present. An exception with no cause, such as
                    // an interruption, is reported as itself.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    PellaVelLogger.get().error("Marca temporale non riuscita", cause);
                    // The HTML wrapper lets the JLabel put the error text on a second line.
                    resultLabel.setText("<html>" + Messages.bundle.getString("frmTimestamp.error") + "<br>"
                            + cause.getMessage() + "</html>");
                }
            }
        };
        worker.execute();
    }

    /** Timestamps file as kind; returns the file written. On failure nothing is left behind. */
    static File timestamp(File file, String kind, ConfigParameter config) throws Exception {
        // Example: /a/doc.pdf as .tsd gives /a/doc.pdf.tsd. A signature instead gets a temp file
        // named pellavel…p7m in the same folder as the file it will replace.
        File out = kind.equals(SIGNATURE) ? File.createTempFile("pellavel", ".p7m", file.getParentFile())
                : new File(file.getPath() + kind);
        try {
            if (kind.equals(TSR)) {
                TSAUtil.getMark(file.getPath(), out.getPath(), config);
            } else if (kind.equals(TSD)) {
                TSDUtils.createTsd(file.getPath(), out.getPath(), file.getName(), "application/octet-stream", config);
            } else if (kind.equals(M7M)) {
                M7MUtils.create(file.getPath(), out.getPath(), config);
            } else {
                // The file's signature is verified, and its first signer is the one that receives
                // the timestamp.
                Signer signer = CMSUtils.verifySignature(file.getPath(), null, new EpcStore(), new Date(), config)
                        .getSigner().get(0);
                CMSUtils.addMarkToSignature(file.getPath(), out.getPath(), signer, config);
                // The original is deleted first, and then the temp file takes its name. If either
                // step fails, an exception is thrown into the cleanup below.
                if (!file.delete() || !out.renameTo(file)) {
                    throw new java.io.IOException("Unable to write file");
                }
                // Returns the original path, which now holds the stamped signature.
                return file;
            }
            return out;
        } catch (Exception ex) {
            // Removes the output and any ".parted" file next to it. For a signature the output is
            // the temp file, so the source file is not touched here.
            out.delete();
            new File(out.getPath() + ".parted").delete();
            // The exception is rethrown unchanged, so done() reports its cause.
            throw ex;
        }
    }
}
