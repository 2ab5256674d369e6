/*
 * Converts public and private keys of several forms into the SM2Card key classes used by the card
 * bridge, and dumps their public coordinates as text. The build methods that take raw bytes first
 * reject null data or a non-positive key index with CryptoParameterException. They then hand
 * parsing to SM2CardPublicKey, SM2CardExternalPrivateKey or SM2CardInternalPrivateKey, log the
 * input on failure and rethrow as CryptoException. The methods that take an existing key return
 * SM2Card instances unchanged and rebuild other GMT keys from their coordinates.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * SM2Card密钥辅助类
 *
 */
public final class SM2CardKeyHelper {

    private SM2CardKeyHelper() {
    }

    /**
     * 构造与匹配SM2Card的公钥，用于公钥的数据传递
     *
     * @param publicKey 要转换的外部公钥
     * @return 转换后的SM2Card外部公钥
     * @throws CryptoException 如果不支持publicKey类型
     */
    public static PublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {
        if (publicKey == null) {
            throw new CryptoParameterException("SM2Card buildExternalPublicKey failure with null publicKey");
        }

        GMTPublicKey pubKey;
        // An SM2CardPublicKey is returned as it is, keeping its keyIndex and keyUsage, so internal
        // public keys are not turned into external ones.
        if (publicKey instanceof SM2CardPublicKey) {
            pubKey = (SM2CardPublicKey) publicKey;
        } else if (publicKey instanceof GMTPublicKey) {
            GMTPublicKey gmtKey = (GMTPublicKey) publicKey;
            // Any other GMTPublicKey is rebuilt from its X and Y bytes as an external key with
            // index 0. That constructor throws IllegalArgumentException unless both coordinates
            // are 32 bytes.
            pubKey = new SM2CardPublicKey(gmtKey.getPubXByBytes(), gmtKey.getPubYByBytes());
        } else {
            throw new CryptoException("SM2Card buildExternalPublicKey failure with not support key: " + publicKey.getClass());
        }
        return pubKey;
    }

