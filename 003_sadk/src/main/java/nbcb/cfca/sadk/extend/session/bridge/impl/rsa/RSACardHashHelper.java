/*
 * Produces DigestInfo bytes for PKCS#1 v1.5 RSA card signing and verification. The two
 * hashDigestInfo overloads hash a byte array or a stream through HashUtil's native calls, and
 * buildDigestInfo wraps a hash already computed through HashEncoderUtil. Each method rejects a
 * null mechanism or null data with CryptoException and turns failures into CryptoException.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.io.InputStream;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.util.HashEncoderUtil;
import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * RSA卡签名验签的摘要计算: 结果为PKCS#1 v1.5签名所用的DigestInfo编码
 */
final class RSACardHashHelper {

    private RSACardHashHelper() {
    }

    static byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        if (mechanism == null) {
            throw new CryptoException("hashDigestInfo missing mechanism");
        }
        if (sourceData == null) {
            throw new CryptoException("hashDigestInfo missing sourceData");
        }
        try {
            // The mechanism selects both the hash algorithm and the digestAlgorithm identifier
            // written into the DigestInfo.
            return HashUtil.RSAHashMessageByJNI(sourceData, mechanism, true);
        } catch (Exception e) {
            throw new CryptoException("hashDigestInfo failure", e);
        } catch (Throwable e) {
            throw new CryptoException("hashDigestInfo failure", e);
        }
    }

    static byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        if (mechanism == null) {
            throw new CryptoException("hashDigestInfo missing mechanism");
        }
        if (sourceStream == null) {
            throw new CryptoException("hashDigestInfo missing sourceStream");
        }
        try {
            // The stream is read to its end but not closed; the caller keeps it.
            return HashUtil.RSAHashFileByJNI(sourceStream, mechanism, true);
        } catch (Exception e) {
            throw new CryptoException("hashDigestInfo failure", e);
        } catch (Throwable e) {
            // As in the byte-array overload, this catches Errors from the native call as well as
            // exceptions.
            throw new CryptoException("hashDigestInfo failure", e);
        }
    }

    /**
     * The hash must already have the digest length of the mechanism; it is wrapped as
     * DigestInfo { digestAlgorithm, hash }.
     */
    static byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
        if (mechanism == null) {
            throw new CryptoException("buildDigestInfo missing mechanism");
        }
        if (hashValue == null) {
            throw new CryptoException("buildDigestInfo missing hashValue");
        }
        try {
            // Unlike the hashing overloads, only Exception is caught here, so an Error from the
            // encoder is not wrapped.
            return HashEncoderUtil.derEncoder(mechanism, hashValue);
        } catch (Exception e) {
            throw new CryptoException("buildDigestInfo failure", e);
        }
    }
}
