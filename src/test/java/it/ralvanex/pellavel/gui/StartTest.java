/*
 * Checks the program's start-up paths: OptionsDialog saving to and reading from a ConfigParameter,
 * PellaVelMainForm opening the sign screen for a file argument, and a second main() handing its
 * arguments to the holder of the instance lock. Each test first points user.home at its temporary
 * folder, so settings written by one never reach another. button() and signScreen() find Swing
 * components by label or by type.
 */
package it.ralvanex.pellavel.gui;

import static it.ralvanex.pellavel.gui.SignScreenTest.onEdt;
import static it.ralvanex.pellavel.gui.SignScreenTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.LockApplication;
import it.ralvanex.testutil.TestPki;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program's start: options, the command line, a second start. */
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void optionsAreSavedAndCancelLeavesThem() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        onEdt(() -> {
            // Save and Cancel are looked up by their localized labels. A label mismatch makes
            // button() return null, and doClick then fails.
            OptionsDialog dialog = new OptionsDialog(null, true, new ConfigParameter(1), null);
            dialog.tsaUrlField.setText("http://127.0.0.1:8080/tsa");
            // The path is typed with spaces around it, and the saved value is expected to be
            // trimmed.
            dialog.p11Field.setText(" /usr/lib/softhsm/libsofthsm2.so ");
            button(dialog, Messages.bundle.getString("frmOpzioni.bntSalva.label")).doClick();
            // A second dialog changes the URL and is cancelled, so the value read back must still
            // be the first one.
            dialog = new OptionsDialog(null, true, new ConfigParameter(1), null);
            dialog.tsaUrlField.setText("http://altro/tsa");
            button(dialog, Messages.bundle.getString("frmOpzioni.bntAnnulla.label")).doClick();
            return null;
        });
        ConfigParameter saved = new ConfigParameter(1);
        assertEquals("http://127.0.0.1:8080/tsa", saved.getTSAUrl());
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", saved.getP11override());
    }

    @Test
    public void optionsWithoutALanguageAreSavedWithTheFirstOne() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        onEdt(() -> {
            ConfigParameter conf = new ConfigParameter(1);
            // With no language set, saving must store "it".
            conf.setLang(null);
            OptionsDialog dialog = new OptionsDialog(null, true, conf, null);
            button(dialog, Messages.bundle.getString("frmOpzioni.bntSalva.label")).doClick();
            return null;
        });
        assertEquals("it", new ConfigParameter(1).getLang());
    }

    @Test
    public void theServerRuntimeStartsWithPkcs11Off() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        assertEquals("F", new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_SRV).getP11on());
        // Asserted on two successive constructions: whatever the first leaves in the home folder
        // must still give F.
        assertEquals("F", new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_SRV).getP11on());
    }

    @Test
    public void aFileOnTheCommandLineOpensTheSignScreenWithoutTheRootList() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        // a root list that can't be read: the form goes on with an empty store
        TestPki.write(tmp.newFolder(".arDigiSign"), "IT_TSL_signed.xml", "rotto".getBytes());
        File doc = TestPki.write(tmp.getRoot(), "doc.txt", "testo".getBytes());
        // The main form is built on the event thread, and processArguments opens the sign screen
        // for the file.
        PellaVelMainForm form = onEdt(PellaVelMainForm::new);
        onEdt(() -> {
            form.processArguments(new String[] {doc.getPath()});
            return null;
        });
        // The screen may appear after processArguments returns, so the test polls for a showing
        // SignatureFrame.
        waitFor(() -> signScreen() != null);
        onEdt(() -> {
            signScreen().dispose();
            form.dispose();
            return null;
        });
    }

    @Test
    public void aSecondStartHandsItsArgumentsToTheFirst() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        File home = tmp.newFolder(".arDigiSign");
        AtomicReference<String[]> received = new AtomicReference<String[]>();
        // The lock file under .arDigiSign is taken first, with a callback that stores the
        // arguments it receives; main() then runs while that lock is held.
        LockApplication.lockInstanceSocket(new File(home, "use.lck").getPath(), received::set);
        PellaVelMainForm.main(new String[] {"-fdm", "lista"});
        // The callback may run on another thread; the AtomicReference makes its value visible to
        // the polling condition.
        waitFor(() -> received.get() != null);
        assertArrayEquals(new String[] {"-fdm", "lista"}, received.get());
    }

    /**
     * Returns the first showing SignatureFrame among all windows, or null if there is none.
     */
    private static SignatureFrame signScreen() {
        for (Window w : Window.getWindows()) {
            if (w instanceof SignatureFrame && w.isShowing()) {
                return (SignatureFrame) w;
            }
        }
        return null;
    }

    /**
     * Searches nested containers depth-first for a button with exactly this text, and returns null
     * if there is none.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
