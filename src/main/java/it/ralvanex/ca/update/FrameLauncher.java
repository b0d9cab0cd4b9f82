/*
 * Runnable that, when run, opens an update window for the directory it was given.
 */
package it.ralvanex.ca.update;

final class FrameLauncher implements Runnable {

    private String dir;

    FrameLauncher(String dir) {
        this.dir = dir;
    }

    @Override
    public final void run() {
        new frmUpdate(dir).setVisible(true);
    }
}
