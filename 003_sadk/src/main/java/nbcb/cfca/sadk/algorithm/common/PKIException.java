/*
 * Carries the SDK's errors, either as a plain message or as an error code joined to its
 * description. The code constants are grouped by their third and fourth digits: 01 general
 * operations, 02 parsing, 03 certificate generation, 04 CRLs and 06 PKCS#7 data and envelopes. A
 * matching _DES constant, where present, holds the description to pass along with a code.
 */
package nbcb.cfca.sadk.algorithm.common;

/**
 * The SDK's checked exception. It is thrown either with a plain message or with an error code
 * and its description; the message then reads "code: description".
 *
 * <p>Codes are six digits, "85" followed by a group and a number in it. {@link #PARSER} is a
 * group prefix that callers complete with a number of their own (e.g. {@link #KEY_SPKI}).
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 3411568340317640312L;

    // General operations.
    public static final String INIT = "850101";
    /**
     * new PKIException(INIT, INIT_DES) gives the message "850101: initialize failure".
     */
    public static final String INIT_DES = "initialize failure";
    public static final String SIGN = "850102";
    public static final String SIGN_DES = "sign failure";
    public static final String VERIFY_SIGN = "850103";
    public static final String VERIFY_SIGN_DES = "verify signature failure";
    public static final String ENCRYPT = "850104";
    public static final String ENCRYPT_DES = "encrypt failure";
    public static final String DECRYPT = "850105";
    public static final String NOT_SUP_DES = "not supported";

    // Parsing: a group prefix and the numbers within it.
    public static final String PARSER = "8502";
    public static final String KEY_SPKI = "01";
    public static final String KEY_SPKI_DES = "invalid subject public key info";

    // Certificate generation.
    public static final String SN_NULL = "850301";
    public static final String SN_NULL_DES = "serial number is null";
    public static final String ISSUER_NULL = "850302";
    public static final String ISSUER_NULL_DES = "issuer is null";
    public static final String SUBJECT_NULL = "850303";
    public static final String SUBJECT_NULL_DES = "subject is null";
    public static final String NOT_BEFORE_NULL = "850304";
    public static final String NOT_BEFORE_NULL_DES = "notBefore is null";
    public static final String NOT_AFTER_NULL = "850305";
    public static final String NOT_AFTER_NULL_DES = "notAfter is null";
    public static final String PUB_KEY_NULL = "850306";
    public static final String PUB_KEY_NULL_DES = "public key is null";
    public static final String SIG_ALG_NULL = "850307";
    public static final String SIG_ALG_NULL_DES = "signature algorithm is null";
    public static final String NONSUPPORT_SIGALG = "850308";
    public static final String NONSUPPORT_SIGALG_DES = "unsupported signature algorithm";
    public static final String TBSCERT_BYTES = "850309";
    public static final String TBSCERT_BYTES_DES = "encode TBSCertificate failure";
    public static final String CERT_BYTES = "850310";
    public static final String CERT_BYTES_DES = "encode certificate failure";

    // CRLs.
    public static final String INIT_CRL = "850401";
    public static final String INIT_CRL_DES = "initialize CRL failure";
    public static final String THIS_UPDATE_NULL = "850402";
    public static final String THIS_UPDATE_NULL_DES = "thisUpdate is null";
    public static final String TBSCRL_BYTES = "850403";
    public static final String TBSCRL_BYTES_DES = "encode TBSCertList failure";
    public static final String CRL_BYTES = "850404";
    public static final String CRL_BYTES_DES = "encode CRL failure";

    // PKCS#7 signed data and envelopes.
    public static final String PARSE_P7_SIGNEDDATA_ERR = "850601";
    public static final String VERIFY_P7_SIGNEDDATA_ERR_DES = "verify PKCS7 signed data failure";
    public static final String VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR = "850602";
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR = "850603";
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES = "unsupported encryption algorithm for sign and envelope";
    public static final String NULL_ENCRYPT_CERTS_ERR = "850604";
    public static final String NULL_ENCRYPT_CERTS_ERR_DES = "no encryption certificate";

    public PKIException(String message) {
        super(message);
    }

    /**
     * Passing a literal null as the second argument matches both this and the code constructor,
     * which the compiler rejects as ambiguous; cast the null to pick one.
     */
    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Any call with two Strings lands here, so the first is always treated as a code: new
     * PKIException("a", "b") reads "a: b".
     */
    public PKIException(String errCode, String errDesc) {
        super(errCode + ": " + errDesc);
    }

    /**
     * The cause stays reachable through getCause while the message keeps the "code: description"
     * form.
     */
    public PKIException(String errCode, String errDesc, Throwable cause) {
        super(errCode + ": " + errDesc, cause);
    }

}
