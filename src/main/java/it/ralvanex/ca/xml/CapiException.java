/*
 * Defines a checked exception that carries an integer error code alongside its message, plus the
 * catalogue of named codes that callers pass in and compare against. Codes are grouped by area in
 * numeric blocks, for example 1001–1005 for general argument and internal failures, the 2000s for
 * PIN and PUK, the 10000s for the TK_ group and the 31000s for CRL and OCSP. Callers read the code
 * back with getErrorCode to branch on the cause instead of parsing the message text. The
 * constructor accepts any int, so a code need not be one of the listed constants.
 */
package it.ralvanex.ca.xml;

public class CapiException extends Exception {
  /**
   * Passes the message to Exception and records the code. Nothing checks the code against the
   * constants below, so new CapiException("bad pin", 2001) and one built with an unlisted value
   * such as 42 are both accepted.
   */
  public CapiException(String err, int code) {
    super(err);
    errorCode = code;
  }

  /**
   * Returns exactly the value given to the constructor. The zero initializer on the field never
   * shows through, because field initializers run right after super(err) and before the
   * constructor body assigns code.
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Set once in the constructor and never changed afterwards in this class.
   */
  private int errorCode = 0;

  /**
   * General failures: missing or bad arguments, internal errors, unsupported operations and a
   * cancel by the user.
   */
  public static final int NULL_ARGS          = 1001;
  public static final int WRONG_ARGS         = 1002;
  public static final int INTERNAL_ERR       = 1003;
  public static final int NOT_SUPPORTED      = 1004;
  public static final int USER_CANCELED      = 1005;

  /**
   * PIN and PUK outcomes. The numbering has gaps (there is no 2002 or 2004), so these codes cannot
   * be treated as a contiguous range when range-checking.
   */
  public static final int PIN_WRONG_OR_ALTERED = 2000;
  public static final int PIN_WRONG          = 2001;
  public static final int PIN_BLOCK          = 2003;
  public static final int PUK_WRONG          = 2005;
  public static final int PIN_INVALID        = 2006;
  public static final int PIN_EXPIRED        = 2007;
  public static final int PUK_BLOCK          = 2008;
  public static final int PUK_INVALID        = 2009;
  public static final int PUK_EXPIRED        = 2010;
  public static final int PIN_NOT_BLOCKED    = 2011;

  /**
   * Key, signature and cipher failures. The cipher code sits at 3103, apart from the 3000–3011
   * signature block.
   */
  public static final int KEY_FORMAT         = 3000;
  public static final int SIGN_ERROR         = 3003;
  public static final int INVALID_SIGNATURE  = 3010;
  public static final int INVALID_ALGORITHM  = 3011;
  public static final int CIPH_ERROR         = 3103;

  /**
   * File access failures, followed by single codes for Base64 decoding and for date, number and
   * time-zone parsing.
   */
  public static final int FILE_READ_ERROR    = 4000;
  public static final int FILE_WRITE_ERROR   = 4001;
  public static final int FILE_NOT_FOUND     = 4002;

  public static final int B64_DECODE         = 5001;

  public static final int DATE_FORMAT        = 6000;
  public static final int NUMBER_FORMAT      = 6001;
  public static final int DATE_TIMEZONE      = 6002;

  /**
   * TK_ group codes start at 10000. TK_ALREADY_INITED and TK_NOT_INITED (10002, 10003) are
   * distinct from TK_NOT_INITIALIZED (10010), so a caller testing one constant does not match the
   * other.
   */
  public static final int TK_NOT_FOUND       = 10000;
  public static final int TK_ALREADY_INITED  = 10002;
  public static final int TK_NOT_INITED      = 10003;
  public static final int TK_NOT_INITIALIZED = 10010;
  public static final int TK_NOT_INSERTED    = 10011;
  public static final int TK_REMOVED         = 10012;
  public static final int TK_NOT_LOGGED      = 10013;
  public static final int TK_SLOT_UNVAILABLE = 10014;

