/*
 * Performs SM2 key generation, signing, verification, encryption and decryption by passing raw
 * 32-byte scalars and coordinates to the JNISM2 native routines, behind the IExtendSM2 interface.
 * Each caller key is first turned into a GMTPrivateKey or GMTPublicKey, and their byte accessors
 * feed the native calls. Ciphertext uses two layouts: the native side reads and writes C1||C2||C3,
 * while callers see C1||C3||C2, so encrypt and decrypt each run the matching reorder helper. Key
 * import and export always throw, the idle checks always report true, and the sm3 methods forward
 * to SM2CardHashHelper. The class holds only constants, and one shared instance is reachable
 * through Dummy.INSTANCE.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.IExtendSM2;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.lib.crypto.jni.JNISM2;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * 基于JNI算法的SM2实现
 */
public final class SM2CardDummy implements IExtendSM2 {

    /**
     * Holder for the shared instance; the JVM creates INSTANCE when Dummy is first initialized, so
     * no explicit locking is needed.
     */
    public static class Dummy {
        public static final SM2CardDummy INSTANCE = new SM2CardDummy();
    }

    /**
     * Byte length of an SM3 digest, used both to check incoming hashes and as the size of the C3
     * part of ciphertext.
     */
    private final int SM3_LENGTH = 32;

    /**
     * Byte length of one SM2 coordinate, private scalar or signature half.
     */
    private final int SM2_XY_LENGTH = 32;

    /**
     * 32 << 1 = 64 bytes, since a signature is r||s with each half 32 bytes.
     */
    private final int SM2_SIGN_LENGTH = SM2_XY_LENGTH << 1;

    /**
     * 3 * 32 = 96 bytes of ciphertext overhead: a 64-byte C1 point stored as x||y with no prefix
     * byte, plus a 32-byte C3 digest, so C2 is whatever length remains.
     */
    private final int SM2_CIPHER_MIN_LENGTH = 3 * SM2_XY_LENGTH;

    /**
     * Loop bound for generateKeyPair; every round overwrites the same three buffers.
     */
    private final int SM2_GENKEY_TRIES_MAX = 6;


    /**
     * 生成SM2密钥对
     *
     * @param isExport 是否需要导出私钥(仅支持TRUE)
     * @param keyIndex 密钥库索引
     * @param keyUsage 密钥用法(不用)
     * @throws CryptoException
     */
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException {
        // Private scalars are returned inside the KeyPair, so only exportable keys are produced;
        // keyIndex and keyUsage are never read.
        if (!isExport) {
            throw new CryptoException("SM2CardDummy do not support isExport=false");
        }
        try {
            // The native call fills these 32-byte buffers with d, x and y in place.
            byte[] dBytes = new byte[SM2_XY_LENGTH];
            byte[] xBytes = new byte[SM2_XY_LENGTH];
            byte[] yBytes = new byte[SM2_XY_LENGTH];

            //生成SM2密钥对(重复SM2_GENKEY_TRIES_MAX次,使用最后一次结果)
            for (int i = 0; i < SM2_GENKEY_TRIES_MAX; i++) {

                boolean operationResult = JNISM2.generateKeypair(dBytes, xBytes, yBytes);
                // A false result in any round aborts at once instead of retrying.
                if (!operationResult) {
                    LoggerManager.exceptionLogger.error("SM2CardDummy generateKeypair failure: operationResult=" + operationResult);
                    // This exception is itself caught by the handlers below and wrapped a second
                    // time.
                    throw new CryptoException("SM2CardDummy generateKeypair failure: operationResult=" + operationResult);
                }

                //检查生成密钥首字节(不影响结果)
                if (dBytes[0] != 0 && xBytes[0] != 0 && yBytes[0] == 0) {
                }
            }

            //获取椭圆曲线
            ECDomainParameters spec = SM2Params.sm2DomainParameters;

            // The buffers are read as unsigned big-endian integers (signum 1), so a leading byte
            // of 0x80 or above does not give a negative value; the point is built on the SM2 curve
            // from SM2Params.
            ECPoint pubPoint = spec.getCurve().createPoint(new BigInteger(1, xBytes), new BigInteger(1, yBytes));
            ECPublicKeyParameters pubParams = new ECPublicKeyParameters(pubPoint, spec);

            SM2PublicKey pubKey = new SM2PublicKey(pubParams);
            // The public parameters are passed along with d, so both halves travel in the returned
            // private key object.
            SM2PrivateKey priKey = new SM2PrivateKey(new ECPrivateKeyParameters(
                    new BigInteger(1, dBytes),
                    spec
            ), pubParams);

            return new KeyPair(pubKey, priKey);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy generateKeypair failure", e);
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy generateKeypair failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy generateKeypair failure", e);
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy generateKeypair failure", e);
        }
    }

