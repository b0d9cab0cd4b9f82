/*
 * Stand-in for the timestamp authority the program asks (ArFDTsaUrl): an RFC 3161 endpoint of the
 * stand-in server. It answers with real tokens made by BouncyCastle, signed by the TSA key and
 * certificate it holds. With a user set, a request must carry it by HTTP Basic authentication,
 * else the answer is a five-character error code, as the program's client reads it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class TimestampAuthority implements HttpHandler {

    private final TimeStampResponseGenerator generator;
    private final String user;
    private final String password;
    private BigInteger serial = BigInteger.ONE;

    public TimestampAuthority(PrivateKey key, X509Certificate cert, String user, String password) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        this.user = user;
        this.password = password;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (user != null && !("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes())).equals(auth)) {
            answer = "-1001".getBytes();
        } else {
            try {
                TimeStampRequest request = new TimeStampRequest(read(exchange.getRequestBody()));
                synchronized (this) {
                    answer = generator.generate(request, serial, new Date()).getEncoded();
                    serial = serial.add(BigInteger.ONE);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            } catch (Exception ex) {
                // A body that does not parse as a request gets the bare text -3, where an RFC 3161
                // server answers with a TimeStampResp whose status is a rejection, with the
                // badDataFormat failure.
                answer = "-3".getBytes();
            }
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }
}
