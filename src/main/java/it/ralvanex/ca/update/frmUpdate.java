/*
 * Update window: a fixed-size frame with a status label, a progress bar and a version label, whose
 * constructor passes the bar and install directory to an updaterwrk and starts it with execute.
 * main runs after a two-second pause, takes a lock file under the user's home, and with exactly
 * one argument opens the window on the Swing event thread through FrameLauncher.
 */
package it.ralvanex.ca.update;

import it.ralvanex.ca.utils.LockApplication;

import java.awt.EventQueue;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

public class frmUpdate extends javax.swing.JFrame {

    /*
     * Creates new form frmUpdate
     */
    public frmUpdate(String installDir) {

        // Creates the components, so it must run before jLabel2 and jProgressBar1 are used below.
        initComponents();
        
        setIconImage(new ImageIcon(getClass().getResource("/it/ralvanex/ca/update/icon.png")).getImage());

        jLabel2.setText("Update System V." + Version.getVersione());

        jProgressBar1.setMinimum(0);
        // Placeholder range of 0 to 1; applyUpdate resets the maximum to its line count when it is
        // given this bar.
        jProgressBar1.setMaximum(1);

        updaterwrk w = new updaterwrk(this, jProgressBar1, installDir);

        w.execute();
    }

    /*
     * This method is called from within the constructor to initialize the
     * form.
     */

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel2 = new javax.swing.JLabel();

        // Closing the window ends the whole JVM, including any update work still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Aggiornamento PellaVel");
        setResizable(false);
        // With a null layout, each component's position and size come only from setBounds.
        getContentPane().setLayout(null);

        jLabel1.setText("Aggiornamento in corso attendere");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(10, 10, 380, 50);
        getContentPane().add(jProgressBar1);
        jProgressBar1.setBounds(10, 70, 380, 19);

        jLabel2.setText("jLabel2");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(251, 110, 130, 16);

        setSize(new java.awt.Dimension(408, 172));
        setLocationRelativeTo(null);
    }

    /*
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /*
         * Create and display the form
         */
        try {
            Thread.sleep(2000);
            String path = System.getProperty("user.home") + File.separator + ".arDigiSign";
            File f = new File(path);
            if (!f.exists()) {
                f.mkdir();
            }
            String lockName = path + File.separator + "use.lck";
            // If the lock file under .arDigiSign cannot be taken, main returns without showing
            // anything.
            if (!LockApplication.lockInstance(lockName)) {
                return;
            }
            if (args.length == 1) {
                String dirToApply = args[0];
                // Frame creation is posted to the event dispatch thread rather than done on the
                // main thread.
                EventQueue.invokeLater(new FrameLauncher(dirToApply));
            } else {
                // Any argument count other than one just prints a usage line.
                System.out.println("genupdate <dirapply>");
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(frmUpdate.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    // Variables declaration

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JProgressBar jProgressBar1;
    // End of variables declaration
}