    /**
     * 根据SM3签名(sm2Sign)
     *
     * @param sm3HashValue SM3HASH
     * @param privateKey   私钥
     * @return 签名数据
     */
    public byte[] signByHash(PrivateKey privateKey, byte[] sm3HashValue) throws CryptoException {
        // Only a finished 32-byte SM3 value is accepted; the message must be hashed first, for
        // example with sm3 below, which can prepend the key's Z value.
        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new nbcb.cfca.sadk.extend.session.CryptoParameterException("SM2CardDummy signByHash missing hashValue");
        }
        if (sm3HashValue.length != SM3_LENGTH) {
            throw new nbcb.cfca.sadk.extend.session.CryptoParameterException("SM2CardDummy signByHash invalid hashValueLength: " + sm3HashValue.length);
        }

        // 转换sm2 逻辑private key
        GMTPrivateKey cardKey = convertPrivateKey(privateKey);

        byte[] signData = new byte[SM2_SIGN_LENGTH];
        //R,S
        byte[] rBytes = new byte[SM2_XY_LENGTH];
        byte[] sBytes = new byte[SM2_XY_LENGTH];
        boolean operationResult = false;
        try {
            // getDByBytes supplies the 32-byte private scalar; the native routine writes r and s
            // into the two preallocated buffers.
            operationResult = JNISM2.sign(sm3HashValue, cardKey.getDByBytes(), rBytes, sBytes);
        } catch (Exception e) {
            // Exceptions from the native call are logged with a shortened dump of the hash and the
            // key's public info, then wrapped.
            LoggerManager.exceptionLogger.error("SM2CardDummy signByHash failure,sm3HashValue={},privateKey={}", DataHelper.dump4KPartData(sm3HashValue), SM2CardKeyHelper.dumpPublicKey(cardKey), e);
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy signByHash failure", e);
        }

        // A false result is treated as an error, never as an empty signature.
        if (!operationResult) {
            LoggerManager.exceptionLogger.error(
                    "SM2CardDummy signByHash failure,operationResult={},sm3HashValue={},privateKey={}",
                    operationResult, DataHelper.dump4KPartData(sm3HashValue), SM2CardKeyHelper.dumpPublicKey(cardKey));
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy signByHash failure: operationResult=" + operationResult);
        }

