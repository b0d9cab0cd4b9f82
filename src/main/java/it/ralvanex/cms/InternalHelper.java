package it.ralvanex.cms;

/**
 * Names of the symmetric ciphers of CMS envelopes, by algorithm OID.
 */
public enum InternalHelper {
    INSTANCE;

    public String getSymmetricCipherName(String oid) {
        if (oid.equals("1.3.14.3.2.7")) {
            return "DES";
        }
        if (oid.equals("1.2.840.113549.3.7")) {
            return "DESede";
        }
        // Every OID under this prefix gives "AES". Any other unlisted OID gives null.
        if (oid.startsWith("2.16.840.1.101.3.4.1.")) {
            return "AES";
        }
        return null;
    }
}
