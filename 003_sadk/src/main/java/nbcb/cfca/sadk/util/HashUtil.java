/*
 * Computes message digests in one of two ways: with BouncyCastle Digest objects (the ByBC methods)
 * or with the native JNIDigest (the ByJNI methods). The RSA methods resolve a digest from a
 * Mechanism through Mechanisms, hash a byte array or a whole stream, and can wrap the result with
 * HashEncoderUtil. The SM3 methods get their digest from sm3Digest, which picks native or
 * BouncyCastle from the session and feeds the public key's Z value in first. Streams are read to
 * their end and are not closed here. In the native and SM3 paths, a failure during hashing calls
 * JNIDigest.destroy on the digest before it is rethrown as a PKIException.
 */
package nbcb.cfca.sadk.util;

import java.io.IOException;
import java.io.InputStream;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.algorithm.sm2.SM3Digest;
import nbcb.cfca.sadk.algorithm.util.HashEncoderUtil;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.jni.JNIDigest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.system.Mechanisms;

/**
 * 摘要计算: RSA/ECDSA签名算法的摘要(可选编码为DigestInfo), SM3摘要(可选带SM2公钥的Z值)。
 * 以BouncyCastle(ByBC)或本地密码库(ByJNI)计算; 带session的方法按session.useJniNativeOperation()选择。
 */
public final class HashUtil {

    /**
     * Size of each read in update: 64 * 1024 = 65536 bytes, so a 150000-byte stream takes at least
     * three reads.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private HashUtil() {
    }

    /**
     * 摘要值长度须与签名算法(或摘要算法)的摘要长度一致。
     */
    public static void checkHashLength(Mechanism mechanism, byte[] hashValue) throws PKIException {
        // A null value fails before the mechanism is looked up, so the error names the missing
        // hash and not the mechanism.
        if (hashValue == null) {
            throw new PKIException("checkHashLength failure with missing hashValue");
        }
        Digest digest = Mechanisms.getDigest(mechanism);
        if (digest == null) {
            throw new PKIException("checkHashLength failure with invalid mechanism=" + mechanism);
        }
        // The expected length comes from the digest's getDigestSize. For a mechanism whose digest
        // is 32 bytes, a 20-byte value is rejected even though its content is never examined.
        if (hashValue.length != digest.getDigestSize()) {
            throw new PKIException("checkHashLength failure: hashLength=" + hashValue.length + " not match mechanism="
                    + mechanism);
        }
    }

    public static byte[] RSAHashMessageByBC(byte[] sourceData, Mechanism mechanism, boolean withAlgorithm)
            throws PKIException {
        if (sourceData == null) {
            throw new PKIException("RSAHashMessage failure with missing sourceData");
        }
        // bcDigest throws a PKIException when Mechanisms has no digest for the mechanism, so a
        // null digest never reaches update.
        Digest digest = bcDigest(mechanism);
        digest.update(sourceData, 0, sourceData.length);
        // The digest is finished before encoding. When withAlgorithm is true the raw hash goes
        // through HashEncoderUtil.derEncoder; when it is false the bare hash is returned.
        return digestInfo(mechanism, doFinal(digest), withAlgorithm);
    }

    public static byte[] RSAHashFileByBC(InputStream sourceStream, Mechanism mechanism, boolean withAlgorithm)
            throws PKIException {
        // The null check for the stream happens inside update, after the digest has been resolved,
        // so a bad mechanism is reported before a missing stream.
        Digest digest = bcDigest(mechanism);
        update(digest, sourceStream);
        return digestInfo(mechanism, doFinal(digest), withAlgorithm);
    }

    public static byte[] RSAHashMessageByJNI(byte[] sourceData, Mechanism mechanism, boolean withAlgorithm)
            throws PKIException {
        if (sourceData == null) {
            throw new PKIException("RSAHashMessage failure with missing sourceData");
        }
        // jniDigest rejects the mechanism before any native digest is created, so this early
        // failure has nothing to destroy.
        Digest digest = jniDigest(mechanism);
        byte[] hash;
        try {
            digest.update(sourceData, 0, sourceData.length);
            hash = doFinal(digest);
        } catch (RuntimeException e) {
            JNIDigest.destroy(digest);
            throw new PKIException("RSAHashMessage failure with exception: " + e.getMessage(), e);
        }
        return digestInfo(mechanism, hash, withAlgorithm);
    }

    public static byte[] RSAHashFileByJNI(InputStream sourceStream, Mechanism mechanism, boolean withAlgorithm)
            throws PKIException {
        // Only update and doFinal sit inside the try; digestInfo runs after the digest has been
        // finished.
        Digest digest = jniDigest(mechanism);
        byte[] hash;
        try {
            update(digest, sourceStream);
            hash = doFinal(digest);
        } catch (PKIException e) {
            JNIDigest.destroy(digest);
            throw e;
        } catch (RuntimeException e) {
            JNIDigest.destroy(digest);
            throw new PKIException("RSAHashFile failure with exception: " + e.getMessage(), e);
        }
        return digestInfo(mechanism, hash, withAlgorithm);
    }