    /**
     * 构造SM2Card外部公钥，用于公钥的数据传递
     *
     * @param pubKeyData 外部公钥数据
     * @return SM2Card外部公钥
     * @throws CryptoException 当 pubKeyData 为 null 或 pubKeyData 格式错误，则抛出异常
     */
    public static GMTPublicKey buildExternalPublicKey(byte[] pubKeyData) throws CryptoException {
        if (pubKeyData == null) {
            throw new CryptoParameterException("SM2Card buildExternalPublicKey failure with null pubKeyData");
        }

        // Catching Exception also covers unchecked errors from parsing, such as the
        // IllegalArgumentException from a bad coordinate length. Callers therefore see a single
        // CryptoException type, with the cause attached.
        try {
            // External keys get keyIndex -1, so isInternalKey reports false for them.
            return SM2CardPublicKey.buildExternalKey(pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("SM2Card buildExternalPublicKey failure with invalid pubKeyData: {}", DataHelper.dump4KPartData(pubKeyData), e);
            }
            throw new CryptoException("SM2Card buildExternalPublicKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * 构造SM2Card内部公钥，用于公钥的数据传递
     *
     * @param keyIndex   内部密钥索引
     * @param keyUsage   密钥存储用途
     * @param pubKeyData 内部公钥数据
     * @return SM2Card内部公钥
     */
    public static GMTPublicKey buildInternalPublicKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        // Both checks run before the try block so these errors reach the caller as
        // CryptoParameterException. Inside the try, the catch below would rewrap them as a plain
        // CryptoException.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2Card buildInternalPublicKey failure with keyIndex=" + keyIndex);
        }
        if (pubKeyData == null) {
            throw new CryptoParameterException("SM2Card buildInternalPublicKey failure with null pubKeyData");
        }

        try {
            return SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("SM2Card buildInternalPublicKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("SM2Card buildInternalPublicKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * 构造与匹配SM2Card的私钥，用于私钥的数据传递
     *
     * @param privateKey 要转换的外部私钥
     * @return 转换后的SM2Card外部私钥
     * @throws CryptoException 如果不支持privateKey类型
     */
    public static PrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {
        if (privateKey == null) {
            throw new CryptoParameterException("SM2Card buildExternalPrivateKey failure with null privateKey");
        }

        PrivateKey privKey;
        // SM2Card private keys, external or internal, pass through unchanged. An internal key
        // could not be rebuilt anyway, because it has no private value to copy.
        if (privateKey instanceof SM2CardExternalPrivateKey) {
            privKey = (SM2CardExternalPrivateKey) privateKey;
        } else if (privateKey instanceof SM2CardInternalPrivateKey) {
            privKey = (SM2CardInternalPrivateKey) privateKey;
        } else if (privateKey instanceof GMTPrivateKey) {
            GMTPrivateKey gmtKey = (GMTPrivateKey) privateKey;
            // The public key is taken from the GMT private key so the new external key carries D,
            // X and Y together.
            GMTPublicKey pubKey = gmtKey.getSM2PublicKey();
            privKey = new SM2CardExternalPrivateKey(gmtKey.getDByBytes(), pubKey.getPubXByBytes(), pubKey.getPubYByBytes());
        } else {
            throw new CryptoException("SM2Card buildExternalPrivateKey failure with not support key: " + privateKey.getClass());
        }
        return privKey;
    }

    /**
     * 构造SM2Card外部私钥，用于私钥的数据传递
     *
     * @param priKeyData 外部私钥数据
     * @return SM2Card外部私钥
     * @throws CryptoException 当 priKeyData 为 null 或 priKeyData 格式错误，则抛出异常
     */
    public static GMTPrivateKey buildExternalPrivateKey(byte[] priKeyData) throws CryptoException {
        if (priKeyData == null) {
            throw new CryptoParameterException("SM2Card buildExternalPrivateKey failure with null priKeyData");
        }

        try {
            // Parsing of the raw private key bytes is left entirely to SM2CardExternalPrivateKey.
            return SM2CardExternalPrivateKey.buildExternalSoftKey(priKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("SM2Card buildExternalPrivateKey failure with invalid priKeyData: {}", DataHelper.dump4KPartData(priKeyData), e);
            }
            throw new CryptoException("SM2Card buildExternalPrivateKey failure with invalid priKeyData", e);
        }
    }

    /**
     * 构造SM2Card内部私钥，用于私钥的数据传递
     *
     * @param keyIndex   内部密钥索引
     * @param keyUsage   密钥存储用途
     * @param pubKeyData 内部公钥数据
     * @return SM2Card内部私钥
     */
    public static PrivateKey buildInternalPrivateKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2Card buildInternalPrivateKey failure with keyIndex=" + keyIndex);
        }
        if (pubKeyData == null) {
            throw new CryptoParameterException("SM2Card buildInternalPrivateKey failure with null pubKeyData");
        }

        try {
            // Failures caught here include the constructor's own keyIndex check and any error
            // reading the bit length or coordinates from pubKeyData.
            return new SM2CardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("SM2Card buildInternalPrivateKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("SM2Card buildInternalPrivateKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * 转储私钥对应公钥的详细数据信息
     *
     * @param cardKey 转储对象
     * @return 转储文本内容
     */
    static String dumpPublicKey(GMTPrivateKey cardKey) {
        // A null key yields an empty string rather than null, so the result can be appended
        // directly. Otherwise the private key's SM2 public key is dumped.
        return cardKey == null ? "" : dumpPublicKey(cardKey.getSM2PublicKey());
    }

    /**
     * 转储公钥详细数据信息
     *
     * @param cardKey 转储对象
     * @return 转储文本内容
     */
    static String dumpPublicKey(GMTPublicKey cardKey) {
        // Produces the same X|Y|Z hex text as SM2CardPublicKey.dumpPublicKey, but for any
        // GMTPublicKey.
        return cardKey == null ? "" : SM2CardPublicKey.buildKeyInfo(cardKey.getPubX(), cardKey.getPubY(), cardKey.getDefaultZ());
    }
}
