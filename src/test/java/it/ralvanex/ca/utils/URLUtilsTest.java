/*
 * Checks URLUtils and the SOAP proxy download against local endpoints: a port with no listener, a
 * temporary file reached both as a file URI and as a plain path, and an in-process HttpServer that
 * echoes the posted body. conf() sets user.home to the temporary folder before each
 * ConfigParameter is built.
 */
package it.ralvanex.ca.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class URLUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConfigParameter conf() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        return new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
    }

    @Test
    public void unreachableServerGivesNull() throws Exception {
        // Opening and closing a server socket yields a port with nothing listening on it, so the
        // connection fails and downloadUrl must return null rather than throw.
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
        // The same six-byte file is read once through its file: URI and once through its plain
        // path.
        for (String name : new String[] {f.toURI().toASCIIString(), f.getPath()}) {
            InputStream in = URLUtils.getStream(name, conf);
            byte[] b = new byte[6];
            in.read(b);
            in.close();
            assertArrayEquals("<tsl/>".getBytes(), b);
        }
    }

    @Test
    public void theSoapProxyGetsTheRequestBodyInBase64() throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/proxy", ex -> {
            String xml = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            // Takes the text between the postdate tags; 10 is the length of "<postdate>".
            String body = xml.substring(xml.indexOf("<postdate>") + 10, xml.indexOf("</postdate>"));
            // the proxy answers what it was given, as it would the server's answer
            byte[] b = ("<r><return>" + body + "</return></r>").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        proxy.start();
        try {
            ConfigParameter conf = conf();
            conf.setArubaProxyUrl("http://127.0.0.1:" + proxy.getAddress().getPort() + "/proxy");
            // The proxy echoes the postdate text into return, so the request bytes come back
            // unchanged only if downloadUrl encodes them in base64 and decodes the reply the same
            // way.
            byte[] request = {0x30, (byte) 0x82, 0x01, (byte) 0xff, 0x00};
            assertArrayEquals(request, ArubaProxy.downloadUrl("http://tsa.example/tsa", request, conf, "TSA"));
        } finally {
            proxy.stop(0);
        }
    }
}
