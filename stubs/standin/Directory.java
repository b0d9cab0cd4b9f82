/*
 * Stand-in for the certificate directory (LDAP) the encrypt screen searches: UnboundID's
 * in-memory directory server under the base c=IT, with one entry per certificate given, carrying
 * it as userCertificate;binary and its holder's names as the program searches them (givenName, sn,
 * mail, cn = fiscal code/serial). Started by the stand-in server program.
 */
package standin;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;

public class Directory {

    public static final String BASE = "c=IT";

    public final InMemoryDirectoryServer server;

    public Directory(int port, X509Certificate... certs) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Null turns off schema checking in UnboundID's in-memory server, so entries such as those
        // carrying userCertificate;binary are stored without being checked against a schema, as
        // the default configuration would check them.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), port, null));
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry(BASE, new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "country"),
                new com.unboundid.ldap.sdk.Attribute("c", "IT")));
        for (X509Certificate cert : certs) {
            server.add(entry(cert));
        }
        server.startListening();
    }

    public String url() {
        return "ldap://127.0.0.1:" + server.getListenPort();
    }

    static Entry entry(X509Certificate cert) throws Exception {
        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        String serialNumber = value(subject, BCStyle.SERIALNUMBER);
        String code = (serialNumber.isEmpty() ? value(subject, BCStyle.CN) : serialNumber).replaceFirst("^TINIT-", "");
        String cn = code + "/" + cert.getSerialNumber().toString(16);
        Entry entry = new Entry(new DN(new RDN("cn", cn), new DN(BASE)));
        entry.addAttribute("objectClass", "top", "person", "inetOrgPerson");
        entry.addAttribute("cn", cn);
        String surname = value(subject, BCStyle.SURNAME);
        entry.addAttribute("sn", surname.isEmpty() ? value(subject, BCStyle.CN) : surname);
        String[][] optional = {{"givenName", value(subject, BCStyle.GIVENNAME)}, {"mail", value(subject, BCStyle.EmailAddress)}};
        for (String[] attribute : optional) {
            if (!attribute[1].isEmpty()) {
                entry.addAttribute(attribute[0], attribute[1]);
            }
        }
        entry.addAttribute("userCertificate;binary", cert.getEncoded());
        return entry;
    }

    private static String value(X500Name name, ASN1ObjectIdentifier type) {
        org.bouncycastle.asn1.x500.RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
