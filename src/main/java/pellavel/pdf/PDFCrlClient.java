/*
 * Supplies CRL bytes to iText's signing code for a certificate. The download address is the first
 * CRL URL read from the certificate. If a CRL proxy host is configured, the request is rewritten
 * to that proxy's crlproxy endpoint, with the local address and the original URL passed as encoded
 * query parameters. X509Utils does the download with the same config.
 */
package pellavel.pdf;

import com.itextpdf.text.pdf.security.CrlClient;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PDFCrlClient implements CrlClient {

    private ConfigParameter config = null;

    public PDFCrlClient(ConfigParameter config) {
        this.config = config;
    }

    @Override
    public Collection<byte[]> getEncoded(X509Certificate checkCert, String url) {
        Collection<byte[]> crlBytes = new ArrayList<byte[]>();
        byte[] crl = null;
        try {
            // Takes index 0 only, so just the first CRL URL found in the certificate is tried.
            String downloadUrl = X509Utils.retriveCRLUrl(checkCert)[0];
            if (config.getCrlProxy() != null && !config.getCrlProxy().equals("")) {
                Socket socket = null;
                try {
                    String proxy = config.getCrlProxy();
                    // The port defaults to 80, and a missing, empty or unparsable value also gives
                    // 80; for example, "abc" makes parseInt throw and falls back to 80.
                    int port = 80;
                    try {
                        if (config.getCrlProxyPort() != null && !config.getCrlProxyPort().equals("")) {
                            port = Integer.parseInt(config.getCrlProxyPort());
                        }
                    } catch (Exception e) {
                        port = 80;
                    }

                    // the socket only serves to find the local address sent to the proxy
                    socket = new Socket(proxy, port);

                    System.out.println(socket.getLocalAddress().getHostAddress());

                    // Both query values are URL-encoded as UTF-8, so the original URL's own ? and
                    // & characters cannot split the proxy query.
                    URI uri = new URI("http://" + proxy + ":"
                            + Integer.toString(port) + "/crlproxy/crlproxy?hostname="
                            + URLEncoder.encode(socket.getLocalAddress().getHostAddress(), "UTF-8")
                            + "&uri=" + URLEncoder.encode(downloadUrl, "UTF-8"));
                    downloadUrl = uri.toString();
                } catch (Exception e) {
                    Logger.getLogger(X509Utils.class.getName()).log(Level.SEVERE, null, e);
                } finally {
                    // The socket is closed whether or not building the URI succeeded.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            Logger.getLogger(X509Utils.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
            crl = X509Utils.downloadCRL(downloadUrl, config).getEncoded();
        } catch (CRLException e) {
            // A CRLException leaves crl null and yields an empty collection instead of an
            // exception.
            PellaVelLogger.get().error(null, e);
            crl = null;
        }

        // The result holds one entry on success and none otherwise.
        if (crl != null) {
            crlBytes.add(crl);
        }
        return crlBytes;
    }
}
