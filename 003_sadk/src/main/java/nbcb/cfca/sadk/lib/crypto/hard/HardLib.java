/*
 * Wraps a JCE Provider, loaded by class name, behind the Session interface so that signing,
 * verification, key-pair generation and encryption run through that provider. The constructor
 * creates the provider, then generates a throwaway SM2 key pair with it to probe two output
 * formats. Those formats are stored once and passed to AbsSigner on every sign or verify call and
 * to AbsEncryptor on every encrypt or decrypt call. Encryption falls back to BCSoftLib.INSTANCE()
 * whenever AbsEncryptor.createHelper returns null, and symmetric keys are built in software as
 * SecretKeySpec objects. Almost every failure is logged to the exception logger and rethrown as a
 * PKIException that wraps the original cause.
 */
package nbcb.cfca.sadk.lib.crypto.hard;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.envelope.SessionEncryptMode;
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;
import nbcb.cfca.sadk.lib.crypto.EncryptTypeDetector;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.StreamEncryptChecker;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.lib.crypto.hard.encryptor.AbsEncryptor;
import nbcb.cfca.sadk.lib.crypto.hard.format.SM2Format;
import nbcb.cfca.sadk.lib.crypto.hard.generator.AbsGenerator;
import nbcb.cfca.sadk.lib.crypto.hard.signer.AbsSigner;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.HashUtil;
import nbcb.cfca.sadk.util.KeyUtil;

/**
 * Session implementation tied to one Provider instance for its whole life; the provider and both
 * SM2 format values are fixed by the constructor and never reassigned, so one instance always
 * produces the same output encodings.
 */
public class HardLib implements Session {
    /**
     * Taken from Provider.getName() right after the provider is created; it stays null if the
     * provider class cannot be loaded or instantiated.
     */
    private String providerName;
    /**
     * Instantiated once in the constructor and handed to AbsSigner, AbsEncryptor and AbsGenerator
     * on each call, so every device operation goes through this same object.
     */
    private Provider provider;
    /**
     * SM2签名的输出格式（SM2Old或ASN1）
     */
    private final boolean asn1SignOutputFormat;
    /**
     * SM2加密的输出格式类型
     */
    private final int sm2EncryptFormatProviderType;

    /**
     * @param providerPath 密码设备Provider类名
     */
    public HardLib(String providerPath) throws PKIException {
        // Log the raw argument before the blank check, so the debug log shows what the caller
        // actually passed.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("HardLib constructor startup with providerPath=" + providerPath);
        }
        // A null, empty or whitespace-only path is replaced by a fixed default provider class
        // name, so callers may pass null to get the default device.
        if (providerPath == null || providerPath.trim().length() == 0) {
            providerPath = "com.sansec.jce.provider.SwxaProvider";
        }
        LoggerManager.systemLogger.info("HardLib constructor providerPath=" + providerPath);

        // Stays null when the probe key generation below fails; SM2Format then receives null
        // instead of a key pair.
        KeyPair tempKeyPair = null;
        try {
            // Reflection needs a public no-argument constructor; a missing class, failed
            // instantiation or a class that is not a Provider (ClassCastException) all land in the
            // outer catch and become a PKIException with INIT code.
            provider = (Provider) Class.forName(providerPath).newInstance();
            providerName = provider.getName();
            // The probe key pair is made through generateKeyPair, which reads the provider field,
            // so the provider must be assigned before this point. A probe failure is only logged
            // and the constructor carries on.
            try {
                Mechanism sm2 = new Mechanism("SM2");
                // SM2 with length 256 matches the curve size; the pair is used only to test output
                // formats and is not kept after the constructor returns.
                tempKeyPair = generateKeyPair(sm2, 256);
            } catch (Exception ignore1) {
                LoggerManager.exceptionLogger.error("HardLib constructor warnning in GenerateKeyPair", ignore1);
            }
        } catch (Exception e) {
            LoggerManager.systemLogger.info("HardLib constructor warnning in newInstance", e);
            throw new PKIException(PKIException.INIT, PKIException.INIT_DES + " " + providerName, e);
        }

