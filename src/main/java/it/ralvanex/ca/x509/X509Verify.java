/*
 * Wraps one X509Certificate and, when constructed, extracts from it: the subject DN attributes
 * into a map, the names of the set key-usage bits, the certificate-policy OIDs with their
 * user-notice texts, and a flag for a non-SHA-2 signature on certificates issued after a fixed
 * instant. Other code records the validation outcome afterwards through setters (root, signature,
 * time, CRL/OCSP status and CertStatus). isValid then combines those flags with key-usage checks,
 * the QcCompliance statement and the signature-algorithm flag, according to a scope constant. The
 * QC statement readers parse the qCStatements extension again on each call through readExtension.
 * toString picks a display name from the parsed DN attributes.
 */
package it.ralvanex.ca.x509;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;

public class X509Verify {

    /**
     * The three flags start false in the constructor and change only through their setters, so
     * isValid stays false until a caller records each successful check.
     */
    private boolean validroot, validsign, validtime;
    private X509Certificate cert;
    private CertStatus certstatus;
    /**
     * Both start at -1, the same value as CERT_STATUS_UNKNOW, until a caller stores a result.
     */
    private int crlstatus = -1, ocspstatus = -1;
    private String publicAlias;
    /**
     * Assigned only through setRoot; nothing in this class reads it.
     */
    private X509Verify root = null;
    /**
     * Defaults to the moment of construction; the constructor replaces it only with a non-null
     * argument, and only isAfterDPCM reads it.
     */
    private Date validationTime = new Date();

    //VALORI POSSIBILI CERT STATUS
    public final static int CERT_SCOPE_TSA = 0;
    /**
     * Scope values passed to isValid; any value other than CERT_SCOPE_TSA and CERT_SCOPE_GENERIC
     * is handled the same way as CERT_SCOPE_SIGNATURE.
     */
    public final static int CERT_SCOPE_SIGNATURE = 1;
    public final static int CERT_SCOPE_GENERIC = 2;

    /**
     * Status codes; isValid rejects only positive values from getCertstatus().getStatus(), so of
     * these only CERT_STATUS_REVOKED and CERT_STATUS_SUSPEND fail a certificate there, while the
     * negative error codes do not.
     */
    public final static int CERT_STATUS_VER_DISABLE = -7;
    public final static int CERT_STATUS_OCSP_SIGNERROR = -6;
    public final static int CERT_STATUS_CRL_SIGNERROR = -5;
    public final static int CERT_STATUS_CRL_EXPIRED = -4;
    public final static int CERT_STATUS_NETWORK_ERROR = -3;
    public final static int CERT_STATUS_EXTENSION_NOTFOUND = -2;
    public final static int CERT_STATUS_UNKNOW = -1;
    public final static int CERT_STATUS_OK = 0;
    public final static int CERT_STATUS_REVOKED = 1;
    public final static int CERT_STATUS_SUSPEND = 6;

