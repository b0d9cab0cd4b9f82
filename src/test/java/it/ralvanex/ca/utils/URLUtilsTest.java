package it.ralvanex.ca.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class URLUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConfigParameter conf() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        return new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
    }

    @Test
    public void unreachableServerGivesNull() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        assertNull(URLUtils.downloadUrl("http://127.0.0.1:" + port + "/tsa", new byte[] {1}, conf(), "TSA"));
    }

    @Test
    public void streamReadsFileUrlsAndPlainPaths() throws Exception {
        File f = tmp.newFile("list.xml");
        Files.write(f.toPath(), "<tsl/>".getBytes());
        ConfigParameter conf = conf();
        for (String name : new String[] {f.toURI().toASCIIString(), f.getPath()}) {
            InputStream in = URLUtils.getStream(name, conf);
            byte[] b = new byte[6];
            in.read(b);
            in.close();
            assertArrayEquals("<tsl/>".getBytes(), b);
        }
    }
}
