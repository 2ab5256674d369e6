package nbcb.cfca.sadk.system;

/**
 * JVM-wide settings for output formats and device behaviour. The defaults give the standard
 * forms (ASN.1 encoded SM2 ciphertexts and signatures, verified certification requests). A
 * setting is read where it is used, so an application that changes one should do so before the
 * SDK's first use; settings copied at class initialisation (P10RequestContextConfig,
 * Castle.SIGN_FILE_SIZE) keep the value they saw then.
 */
public final class CompatibleConfig {

    /**
     * SM2 ciphertext layout that CardLib, ExtendLib and HardLib hand back (the codes of
     * ASN1SM2Cipher.getEncryptedBytes): 1 = C1C3C2 in ASN.1 (GM/T 0009, the default), 4 = raw
     * C1C3C2 without the 0x04 point prefix, 16 = raw C1C2C3 without the 0x04 point prefix.
     */
    public static volatile int SM2OutputFormatEncryptedBytes = 1;

    /**
     * SM2 ciphertext layout that the HSM's JCE provider produces, same codes as
     * {@link #SM2OutputFormatEncryptedBytes}. Used as it is unless
     * {@link #SM2CheckHardLibOriginEncryptOutFormat} asks for a probe.
     */
    public static volatile int SM2HardLibOriginEncryptOutFormat = 1;

    /**
     * When true, HardLib finds the provider's ciphertext layout by encrypting and decrypting a
     * test block instead of trusting {@link #SM2HardLibOriginEncryptOutFormat}.
     */
    public static volatile boolean SM2CheckHardLibOriginEncryptOutFormat = false;

    /**
     * A SessionEncryptMode sessionType: 2 = JHARDSESSION makes HardLib.useJniNativeOperation()
     * true, so HardLib's digests and envelope bulk encryption run in the native cryptokit.jni
     * library; 1 = JSOFTSESSION (the default) keeps them in Java code.
     */
    public static volatile int SM2EnvelopeEncryptMode = 1;

    /**
     * SM2 signature format PKCS10 writes into a new certification request: 1 = ASN.1 SEQUENCE of
     * r and s (the default), 2 = raw 64-byte r||s.
     */
    public static volatile int P10RequestFormatSignedBytes = 1;

    /**
     * Whether a loaded certification request has its signature checked; the starting value of
     * P10RequestContextConfig.
     */
    public static volatile boolean P10RequestVerifiedSignedFlag = true;

    /**
     * Whether C200CardP11 logs in to the card with the configured PIN when it opens its session.
     */
    public static volatile boolean C200CARDLOGIN = true;

    /**
     * Largest attached signed file (in bytes, 10 MiB) that Castle verifies in memory; larger
     * files are parsed from disk.
     */
    public static volatile int FILEANDBUFFER_SIGNED_FILE_MAXSIZE = 10 * 1024 * 1024;

    /**
     * This class holds only static settings. Each one is volatile, so a change made on one thread
     * is seen by others on their next read.
     */
    private CompatibleConfig() {
    }
}
