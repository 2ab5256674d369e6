/*
 * Software implementation of the IExtendECC operations, keeping keys in memory instead of on a
 * device. Key generation, signing, verification and the ciphers all run on a private BouncyCastle
 * provider instance that is never registered globally. Generated pairs are wrapped as
 * ECCCardPublicKey and ECCCardExternalPrivateKey, both tagged with the requested curve id.
 * Incoming keys go through ECCCardKeyHelper and are cast to those card types. Signing and
 * verification take a precomputed hash, which ECCCardHashHelper formats for the key's curve before
 * raw NONEwithECDSA runs. Failures are logged with the key's public-key dump and rethrown as
 * CryptoException.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.extend.session.IExtendECC;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * 虚拟软实现
 */
@SuppressWarnings("Singleton")
public final class ECCCardDummy implements IExtendECC {

    //========================================
    //============= 单例唯一 =================
    //========================================

    /**
     * 类级的内部类，也就是静态的成员式内部类，该内部类的实例与外部类的实例
     * 没有绑定关系，而且只有被调用到才会装载，从而实现了延迟加载
     */
    public static class Dummy {
        /**
         * construct singleton
         */
        public final static ECCCardDummy INSTANCE = new ECCCardDummy();
        /**
         * 私有 provider 实例, 不经全局注册直接使用
         */
        private final static BouncyCastleProvider SADK_PROVIDER = new BouncyCastleProvider();
    }

