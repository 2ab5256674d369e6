/*
 * Computes message digests through HashUtil, from a byte array or from a stream, and reshapes a
 * digest to the byte length of a card-supported curve. Both hash overloads follow the same steps:
 * reject null arguments, delegate to HashUtil, and wrap any failure in CryptoException, so callers
 * only see that checked type. formatHashData is the step after hashing, and it needs an ECCCardKey
 * whose curve passes ECCCurveId.isCardSupport.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.io.InputStream;
import java.math.BigInteger;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * ECC卡摘要计算及摘要格式化的内部工具
 */
final class ECCCardHashHelper {

    private ECCCardHashHelper(){}

    /**
     * In-memory variant. A null mechanism and null data are rejected before the native-backed
     * call, each with its own message.
     */
    static byte[] hash(Mechanism mechanism,byte[] sourceData) throws CryptoException {
        if (mechanism == null){
            throw new CryptoException("hash missing mechanism");
        }
        if (sourceData == null){
            throw new CryptoException("hash missing sourceData");
        }
        byte[] hashValue;
        try {
            hashValue = HashUtil.RSAHashMessageByJNI(sourceData, mechanism, false);
        } catch (Exception e) {
            throw new CryptoException("hash failure", e);
        } catch (Throwable e) {
            throw new CryptoException("hash failure", e);
        }
        return hashValue;
    }

    static byte[] hash(Mechanism mechanism,InputStream sourceStream) throws CryptoException {
        if (mechanism == null){
            throw new CryptoException("hash missing mechanism");
        }
        if (sourceStream == null){
            throw new CryptoException("hash missing sourceStream");
        }
        byte[] hashValue;
        try {
            hashValue = HashUtil.RSAHashFileByJNI(sourceStream, mechanism, false);
        } catch (Exception e) {
            throw new CryptoException("hash failure", e);
        } catch (Throwable e) {
            throw new CryptoException("hash failure", e);
        }
        return hashValue;
    }

    /**
     * With clipHash false, the same digest array is returned after the key, null and curve checks,
     * and no copy is made.
     */
    static byte[] formatHashData(ECCCardKey eckKey, byte[] hashValue, boolean clipHash) throws CryptoException {
        if (eckKey == null){
            throw new CryptoException("ECCCard formatHashData failed: eccKey=null");
        }
        if (hashValue == null){
            throw new CryptoException("ECCCard formatHashData failed: hashValue=null");
        }
        if (!ECCCurveId.isCardSupport((eckKey.getCurveId()))) {
            throw new CryptoException("ECCCard do not support: eccKey/curveName->" + eckKey.getCurveId());
        }

        if (clipHash){
            // 摘要长于曲线阶的位长时右移截取，否则左侧补零到曲线字节长度
            int expectedsHashLength = eckKey.getCurveByteLength();
            int log2n = eckKey.getCurveId().getCurveNBitLength();
            int messageBitLength = hashValue.length * 8;
            byte[] hashData = null;
            // Example with an order bit length of 256 and a 32-byte curve length: a 64-byte digest
            // is 512 bits, so it is shifted right by 256 to keep its leftmost 256 bits and then
            // written as 32 bytes. A 20-byte digest (160 bits) takes the else branch and is copied
            // into a zeroed 32-byte array at offset 12.
            if (log2n < messageBitLength) {
                BigInteger e = new BigInteger(1, hashValue);
                e = e.shiftRight(messageBitLength - log2n);
                hashData = BigIntegers.asUnsignedByteArray(expectedsHashLength, e);
            } else {
                hashData = new byte[expectedsHashLength];
                System.arraycopy(hashValue, 0, hashData, hashData.length - hashValue.length, hashValue.length);
            }
            return hashData;
        }
        return hashValue;
    }
}