    /**
     * Keys are stored upper-cased and trimmed and values trimmed, so toString must look up
     * PSEUDONYM, GIVENNAME, SURNAME and CN in upper case.
     */
    private HashMap<String, String> attrs = new HashMap<String, String>();
    /**
     * Filled by the constructor with one name per set key-usage bit, in bit order.
     */
    private List<String> keyusage = new ArrayList<String>();
    private List<String> usernotices = new ArrayList<String>();
    private List<String> policies = new ArrayList<String>();
    /**
     * Empty string means no weak signature algorithm was flagged; otherwise it holds the signature
     * algorithm OID. isValid and invalidDigestAlgortmDPCM test it with equals("").
     */
    private String oldSigAlgorithm = "";

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof X509Verify) {
            X509Verify c = (X509Verify) obj;
            // Only the wrapped certificates are compared, so two wrappers with different
            // validation flags are equal when they hold the same certificate.
            ret = getCert().equals(c.getCert());
        }
        return ret;
    }

    public String getOldalgorith() {
        return oldSigAlgorithm;
    }

    public void setOldalgorith(String oldalgorith) {
        this.oldSigAlgorithm = oldalgorith;
    }

    public List<String> getPolicies() {
        // Returns the live list, so changes made by a caller show up in this object.
        return policies;
    }

    public void setPolicies(List<String> policies) {
        this.policies = policies;
    }

    public List<String> getUsernotices() {
        return usernotices;
    }

    public void setUsernotices(List<String> usernotices) {
        this.usernotices = usernotices;
    }

    public X509Verify getRoot() {
        return root;
    }

    public void setRoot(X509Verify root) {
        this.root = root;
    }

    /**
     * All parsing happens once here; attrs, keyusage, policies, usernotices and oldSigAlgorithm
     * are not recomputed if setCert later replaces the certificate.
     */
    public X509Verify(X509Certificate cert, Date validationTime) {

        if (validationTime != null) {
            this.validationTime = validationTime;
        }
        this.certstatus = new CertStatus();
        this.validroot = false;
        this.validsign = false;
        this.validtime = false;
        this.cert = cert;

        // getName yields a comma-separated string such as "CN=Test, O=Org", which is split by hand
        // below.
        String dn = cert.getSubjectDN().getName();
        PellaVelLogger.get().info("DN:" + dn);
        // A DN without any comma is skipped entirely, so a single-attribute DN leaves attrs empty
        // and toString falls back to the full DN string.
        if (dn.indexOf(",") != -1) {
            String[] dnvalues = dn.split(",");
            attrs.clear();
            for (int i = 0; i < dnvalues.length; i++) {
                // A multi-valued RDN such as "GIVENNAME=X+SURNAME=Y" is split on '+' first; the
                // regex needs the escape because '+' is a quantifier. Each part is kept only when
                // splitting on '=' gives exactly two pieces.
                if (dnvalues[i].indexOf("+") != -1) {
                    String[] att = dnvalues[i].split("\\+");
                    for (int j = 0; j < att.length; j++) {
                        if (att[j].indexOf("=") != -1) {
                            PellaVelLogger.get().info("Nome " + att[j]);
                            if (att[j].split("=").length == 2) {
                                String[] tmpatt = att[j].split("=");
                                attrs.put(tmpatt[0].toUpperCase().trim(), tmpatt[1].trim());
                            }

                        }
                    }
                } else {
                    if (dnvalues[i].indexOf("=") != -1) {
                        PellaVelLogger.get().info("Nome " + dnvalues[i]);
                        // Example: " O=Org" becomes key "O" with value "Org"; a later duplicate
                        // key overwrites the earlier value.
                        String[] tmpatt = dnvalues[i].split("=");
                        attrs.put(tmpatt[0].toUpperCase().trim(), tmpatt[1].trim());
                    }
                }
            }
        }

        // getKeyUsage returns null when the extension is absent; otherwise the indices follow the
        // X.509 KeyUsage bit order, from 0 digitalSignature to 8 decipherOnly.
        if (cert.getKeyUsage() != null) {
            if (cert.getKeyUsage()[0]) {
                keyusage.add("digitalSignature");
            }
            if (cert.getKeyUsage()[1]) {
                keyusage.add("nonRepudiation");
            }
            if (cert.getKeyUsage()[2]) {
                keyusage.add("keyEncipherment");
            }
            if (cert.getKeyUsage()[3]) {
                keyusage.add("dataEncipherment");
            }
            if (cert.getKeyUsage()[4]) {
                keyusage.add("keyAgreement");
            }
            if (cert.getKeyUsage()[5]) {
                keyusage.add("keyCertSign");
            }
            if (cert.getKeyUsage()[6]) {
                keyusage.add("cRLSign");
            }
            if (cert.getKeyUsage()[7]) {
                keyusage.add("encipherOnly");
            }
            if (cert.getKeyUsage()[8]) {
                keyusage.add("decipherOnly");
            }


        }
        try {
            // The qCStatements value is read here only to be logged together with the results of
            // the QC getters, each of which parses the extension again; an IOException from any of
            // them skips the remaining log lines.
            ASN1Primitive critical = readExtension(org.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
            PellaVelLogger.get().info("" + critical);
            PellaVelLogger.get().info("Authorities" + getQcStatementAuthorities());
            PellaVelLogger.get().info("Limit" + getQcStatementValueLimit());
            PellaVelLogger.get().info("SSCD" + isSSCD());
            PellaVelLogger.get().info("Compliance" + isComplians());
            PellaVelLogger.get().info("Retention " + getQcStatementRetention());
            PellaVelLogger.get().info("Policy1 " + getCertificatePolicyId(0));
            PellaVelLogger.get().info("Policy1 " + getCertificatePolicyId(1));
            PellaVelLogger.get().info("Policy1 " + getCertificatePolicyId(2));
        } catch (IOException ex) {
            PellaVelLogger.get().error(null, ex);
        }
        try {
            // The extension value is re-encoded as DER and read back as a sequence of
            // PolicyInformation entries, and each policy OID is appended to policies in
            // certificate order.
            ASN1Primitive policy = readExtension(org.bouncycastle.asn1.x509.X509Extension.certificatePolicies.getId());

            if (policy != null) {
                ASN1InputStream ain = new ASN1InputStream(new ByteArrayInputStream(policy.getEncoded("DER")));
                ASN1Sequence certPolicies = (ASN1Sequence) ain.readObject();
                for (int i = 0; i < certPolicies.size(); i++) {

                    ASN1Sequence policyInformation = (ASN1Sequence) certPolicies.getObjectAt(i);

                    PolicyInformation pol = PolicyInformation.getInstance(policyInformation);

                    policies.add(pol.getPolicyIdentifier().getId());

                    if (pol.getPolicyQualifiers() != null) {
                        for (int z = 0; z < pol.getPolicyQualifiers().size(); z++) {
                            ASN1Encodable policyQULifiers = pol.getPolicyQualifiers().getObjectAt(z);


                            // Only qualifiers whose first element equals the user notice qualifier
                            // OID are read; the second element is decoded as a UserNotice, and its
                            // explicit text is added to usernotices and printed to standard
                            // output. Other qualifier types are ignored.
                            if (policyQULifiers instanceof ASN1Sequence) {
                                ASN1Encodable quilOID = ((ASN1Sequence) policyQULifiers).getObjectAt(0);
                                if (quilOID.toString().equals(org.bouncycastle.asn1.x509.PolicyQualifierId.id_qt_unotice.getId())) {
                                    UserNotice nt = UserNotice.getInstance((ASN1Sequence) ((ASN1Sequence) policyQULifiers).getObjectAt(1));
                                    usernotices.add(nt.getExplicitText().getString());
                                    System.out.println(nt.getExplicitText().getString());
                                }

                            }
                        }
                    }
                }
            } else {
                PellaVelLogger.get().info("Nessun policy trovato");
            }


        } catch (Exception ex) {
            // Any exception, including a failed cast, ends the policy parsing after logging, so
            // policies and usernotices keep whatever entries were added before it.
            PellaVelLogger.get().error(null, ex);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            //CONTROLLO SE E' DEFINITA UNA DATA L'obbligo di UTILIZZO di non utilizzare algoritmi SHA1
            if (!cert.getSigAlgName().toUpperCase().matches("SHA(224|256|384|512)WITH.*")
                    && (cert.getNotBefore().after(format.parse("2010-08-30 23:59:59")))) {
                // Example: "SHA1withRSA" upper-cases to "SHA1WITHRSA", which fails the pattern, so
                // a certificate with that algorithm and a notBefore after the fixed instant stores
                // its algorithm OID; "SHA256withRSA" matches and leaves the field empty.
                // Certificates issued at or before that instant are never flagged here.
                oldSigAlgorithm = cert.getSigAlgOID();
                PellaVelLogger.get().info("Old algorith" + oldSigAlgorithm);
            }
        } catch (ParseException ex) {
            PellaVelLogger.get().error(null, ex);
        }
    }

    /**
     * Reads certificatePolicies directly instead of through readExtension, unwrapping the OCTET
     * STRING and parsing the inner sequence. Returns null when the extension is absent or the
     * index is past the end: with two policies, index 2 gives 2 < 3 and returns null.
     */
    public String getCertificatePolicyId(int index) throws IOException {
        byte bytes[] = cert.getExtensionValue(org.bouncycastle.asn1.x509.X509Extension.certificatePolicies.getId());
        if (bytes == null) {
            return null;
        }
        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
        DEROctetString octs = (DEROctetString) aIn.readObject();
        aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
        ASN1Sequence certPolicies = (ASN1Sequence) aIn.readObject();
        if (certPolicies.size() < index + 1) {
            return null;
        }
        PolicyInformation pol = PolicyInformation.getInstance((ASN1Sequence) certPolicies.getObjectAt(index));
        return pol.getPolicyIdentifier().getId();
    }

    /**
     * True whenever the qCStatements extension is present, even if its sequence holds no
     * statements.
     */
    public boolean hasQcStatement() throws IOException {
        ASN1Primitive s = readExtension(org.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
        if (s == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns statement OID strings in extension order; an absent extension gives an empty list
     * rather than null.
     */
    public Collection getQcStatementIds() throws IOException {
        List items = new ArrayList();
        ASN1Primitive s = readExtension(org.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
        if (s == null) {
            return items;
        }

        ASN1Sequence seq = (ASN1Sequence) s;

        for (int i = 0; i < seq.size(); i++) {
            QCStatement st = QCStatement.getInstance(seq.getObjectAt(i));
            DERObjectIdentifier id = st.getStatementId();
            if (id != null) {
                items.add(id.getId());
            }
        }
        return items;
    }

    /**
     * The loop stops at the first match because its condition tests !found; an IOException while
     * reading the extension is logged and gives false.
     */
    public boolean isSSCD() {
        boolean found = false;
        try {
            for (Iterator it = getQcStatementIds().iterator(); it.hasNext() && !found;) {
                String s = (String) it.next();
                found = s.equals(org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId());
            }
        } catch (IOException ex) {
            PellaVelLogger.get().error(null, ex);
        }
        return found;
    }

    /**
     * Same search as isSSCD but for the QcCompliance statement; isQualified requires it.
     */
    public boolean isComplians() {
        boolean found = false;
        try {
            for (Iterator it = getQcStatementIds().iterator(); it.hasNext() && !found;) {
                String s = (String) it.next();
                found = s.equals(org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId());
            }
        } catch (IOException ex) {
            PellaVelLogger.get().error(null, ex);
        }
        return found;
    }

    /**
     * Only the first RetentionPeriod statement that carries info is used, and its integer is
     * returned in decimal, so a value of 20 gives "20". Returns null when the extension or such a
     * statement is missing.
     */
    public String getQcStatementRetention() throws IOException {
        ASN1Primitive s = readExtension(org.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
        if (s == null) {
            return null;
        }

        ASN1Sequence seq = (ASN1Sequence) s;
        DERInteger retentionPeriod = null;

        for (int i = 0; i < seq.size(); i++) {
            QCStatement st = QCStatement.getInstance(seq.getObjectAt(i));
            DERObjectIdentifier id = st.getStatementId();
            if (id != null && id.equals(org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod)) {
                ASN1Encodable info = st.getStatementInfo();
                if (info != null) {
                    retentionPeriod = DERInteger.getInstance(info);
                    break;
                }
            }
        }
        if (retentionPeriod == null) {
            return null;
        }
        return retentionPeriod.getValue() + "";
    }

    /**
     * Decodes the first LimitValue statement that carries info as a MonetaryValue and formats it
     * as "<value> <currency>".
     */
    public String getQcStatementValueLimit() throws IOException {
        ASN1Primitive s = readExtension(org.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
        if (s == null) {
            return null;
        }

        ASN1Sequence seq = (ASN1Sequence) s;
        MonetaryValue limit = null;

        for (int i = 0; i < seq.size(); i++) {
            QCStatement st = QCStatement.getInstance(seq.getObjectAt(i));
            DERObjectIdentifier id = st.getStatementId();
            if (id != null && id.equals(org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue)) {
                ASN1Encodable info = st.getStatementInfo();
                if (info != null) {
                    limit = MonetaryValue.getInstance(info);
                    break;
                }
            }
        }
        String stringOut = null;

        if (limit != null) {
            BigInteger currencyAmount = limit.getAmount();
            BigInteger currencyExponent = limit.getExponent();
            // The value is amount times 10 to the exponent, computed in long arithmetic: amount 5
            // with exponent 3 gives 5 × 1000 = 5000, returned as "5000 EUR" when the alphabetic
            // currency code is EUR.
            long amount = currencyAmount.longValue();
            BigInteger base = new BigInteger("10");

            long multiplier = base.pow(currencyExponent.intValue()).longValue();

            long value = amount * multiplier;

            // A negative product is logged and makes the method return null; so does a currency
            // that has no alphabetic code.
            if (value < 0) {
                PellaVelLogger.get().error("ETSI LimitValue amount is < 0.");
            }

            String currency = limit.getCurrency().getAlphabetic();
            if (currency == null) {
                PellaVelLogger.get().error("ETSI LimitValue amount is null");
            }

            if (value >= 0 && currency != null) {
                stringOut = value + " " + currency;
            }
        }
        return stringOut;
    }

    /**
     * Takes the name registration authorities from the first pkixQCSyntax v1 or v2 statement
     * carrying SemanticsInformation and joins their getGeneralNameString renderings with ", ".
     */
    public String getQcStatementAuthorities() throws IOException {
        ASN1Primitive s = readExtension(org.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
        if (s == null) {
            return null;
        }

        ASN1Sequence seq = (ASN1Sequence) s;
        SemanticsInformation info = null;

        for (int i = 0; i < seq.size(); i++) {
            QCStatement st = QCStatement.getInstance(seq.getObjectAt(i));
            DERObjectIdentifier id = st.getStatementId();
            if (id != null && (id.equals(org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v1) || id.equals(org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2))) {
                ASN1Encodable si = st.getStatementInfo();
                if (si != null) {
                    info = SemanticsInformation.getInstance(si);
                    break;
                }
            }
        }
        String stringOut = null;

        if (info != null) {
            String tmp = null;
            GeneralName[] names = info.getNameRegistrationAuthorities();
            // Null when no authorities are listed, and also when the joined text stays empty.
            if (names == null) {
                return null;
            }

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < names.length; i++) {
                GeneralName name = names[i];
                // The separator is added whenever the buffer already holds text, before the next
                // rendering is known; a name that renders to null adds nothing itself.
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                tmp = getGeneralNameString(name.getTagNo(), name.getName());
                if (tmp != null) {
                    sb.append(tmp);
                }
            }
            if (sb.length() > 0) {
                stringOut = sb.toString();
            }
        }
        return stringOut;
    }

    /**
     * Renders a GeneralName by its context tag: tags 1, 2 and 6 are read as IA5 strings and
     * prefixed, for example "dNSName=host"; tag 0 is an otherName; any tag without a case returns
     * null.
     */
    public static String getGeneralNameString(int tag, ASN1Encodable name) throws IOException {
        String str = null;
        switch (tag) {
            case 0: {
                byte[] enc = name.toASN1Primitive().getEncoded();
                org.bouncycastle.asn1.ASN1InputStream ain = new org.bouncycastle.asn1.ASN1InputStream(new ByteArrayInputStream(enc));
                // The otherName is re-encoded and read back as a sequence of a type OID and a
                // tagged value. Only the single OID compared below is rendered: its explicit value
                // is read as a UTF8String and prefixed with "upn=". Every other otherName returns
                // null.
                ASN1Sequence nameSeq = ASN1Sequence.getInstance(ain.readObject());
                ASN1Sequence extMain = nameSeq;
                ASN1Sequence extSeq = nameSeq;
                ASN1Sequence extContent = nameSeq;
                String upn = null;
                if (nameSeq != null) {
                    ASN1ObjectIdentifier type0id = DERObjectIdentifier.getInstance(extContent.getObjectAt(0));
                    if (type0id.getId().equals("1.3.6.1.4.1.311.20.2.3")) {
                        ASN1TaggedObject type0val = (ASN1TaggedObject) extContent.getObjectAt(1);
                        upn = DERUTF8String.getInstance(type0val.getObject()).getString();
                    }
                }
                if (upn != null) {
                    str = "upn=" + upn;
                }
                break;
            }
            case 1:
                str = "rfc822name=" + DERIA5String.getInstance(name).getString();
                break;
            case 2:
                str = "dNSName=" + DERIA5String.getInstance(name).getString();
                break;
            case 6:
                str = "uniformResourceIdentifier=" + DERIA5String.getInstance(name).getString();
                break;
            case 7:
                ASN1OctetString.getInstance(name);
                str = "iPAddress=" +
                        "Errore non implementato";
                break;
            default:
                break;
        }

        return str;
    }

    /**
     * Returns null when no certificate is set or the extension is absent. getExtensionValue yields
     * the extension's DER OCTET STRING, so two reads are needed: one for the octet string and one
     * for the ASN.1 value inside it.
     */
    private ASN1Primitive readExtension(String oid) throws IOException {
        if (cert == null) {
            return null;
        }
        byte[] data = cert.getExtensionValue(oid);
        if (data == null) {
            return null;
        }
        ASN1InputStream ain = new ASN1InputStream(new ByteArrayInputStream(data));
        ASN1OctetString oct = (ASN1OctetString) ain.readObject();
        // Sequence
        ain = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
        return ain.readObject();
    }

    public HashMap<String, String> getAttrs() {
        return attrs;
    }

    public void setAttrs(HashMap<String, String> attrs) {
        this.attrs = attrs;
    }

    public List<String> getKeyusage() {
        return keyusage;
    }

    public void setKeyusage(List<String> keyusage) {
        this.keyusage = keyusage;
    }

    public String getPublicAlias() {
        return publicAlias;
    }

    public void setPublicAlias(String publicAlias) {
        this.publicAlias = publicAlias;
    }

    public int getCrlstatus() {
        return crlstatus;
    }

    public void setCrlstatus(int crlstatus) {
        this.crlstatus = crlstatus;
    }

    public int getOcspstatus() {
        return ocspstatus;
    }

    public void setOcspstatus(int ocspstatus) {
        this.ocspstatus = ocspstatus;
    }

    public boolean isValidtime() {
        return validtime;
    }

    public void setValidtime(boolean validtime) {
        this.validtime = validtime;
    }

    public CertStatus getCertstatus() {
        return certstatus;
    }

    public void setCertstatus(CertStatus certstatus) {
        this.certstatus = certstatus;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public boolean isValidroot() {
        return validroot;
    }

    public void setValidroot(boolean validroot) {
        this.validroot = validroot;
    }

    public boolean isValidsign() {
        return validsign;
    }

    public void setValidsign(boolean validsign) {
        this.validsign = validsign;
    }

    @Override
    public String toString() {
        String ret = null;
        //VERIFICA SE IL CERTIFICATO E' UTILIZZABILE PER LA FIRMA E CALCOLA I DATI
        if ((cert.getKeyUsage() != null) && (cert.getKeyUsage()[1])) {

            // Reached only when the nonRepudiation bit (index 1) is set. The order of preference
            // is PSEUDONYM, then "GIVENNAME SURNAME" when both exist (X and Y give "X Y"), then
            // CN, then the full DN string.
            if (attrs.get("PSEUDONYM") != null) {
                ret = attrs.get("PSEUDONYM");
            } else {
                if ((attrs.get("GIVENNAME") != null) && (attrs.get("SURNAME") != null)) {
                    ret = attrs.get("GIVENNAME").concat(" ").concat(attrs.get("SURNAME"));
                } else {
                    if ((ret = attrs.get("CN")) == null) {
                        ret = (cert.getSubjectDN().getName());
                    }
                }
            }

        } else {
            // Certificates without nonRepudiation ignore pseudonym and given names and use CN, or
            // the full DN when CN is absent.
            if ((ret = attrs.get("CN")) == null) {
                ret = (cert.getSubjectDN().getName());
            }
        }
        return ret;
    }

    public boolean isQualified() {

        // The key usage must be nonRepudiation alone: bit 1 set and bits 0 and 2 through 8 clear,
        // so a certificate that also has digitalSignature fails. The result also requires
        // QcCompliance and a valid root.
        boolean cansignRoot = validroot;
        //controllo se il certificato può firmare
        if ((cert.getKeyUsage() != null) && (cert.getKeyUsage()[1])
                && !(cert.getKeyUsage()[0])
                && !(cert.getKeyUsage()[2])
                && !(cert.getKeyUsage()[3])
                && !(cert.getKeyUsage()[4])
                && !(cert.getKeyUsage()[5])
                && !(cert.getKeyUsage()[6])
                && !(cert.getKeyUsage()[7])
                && !(cert.getKeyUsage()[8])) {
            cansignRoot = true;
        } else {
            cansignRoot = false;
        }
        return cansignRoot && isComplians() && isValidroot();
    }

    /**
     * Mirrors the isQualified key-usage test with the roles swapped, so only digitalSignature (bit
     * 0) may be set; root and compliance are not checked here.
     */
    public boolean isTSAQualified() {
        //controllo se il certificato può timbrare
        return (cert.getKeyUsage() != null) && (cert.getKeyUsage()[0])
                && !(cert.getKeyUsage()[1])
                && !(cert.getKeyUsage()[2])
                && !(cert.getKeyUsage()[3])
                && !(cert.getKeyUsage()[4])
                && !(cert.getKeyUsage()[5])
                && !(cert.getKeyUsage()[6])
                && !(cert.getKeyUsage()[7])
                && !(cert.getKeyUsage()[8]);
    }
    /**
     * Both statics are declared before the static block, so they are initialized before it runs;
     * the cutoff is parsed once, in the JVM's default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static Date dpcmCutoff = null;

    static {
        try {
            dpcmCutoff = dateFormat.parse("2011-06-30 23:59:59");
        } catch (ParseException ex) {
            // If parsing fails, the exception is only logged and dpcmCutoff stays null.
            Logger.getLogger(X509Verify.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * TSA scope requires time, root, signature and TSA key usage; GENERIC requires time, root and
     * signature; every other scope uses isQualified, which already includes root validity and
     * QcCompliance.
     */
    public boolean isValid(int scope) {
        boolean ret = false;

        if (scope == CERT_SCOPE_TSA) {
            ret = isValidtime() && isValidroot() && (isTSAQualified()) && (isValidsign());
        } else {
            if (scope == CERT_SCOPE_GENERIC) {
                ret = isValidtime() && isValidroot() && isValidsign();
            } else {
                ret = isValidtime() && isQualified() && isValidsign();
            }
        }
        // For certificates issued after the cutoff, a flagged signature algorithm forces false in
        // every scope.
        if (getCert().getNotBefore().after(dpcmCutoff)) {
            //VALIDAZIONE DPCM Mancata debolezza algoritmo
            ret = ret && getOldalgorith().equals("");
        }

        //Validazione dello stato del certificato tranne in caso di TSA
        if (scope != CERT_SCOPE_TSA) {
            // Revocation status is ignored for TSA scope. Otherwise a positive status forces
            // false, and zero or negative leaves the result unchanged: GENERIC scope with all
            // flags true and status 1 gives false.
            if (getCertstatus().getStatus() > 0) {
                ret = false;
            } else {
                ret = ret && true;
            }
        }

        return ret;
    }
    
     /**
      * Compares the validation time from the constructor with the cutoff, unlike isValid, which
      * compares the certificate's notBefore.
      */
     public boolean isAfterDPCM() {
        return validationTime.after(dpcmCutoff);
    }
    
    /**
     * Returns true only when notBefore is after the cutoff and oldSigAlgorithm is non-empty, the
     * negation of the algorithm part of isValid.
     */
    public boolean invalidDigestAlgortmDPCM(){
       
        boolean validDPCM = true;
        if (getCert().getNotBefore().after(dpcmCutoff)) {
            //VALIDAZIONE DPCM Mancata debolezza algoritmo
            validDPCM = validDPCM && getOldalgorith().equals("");
        }
        if(!validDPCM)
            return true;
        
        return false;
        
        
    }
}