    /**
     * SM3(Z||sourceData), 或不带Z时SM3(sourceData)。
     */
    public static byte[] SM3HashData(byte[] sourceData, SM2PublicKey sm2PubKey, Session session, boolean useZValue)
            throws PKIException {
        if (sourceData == null) {
            throw new PKIException("SM3HashData failure with missing sourceData");
        }
        // sm3Digest runs outside the try, so a missing public key throws before any digest exists.
        Digest digest = sm3Digest(sm2PubKey, session, useZValue);
        try {
            digest.update(sourceData, 0, sourceData.length);
            return doFinal(digest);
        } catch (RuntimeException e) {
            JNIDigest.destroy(digest);
            throw new PKIException("SM3HashData failure with exception: " + e.getMessage(), e);
        }
    }

    public static byte[] SM3HashFileWithZValue(InputStream sourceStream, SM2PublicKey sm2PubKey, Session session)
            throws PKIException {
        // Z is required on this path, so sm3Digest rejects a null sm2PubKey.
        return SM3HashFile(sourceStream, sm2PubKey, session, true);
    }

    public static byte[] SM3HashFileWithoutZValue(InputStream sourceStream, Session session) throws PKIException {
        // Passing a null key is allowed here because sm3Digest reads the key only when useZValue
        // is true.
        return SM3HashFile(sourceStream, null, session, false);
    }

    private static byte[] SM3HashFile(InputStream sourceStream, SM2PublicKey sm2PubKey, Session session,
            boolean useZValue) throws PKIException {
        Digest digest = sm3Digest(sm2PubKey, session, useZValue);
        try {
            update(digest, sourceStream);
            return doFinal(digest);
        } catch (PKIException e) {
            JNIDigest.destroy(digest);
            throw e;
        } catch (RuntimeException e) {
            JNIDigest.destroy(digest);
            throw new PKIException("SM3HashFile failure with exception: " + e.getMessage(), e);
        }
    }

    // SM3 digest, primed with the public key's Z value when asked for
    private static Digest sm3Digest(SM2PublicKey sm2PubKey, Session session, boolean useZValue) throws PKIException {
        // Precondition: Z is derived from the public key, so asking for Z without a key fails
        // before any digest is built.
        if (useZValue && sm2PubKey == null) {
            throw new PKIException("SM3Hash failure with missing SM2PublicKey for ZValue");
        }
        // A null session, or one that does not ask for native operation, falls back to the
        // BouncyCastle SM3Digest.
        boolean forJNILib = session != null && session.useJniNativeOperation();
        Digest digest = forJNILib ? new JNIDigest(JNIDigest.NID_ChinaSM3) : new SM3Digest();
        // Z is fed in before any message bytes, so the final value is SM3(Z || data). Feeding it
        // later would give a different hash.
        if (useZValue) {
            byte[] zValue = sm2PubKey.getDefaultZ();
            digest.update(zValue, 0, zValue.length);
        }
        return digest;
    }

    private static Digest bcDigest(Mechanism mechanism) throws PKIException {
        Digest digest = Mechanisms.getDigest(mechanism);
        if (digest == null) {
            throw new PKIException("hash failure with invalid mechanism=" + mechanism);
        }
        return digest;
    }

    private static Digest jniDigest(Mechanism mechanism) throws PKIException {
        // Mechanisms.getHashID signals an unsupported mechanism with 0, which is turned into the
        // same error that bcDigest uses.
        int hashID = Mechanisms.getHashID(mechanism);
        if (hashID == 0) {
            throw new PKIException("hash failure with invalid mechanism=" + mechanism);
        }
        return new JNIDigest(hashID);
    }

    private static void update(Digest digest, InputStream sourceStream) throws PKIException {
        if (sourceStream == null) {
            throw new PKIException("hash failure with missing sourceStream");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        try {
            // Each read returns at most BUFFER_SIZE bytes and only that count is hashed, so a
            // short last chunk adds no stale buffer bytes. The loop ends only at -1.
            while ((length = sourceStream.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new PKIException("hash failure when reading sourceStream", e);
        }
    }

    private static byte[] doFinal(Digest digest) {
        // The output array is sized from the digest itself, for example 32 bytes for SM3.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    private static byte[] digestInfo(Mechanism mechanism, byte[] hash, boolean withAlgorithm) throws PKIException {
        return withAlgorithm ? HashEncoderUtil.derEncoder(mechanism, hash) : hash;
    }
}