    //========================================
    //============= KeyPair ==================
    //========================================

    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException {
        // Only exportable software keys exist here. keyIndex and keyUsage are not used anywhere in
        // this method.
        if (!isExport) {
            throw new CryptoException("ECCCardDummy do not support isExport=false");
        }
        // Computed once so that every log line and exception message shows the id in the same hex
        // form.
        final String hexCurveId = NumberHelper.hex(curveId);
        // 生成 KeyPair
        ECCCurveId eccCurveId = ECCCurveId.findECCCurveId(curveId);
        // Unknown ids are rejected before the provider is touched, so the catch blocks below only
        // see provider or wrapping failures.
        if (eccCurveId == null) {
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: invalid curveId={}",
                    hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: invalid curveId=" + hexCurveId);
        }

        try {
            // The curve is passed by its ECCCurveId name, so the provider resolves the actual
            // parameters. A name it cannot resolve surfaces in one of the catch blocks below.
            AlgorithmParameterSpec params = new ECNamedCurveGenParameterSpec(eccCurveId.getCurveName());
            // The generator is requested from the private provider object rather than by provider
            // name, so no global provider registration is needed.
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC", Dummy.SADK_PROVIDER);
            // 设置密钥参数
            keyPairGen.initialize(params, new SecureRandom());
            // 生成密钥对
            KeyPair keyPair = keyPairGen.generateKeyPair();

            // PublicKey
            ECCCardPublicKey pubKey = new ECCCardPublicKey((BCECPublicKey) keyPair.getPublic(), curveId);
            // PrivateKey
            ECCCardExternalPrivateKey priKey = new ECCCardExternalPrivateKey((BCECPrivateKey) keyPair.getPrivate(), curveId);

            // The public key is wrapped from the generated one. The private wrapper derives its
            // own copy of the public point from D.
            return new KeyPair(pubKey, priKey);
        } catch (NoSuchAlgorithmException e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId={}",
                    hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId=" + hexCurveId, e);
        } catch (InvalidAlgorithmParameterException e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure:  InvalidAlgorithmParameter for curveId={}",
                    hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: InvalidAlgorithmParameter for curveId=" +
                    hexCurveId, e);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: curveId={}", hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: curveId=" +
                    NumberHelper.hex(curveId), e);
        }
    }

    //========================================
    //============= Sign/Verify ==============
    //========================================

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
        // An empty or null hash is reported as a parameter error before any key conversion
        // happens.
        if(hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy signByHash missing hashValue");
        }
        // 转换为 ECCKey
        ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);
        // 对 hash32 做补位操作
        byte[] hashData = ECCCardHashHelper.formatHashData(cardKey, hashValue, false);
        // 签名 hash(参数不是散列, 直接签名的)
        byte[] signData = null;
        // NONEwithECDSA signs the supplied bytes as they are, with no further digest. The input
        // must therefore be the hash already formatted by formatHashData for this key's curve.
        try {
            Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);
            ecdsaSigner.initSign(cardKey);
            ecdsaSigner.update(hashData);
            signData = ecdsaSigner.sign();
        } catch (Exception e) {
            // Only part of the hash, via dump4KPartData, and the public-key dump are logged, never
            // the private value.
            LoggerManager.exceptionLogger.error("ECCCardDummy signByHash failure,hashValue={},privateKey={}",
                    DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy signByHash failure", e);
        }
        return signData;
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
        // Both inputs are checked first, so empty data never reaches the provider.
        if(hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy verifyByHash missing hashValue");
        }
        if(signValue == null || signValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy verifyByHash missing signData");
        }
        // 转换为 ECCKey
        ECCCardPublicKey cardKey = convertPublicKey(publicKey);
        // 对 hash32 做补位操作
        byte[] hashData = ECCCardHashHelper.formatHashData(cardKey, hashValue, false);
        // 验签 hash(参数不是散列, 直接签名的)
        boolean operationResult = false;
        try {
            // Uses the same hash formatting and algorithm as signByHash, so a signature produced
            // there verifies here with the matching public key.
            Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);
            ecdsaSigner.initVerify(cardKey);
            ecdsaSigner.update(hashData);
            operationResult = ecdsaSigner.verify(signValue);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy verifyByHash failure,hashValue={},privateKey={}",
                    DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy verifyByHash failure", e);
        }
        // A false verification result is turned into a CryptoException. A normal return from this
        // method is therefore always true.
        if(!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy verifyByHash failure," +
                    "operationResult={},hashValue={},privateKey={}",
                    operationResult, DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
            throw new CryptoException("ECCCardDummy verifyByHash failure: operationResult=" + operationResult);
        }
        return operationResult;
    }

    //========================================
    //============= Encrypt/Decrypt ==========
    //========================================

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params) throws CryptoException {
        // Empty plaintext is rejected as a parameter error before key conversion.
        if(sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("ECCCardDummy encrypt missing sourceData");
        }
        // 转换为 ECC
        ECCCardPublicKey cardKey = convertPublicKey(publicKey);
        // 加密
        byte[] encryptData = null;
        boolean operationResult = false;
        try {
            // ECIES with AES-CBC, with params passed through unchanged. The ciphertext also
            // carries the ephemeral public key and MAC, so it is longer than sourceData.
            Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, cardKey, params);
            encryptData = cipher.doFinal(sourceData);
            operationResult = true;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,sourceDataLength={},publicKey={}",
                    sourceData.length, cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy encrypt failure", e);
        }
        if(!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},sourceDataLength={},publicKey={}",
                    operationResult, sourceData.length, cardKey.dumpPublicKey());
            throw new CryptoException("ECCCardDummy encrypt failure: operationResult=" + operationResult);
        }
        return encryptData;
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] eccEncryptData, AlgorithmParameterSpec params) throws CryptoException {
        // Empty ciphertext is rejected before key conversion.
        if(eccEncryptData == null || eccEncryptData.length == 0) {
            throw new CryptoParameterException("ECCCardDummy decrypt missing eccEncryptData");
        }
        // 转换为 ECC
        ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);
        // 解密
        byte[] decryptData = null;
        boolean operationResult = false;
        try {
            // Needs the same transformation and matching params as encrypt. A wrong key or altered
            // ciphertext fails inside doFinal and ends in the catch below.
            Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, cardKey, params);
            decryptData = cipher.doFinal(eccEncryptData);
            operationResult = true;
        } catch (Exception e) {
            // Only the ciphertext length and public-key dump are logged, not the data.
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,encryptDataLength={},publicKey={}",
                    eccEncryptData.length, cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy encrypt failure", e);
        }
        if(!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},encryptDataLength={},publicKey={}",
                    operationResult, eccEncryptData.length, cardKey.dumpPublicKey());
            throw new CryptoException("ECCCardDummy encrypt failure: operationResult=" + operationResult);
        }
        return decryptData;
    }

    //========================================
    //============= 工具函数 ==================
    //========================================

    private static ECCCardExternalPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {
        // buildPrivateKey's result is cast to the external software key type. Any other key type
        // ends in a ClassCastException here rather than a CryptoException.
        ECCCardKey cardKey = (ECCCardKey) ECCCardKeyHelper.buildPrivateKey(privateKey);
        return (ECCCardExternalPrivateKey) cardKey;
    }

    private ECCCardPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
        // Same cast pattern for public keys: anything that is not an ECCCardPublicKey fails with a
        // ClassCastException.
        ECCCardKey cardKey = (ECCCardKey) ECCCardKeyHelper.buildPublicKey(publicKey);
        return (ECCCardPublicKey) cardKey;
    }

    /**
     * Always true, because no device has to be probed.
     */
    public boolean checkIdleTest() throws CryptoException {
        return true;
    }

    @Override
    public boolean idleTest() throws CryptoException {
        return true;
    }

    /**
     * Any index is returned unchanged, since no key slots are checked.
     */
    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        return keyIndex;
    }

    @Override
    public byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        // Hashing does not use the private provider; it is left entirely to ECCCardHashHelper.
        return ECCCardHashHelper.hash(mechanism, sourceData);
    }

    @Override
    public byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceStream);
    }

}