  public static final int TK_ALIAS_NOT_DATA       = 10020;
  public static final int TK_ALIAS_NOT_KEY        = 10021;
  public static final int TK_ALIAS_NOT_CERT       = 10022;
  public static final int TK_ALIAS_NOT_EXIST      = 10023;
  public static final int TK_ALIAS_ALREADY_EXIST  = 10024;
  public static final int TK_ALIAS_NOT_KEY_CERT   = 10025;
  public static final int TK_MEMORY_FULL          = 10030;
  public static final int TK_UNSUPPORTED_KEY_LEN  = 10031;
  public static final int TK_KEY_GEN_ERR          = 10032;
  public static final int TK_CERT_NOT_MATCHING    = 10033;
  public static final int TK_UNSUPPORTED_MODE     = 10034;
  public static final int TK_PKCS12_FORMAT        = 10035;
  public static final int TK_PKCS12_WRONG_PIN     = 10036;
  public static final int TK_WRONG_KEY_USAGE      = 10037;
  public static final int TK_INVALID_USE          = 10038;
  public static final int TK_INTERNAL_ERR         = 10040;

  /**
   * The FS_ block (12000s) is declared before the P11_ block (11000s). Declaration order has no
   * effect; only the numeric values matter.
   */
  public static final int FS_PATH_NOT_EXIST        = 12000;
  public static final int FS_PATH_NOT_A_DIR        = 12001;
  public static final int FS_FILE_FORMAT           = 12003;
  public static final int FS_FILE_SAVE             = 12004;
  public static final int FS_NOT_SAME_TKID         = 12005;
  public static final int FS_NOT_SAME_HMAC         = 12006;

  public static final int P11_LIBRARY        = 11000;
  public static final int P11_DEVICE_ERROR   = 11001;
  public static final int P11_NOT_SUPPORTED  = 11002;
  public static final int P11_INVALID_SLOT   = 11003;
  public static final int P11_INVALID_TOKEN  = 11004;

  public static final int P11_ATTR_READ_ONLY   = 11010;
  public static final int P11_ATTR_SENSITIVE   = 11011;
  public static final int P11_KEY_UNEXTRACTABLE = 11012;
  public static final int P11_INVALID_MECHANISM = 11013;
  public static final int P11_LOGIN_ERROR = 11014;

  /**
   * Certificate validity and verification failures in the 30000s.
   */
  public static final int CERT_EXPIRED       = 30000;
  public static final int CERT_NOT_YET_VALID = 30001;
  public static final int CERT_FORMAT        = 30002;
  public static final int CERT_VERIFY        = 30003;
  public static final int CERT_VERIFY_ISS    = 30004;
  public static final int CERT_INTERNAL_ERR  = 30005;
  public static final int CERT_SUBJ_KEYID_INVALID = 30006;
  public static final int CERT_ALTERED       = 30007;

  /**
   * CRL and OCSP status codes in the 31000s.
   */
  public static final int CRL_FORMAT         = 31000;
  public static final int CRL_VERIFY         = 31001;
  public static final int CRL_VERIFY_ISS     = 31002;
  public static final int CRL_INTERNAL_ERR   = 31003;
  public static final int CRL_NOT_REVOKED    = 31004;
  public static final int CRL_RETRIEVE_ERR   = 31005;
  public static final int CRL_EXPIRED        = 31006;
  public static final int CRL_NOT_YET_VALID  = 31007;
  public static final int OCSP_FAILED        = 31008;
  public static final int CRL_WITHOUT_EXPIRED_CERTS = 31009;
  /**
   * Shares the value 31009 with CRL_WITHOUT_EXPIRED_CERTS, so getErrorCode cannot tell these two
   * apart, and a comparison against either constant matches both.
   */
  public static final int CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD = CRL_WITHOUT_EXPIRED_CERTS;
  public static final int OCSP_WITHOUT_ARCHIVE_CUTOFF = 31010;
  public static final int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 31011;

  /**
   * Envelope failures in the 50000s. The 51000s just below cover the ciphered-envelope states.
   */
  public static final int ENV_NO_DATA                = 50000;
  public static final int ENV_NOT_SIGNED             = 50001;
  public static final int ENV_ALREADY_SIGNED         = 50002;
  public static final int ENV_PDF_ALREADY_CLOSED     = 50003;
  public static final int ENV_PDF_ERR                = 50004;
  public static final int ENV_INVALID_SIGNER         = 50010;
  public static final int ENV_WRONG_TYPE             = 50021;
  public static final int ENV_ENCODING_ERR           = 50022;
  public static final int ENV_FORMAT                 = 50023;
  public static final int ENV_IO_OR_ENCODING_ERR     = 50025;
  public static final int ENV_NOT_ALLOWED            = 50026;
  public static final int ENV_FATAL                  = 50040;
  public static final int ENV_ALG_SHA1_FORBIDDEN     = 50041;
  public static final int ENV_INTERNAL_ERR           = 50050;
  public static final int ENV_RESOURCE_RETRIEVE_ERR  = 50051;
  public static final int ENV_INTERRUPTED            = 50052;
  public static final int ENV_CANNOT_GET_TIMESTAMP   = 50053;

