/*
 * Wraps a native SM2 key-management, signing, verification, encryption and decryption interface
 * (jnisdf) behind ICryptoLinkPartSM2, adding argument checks, logging and timing around each call.
 * Every public method follows the same path: record a start time, log the call, reject null or
 * undersized buffers by logging and throwing CryptoException, then call the matching jnisdf
 * method. Any Throwable from that call is wrapped in a CryptoException. A non-zero native result
 * is logged but returned unchanged. The elapsed time goes to the timeout logger when it exceeds
 * warningTimeThreshold and to the system logger otherwise. The only shared state is the two final
 * fields set at construction, so the class itself imposes no order of calls.
 */
package nbcb.cfca.sadk.extend.session.link.jni;

import cryptokit.jni.JNISDF;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.link.ICryptoLinkPartSM2;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Package-private and final, so only code in this package can create it, and nothing can subclass
 * it to skip the checks. Callers get status codes, not exceptions, for native failures that return
 * normally.
 */
final class CryptoLinkPartSM2Imp implements ICryptoLinkPartSM2 {
    /**
     * Smallest accepted array length for every public key buffer. It is checked in
     * generateKeyPairSM2, exportPublicKeySM2, exportProtectSM2Key, externalVerifySM2 and
     * externalEncryptSM2. Longer arrays are accepted.
     */
    private static final int PUBLICKEYDATA_LENGTH = 68;
    /**
     * Smallest accepted length (36) for private key buffers in generateKeyPairSM2, externalSignSM2
     * and externalDecryptSM2. Longer arrays pass.
     */
    private static final int PRIVATEKEYDATA_LENGTH = 4 + 32;
    /**
     * Fixed size difference between plaintext and ciphertext buffers. Encryption adds it to the
     * plaintext length to size the output, and decryption subtracts it from the ciphertext length.
     * For example, 32 bytes of plaintext need at least 132 output bytes, and a 132-byte ciphertext
     * needs at least 32.
     */
    private static final int ENCRYPT_LENGTH_MIN = 100;
    /**
     * Upper limit of 8192 bytes on plaintext for externalEncryptSM2. externalDecryptSM2 adds
     * ENCRYPT_LENGTH_MIN to it to cap the ciphertext at 8292 bytes.
     */
    private static final int SOURCE_LENGTH_MAX = 1024 * 8;

    /**
     * Minimum array length for hashInput in every sign and verify method. It bounds the array, not
     * the hashLength argument.
     */
    private static final int HASH_LENGTH_MIN = 20;
    /**
     * Signature buffer size. Signing output arrays must be at least this long, internalVerifySM2
     * requires it exactly, and externalVerifySM2 requires at least this many bytes.
     */
    private static final int SIGN_LENGTH = 64;

    /**
     * Native binding that does all the cryptographic work. This class only checks arguments before
     * calling it and logs around it.
     */
    private final JNISDF jnisdf;
    /**
     * Limit in milliseconds, compared with the difference of two System.currentTimeMillis
     * readings. A call that takes longer is logged as a warning on the timeout logger.
     */
    private final long warningTimeThreshold;

