package it.ralvanex.urlutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.ralvanex.testutil.TestPki;
import it.ralvanex.urlutils.provider.ApacheHttpClientProvider;
import it.ralvanex.urlutils.rest.RestClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The HTTP clients under every download: trust, proxies, timeouts. */
public class UrlClientTest {

    private static final byte[] ANSWER = "{\"esito\":\"OK\"}".getBytes();

    private static HttpsServer https;
    private static KeyStore trust;

    @BeforeClass
    public static void server() throws Exception {
        TestPki pki = new TestPki("Server");
        KeyPair key = TestPki.newKey();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key.getPrivate(), "pw".toCharArray(), new Certificate[] {pki.issue(
                new X500Name("CN=127.0.0.1"), key, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
                KeyPurposeId.id_kp_serverAuth), pki.root});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "pw".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", ex -> {
            ex.sendResponseHeaders(200, ANSWER.length);
            ex.getResponseBody().write(ANSWER);
            ex.close();
        });
        https.start();
        trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("root", pki.root);
    }

    @AfterClass
    public static void stop() {
        https.stop(0);
    }

    private static String url() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/gw";
    }

    private static UrlClient client(KeyStore store) {
        UrlClient client = new UrlClient(new NetworkConfig());
        client.setSSLAllHostVerified(true);
        if (store != null) {
            client.setTrustStore(store);
        }
        return client;
    }

    @Test
    public void turningTrustAllOffGoesBackToTheTrustStore() throws Exception {
        UrlClient client = client(trust);
        assertEquals("OK", client.downloadUrl(url(), null, null).getStatus());
        client.setSSLTrustAllRoot(true);
        client.downloadUrl(url(), null, null);
        client.setSSLTrustAllRoot(false);
        assertEquals("OK", client.downloadUrl(url(), null, null).getStatus());
    }

    @Test
    public void eachRestClientSendsThroughItsOwnClient() throws Exception {
        RestClient trusting = new RestClient(client(trust), null, false);
        new RestClient(client(null), null, false);
        assertEquals(new String(ANSWER, "UTF-8"), trusting.sendJson(url(), "{}", null));
    }

    /** The proxy selector of automatic discovery answers proxies. */
    private static ApacheHttpClientProvider provider(List<Proxy> proxies) {
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxies;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            NetworkConfig conf = new NetworkConfig();
            conf.setAutomaticProxyDiscovery(true);
            conf.setReadTimeOut("2000");
            conf.setConnectionTimeOut("3000");
            return new ApacheHttpClientProvider(conf, null);
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void aDirectRouteOrOnlyDeadProxiesGoDirect() throws Exception {
        // another loopback address: the proxy choice is skipped for 127.0.0.1 and localhost
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, ANSWER.length);
            ex.getResponseBody().write(ANSWER);
            ex.close();
        });
        server.start();
        ServerSocket closed = new ServerSocket(0);
        int dead = closed.getLocalPort();
        closed.close();
        try {
            URL url = new URL("http://127.0.0.2:" + server.getAddress().getPort() + "/crl");
            assertArrayEquals(ANSWER, provider(Collections.singletonList(Proxy.NO_PROXY)).downloadHttp(url, null, null)
                    .getData());
            assertArrayEquals(ANSWER, provider(Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress("127.0.0.1", dead)))).downloadHttp(url, null, null).getData());
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 30000)
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                Socket s = silent.accept();
                Thread.sleep(60000);
                s.close();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            provider(Collections.<Proxy>emptyList()).downloadHttp(
                    new URL("http://127.0.0.1:" + silent.getLocalPort() + "/tsa"), null, null);
            fail("no answer and no error");
        } catch (IOException expected) {
        } finally {
            silent.close();
        }
    }
}
