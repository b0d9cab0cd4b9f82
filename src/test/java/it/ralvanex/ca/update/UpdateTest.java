/*
 * Runs the update flow end to end against a local HTTP server that serves a newer copy of an
 * install folder. Before each test, versions writes both folders, generates an update.info for
 * each through UpdaterUtils, and serves the published one under /update/. The tests then call
 * haveNewVersion, prepareImage and applyUpdate in that order. A published file changed after its
 * update.info was generated must make prepareImage throw IOException.
 */
package it.ralvanex.ca.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.testutil.TestPki;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;
import standin.StaticFiles;

/** An update image fetched from the stand-in update server and applied to an install folder. */
public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private File install;
    private File published;
    private ConfigParameter conf;

    /** An install folder and a newer copy on the server: b changed, c new, d gone. */
    @Before
    public void versions() throws Exception {
        // Set before ConfigParameter is built on the next line, so the configuration sees the
        // temporary folder as the home directory.
        System.setProperty("user.home", tmp.getRoot().getPath());
        conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        install = tmp.newFolder("apps");
        published = tmp.newFolder("published");
        for (String[] f : new String[][] {{"a.txt", "uguale"}, {"lib/b.jar", "vecchio"}, {"d.txt", "da togliere"}}) {
            write(install, f[0], f[1]);
        }
        for (String[] f : new String[][] {{"a.txt", "uguale"}, {"lib/b.jar", "nuovo"}, {"c.txt", "aggiunto"}}) {
            write(published, f[0], f[1]);
        }
        // Generated only after all files are written, so each update.info covers the final content
        // of its folder.
        info(install);
        info(published);
        // url() reads server.port(), so it can only be called once the server exists.
        server = new StandInServer(0);
        server.http.createContext("/update/", new StaticFiles(published));
        server.http.start();
    }

    @After
    public void stop() {
        server.http.stop(0);
    }

    private static void write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // Parent folders are created first, so names with a path such as lib/b.jar can be written.
        f.getParentFile().mkdirs();
        TestPki.write(f.getParentFile(), f.getName(), text.getBytes());
    }

    private void info(File dir) throws IOException {
        // The info file is written outside dir and only then moved in, so it is not yet inside dir
        // while genUpdateFile runs.
        File out = new File(tmp.getRoot(), "update.info");
        UpdaterUtils.genUpdateFile(dir.getPath(), out.getPath());
        Files.move(out.toPath(), new File(dir, "update.info").toPath());
    }

    private String url() {
        return "http://127.0.0.1:" + server.port() + "/update/";
    }

    @Test
    public void onlyChangedFilesAreFetchedAndTheImageIsApplied() throws Exception {
        File image = new File(tmp.getRoot(), "update");
        assertTrue(UpdaterUtils.haveNewVersion(install.getPath(), url(), conf));
        UpdaterUtils.prepareImage(install.getPath(), image.getPath(), url(), conf);
        // a.txt is identical on both sides, so it must not be fetched into the image.
        assertFalse(new File(image, "a.txt").exists());
        List<String> actions = Files.readAllLines(new File(image, "action.info").toPath());
        // Sorted so the order of lines in action.info does not matter: c.txt is added, lib/b.jar
        // is changed and d.txt is removed.
        Collections.sort(actions);
        assertEquals(Arrays.asList("COPY:c.txt", "COPY:lib/b.jar", "DELETE:d.txt"), actions);

        assertTrue(UpdaterUtils.applyUpdate(install.getPath(), image.getPath(), null));
        // After applying, each file, update.info included, must match the published bytes, so the
        // final haveNewVersion finds nothing newer.
        for (String name : new String[] {"a.txt", "lib/b.jar", "c.txt", "update.info"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(published, name).toPath()),
                    Files.readAllBytes(new File(install, name).toPath()));
        }
        assertFalse(new File(install, "d.txt").exists());
        assertFalse(UpdaterUtils.haveNewVersion(install.getPath(), url(), conf));
    }

    @Test
    public void aFileWhoseSha1DoesNotMatchIsRefused() throws Exception {
        // c.txt is rewritten after versions generated the published update.info, so its SHA-1 no
        // longer matches the one recorded there.
        write(published, "c.txt", "alterato dopo la pubblicazione");
        try {
            UpdaterUtils.prepareImage(install.getPath(), new File(tmp.getRoot(), "update").getPath(), url(), conf);
            fail();
        } catch (IOException expected) {
        }
    }
}
