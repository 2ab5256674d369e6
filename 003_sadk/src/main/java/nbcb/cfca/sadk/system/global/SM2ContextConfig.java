package nbcb.cfca.sadk.system.global;

/**
 * JVM-wide choices for SM2 signing in the software session and in PKCS#7 packages.
 */
public class SM2ContextConfig {

    /**
     * True: the software session signs the SM3 hash over Z || message (GM/T 0009, Z from the
     * signer's public key and the default user id). False would sign the plain SM3 hash.
     */
    private static final boolean useZValue = true;

    /**
     * SignerInfo digestEncryptionAlgorithm written by PKCS7SM2PackageUtil: 3 writes the SM2_sign
     * identifier; any other value, as the default 1 does, writes sm2Encryption, the identifier
     * SM2 signing and encryption share.
     */
    private static final int signFormat = 1;

    /**
     * Both values are compile-time constants; nothing can change them at run time.
     */
    public static boolean getUseZValue() {
        return useZValue;
    }

    /**
     * 1 or 3; see signFormat for what each writes.
     */
    public static int getSignFormat() {
        return signFormat;
    }
}
