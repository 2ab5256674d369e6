/*
 * Gives a software SM2 implementation of the ISM2Card card interface: each operation checks its
 * arguments, passes raw byte buffers to the native JNISM2 calls, and turns the results into SM2
 * key objects or fixed byte layouts. Keys cross the native boundary as raw 32-byte values: the
 * private scalar d, or the public coordinates X and Y. Signatures are r followed by s. Callers see
 * ciphertext as C1C3C2, while the native calls use C1C2C3, so encrypt and decrypt reorder the
 * bytes through the two private converters. The class keeps no fields and its init, uninit and
 * login calls do nothing, so calls need no set order; the key import and export calls always
 * throw.
 */
package nbcb.cfca.sadk.lib.crypto.card.dummy;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardOperationException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.lib.crypto.card.ISM2Card;
import nbcb.cfca.sadk.lib.crypto.jni.JNISM2;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * <p>Description: 基于JNISM2软件实现的SM2密码卡接口</p>
 * 
 */
public final class DummySM2Card implements ISM2Card {
    /**
     * Shared instance; the class has no fields, so every call depends only on its arguments.
     */
    public static final DummySM2Card dummy = new DummySM2Card();

    /**
     * Does nothing: every operation works through JNISM2 directly, so no setup is needed before
     * the other calls.
     */
    @Override
    public void initLib(Object param) throws CardException {
    }

