/*
 * Applies a downloaded update off the Swing event thread and then, on the event thread, reports
 * the outcome, optionally relaunches the application and shuts the JVM down. doInBackground stores
 * the result of UpdaterUtils.applyUpdate in updateApplied, and done reads that flag after the
 * background work has finished. The progress bar given to the constructor is passed to applyUpdate
 * and is filled in done.
 */
package it.ralvanex.ca.update;

import com.sun.jna.Platform;

import it.ralvanex.ca.utils.ApplicationUtils;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class updaterwrk extends SwingWorker {

    private String installPath;
    private javax.swing.JProgressBar progressBar;
    /**
     * Stays false if applyUpdate throws, so done then shows the error message.
     */
    private boolean updateApplied = false;
    private Frame owner;

    public updaterwrk(Frame owner, JProgressBar progressBar, String installPath) {
        this.installPath = installPath;
        this.progressBar = progressBar;
        this.owner = owner;
    }

    @Override
    protected Void doInBackground() throws IOException {
        // The update folder is a sibling of the install folder, for example "/opt/x/apps" gives
        // "/opt/x/apps/../update".
        String updateDir = installPath + File.separator + ".." + File.separator + "update";
        updateApplied = UpdaterUtils.applyUpdate(installPath, updateDir, progressBar);
        return null;
    }

    @Override
    protected void done() {

        if (progressBar != null) {
            // The bar is filled whether the update succeeded or not.
            progressBar.setValue(progressBar.getMaximum());
        }
        if (updateApplied) {

            int res = JOptionPane.showConfirmDialog(owner,
                    "Aggiornamento eseguito correttamente.\nRiavviare il software ?",
                    "Aggiornare?", JOptionPane.YES_NO_OPTION);
            // NO or closing the dialog skips the relaunch.
            if (res == JOptionPane.YES_OPTION) {
                File file = null;
                // The launcher lives in a sibling "apps" folder: an .exe on Windows and a shell
                // script elsewhere.
                if (Platform.isWindows()) {
                    file = new File(installPath + "" + File.separator + ".." + File.separator + "apps" + File.separator + "PellaVel.exe");
                } else {
                    file = new File(installPath + "" + File.separator + ".." + File.separator + "apps" + File.separator + "pellavel.sh");
                }
                // If the launcher is missing, nothing is started, but the process still exits
                // below.
                if (file.exists()) {
                    try {
                        if (Platform.isWindows()) {
                            ApplicationUtils.launch(file.getCanonicalPath(), "");
                        } else {
                            // Outside Windows the script is started with "sh" and not waited for,
                            // because the JVM exits right after.
                            String[] command = {"sh", file.getCanonicalPath()};
                            Runtime rt = Runtime.getRuntime();
                            Process proc = rt.exec(command);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            JOptionPane.showMessageDialog(owner, "Errero durante l'aggiornamento.");
        }
        // Every path, success or failure, ends by hiding the owner and terminating the JVM.
        owner.setVisible(false);
        System.exit(0);
    }
}