        // Both format fields are final, so they must be set exactly once here, after the probe; a
        // later probe cannot change them for this instance.
        asn1SignOutputFormat = SM2Format.signingFormat(provider, tempKeyPair);
        // The integer type decides how AbsEncryptor encodes SM2 ciphertext for this provider, and
        // it is passed unchanged to every encrypt and decrypt call.
        sm2EncryptFormatProviderType = SM2Format.encryptFormat(provider, tempKeyPair);

        LoggerManager.systemLogger.info("sm2SigningASN1Format=" + asn1SignOutputFormat);
        LoggerManager.systemLogger.info("sm2EncryptFormatProviderType=" + sm2EncryptFormatProviderType);
    }

    /**
     * Returns null, not an empty array; callers must check for null before iterating.
     */
    public DeviceInfo[] getDeviceInfos() throws PKIException {
        return null;
    }

    /**
     * Creates a symmetric key purely in software with a fresh SecureRandom; the provider is not
     * used. Only SM4, DESede and RC4 are accepted, and the key bytes are held in a SecretKeySpec
     * in JVM memory.
     */
    public Key generateKey(Mechanism defaultMechanism) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("GenerateKey>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // A null mechanism is rejected before getMechanismType is called, so it surfaces as a
            // PKIException rather than a NullPointerException.
            if (defaultMechanism == null) {
                throw new PKIException("GenerateKey failure with missing mechanism");
            }
            String algName = defaultMechanism.getMechanismType();
            // A new SecureRandom per call; no random state is shared between keys.
            SecureRandom random = new SecureRandom();
            Key realKey = null;
            // The comparison is exact and case-sensitive: "SM4" gives 16 random bytes, a 128-bit
            // key, while "sm4" falls to the invalid-type branch.
            if ("SM4".equals(algName)) {
                byte[] keyByte = new byte[16];
                random.nextBytes(keyByte);
                realKey = new SecretKeySpec(keyByte, algName);
            } else if ("DESede".equals(algName)) {
                // DESede takes 24 bytes, that is 192 bits made of three 8-byte DES keys; no DES
                // parity adjustment is done on the random bytes.
                byte[] keyByte = new byte[24];
                random.nextBytes(keyByte);
                realKey = new SecretKeySpec(keyByte, algName);
            } else if ("RC4".equals(algName)) {
                // RC4 also gets a fixed 16-byte key, 128 bits, even though the cipher allows other
                // lengths.
                byte[] keyByte = new byte[16];
                random.nextBytes(keyByte);
                realKey = new SecretKeySpec(keyByte, algName);
            } else {
                throw new PKIException("GenerateKey failure with invalid keyType=" + defaultMechanism.getMechanismType());
            }
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(realKey));
            }
            return realKey;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
            throw new PKIException("GenerateKey failure with exception", e);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
            throw new PKIException("GenerateKey failure with exception", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
            throw new PKIException("GenerateKey failure with throwable", e);
        }
    }

    /**
     * Builds a key from caller-supplied bytes by delegating to KeyUtil.generateKey after the same
     * null-mechanism check; length and algorithm checks, if any, live in KeyUtil.
     */
    public Key generateKey(Mechanism defaultMechanism, byte[] keyByte) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("generateKeyPair>>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n keyData: ");
            buffer.append(SADKDebugger.dump(keyByte));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (defaultMechanism == null) {
                throw new PKIException("GenerateKey failure with missing mechanism");
            }

            // The returned key is whatever KeyUtil builds from keyByte; this method adds no checks
            // on the bytes.
            Key realKey = KeyUtil.generateKey(defaultMechanism, keyByte);

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(realKey));
            }
            return realKey;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
            throw new PKIException("GenerateKey failure with exception", e);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
            throw new PKIException("GenerateKey failure with exception", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
            throw new PKIException("GenerateKey failure with throwable", e);
        }
    }

    /**
     * Signs a byte array in one pass: create a signer, init with the private key, update with all
     * data, then sign. The output encoding follows asn1SignOutputFormat probed in the constructor.
     */
    public byte[] sign(Mechanism defaultMechanism, PrivateKey key, byte[] data) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("sign message >>>>>>Running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(data));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        try {
            // A new signer per call, so no signing state is kept between calls and concurrent
            // calls do not share a signer.
            AbsSigner signer = AbsSigner.createSigner(provider, defaultMechanism, asn1SignOutputFormat);

            // initSign must come before update and sign; update before init would fail in the
            // signer and end up in the catch below.
            signer.initSign(key);
            signer.update(data);
            byte[] result = signer.sign();

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("sign message <<<<<<Finished: signData=" + SADKDebugger.dump(result));
            }
            return result;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("sign message <<<<<<Failure", e);
            throw new PKIException("sign message failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("sign message <<<<<<Failure", e);
            throw new PKIException("sign message failure", e);
        }

    }

    /**
     * Same flow as the byte-array sign, but the signer reads data from srcStream itself, so the
     * whole stream is consumed to produce one signature.
     */
    public byte[] sign(Mechanism defaultMechanism, PrivateKey key, InputStream srcStream) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceStream: ");
            buffer.append(SADKDebugger.dump(srcStream));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        InputStream inputStream = null;
        try {
            // The factory gets the same format flag as the other sign paths, so array and stream
            // signatures of equal data use the same encoding.
            AbsSigner signer = AbsSigner.createSigner(provider, defaultMechanism, asn1SignOutputFormat);
            signer.initSign(key);
            signer.update(srcStream);
            byte[] sigByte = signer.sign();
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("sign stream <<<<<<Finished: signData=" + SADKDebugger.dump(sigByte));
            }
            return sigByte;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("sign stream <<<<<<Failure", e);
            throw new PKIException("sign stream failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("sign stream <<<<<<Failure", e);
            throw new PKIException("sign stream failure", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("sign stream failure", e);
                    throw new PKIException("sign stream failure", e);
                }
            }
        }
    }

    /**
     * Returns the signer's boolean result, so a signature that does not match gives false, while a
     * bad key, mechanism or unreadable signature gives a PKIException.
     */
    public boolean verify(Mechanism defaultMechanism, PublicKey key, byte[] data, byte[] sigData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n PublicKey: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(data));
            buffer.append("\n signData: ");
            buffer.append(SADKDebugger.dump(sigData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // The format flag must match the one used for signing, otherwise a valid signature in
            // the other encoding may not verify.
            AbsSigner signer = AbsSigner.createSigner(provider, defaultMechanism, asn1SignOutputFormat);
            signer.initVerify(key);
            signer.update(data);
            boolean isVerifyOK = signer.verify(sigData);

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verify message <<<<<<Finished: verifyResult=" + isVerifyOK);
            }
            return isVerifyOK;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("verify message <<<<<<Failure", e);
            throw new PKIException("verify message failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verify message <<<<<<Failure", e);
            throw new PKIException("verify message failure", e);
        }
    }

    /**
     * Stream form of verify: the signer reads srcStream, then checks sigData against what it read,
     * with the same true, false or exception results as the array form.
     */
    public boolean verify(Mechanism defaultMechanism, PublicKey key, InputStream srcStream, byte[] sigData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n PublicKey: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceStream: ");
            buffer.append(SADKDebugger.dump(srcStream));
            buffer.append("\n signData: ");
            buffer.append(SADKDebugger.dump(sigData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        InputStream inputStream = null;
        try {
            AbsSigner signer = AbsSigner.createSigner(provider, defaultMechanism, asn1SignOutputFormat);
            signer.initVerify(key);
            signer.update(srcStream);
            boolean isVerifyOK = signer.verify(sigData);

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verify stream <<<<<<Finished: verifyResult=" + isVerifyOK);
            }
            return isVerifyOK;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("verify stream <<<<<<Failure", e);
            throw new PKIException("verify stream failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verify stream <<<<<<Failure", e);
            throw new PKIException("verify stream failure", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("verify stream failure", e);
                    throw new PKIException("verify stream failure", e);
                }
            }
        }
    }

    /**
     * Encrypts a byte array with either a device-backed helper or the software library, depending
     * on whether AbsEncryptor has a helper for this provider and mechanism.
     */
    public byte[] encrypt(Mechanism defaultMechanism, Key key, byte[] srcData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("encrypt message >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n Key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n sourceData: ");
            buffer.append(SADKDebugger.dump(srcData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        /*如果加密算法是ECC,则抛出异常*/
        EncryptTypeDetector.forbidECCEncrypt(defaultMechanism);
        // The ECC check above runs outside this try, so its exception reaches the caller directly,
        // without this method's failure log or wrapping.
        try {
            // A null helper means no device path for this case; the software fallback below then
            // does the whole encryption.
            AbsEncryptor absEncryptor = AbsEncryptor.createHelper(provider, defaultMechanism, sm2EncryptFormatProviderType);
            byte[] enData = null;
            if (absEncryptor != null) {
                enData = absEncryptor.encrypt(defaultMechanism, key, srcData);
            } else {
                // The fallback uses the shared BCSoftLib singleton and ignores the provider, so
                // its output does not depend on the probed SM2 format.
                enData = BCSoftLib.INSTANCE().encrypt(defaultMechanism, key, srcData);
            }
            return enData;
        } catch (Exception e) {
            // The failure log includes a dump of the key and plaintext, which lets the exact call
            // be reproduced from the log.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("encrypt message <<<<<<Failure");
            builder.append("\n mechanism=").append(defaultMechanism.getMechanismType());
            builder.append("\n key=").append(SADKDebugger.dump(key));
            builder.append("\n sourceData=").append(SADKDebugger.dump(srcData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("encrypt message failure:", e);
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("encrypt message <<<<<<Failure");
            builder.append("\n mechanism=").append(defaultMechanism.getMechanismType());
            builder.append("\n key=").append(SADKDebugger.dump(key));
            builder.append("\n sourceData=").append(SADKDebugger.dump(srcData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("encrypt message failure:", e);
        }
    }

    /**
     * Mirror of encrypt: the same ECC check, the same helper lookup with the probed SM2 format,
     * and the same software fallback when no helper exists. Data must be decrypted through the
     * same path that encrypted it.
     */
    public byte[] decrypt(Mechanism defaultMechanism, Key key, byte[] enData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("decrypt message >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n Key: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ");
            buffer.append(SADKDebugger.dump(enData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        /*如果加密算法是ECC,则抛出异常*/
        EncryptTypeDetector.forbidECCEncrypt(defaultMechanism);
        try {
            // Passing the same format type as encrypt keeps ciphertext produced by this instance
            // readable by it.
            AbsEncryptor absEncryptor = AbsEncryptor.createHelper(provider, defaultMechanism, sm2EncryptFormatProviderType);
            byte[] deData = null;
            if (absEncryptor != null) {
                deData = absEncryptor.decrypt(defaultMechanism, key, enData);
            } else {
                deData = BCSoftLib.INSTANCE().decrypt(defaultMechanism, key, enData);
            }
            return deData;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("decrypt message <<<<<<Failure");
            builder.append("\n mechanism=").append(defaultMechanism.getMechanismType());
            builder.append("\n key=").append(SADKDebugger.dump(key));
            builder.append("\n encryptData=").append(SADKDebugger.dump(enData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("decrypt message failure:", e);
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("decrypt message <<<<<<Failure");
            builder.append("\n mechanism=").append(defaultMechanism.getMechanismType());
            builder.append("\n key=").append(SADKDebugger.dump(key));
            builder.append("\n encryptData=").append(SADKDebugger.dump(enData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("decrypt message failure:", e);
        }
    }

    /**
     * Always throws; this session cannot export an encryption public key.
     */
    public PublicKey exportEncPublicKey() throws PKIException {
        /*不支持导出加密公钥*/
        throw new PKIException("exportEncPublicKey failure: not support HardLib!");
    }

    /**
     * Constant name that identifies this session type, independent of the provider actually
     * loaded.
     */
    public String getDeviceName() {
        return "JHARD_LIB";
    }

    /**
     * Always throws; no key pair can be imported into the device through this class.
     */
    public boolean importSM2KeyPair(byte[] encryptKeyData, int index) throws PKIException {
        /*不支持向一个加密机导入密钥对*/
        throw new PKIException("importSM2KeyPair failure: not support HardLib!");
    }

    /**
     * Delegates to the generator chosen by AbsGenerator for this provider and mechanism; the
     * constructor also calls this method to make its probe key pair.
     */
    public KeyPair generateKeyPair(Mechanism defaultMechanism, int keyLength) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("GenerateKeyPair >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(defaultMechanism));
            buffer.append("\n keyLength: " + keyLength);
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // Generator selection depends on the mechanism; an unsupported mechanism fails inside
            // the factory or the generator and becomes a PKIException below.
            AbsGenerator absGenerator = AbsGenerator.createGenerator(provider, defaultMechanism);
            KeyPair keyPair = absGenerator.generateKeyPair(defaultMechanism, keyLength);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("GenerateKeyPair <<<<<<Finished: decryptData=" + SADKDebugger.dump(keyPair));
            }
            return keyPair;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("GenerateKeyPair failure", e);
            throw new PKIException("GenerateKeyPair failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("GenerateKeyPair failure", e);
            throw new PKIException("GenerateKeyPair failure", e);
        }
    }

    /**
     * Returns the JHARDSESSION type code; useJniNativeOperation compares the global config with
     * this same code.
     */
    public int getDeviceType() {
        return SessionEncryptMode.JHARDSESSION.sessionType;
    }

    /**
     * Returns the live provider instance, not a copy, so callers share it with this session.
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * Returns true without touching the device, so it never detects an idle or broken connection.
     */
    public boolean checkIdleTest() throws PKIException {
        return true;
    }

    /**
     * True only when the global SM2 envelope mode in CompatibleConfig is set to this session's
     * type code; the value is read on each call, so a config change takes effect at once.
     */
    public boolean useJniNativeOperation() throws PKIException {
        return CompatibleConfig.SM2EnvelopeEncryptMode == SessionEncryptMode.JHARDSESSION.sessionType;
    }

    /**
     * Null if construction failed before the provider name was read; a constructed instance always
     * has it set.
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Signs a digest that was already computed, so the signer skips hashing. The digest length is
     * checked against the mechanism first.
     */
    public byte[] signByHash(Mechanism mechanism, PrivateKey key, byte[] hashData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("signByHash >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // Read before the try so the failure log can show it; a null mechanism therefore throws
        // NullPointerException here, which is not wrapped in a PKIException.
        String algType = mechanism.getMechanismType();
        try {
            // A digest whose length does not fit the mechanism is rejected before any signer is
            // created.
            HashUtil.checkHashLength(mechanism, hashData);
            AbsSigner signer = AbsSigner.createSigner(provider, mechanism, asn1SignOutputFormat);

            // signByHash takes the key directly, with no separate initSign call as in the message
            // paths.
            byte[] signValue = signer.signByHash(key, hashData);
            LoggerManager.debugLogger.debug("signByHash<<<<<<Finished");
            return signValue;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("signByHash <<<<<<Failure");
            builder.append("\n mechanism=").append(algType);
            builder.append("\n priKey=").append(SADKDebugger.dump(key));
            builder.append("\n hashValue=").append(SADKDebugger.dump(hashData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("signByHash failure:", e);
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("signByHash <<<<<<Failure");
            builder.append("\n mechanism=").append(algType);
            builder.append("\n priKey=").append(SADKDebugger.dump(key));
            builder.append("\n hashValue=").append(SADKDebugger.dump(hashData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("signByHash failure:", e);
        }
    }

    /**
     * Checks a signature against a precomputed digest; as with verify, a mismatch returns false
     * while bad input throws.
     */
    public boolean verifyByHash(Mechanism mechanism, PublicKey key, byte[] hashData, byte[] sigData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("verifyByHash >>>>>>running");
            buffer.append("\n mechanism: ");
            buffer.append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ");
            buffer.append(SADKDebugger.dump(key));
            buffer.append("\n hashValue: ");
            buffer.append(SADKDebugger.dump(hashData));
            buffer.append("\n signData: ");
            buffer.append(SADKDebugger.dump(sigData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // Same as in signByHash: a null mechanism fails here before the try.
        String algType = mechanism.getMechanismType();
        try {
            HashUtil.checkHashLength(mechanism, hashData);
            AbsSigner signer = AbsSigner.createSigner(provider, mechanism, asn1SignOutputFormat);

            // The same format flag as signByHash is used, so hash-based and message-based
            // signatures share one encoding.
            boolean verifyResult = signer.verifyByHash(key, hashData, sigData);
            LoggerManager.debugLogger.debug("verifyByHash<<<<<<Finished: " + verifyResult);
            return verifyResult;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("verifyByHash <<<<<<Failure");
            builder.append("\n mechanism=").append(algType);
            builder.append("\n pubKey=").append(SADKDebugger.dump(key));
            builder.append("\n hashValue=").append(SADKDebugger.dump(hashData));
            builder.append("\n signData=").append(SADKDebugger.dump(sigData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("verifyByHash failure:", e);
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("verifyByHash <<<<<<Failure");
            builder.append("\n mechanism=").append(algType);
            builder.append("\n pubKey=").append(SADKDebugger.dump(key));
            builder.append("\n hashValue=").append(SADKDebugger.dump(hashData));
            builder.append("\n signData=").append(SADKDebugger.dump(sigData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new PKIException("verifyByHash failure:", e);
        }
    }

    /**
     * Stream encryption reads all of in and writes ciphertext to out; both ECC and key-type checks
     * run inside the try, so their errors are logged and wrapped here.
     */
    public void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        try {
            LoggerManager.debugLogger.debug("encrypt stream<<<<<<running...");
            EncryptTypeDetector.forbidECCEncrypt(mechanism);
            // Only key types allowed by StreamEncryptChecker may be used for stream encryption.
            StreamEncryptChecker.checkAllowedKeyType(key);

            // Same helper lookup and software fallback as the array encrypt, but the helper writes
            // directly to out rather than returning bytes.
            AbsEncryptor absEncryptor = AbsEncryptor.createHelper(provider, mechanism, sm2EncryptFormatProviderType);
            if (absEncryptor != null) {
                absEncryptor.encrypt(mechanism, key, in, out);
            } else {
                BCSoftLib.INSTANCE().encrypt(mechanism, key, in, out);
            }
            LoggerManager.debugLogger.debug("encrypt stream<<<<<<Finished");
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("encrypt stream failure", e);
            throw new PKIException("encrypt stream failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("encrypt stream failure", e);
            throw new PKIException("encrypt stream failure", e);
        }
    }

    /**
     * Stream counterpart of decrypt: the same checks as stream encrypt, then decryption from in to
     * out through the same helper or software fallback.
     */
    public void decrypt(Mechanism mechanism, Key symmetricKey, InputStream in, OutputStream out) throws PKIException {
        try {
            LoggerManager.debugLogger.debug("decrypt stream<<<<<<running...");
            EncryptTypeDetector.forbidECCEncrypt(mechanism);
            // The key must pass the same type check as in stream encrypt, so a key that was
            // accepted for encryption is also accepted here.
            StreamEncryptChecker.checkAllowedKeyType(symmetricKey);

            AbsEncryptor absEncryptor = AbsEncryptor.createHelper(provider, mechanism, sm2EncryptFormatProviderType);
            if (absEncryptor != null) {
                absEncryptor.decrypt(mechanism, symmetricKey, in, out);
            } else {
                BCSoftLib.INSTANCE().decrypt(mechanism, symmetricKey, in, out);
            }
            LoggerManager.debugLogger.debug("decrypt stream<<<<<<Finished");
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("encrypt stream failure", e);
            throw new PKIException("decrypt stream failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("encrypt stream failure", e);
            throw new PKIException("decrypt stream failure", e);
        }
    }
}