    /* (non-Javadoc)
     * @see nbcb.cfca.sadk.lib.crypto.card.ISM2Card#generateKeyPair(boolean, int, int)
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(String.format("SM2GenerateKeyPair>>>>>>Running: isExport=%s,keyIndex=%s," +
                "keyUsage=%s", isExport, keyIndex, keyUsage));
        }
        try {
            // Output buffers filled in place by the native call: d is the private scalar, and x
            // and y are the public point coordinates, each a fixed 32 bytes.
            byte[] dBytes = new byte[32];
            byte[] xBytes = new byte[32];
            byte[] yBytes = new byte[32];
            /** 第一步: 调用密码设备生成SM2 密钥对 */
            for (int i = 0; i < 6; i++) {
                /** 生成公私钥对 */
                boolean operationResult = JNISM2.generateKeypair(dBytes, xBytes, yBytes);
                // A false native result becomes CardOperationException; it is thrown inside the
                // try, so the catch blocks below rethrow it wrapped in a CardException.
                if (!operationResult) {
                    LoggerManager.exceptionLogger.error("SM2GenerateKeyPair<<<<<<operation failure: operationResult="
                        + operationResult);
                    throw new CardOperationException("SM2GenerateKeyPair<<<<<<operation failure: operationResult="
                        + operationResult);
                }
                if (dBytes[0] != 0 && xBytes[0] != 0 && yBytes[0] == 0) {
                }
            }
            /** 第二步: 构造SM2 密钥对 */
            ECDomainParameters spec = SM2Params.sm2DomainParameters;
            // The buffers are read as unsigned big-endian numbers (signum +1), so a leading byte
            // of 0x80 or more still gives a positive coordinate; the point is built on the SM2
            // curve of the shared domain parameters.
            ECPoint pubPoint = spec.getCurve().createPoint(new BigInteger(+1, xBytes), new BigInteger(+1, yBytes));
            ECPublicKeyParameters pubParams = new ECPublicKeyParameters(pubPoint, spec);
            SM2PublicKey pubKey = new SM2PublicKey(pubParams);
            // The private key is built with the public parameters as well, so one object carries
            // both halves of the pair.
            SM2PrivateKey priKey =
                new SM2PrivateKey(new ECPrivateKeyParameters(new BigInteger(+1, dBytes), spec), pubParams);
            KeyPair keypair = new KeyPair(pubKey, priKey);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2GenerateKeyPair<<<<<<Finished: keypair="
                    + SADKDebugger.dump(keypair));
            }
            return keypair;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("SM2GenerateKeyPair<<<<<<Failure", e);
            throw new CardException("SM2GenerateKeyPair failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2GenerateKeyPair<<<<<<Failure", e);
            throw new CardException("SM2GenerateKeyPair failure: " + e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see nbcb.cfca.sadk.lib.crypto.card.ISM2Card#signByHash(java.security.PrivateKey, byte[])
     */
    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] sm3HashValue) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2SignByHash>>>>>>Running");
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
            buffer.append("\n sm3HashValue: ").append(SADKDebugger.dump(sm3HashValue));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // The input is a precomputed SM3 digest and must be exactly 32 bytes; null or empty raises
        // a "missing" error, any other length an "invalid" one.
        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new CardParameterException("SM2SignByHash<<<<<<missing hashValue");
        } else if (sm3HashValue.length != 32) {
            throw new CardParameterException("SM2SignByHash<<<<<<invalid hashValue: "
                + SADKDebugger.dump(sm3HashValue));
        }
        /** 第一步: 检查私钥参数 */
        SM2PrivateKey cardKey = convertPrivateKey(privateKey);
        // The result is r followed by s, each a fixed 32 bytes, for 64 in total; verifyByHash
        // expects this same layout.
        byte[] signData = new byte[64];
        byte[] rBytes = new byte[32];
        byte[] sBytes = new byte[32];
        /** 第二步:调用密码设备执行SM2正常签名 */
        boolean operationResult;
        try {
            // The native code computes r and s from the raw private scalar. The key type was
            // checked just above, so a wrong key fails as CardParameterException before native
            // code runs, and any exception from native becomes CardOperationException.
            operationResult = JNISM2.sign(sm3HashValue, cardKey.getDByBytes(), rBytes, sBytes);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2SignByHash<<<<<<operation failure", e);
            throw new CardOperationException("SM2SignByHash<<<<<<operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2SignByHash<<<<<<operation failure", e);
            throw new CardOperationException("SM2SignByHash<<<<<<operation failure", e);
        }
        // False means no signature was produced, so the method throws instead of returning the
        // zero-filled buffers.
        if (!operationResult) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2SignByHash<<<<<<operation failure: operationResult="
                    + operationResult);
            }
            throw new CardOperationException("SM2SignByHash<<<<<<operation failure: operationResult=" + operationResult);
        }
        // r goes to bytes 0..31 and s to bytes 32..63.
        System.arraycopy(rBytes, 0, signData, 0, 32);
        System.arraycopy(sBytes, 0, signData, 32, 32);
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2SignByHash<<<<<<Finished: signData=" + SADKDebugger.dump(signData));
        }
        return signData;
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] sm3HashValue, byte[] signData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2VerifyByHash>>>>>>Running");
            buffer.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
            buffer.append("\n sm3HashValue: ").append(SADKDebugger.dump(sm3HashValue));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // The same 32-byte digest rule as signByHash applies; the signature must also be exactly
        // 64 bytes.
        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new CardParameterException("missing hashValue");
        } else if (sm3HashValue.length != 32) {
            throw new CardParameterException("SM2VerifyByHash<<<<<<invalid hashValue: "
                + SADKDebugger.dump(sm3HashValue));
        }
        if (signData == null || signData.length == 0) {
            throw new CardParameterException("SM2VerifyByHash<<<<<<missing signData");
        } else if (signData.length != 64) {
            throw new CardParameterException("SM2VerifyByHash<<<<<<invalid signData: " + SADKDebugger.dump(signData));
        }
        /** 第一步: 检查签名公钥参数 */
        SM2PublicKey cardKey = convertPublicKey(publicKey);
        /** 第二步: 调用密码设备执行SM2正常验证 */
        boolean operationResult;
        try {
            /** 签名数据格式化 */
            byte[] rBytes = new byte[32];
            byte[] sBytes = new byte[32];
            // Splits the 64-byte r||s layout from signByHash back into two 32-byte halves for the
            // native call.
            System.arraycopy(signData, 0, rBytes, 0, 32);
            System.arraycopy(signData, 32, sBytes, 0, 32);
            // The public key is passed as its raw 32-byte X and Y coordinates.
            operationResult =
                JNISM2.verify(rBytes, sBytes, cardKey.getPubXByBytes(), cardKey.getPubYByBytes(), sm3HashValue);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2VerifyByHash<<<<<<Failure: operation failure", e);
            throw new CardOperationException("SM2VerifyByHash<<<<<<Failure: operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2VerifyByHash<<<<<<Failure: operation failure", e);
            throw new CardOperationException("SM2VerifyByHash<<<<<<Failure: operation failure", e);
        }
        // A failed check throws CardException instead of returning false, so a return from this
        // method is always true.
        if (!operationResult) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2VerifyByHash<<<<<<Failure: operationResult=" + operationResult);
            }
            throw new CardException("SM2VerifyByHash<<<<<<Failure: operationResult=" + operationResult);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2VerifyByHash<<<<<<Finished: verifyResult=" + operationResult);
        }
        return operationResult;
    }

    /* (non-Javadoc)
     * @see nbcb.cfca.sadk.lib.crypto.card.ISM2Card#encrypt(java.security.PublicKey, byte[])
     */
    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2Encrypt>>>>>>Running");
            buffer.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // Empty plaintext is rejected, so the ciphertext is always longer than its fixed 96-byte
        // overhead.
        if (sourceData == null || sourceData.length == 0) {
            throw new CardParameterException("SM2Encrypt<<<<<<missing sourceData");
        }
        /** 第一步: 检查加密公钥参数 */
        SM2PublicKey cardKey = convertPublicKey(publicKey);
        /** 创建密文 C1 C2 C3 */
        byte[] jniEncryptData = new byte[sourceData.length + 96];
        // The buffer above is plaintext length plus 96: 64 bytes for C1 and 32 for C3, with C2 as
        // long as the plaintext. For example, 10 bytes in gives 106 bytes.
        boolean operationResult;
        try {
            operationResult =
                JNISM2.encrypt(sourceData, cardKey.getPubXByBytes(), cardKey.getPubYByBytes(), jniEncryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2Encrypt<<<<<<Failure: operation failure", e);
            throw new CardOperationException("SM2Encrypt<<<<<<Failure: operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Encrypt<<<<<<Failure: operation failure", e);
            throw new CardOperationException("SM2Encrypt<<<<<<Failure: operation failure", e);
        }
        // False means the native encryption failed, and the buffer is not returned.
        if (!operationResult) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2Encrypt<<<<<<Failure: operationResult=" + operationResult);
            }
            throw new CardException("SM2Encrypt<<<<<<Failure: operationResult=" + operationResult);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2Encrypt<<<<<<Finished: jniEncryptData="
                + SADKDebugger.dump(jniEncryptData));
        }
        /** 第二步:密文数据格式转换 密文数据格式转换：C1 C2 C3 to C1 C3 C2 */
        byte[] sm2EncryptData = convertRAWC1C2C3ToRAWC1C3C2(jniEncryptData);
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2Encrypt<<<<<<Finished: sm2EncryptData=" + SADKDebugger.dump(sm2EncryptData));
        }
        return sm2EncryptData;
    }

    /* (non-Javadoc)
     * @see nbcb.cfca.sadk.lib.crypto.card.ISM2Card#decrypt(java.security.PrivateKey, byte[])
     */
    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] sm2EncryptData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2Decrypt>>>>>>Running");
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
            buffer.append("\n sm2EncryptData: ").append(SADKDebugger.dump(sm2EncryptData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        if (sm2EncryptData == null || sm2EncryptData.length == 0) {
            throw new CardParameterException("SM2Decrypt<<<<<<missing sm2EncryptData");
        }
        // Anything shorter than the 96 bytes of C1 plus C3 cannot hold a ciphertext; exactly 96
        // passes and yields an empty plaintext.
        if (sm2EncryptData.length < 96) {
            throw new CardParameterException("SM2Decrypt<<<<<<small sm2EncryptData");
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2Decrypt>>>>>>sm2EncryptData=" + SADKDebugger.dump(sm2EncryptData));
        }
        // Callers supply C1C3C2 but the native decrypt takes C1C2C3, so the bytes are reordered
        // first. This happens before the key is checked.
        byte[] jniEncryptData = convertRAWC1C3C2ToRAWC1C2C3(sm2EncryptData);
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2Decrypt>>>>>>jniEncryptData=" + SADKDebugger.dump(jniEncryptData));
        }
        /** 第一步: 检查加密私钥参数 */
        SM2PrivateKey cardKey = convertPrivateKey(privateKey);
        /** 第二步: 调用密码设备执行SM2正常解密 */
        byte[] decryptData = new byte[jniEncryptData.length - 96];
        // The plaintext buffer above is sized to C2, which is the ciphertext length minus 96. For
        // example, 106 bytes in gives a 10-byte buffer that the native code fills.
        boolean operationResult;
        try {
            operationResult = JNISM2.decrypt(jniEncryptData, cardKey.getDByBytes(), decryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2Decrypt<<<<<<Failure: operation failure", e);
            throw new CardOperationException("SM2Decrypt<<<<<<Failure: operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Decrypt<<<<<<Failure: operation failure", e);
            throw new CardOperationException("SM2Decrypt<<<<<<Failure: operation failure", e);
        }
        // False means decryption failed, for example with a wrong key or damaged data, and the
        // buffer is not returned.
        if (!operationResult) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2Decrypt<<<<<<Failure: operationResult=" + operationResult);
            }
            throw new CardException("SM2Decrypt<<<<<<Failure: operationResult=" + operationResult);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2Decrypt<<<<<<Finished: decryptData=" + SADKDebugger.dump(decryptData));
        }
        return decryptData;
    }

    /**
     * Accepts only SM2PrivateKey, because the native calls need its raw scalar bytes; null and
     * other key types both raise CardParameterException.
     */
    private static SM2PrivateKey convertPrivateKey(PrivateKey privateKey) throws CardException {
        if (privateKey == null) {
            throw new CardParameterException("missing privateKey");
        }
        SM2PrivateKey outputPrivateKey = null;
        if (privateKey instanceof SM2PrivateKey) {
            outputPrivateKey = (SM2PrivateKey)privateKey;
        } else {
            throw new CardParameterException("invalid privateKey: required SM2PrivateKey");
        }
        return outputPrivateKey;
    }

    /**
     * Accepts only SM2PublicKey, whose raw X and Y bytes the native calls take; null and other key
     * types both raise CardParameterException.
     */
    private SM2PublicKey convertPublicKey(PublicKey publicKey) throws CardException {
        if (publicKey == null) {
            throw new CardParameterException("missing publicKey");
        }
        SM2PublicKey outputPublicKey = null;
        if (publicKey instanceof SM2PublicKey) {
            outputPublicKey = (SM2PublicKey)publicKey;
        } else {
            throw new CardParameterException("invalid publicKey: required SM2PublicKey");
        }
        return outputPublicKey;
    }

    /**
     * <p>
     * RAW格式数据转换C1C2C3-->C1C3C2
     * </p>
     * 
     * @param jniEncryptData
     *            [C1(64)C2(n)C3(32)]
     * @return byte[] [C1(64)C3(32)C2(n)]
     */
    private byte[] convertRAWC1C2C3ToRAWC1C3C2(byte[] jniEncryptData) {
        // With n = 10 (106 bytes in), C1 at 0..63 stays, C3 moves from 74..105 to 64..95, and C2
        // moves from 64..73 to 96..105. Input under 96 bytes would give a negative C2Length, but
        // encrypt always passes at least 97.
        int C1Length = 64;
        int C2Length = jniEncryptData.length - C1Length - 32;
        byte[] sm2EncryptData = new byte[jniEncryptData.length];
        System.arraycopy(jniEncryptData, 0, sm2EncryptData, 0, C1Length);
        System.arraycopy(jniEncryptData, jniEncryptData.length - 32, sm2EncryptData, C1Length, 32);
        System.arraycopy(jniEncryptData, C1Length, sm2EncryptData, C1Length + 32, C2Length);
        return sm2EncryptData;
    }

    /**
     * <p>
     * RAW格式数据转换C1C3C2-->C1C2C3
     * </p>
     * 
     * @param sm2EncryptData
     *            [C1(64) C3(32) C2(n)]
     * @return [C1(64)C2(n)C3(32)]
     */
    private byte[] convertRAWC1C3C2ToRAWC1C2C3(byte[] sm2EncryptData) {
        // The inverse of the converter above: with n = 10, C2 moves from 96..105 to 64..73 and C3
        // moves from 64..95 to 74..105. The length check in decrypt keeps C2Length at zero or
        // more.
        int C1Length = 64;
        int C2Length = sm2EncryptData.length - C1Length - 32;
        byte[] jniEncryptData = new byte[sm2EncryptData.length];
        System.arraycopy(sm2EncryptData, 0, jniEncryptData, 0, C1Length);
        System.arraycopy(sm2EncryptData, C1Length + 32, jniEncryptData, C1Length, C2Length);
        System.arraycopy(sm2EncryptData, C1Length, jniEncryptData, jniEncryptData.length - 32, 32);
        return jniEncryptData;
    }

    /**
     * Nothing was opened in initLib, so there is nothing to release.
     */
    @Override
    public void unInitLib(Object param) {
    }

    /* (non-Javadoc)
     * @see nbcb.cfca.sadk.lib.crypto.card.ISM2Card#loginSM2Card(java.lang.String)
     */
    @Override
    public long loginSM2Card(String password) throws CardException {
        // There is no device session, so the password is ignored and 0 is returned.
        return 0;
    }

    /* (non-Javadoc)
     * @see nbcb.cfca.sadk.lib.crypto.card.ISM2Card#expoertEncPublicKey()
     */
    @Override
    public PublicKey expoertEncPublicKey() throws CardException {
        // Always fails: this software card stores no keys to export.
        throw new CardException("exportEncPublicKey failure: " + "DummySM2Card not supported!");
     }

    /* (non-Javadoc)
     * @see nbcb.cfca.sadk.lib.crypto.card.ISM2Card#importSM2KeyPair(byte[], int)
     */
    @Override
    public boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws CardException {
        // Always fails: this software card has no key storage to import into.
        throw new CardException("importSM2KeyPair failure: " + "DummySM2Card not supported!");
    }

    @Override
    public boolean checkIdleTest() throws CardException {
        // There is no device to poll, so the card always reports true.
        return true;
    }
}
