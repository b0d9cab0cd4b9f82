/*
 * The stand-in server program: on 127.0.0.1 it stands in for the outside servers the program
 * talks to, one endpoint each. /tsa is the timestamp authority. On the next port, an LDAP
 * directory of the certificates (.cer) found in folder/ldap. /webresource/gw is the remote-signing
 * server, with one user: -Das.user (mario), -Das.domain (firma), -Das.password (password),
 * -Das.otp (123456), and the CNS certificate folder/cns.cer if there is one. /update/ serves the
 * files of folder/update, the update server.
 *
 *   java -cp 'target/classes:target/lib/*' standin.StandInServer [port] [folder]
 *
 * The folder (default standin-data) receives the certificates the stand-in makes, to be trusted by
 * whoever verifies its answers. TSA user and password: -Dtsa.user, -Dtsa.password.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    public final HttpServer http;

    public StandInServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        File folder = new File(args.length > 1 ? args[1] : "standin-data");
        folder.mkdirs();
        KeyPair tsaKey = newKey();
        X509Certificate tsaCert = certificate("CN=Stand-in TSA,O=Stand-in,C=IT", tsaKey, KeyUsage.digitalSignature,
                KeyPurposeId.id_kp_timeStamping);
        save(tsaCert, new File(folder, "tsa.cer"));
        server.http.createContext("/tsa", new TimestampAuthority(tsaKey.getPrivate(), tsaCert,
                System.getProperty("tsa.user"), System.getProperty("tsa.password")));
        KeyPair signingKey = newKey();
        X509Certificate signingCert = certificate("CN=Stand-in Firma Remota,O=Stand-in,C=IT", signingKey,
                KeyUsage.nonRepudiation, null);
        save(signingCert, new File(folder, "remote.cer"));
        SigningServer signing = new SigningServer(signingKey, signingCert);
        File cns = new File(folder, "cns.cer");
        X509Certificate cnsCert = null;
        if (cns.exists()) {
            try (java.io.InputStream in = new java.io.FileInputStream(cns)) {
                cnsCert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        signing.addUser(System.getProperty("as.user", "mario"), System.getProperty("as.domain", "firma"),
                System.getProperty("as.password", "password"), System.getProperty("as.otp", "123456"), cnsCert);
        server.http.createContext("/webresource/gw", signing);
        server.http.createContext("/update/", new StaticFiles(new File(folder, "update")));
        server.http.start();
        java.util.List<X509Certificate> certs = new java.util.ArrayList<X509Certificate>();
        File[] cers = new File(folder, "ldap").listFiles((dir, name) -> name.endsWith(".cer"));
        for (File cer : cers == null ? new File[0] : cers) {
            try (java.io.InputStream in = new java.io.FileInputStream(cer)) {
                certs.add((X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        Directory directory = new Directory(server.port() + 1, certs.toArray(new X509Certificate[0]));
        System.out.println("Stand-in directory on " + directory.url() + " (base " + Directory.BASE + ")");
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + "/ (certificates in " + folder + ")");
    }

    static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate for a stand-in service, with one certificate policy as real ones carry. */
    static X509Certificate certificate(String subject, KeyPair key, int usage, KeyPurposeId purpose) throws Exception {
        X500Name name = new X500Name(subject);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 3650L * 86400000L),
                name, key.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2"))));
        if (purpose != null) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }

    static void save(X509Certificate cert, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(cert.getEncoded());
        out.close();
    }
}