    /**
     * Stores both values without checks. If jnisdf is null, each method fails at its native call
     * with a NullPointerException, which the catch blocks wrap in CryptoException like any other
     * native failure.
     */
    CryptoLinkPartSM2Imp(JNISDF jnisdf, long warningTimeThreshold) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
    }

    /**
     * Checks that both output buffers are large enough, then passes them with algID and keyBits to
     * the native key generator. The returned status code comes back unchanged; zero is the only
     * value not logged as an error.
     */
    @Override
    public int generateKeyPairSM2(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
        // Taken before validation, so the logged cost includes argument checks and logging as well
        // as the native call. A call that fails validation throws before any cost is logged.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 generateKeyPairSM2 Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        // The public key buffer is checked first. If both buffers are bad, the exception names
        // only publicKeyData.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 generateKeyPairSM2 failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 generateKeyPairSM2 failed: param publicKeyData is null/invalid");
        }
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 generateKeyPairSM2 failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 generateKeyPairSM2 failed: param privateKeyData is null/invalid");
        }

        // Declared outside the try so the code after the catch can use the value. The catch always
        // throws, so returnResult is assigned whenever the code below runs.
        int returnResult;
        try {
            returnResult = jnisdf.generateKeyPairSM2(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 generateKeyPairSM2 failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpSM2 generateKeyPairSM2 failed", e);
        }
        // A non-zero status is only logged here; the caller must inspect the returned value to
        // detect a native-level failure.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 generateKeyPairSM2 failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }
        long costTime = System.currentTimeMillis() - strTime;
        // The comparison is strict. With a threshold of 50, a 50 ms call is logged as info on the
        // system logger and a 51 ms call as a warning on the timeout logger.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 generateKeyPairSM2 finished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 generateKeyPairSM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Validates only the output buffer size and passes keyIndex and algType straight to the native
     * export. Neither value is range-checked here.
     */
    @Override
    public int exportPublicKeySM2(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 exportPublicKeySM2 Running: sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle), keyIndex, algType);
        // An array shorter than 68 bytes is rejected before the native call, so the native side
        // never receives a smaller public key buffer from this method.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 exportPublicKeySM2 failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 exportPublicKeySM2 failed: param publicKeyData is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.exportPublicKeySM2(sessionHandle, keyIndex, algType, publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 exportPublicKeySM2 failed, sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle), keyIndex, algType, e);
            throw new CryptoException("CryptoNativeImpSM2 exportPublicKeySM2 failed", e);
        }
        // Unlike the start log, this error entry puts returnResult before keyIndex and algType so
        // the failing status is easy to match with its key slot.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 exportPublicKeySM2 failed, sessionHandle={},returnResult={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, algType);
        }
        long costTime = System.currentTimeMillis() - strTime;
        // The warning includes keyIndex and algType, but the normal info line below omits them.
        // Slow calls therefore carry more context than fast ones.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 exportPublicKeySM2 finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, algType);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 exportPublicKeySM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Exports into publicKeyData through jnisdf.exportProtectKey. Log messages use the native
     * method's name rather than this method's name, so searches for this method's name will not
     * find its log lines.
     */
    @Override
    public int exportProtectSM2Key(long sessionHandle, byte[] publicKeyData) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 exportProtectKey Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        // Uses the same 68-byte minimum as the other public key outputs.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 exportProtectKey failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 exportProtectKey failed: param publicKeyData is null/invalid");
        }
        int returnResult;
        try {
            // The session handle and output buffer are the only inputs; no key index is involved.
            returnResult = jnisdf.exportProtectKey(sessionHandle, publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 exportProtectKey failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpSM2 exportProtectKey failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 exportProtectKey failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 exportProtectKey finished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 exportProtectKey accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Passes an encrypted key blob to the native side for storage at keyIndex. Only null is
     * rejected. Empty or short arrays go through, and the native status reports any problem with
     * their content.
     */
    @Override
    public int importEncryptedSM2KeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 importEncryptedSM2KeyPairs Running: sessionHandle={},keyIndex={}", NumberHelper.hex(sessionHandle), keyIndex);
        // No length limit is applied, so the hex dumps in the error logs below grow with the size
        // of the blob.
        if (encryptedKeyCipherData == null) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed: param encryptedKeyCipherData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed: param encryptedKeyCipherData is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.importEncryptedSM2KeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
        } catch (Throwable e) {
            // The whole cipher blob is hex-encoded into the error log, which helps relate a
            // failure to its input.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed, sessionHandle={},keyIndex={},encryptedKeyCipherData={}", NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(encryptedKeyCipherData), e);
            throw new CryptoException("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed, sessionHandle={},returnResult={},keyIndex={},encryptedKeyCipherData={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(encryptedKeyCipherData));
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 importEncryptedSM2KeyPairs finished, sessionHandle={},returnResult={},costTime={},keyIndex={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 importEncryptedSM2KeyPairs accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Signs with a key held by the native side at keyIndex. hashLength says how many bytes of
     * hashInput are used, and signOutput must hold at least 64 bytes.
     */
    @Override
    public int internalSignSM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalSignSM2 Running: sessionHandle={},keyIndex={}，hashLength={}", NumberHelper.hex(sessionHandle), keyIndex, hashLength);
        // The 20-byte minimum is checked first, then hashLength against the array. A 32-byte array
        // with hashLength 48 passes this check and fails the next one.
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalSignSM2 failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 internalSignSM2 failed: param hashInput is null/invalid");
        }
        // Only the upper bound is checked. For a 32-byte array, any hashLength up to 32 passes; 33
        // or more throws.
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalSignSM2 failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpSM2 internalSignSM2 failed: param hashLength is invalid");
        }
        // Checked last, so an undersized hash is reported before an undersized signature buffer.
        if (signOutput == null || signOutput.length < SIGN_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalSignSM2 failed: param signOutput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 internalSignSM2 failed: param signOutput is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.internalSignSM2(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
        } catch (Throwable e) {
            // The hash is logged in full as hex to help reproduce the failure. No key material is
            // passed to this method, so none can appear in the log.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalSignSM2 failed, sessionHandle={},keyIndex={},hashInput={},hashLength={}", NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpSM2 internalSignSM2 failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalSignSM2 failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(hashInput), hashLength);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // The guard means Hex.toHexString(hashInput) runs only when warnings are enabled,
            // because Java evaluates arguments only inside the if. The info branch below logs no
            // hash.
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 internalSignSM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, Hex.toHexString(hashInput), hashLength);
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalSignSM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    @Override
    public int externalSignSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalSignSM2 Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);
        // The private key is checked before the hash and output buffer, so it is reported first
        // when several arguments are bad.
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalSignSM2 failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalSignSM2 failed: param privateKeyData is null/invalid");
        }
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalSignSM2 failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalSignSM2 failed: param hashInput is null/invalid");
        }
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalSignSM2 failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalSignSM2 failed: param hashLength is invalid");
        }
        // dataOutput receives the signature, so it shares the 64-byte minimum used for signOutput
        // in internalSignSM2.
        if (dataOutput == null || dataOutput.length < SIGN_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalSignSM2 failed: param dataOutput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalSignSM2 failed: param dataOutput is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.externalSignSM2(sessionHandle, algID, privateKeyData, hashInput, hashLength, dataOutput);
        } catch (Throwable e) {
            // NumberHelper.md5(privateKeyData) replaces the raw key, so the key bytes stay out of
            // the log while failures with the same key can still be matched across entries.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalSignSM2 failed, sessionHandle={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpSM2 externalSignSM2 failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalSignSM2 failed, sessionHandle={},returnResult={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(hashInput), hashLength);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // This warning leaves out the private key digest and logs only algID, the hash and its
            // length.
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 externalSignSM2 finished, sessionHandle={},returnResult={},costTime={}, algID={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, Hex.toHexString(hashInput), hashLength);
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalSignSM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Verifies a signature against a key held at keyIndex. The hash rules match the signing
     * methods. The result code is the only verdict, and a non-zero code is logged here as a
     * failure.
     */
    @Override
    public int internalVerifySM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalVerifySM2 Running: sessionHandle={},keyIndex={}，hashLength={}", NumberHelper.hex(sessionHandle), keyIndex, hashLength);
        // A 20-byte minimum and hashLength no larger than the array. For example, a 20-byte array
        // with hashLength 20 passes.
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalVerifySM2 failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 internalVerifySM2 failed: param hashInput is null/invalid");
        }
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalVerifySM2 failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpSM2 internalVerifySM2 failed: param hashLength is invalid");
        }
        // The signature must be exactly 64 bytes, not merely at least 64.
        if (signature == null || signature.length != SIGN_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalVerifySM2 failed: param signature is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 internalVerifySM2 failed: param signature is null/invalid");
        }

        int returnResult;
        try {
            // The array is passed as-is; after the exact-length check above, the native side
            // always receives exactly 64 signature bytes.
            returnResult = jnisdf.internalVerifySM2(sessionHandle, keyIndex, hashInput, hashLength, signature);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalVerifySM2 failed, sessionHandle={},keyIndex={},hashInput={},hashLength={},signature={}",
                    NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(hashInput), hashLength, Hex.toHexString(signature), e);
            throw new CryptoException("CryptoNativeImpSM2 internalVerifySM2 failed", e);
        }
        // Mismatched signatures as well as native errors arrive here as non-zero codes. Both are
        // logged with the full hash and signature in hex.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalVerifySM2 failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={},signature={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(hashInput), hashLength, Hex.toHexString(signature));
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // Builds the hex strings for hash and signature only when the timeout logger accepts
            // warnings.
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 internalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={},signature={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, Hex.toHexString(hashInput), hashLength, Hex.toHexString(signature));
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalVerifySM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Verifies against a caller-supplied public key of at least 68 bytes instead of a stored key.
     * The signature array needs only to be at least 64 bytes, so longer arrays are accepted here,
     * unlike in internalVerifySM2.
     */
    @Override
    public int externalVerifySM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalVerifySM2 Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);
        // The public key is checked first, then the hash, then hashLength, then the signature, and
        // the first failure ends the call.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalVerifySM2 failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalVerifySM2 failed: param publicKeyData is null/invalid");
        }
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalVerifySM2 failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalVerifySM2 failed: param hashInput is null/invalid");
        }
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalVerifySM2 failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalVerifySM2 failed: param hashLength is invalid");
        }
        if (signature == null || signature.length < SIGN_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalVerifySM2 failed: param signature is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalVerifySM2 failed: param signature is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.externalVerifySM2(sessionHandle, algID, publicKeyData, hashInput, hashLength, signature);
        } catch (Throwable e) {

            // The public key is logged in full as hex; the signature, although validated above, is
            // not part of this entry.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalVerifySM2 failed, sessionHandle={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), algID, Hex.toHexString(publicKeyData), Hex.toHexString(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpSM2 externalVerifySM2 failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalVerifySM2 failed, sessionHandle={},returnResult={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, Hex.toHexString(publicKeyData), Hex.toHexString(hashInput), hashLength);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                // The timeout warning reuses the word "failed" even when returnResult is zero.
                // Read the returnResult field, not the message text, to decide whether the call
                // succeeded.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 externalVerifySM2 failed, sessionHandle={},returnResult={},costTime={},algID={},publicKeyData={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, Hex.toHexString(publicKeyData), Hex.toHexString(hashInput), hashLength);
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalVerifySM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Encrypts with a key held at keyIndex. The output buffer is sized from the full dataInput
     * array rather than from dataLength. For a 32-byte input array, dataOutput must hold at least
     * 132 bytes even when dataLength is smaller.
     */
    @Override
    public int internalEncryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalEncryptSM2 Running: sessionHandle={},keyIndex={}，dataLength={}", NumberHelper.hex(sessionHandle), keyIndex, dataLength);

        // An empty but non-null array is allowed and needs only a 100-byte output buffer.
        if (dataInput == null) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalEncryptSM2 failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 internalEncryptSM2 failed: param dataInput is null/invalid");
        }
        // With ENCRYPT_LENGTH_MIN fixed at 100, this sum can only overflow for an array near
        // Integer.MAX_VALUE in length.
        int requiredLength = ENCRYPT_LENGTH_MIN + dataInput.length;
        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalEncryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpSM2 internalEncryptSM2 failed: param dataOutput is null/not enough space");
        }

        int returnResult;
        try {
            returnResult = jnisdf.internalEncryptSM2(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
        } catch (Throwable e) {

            // Only lengths and identifiers are logged; the plaintext is never hex-dumped, in
            // contrast to the hash logging in the sign and verify methods.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalEncryptSM2 failed, sessionHandle={},keyIndex={},algID={},dataLength={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algID, dataLength, e);
            throw new CryptoException("CryptoNativeImpSM2 internalEncryptSM2 failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalEncryptSM2 failed, sessionHandle={},returnResult={},keyIndex={},algID={},dataLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, algID, dataLength);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 internalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, dataLength);
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalEncryptSM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    @Override
    public int externalEncryptSM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalEncryptSM2 Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);
        // The message says only "null", but the same branch also rejects an array shorter than 68
        // bytes.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalEncryptSM2 failed: param publicKeyData is null");
            throw new CryptoException("CryptoNativeImpSM2 externalEncryptSM2 failed: param publicKeyData is null");
        }
        if (dataInput == null) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is null/invalid");
        }
        // Two rules share one error. dataLength may not exceed 8192, and it may not exceed the
        // array length. A 100-byte array with dataLength 120 fails the second rule; dataLength
        // 9000 fails the first whatever the array size.
        if (dataLength > SOURCE_LENGTH_MAX || dataInput.length < dataLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is invalid");
        }

        // Uses the validated dataLength, so 1000 bytes of plaintext require at least 1100 output
        // bytes, even if dataInput itself is longer.
        int requiredLength = ENCRYPT_LENGTH_MIN + dataLength;
        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataOutput is null/not enough space");
        }

        int returnResult;
        try {
            returnResult = jnisdf.externalEncryptSM2(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
        } catch (Throwable e) {
            // Plaintext and public key are both left out of this log; only algID and dataLength
            // identify the request.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalEncryptSM2 failed, sessionHandle={},algID={},dataLength={}",
                    NumberHelper.hex(sessionHandle), algID, dataLength, e);
            throw new CryptoException("CryptoNativeImpSM2 externalEncryptSM2 failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalEncryptSM2 failed, sessionHandle={},returnResult={},algID={},dataLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, dataLength);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 externalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}, algID={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, dataLength);
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalEncryptSM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    /**
     * Decrypts with a key held at keyIndex. The ciphertext must be at least 100 bytes, and
     * dataOutput must hold the ciphertext length minus 100. dataOutputLength is passed to the
     * native call without checks here.
     */
    @Override
    public int internalDecryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalDecryptSM2 Running: sessionHandle={},keyIndex={}", NumberHelper.hex(sessionHandle), keyIndex);

        // The 100-byte minimum keeps requiredLength below from going negative. A 100-byte
        // ciphertext gives requiredLength 0, so any non-null output array passes.
        if (dataInput == null || dataInput.length < ENCRYPT_LENGTH_MIN) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalDecryptSM2 failed: param dataInput is null/not enough space&requiredMinLength={}", ENCRYPT_LENGTH_MIN);
            throw new CryptoException("CryptoNativeImpSM2 internalDecryptSM2 failed: param dataInput is null/not enough length");
        }
        // Example: a 164-byte ciphertext needs dataOutput of at least 64 bytes. Larger arrays are
        // accepted.
        int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;
        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalDecryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpSM2 internalDecryptSM2 failed: param dataOutput is null/not enough space");
        }

        int returnResult;
        try {
            returnResult = jnisdf.internalDecryptSM2(sessionHandle, keyIndex, algID, dataInput, dataOutput, dataOutputLength);
        } catch (Throwable e) {
            // The full ciphertext is hex-dumped on failure; nothing written into dataOutput is
            // logged.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalDecryptSM2 failed, sessionHandle={},keyIndex={},algID={},dataInput={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algID, Hex.toHexString(dataInput), e);
            throw new CryptoException("CryptoNativeImpSM2 internalDecryptSM2 failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 internalDecryptSM2 failed, sessionHandle={},returnResult={},keyIndex={},algID={},dataInput={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, algID, Hex.toHexString(dataInput));
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                // The ciphertext hex appears only in the warning branch, and only when the warn
                // level is enabled.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 internalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, Hex.toHexString(dataInput));
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 internalDecryptSM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    @Override
    public int externalDecryptSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalDecryptSM2 Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpSM2 externalDecryptSM2 failed: param privateKeyData is null/invalid");
        }
        // 8192 + 100 = 8292, the ciphertext produced by the largest plaintext that
        // externalEncryptSM2 accepts.
        int limitedLength = SOURCE_LENGTH_MAX + ENCRYPT_LENGTH_MIN;
        // This check has an upper bound only; there is no lower bound on the ciphertext length
        // here.
        if (dataInput == null || dataInput.length > limitedLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataInput is null/invalid(limitedLength={})", limitedLength);
            throw new CryptoException("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataInput is null/invalid");
        }

        // Kept separate from the length check below so that dataOutput.length is only read once
        // dataOutput is known to be non-null.
        if (dataOutput == null) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space");
            throw new CryptoException("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space");
        }
        // For a 132-byte ciphertext, requiredLength is 32. The same value is compared with the
        // length in dataOutputLength[0] after the call.
        int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;
        if (dataOutput.length < requiredLength) {  //允许dataOutput输出负载无限制更大.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space");
        }
        // The array must have at least one element because the code reads dataOutputLength[0]
        // after the native call.
        if (dataOutputLength == null || dataOutputLength.length == 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutputLength is null/length=0");
            throw new CryptoException("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutputLength is null/length=0");
        }

        int returnResult;
        try {
            returnResult = jnisdf.externalDecryptSM2(sessionHandle, algID, privateKeyData, dataInput, dataOutput, dataOutputLength);
        } catch (Throwable e) {
            // The digest of the private key stands in for the key, while the ciphertext and its
            // length are logged in full.
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed, sessionHandle={},algID={},privateKeyDataMD5={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(dataInput), dataInput.length, e);
            throw new CryptoException("CryptoNativeImpSM2 externalDecryptSM2 failed", e);
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed, sessionHandle={},returnResult={},algID={},privateKeyDataMD5={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(dataInput), dataInput.length);
        }
        // Runs whatever returnResult was. A mismatch between the length in dataOutputLength[0] and
        // the ciphertext length minus 100 is only logged; the returned status is not changed. For
        // a 132-byte input, any value other than 32 produces this entry.
        if (dataOutputLength[0] != requiredLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpSM2 externalDecryptSM2 failed, sessionHandle={},algID={},privateKeyDataMD5={},dataInput={},dataLength={},dataOutputLength[0]={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(dataInput), dataInput.length, dataOutputLength[0]);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // The warning shows only the ciphertext and its length; neither the private key digest
            // nor dataOutputLength[0] is included.
            if(LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpSM2 externalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}, algID={},dataInput={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, Hex.toHexString(dataInput), dataInput.length);
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpSM2 externalDecryptSM2 accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        // The native status is returned unchanged, even when the length check above logged a
        // mismatch.
        return returnResult;
    }
}