        // Output is r||s, with r in bytes 0..31 and s in bytes 32..63, the same split verifyByHash
        // undoes.
        System.arraycopy(rBytes, 0, signData, 0, SM2_XY_LENGTH);
        System.arraycopy(sBytes, 0, signData, SM2_XY_LENGTH, SM2_XY_LENGTH);
        return signData;
    }

    /**
     * 根据SM3验签(sm2Verify)
     *
     * @param sm3HashValue SM3HASH
     * @param signData     签名数据
     * @param publicKey    公钥
     * @return 验签结果
     */
    public boolean verifyByHash(PublicKey publicKey, byte[] sm3HashValue, byte[] signData) throws CryptoException {
        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new nbcb.cfca.sadk.extend.session.CryptoParameterException("SM2CardDummy verifyByHash missing hashValue");
        }
        if (sm3HashValue.length != SM3_LENGTH) {
            throw new nbcb.cfca.sadk.extend.session.CryptoParameterException("SM2CardDummy verifyByHash invalid HashLength: " + sm3HashValue.length);
        }
        if (signData == null || signData.length == 0) {
            throw new nbcb.cfca.sadk.extend.session.CryptoParameterException("SM2CardDummy verifyByHash missing signData");
        }
        // The signature must be exactly 64 bytes, the r||s layout signByHash produces; any other
        // length is a parameter error.
        if (signData.length != SM2_SIGN_LENGTH) {
            throw new nbcb.cfca.sadk.extend.session.CryptoParameterException("SM2CardDummy verifyByHash invalid signLength: " + signData.length);
        }

        // 转换sm2 逻辑public key
        GMTPublicKey cardKey = convertPublicKey(publicKey);

        boolean operationResult = false;
        try {
            // 签名结构(32+32)
            byte[] rBytes = new byte[SM2_XY_LENGTH];
            byte[] sBytes = new byte[SM2_XY_LENGTH];
            // Splits the 64 bytes back into r (0..31) and s (32..63) for the native call.
            System.arraycopy(signData, 0, rBytes, 0, SM2_XY_LENGTH);
            System.arraycopy(signData, SM2_XY_LENGTH, sBytes, 0, SM2_XY_LENGTH);

            // The native verifier takes the public point as separate 32-byte x and y values.
            operationResult = JNISM2.verify(rBytes, sBytes, cardKey.getPubXByBytes(), cardKey.getPubYByBytes(), sm3HashValue);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy verifyByHash failure,sm3HashValue={},signData={},publicKey={}", DataHelper.dump4KPartData(sm3HashValue), DataHelper.dump4KPartData(signData), SM2CardKeyHelper.dumpPublicKey(cardKey), e);
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy verifyByHash failure", e);
        }

        // A failed check throws instead of returning false, so whenever this method returns, the
        // result is true.
        if (!operationResult) {
            LoggerManager.exceptionLogger.error(
                    "SM2CardDummy verifyByHash failure,operationResult={},sm3HashValue={},signData={},publicKey={}",
                    operationResult,
                    DataHelper.dump4KPartData(sm3HashValue),
                    DataHelper.dump4KPartData(signData),
                    SM2CardKeyHelper.dumpPublicKey(cardKey));
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy verifyByHash failure: operationResult=" + operationResult);
        }

        return operationResult;
    }

    /**
     * SM2加密
     *
     * @param sourceData 待加密数据
     * @param publicKey  公钥
     * @return sm2加密后数据: RAW(C1||C3||C2)
     */
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
        // Empty plaintext is rejected, so the buffer below is always larger than the 96-byte
        // overhead.
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("SM2CardDummy encrypt missing sourceData");
        }

        // 转换sm2 逻辑public key
        GMTPublicKey cardKey = convertPublicKey(publicKey);
        // Sized as plaintext length + 96; for example, 10 input bytes give 106 bytes: 64 of C1, 10
        // of C2 and 32 of C3, the split the reorder step assumes.
        byte[] jniEncryptData = new byte[sourceData.length + SM2_CIPHER_MIN_LENGTH];

        boolean operationResult = false;
        try {
            // The public point goes in as its 32-byte x and y, and jniEncryptData receives the
            // native C1||C2||C3 layout.
            operationResult = JNISM2.encrypt(sourceData, cardKey.getPubXByBytes(), cardKey.getPubYByBytes(), jniEncryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy encrypt failure,sourceDataLength={},publicKey={}", sourceData.length, SM2CardKeyHelper.dumpPublicKey(cardKey), e);
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy encrypt failure", e);
        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error(
                    "SM2CardDummy encrypt failure,operationResult={},sourceDataLength={},publicKey={}",
                    operationResult, sourceData.length, SM2CardKeyHelper.dumpPublicKey(cardKey));
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy encrypt failure: operationResult=" + operationResult);
        }

        //C1||C2||C3 -> C1||C3||C2
        return convertRAWC1C2C3ToRAWC1C3C2(jniEncryptData);
    }

    /**
     * SM2解密
     *
     * @param sm2EncryptData RAW(C1||C3||C2)
     * @param privateKey     私钥
     * @return 解密后数据
     */
    public byte[] decrypt(PrivateKey privateKey, byte[] sm2EncryptData) throws CryptoException {
        if (sm2EncryptData == null || sm2EncryptData.length == 0) {
            throw new CryptoParameterException("SM2CardDummy decrypt missing sm2EncryptData");
        }
        // Anything under 96 bytes cannot hold C1 and C3; exactly 96 bytes passes and gives an
        // empty plaintext buffer.
        if (sm2EncryptData.length < SM2_CIPHER_MIN_LENGTH) {
            throw new CryptoParameterException("SM2CardDummy decrypt invalid sm2EncryptDataLength=" + sm2EncryptData.length);
        }

        // 转换sm2 逻辑private key
        GMTPrivateKey cardKey = convertPrivateKey(privateKey);

        // Reorder into the native C1||C2||C3 layout before decrypting; the total length does not
        // change.
        byte[] jniEncryptData = convertRAWC1C3C2ToRAWC1C2C3(sm2EncryptData);
        // Plaintext length is total minus 96; for example, 106 bytes of ciphertext give a 10-byte
        // result.
        byte[] decryptData = new byte[jniEncryptData.length - SM2_CIPHER_MIN_LENGTH];

        boolean operationResult = false;
        try {
            // The native routine writes the plaintext into decryptData; a false result is thrown
            // below.
            operationResult = JNISM2.decrypt(jniEncryptData, cardKey.getDByBytes(), decryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy decrypt failure,sm2EncryptData={},privateKey={}",
                    DataHelper.dump4KPartData(sm2EncryptData), SM2CardKeyHelper.dumpPublicKey(cardKey), e);
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy decrypt failure", e);
        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error(
                    "SM2CardDummy decrypt failure,operationResult={},sm2EncryptData={},privateKey={}",
                    operationResult, DataHelper.dump4KPartData(sm2EncryptData), SM2CardKeyHelper.dumpPublicKey(cardKey));
            throw new nbcb.cfca.sadk.extend.session.CryptoException("SM2CardDummy decrypt failure: operationResult=" + operationResult);
        }
        return decryptData;
    }

    /**
     * SM2转私钥
     *
     * @param privateKey 待转换私钥
     * @return 用于计算的GMTPrivateKey
     * @throws CryptoException
     */
    private static GMTPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {
        if (privateKey == null) {
            throw new CryptoParameterException("missing privateKey");
        }
        GMTPrivateKey outputPrivateKey = null;
        // GMT keys are used as they are, while other keys are rebuilt as SM2PrivateKey from
        // getEncoded(), and any parse failure becomes a CryptoException naming the key class.
        if (privateKey instanceof GMTPrivateKey) {
            //用于计算
            outputPrivateKey = (GMTPrivateKey) privateKey;

        } else if (privateKey instanceof PrivateKey) {
            try {
                outputPrivateKey = new SM2PrivateKey(privateKey.getEncoded());
            } catch (Exception e) {
                throw new CryptoException("invalid privateKey: " + privateKey.getClass(), e);
            }
        } else {
            throw new CryptoParameterException("invalid privateKey: required GMTPrivateKey");
        }
        return outputPrivateKey;
    }

    /**
     * SM2转公钥
     *
     * @param publicKey 待转换公钥
     * @return 用于计算的GMTPublicKey
     * @throws CryptoException
     */
    private GMTPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
        if (publicKey == null) {
            throw new CryptoParameterException("missing publicKey");
        }
        GMTPublicKey outputPublicKey = null;
        // Same rule as convertPrivateKey: GMT public keys pass through, and others are re-parsed
        // from their encoding into SM2PublicKey.
        if (publicKey instanceof GMTPublicKey) {
            // 用于计算
            outputPublicKey = (GMTPublicKey) publicKey;

        } else if (publicKey instanceof PublicKey) {
            try {
                outputPublicKey = new SM2PublicKey(publicKey.getEncoded());
            } catch (Exception e) {
                throw new CryptoException("invalid publicKey: " + publicKey.getClass(), e);
            }

        } else {
            throw new CryptoParameterException("invalid publicKey: required GMTPublicKey");
        }
        return outputPublicKey;
    }

    /**
     * JNI底层C1||C2||C3 转 C1||C3||C2
     *
     * @param jniEncryptData RAW(C1||C2||C3)
     * @return RAW(C1||C3||C2)
     */
    private byte[] convertRAWC1C2C3ToRAWC1C3C2(byte[] jniEncryptData) {
        // Moves C3 from the tail to just after C1. For example, with 106 bytes, bytes 0..63 (C1)
        // stay, bytes 74..105 (C3) go to 64..95, and bytes 64..73 (C2) go to 96..105.
        int C1XYLength = 2 * SM2_XY_LENGTH;
        int C2Length = jniEncryptData.length - C1XYLength - SM3_LENGTH;
        int C3Length = SM2_XY_LENGTH;

        byte[] sm2EncryptData = new byte[jniEncryptData.length];
        System.arraycopy(jniEncryptData, 0, sm2EncryptData, 0, C1XYLength);
        System.arraycopy(jniEncryptData, jniEncryptData.length - SM3_LENGTH, sm2EncryptData, C1XYLength, SM3_LENGTH);
        System.arraycopy(jniEncryptData, C1XYLength, sm2EncryptData, C1XYLength + SM3_LENGTH, C2Length);
        return sm2EncryptData;
    }

    /**
     * Inverse of the conversion above. With 106 bytes, C3 at 64..95 moves to 74..105 and C2 at
     * 96..105 moves to 64..73; callers must ensure at least 96 bytes so C2Length is not negative.
     */
    private byte[] convertRAWC1C3C2ToRAWC1C2C3(byte[] sm2EncryptData) {
        int C1XYLength = 2 * SM2_XY_LENGTH;
        int C2Length = sm2EncryptData.length - C1XYLength - SM3_LENGTH;
        int C3Length = SM2_XY_LENGTH;

        byte[] jniEncryptData = new byte[sm2EncryptData.length];
        System.arraycopy(sm2EncryptData, 0, jniEncryptData, 0, C1XYLength);
        System.arraycopy(sm2EncryptData, C1XYLength + SM3_LENGTH, jniEncryptData, C1XYLength, C2Length);
        System.arraycopy(sm2EncryptData, C1XYLength, jniEncryptData, jniEncryptData.length - SM3_LENGTH, SM3_LENGTH);

        return jniEncryptData;
    }

    /**
     * 导出SM2加密公钥(不支持)
     *
     * @return 公钥
     * @throws CryptoException
     */
    @Override
    public PublicKey exportSM2ProtectKey() throws CryptoException {
        // Always throws; this implementation has no protection key to export.
        throw new CryptoException("exportEncPublicKey failure: SM2CardDummy not supported!");
    }

    /**
     * 导入SM2加密密钥(不支持)
     *
     * @param keyIndex       密钥库索引
     * @param encryptKeyData 私钥(签名证书应用私钥模式-单证书) 或
     *                       私钥加密证书(加密证书应用私钥模式-双证书)
     * @return TRUE-导入成功;FALSE-导入失败
     * @throws CryptoException
     */
    @Override
    public boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException {
        // Always throws, whatever index or data are passed.
        throw new CryptoException("importSM2KeyPair failure: SM2CardDummy not supported!");
    }

    /**
     * 检查空闲时是否测试
     *
     * @throws CryptoException
     */
    public boolean checkIdleTest() throws CryptoException {
        // Always true; nothing is checked.
        return true;
    }

    /**
     * 空闲时间测试
     */
    @Override
    public boolean idleTest() throws CryptoException {
        return true;
    }

    /**
     * 计算有效密钥索引
     *
     * @param keyIndex        密钥库索引
     * @return 使用的密钥索引
     * @throws CryptoException 发生异常
     */
    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        // Returns the index unchanged for any value, including negatives.
        return keyIndex;
    }

    /**
     * Digest of sourceData, prefixed by cardKey's 32-byte Z value when cardKey is not null.
     */
    public byte[] sm3(GMTKey cardKey, byte[] sourceData) throws CryptoException {
        return SM2CardHashHelper.sm3(cardKey, sourceData);
    }

    /**
     * Stream variant; the stream is read to its end but left open.
     */
    public byte[] sm3(GMTKey cardKey, InputStream sourceStream) throws CryptoException {
        return SM2CardHashHelper.sm3(cardKey, sourceStream);
    }

}