  public static final int ENV_NOT_CIPHERED     = 51001;
  public static final int ENV_ALREADY_CIPHERED = 51002;
  public static final int ENV_INVALID_CIPHER   = 51010;

  /**
   * CDB_ codes in the 80000s. The CDB_VERIFYSTATUS_ values jump to 82100 and up, which keeps them
   * numerically apart from the failure codes 80000–80021.
   */
  public static final int CDB_INTERNAL_ERR                = 80000;
  public static final int CDB_PWD_WRONG_OR_ALTERED        = 80001;
  public static final int CDB_PWD_WRONG                   = 80002;
  public static final int CDB_FILE_FORMAT                 = 80003;
  public static final int CDB_FILE_NOT_FOUND              = 80004;
  public static final int CDB_READ_ERROR                  = 80005;
  public static final int CDB_WRITE_ERROR                 = 80006;
  public static final int CDB_FILE_ALTERED                = 80007;
  public static final int CDB_INVALID_TYPE                = 80008;
  public static final int CDB_INVALID_TRUST               = 80009;
  public static final int CDB_CANNOT_ADD                  = 80010;
  public static final int CDB_ALREADY_IN                  = 80011;
  public static final int CDB_UNKNOWN_TYPE                = 80012;
  public static final int CDB_NO_CHAIN                    = 80020;
  public static final int CDB_BROKEN_OR_UNTRUSTED_CHAIN   = 80021;
  public static final int CDB_VERIFYSTATUS_VERIFIED       = 82100;
  public static final int CDB_VERIFYSTATUS_TRUSTED        = 82101;
  public static final int CDB_VERIFYSTATUS_UNTRUSTED      = 82111;
  public static final int CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT = 82112;
  public static final int CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT = 82113;
  public static final int CDB_VERIFYSTATUS_NO_ISSUER_FOUND = 82114;

  /**
   * Network-side codes: LDAP in the 90000s, HTTP in the 91000s, HTTPS handshake and SSL errors in
   * the 92000s, and DTS_ codes in the 93000s.
   */
  public static final int LDAP_NO_USER            = 90000;
  public static final int LDAP_WRONG_PWD          = 90001;
  public static final int LDAP_UNAVAILABLE        = 90002;
  public static final int LDAP_UNKNOWN            = 90003;
  public static final int LDAP_WRONG_TYPE         = 90004;
  public static final int LDAP_CONNECTION         = 90005;
  public static final int LDAP_NO_SUCH_FIELD      = 90006;
  public static final int LDAP_MALFORMED_URL      = 90010;
  public static final int LDAP_INTERRUPTED        = 90020;

  public static final int HTTP_NO_LOCALHOSTNAME   = 91000;
  public static final int HTTP_FAILED_RECOVER     = 91001;
  public static final int HTTP_FAILED_CONNECT     = 91002;
  public static final int HTTP_FAILED_IO          = 91003;
  public static final int HTTP_404                = 91004;
  public static final int HTTP_403                = 91005;
  public static final int HTTP_407                = 91006;
  public static final int HTTP_ERROR              = 91007;
  public static final int HTTP_PROXY_ERROR        = 91008;

  public static final int HTTPS_SSLHANDSHAKE_ERROR   = 92000;
  public static final int HTTPS_SERVER_NOT_AUTHENTICATED = 92001;
  public static final int HTTPS_SSL_PROTOCOL_ERROR   = 92002;
  public static final int HTTPS_SSL_KEY_ERROR        = 92003;

  public static final int DTS_ERROR               = 93000;
  public static final int DTS_NO_SRV              = 93001;
  public static final int DTS_NO_ALG              = 93002;
};
