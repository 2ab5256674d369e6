/*
 * Implements the RSA card interface on top of a native jnisdf library. initLib loads the library
 * from the configured path, opens a device and a session, and checks that the session is logged in
 * for the operator role; only then does it store the card info, session handle and jnisdf object
 * that every later call shares. Signing, verification, encryption and decryption convert the JDK
 * key to a C200RSAKey, add or strip PKCS#1 padding in Java, and hand a modulus-sized block to one
 * of two private helpers. Each helper picks an index-based internal native call or a key-bytes
 * external call. Private keys that convert to C200RSAInvalidKey bypass the card and use software
 * RSA, and every generated key pair is proven by signing a fixed digest and verifying it both on
 * the card and in the software library.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import cryptokit.jni.JNISDF;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.lib.crypto.card.IRSACard;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.signature.rsa.RSAPackageUtil;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * C200R实现
 */
public final class C200RSACard implements IRSACard {
    /**
     * Set only by a successful initLib. It supplies the library path and the inclusive
     * minKeyIndex..maxKeyIndex range used to validate every internal key index.
     */
    private C200RSACardInfo cardInfo;
    /**
     * Native session handle. A value of 0 means not initialised or already uninitialised, and
     * every card operation rejects a zero handle before it calls native code.
     */
    private long sessionHandle;
    /**
     * Loaded native library wrapper. It stays non-null after unInitLib, which only unloads it and
     * zeroes the session handle.
     */
    private JNISDF jnisdf;

    /**
     * bc软件密码库
     */
    static final Session SOFTLIB_SESSION = new BCSoftLib();

    /**
     * Accepts only a C200RSACardInfo; a null param or any other type is rejected with
     * CardParameterException before anything is loaded. Each step throws on failure, so the fields
     * are assigned only when the library, device, session and login check all succeed, and a
     * failed call leaves any earlier state untouched.
     */
    @Override
    public void initLib(Object param) throws CardException {
        if (param == null) {
            throw new CardParameterException("C200RSACard jnisdf.initLib rejected: missing param#cardInfo");
        }
        if (param instanceof C200RSACardInfo) {
            C200RSACardInfo cardInfo = (C200RSACardInfo) param;

            try {
                LoggerManager.systemLogger.info("C200RSACard>>>>>> init Running: info={}", cardInfo);

                // The path is checked to exist and to be a regular file first, so a bad
                // configuration yields a clear CardException naming the absolute path instead of
                // failing inside the native load.
                File p11File = new File(cardInfo.sdfLibPath);
                if (!p11File.exists()) {
                    // jnisdf库文件不存在
                    throw new CardException("C200RSACard<<<<<<loadLib failure: " + p11File.getAbsolutePath() + " is not exists!");
                }
                if (!p11File.isFile()) {
                    // jnisdf库不是一个文件
                    throw new CardException("C200RSACard<<<<<<loadLib failure: " + p11File.getAbsolutePath() + " is not file!");
                }
                JNISDF jnisdf = new JNISDF();
                jnisdf.loadSDFLib(cardInfo.sdfLibPath);
                LoggerManager.systemLogger.info("C200RSACard::::::loadLib successfully");

                // Zero is treated as an invalid handle for both the device and the session, the
                // same value the sessionHandle field uses for no session.
                long deviceHandle = jnisdf.openDevice();
                LoggerManager.systemLogger.info(String.format("C200RSACard::::::openDevice-->deviceHandle=0x%08x", deviceHandle));
                if (deviceHandle == 0) {
                    throw new CardException("C200RSACard<<<<<<openDevice failure: deviceHandle=0");
                }

                long sessionHandle = jnisdf.openSession(deviceHandle);
                LoggerManager.systemLogger.info(String.format("C200RSACard cardInitOpenSession::<<<<<<sessionHandle=0x%08x", sessionHandle));
                if (sessionHandle == 0) {
                    throw new CardException("C200RSACard openSession failure: sessionHandle=0");
                }

                // One-byte out-parameter that the native call fills with the session's login
                // status.
                byte[] pucStatus = new byte[1];
                int returnValue = jnisdf.getLoginStatus(sessionHandle, pucStatus);
                LoggerManager.systemLogger.info(String.format("C200RSACard::::::getLoginStatus and returnValue=0x%08x", returnValue));
                // Initialisation aborts on a non-zero return code and also on a status byte other
                // than the operator value.
                if (returnValue != 0) {
                    String warning = String.format("C200RSACard::::::getLoginStatus and returnValue=0x%08x", returnValue);
                    LoggerManager.systemLogger.error(warning);
                    throw new CardException(warning);
                }
                if (pucStatus[0] != C200RSACardLoginStat.OPERATOR.status) {
                    String warning = String.format("C200RSACard::::::getLoginStatus and returnValue=0x%08x", returnValue);
                    LoggerManager.systemLogger.error(warning);
                    throw new CardException(warning);
                }
                LoggerManager.systemLogger.info("C200RSACard::::::loginStatus is vaild for operator-role");

                //保存jnisdf对象
                //保存cardInfo信息
                //保持sessionHandle
                this.cardInfo = cardInfo;
                this.sessionHandle = sessionHandle;
                this.jnisdf = jnisdf;

                LoggerManager.systemLogger.info("C200RSACard<<<<<<Init Successfully");
            } catch (CardException e) {
                LoggerManager.exceptionLogger.error("C200RSACard<<<<<<Init failure", e);
                throw e;
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("C200RSACard<<<<<<Init failure", e);
                throw new CardException("C200RSACard init failure", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("C200RSACard<<<<<<Init failure", e);
                throw new CardException("C200RSACard init failure", e);
            }
        } else {
            // A non-null param of the wrong type is rejected, and the message includes its runtime
            // class.
            throw new CardParameterException("C200RSACard jnisdf.initLib rejected:  "
                    + "param#cardInfo invalid-->" + param.getClass());
        }
    }

    /**
     * isExport picks one of two key sources. With true, the card creates a new pair returned as
     * key bytes: bitLength is used and keyIndex and keyUsage are ignored. With false, the public
     * part of the key already held at keyIndex is exported and bitLength is ignored. Either pair
     * is self-tested by checkKeyPair before it is returned.
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CardException {
        try {
            KeyPair keyPair;
            if (isExport) {
                keyPair = generateExternalKeyPair(bitLength, this.sessionHandle);
            } else {
                // keyIndex and keyUsage are validated inside generateInternalKeyPair against the
                // card-info range and the two allowed usage values.
                keyPair = generateInternalKeyPair(keyIndex, keyUsage, this.sessionHandle);
            }
            // The self-test runs signByHash and verifyByHash on this session, so a pair that
            // cannot sign and verify is never handed back.
            checkKeyPair(keyPair);
            return keyPair;
        } catch (CardException e) {
            // Every failure path logs isExport, bitLength, keyIndex and keyUsage before
            // rethrowing.
            warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw e;
        } catch (Exception e) {
            warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CardException("C200RSACard generateKeyPair failure", e);
        } catch (Throwable e) {
            warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CardException("C200RSACard generateKeyPair failure", e);
        }
    }

    /**
     * hashWithAlgorithm must already carry the algorithm-identifier prefix; it is padded and then
     * put through the raw RSA private-key operation. The key conversion runs outside the try, so
     * an exception from it reaches the caller without the logging below.
     */
    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashWithAlgorithm) throws CardException {
        C200RSAKey privKey = C200RSAKeyUtil.buildC200RSAPrivateKey(privateKey);
        try {
            byte[] signData;
            // Keys that convert to C200RSAInvalidKey are signed in software by RSAPackageUtil with
            // the original JDK key, and the card is not used.
            if (privKey instanceof C200RSAInvalidKey) {
                signData = RSAPackageUtil.encrypt(hashWithAlgorithm, privateKey);
            } else {
                // Pads to exactly the modulus length, which the card helper requires; for example,
                // a 2048-bit key gives 256 bytes. The flag true is the one used on the sign and
                // verify paths.
                byte[] dataInput = RSAP1Decoder.addPKCS1Padding(hashWithAlgorithm, privKey.modulusByteLength(), true);
                signData = this.cardPrivateKeyOperationRSA(this.sessionHandle, privKey, dataInput);
            }

            return signData;
        } catch (CardException e) {
            warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw e;
        } catch (Exception e) {
            warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard signByHash failure", e);
        } catch (Throwable e) {
            warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard signByHash failure", e);
        }
    }

    /**
     * Recovers the padded block with a public-key operation on the card, strips the padding with
     * the same flag as signing, and compares what remains with hashWithAlgorithm. A mismatch
     * returns false instead of throwing; only parameter, native or unpadding errors throw. Unlike
     * signing, this method has no software route.
     */
    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashWithAlgorithm, byte[] signedData) throws CardException {
        C200RSAKey pubKey = C200RSAKeyUtil.buildC200RSAPublicKey(publicKey);
        int modulusLength = pubKey.modulusByteLength();

        try {
            byte[] dataOutput = this.cardPublicKeyOperationRSA(this.sessionHandle, pubKey, signedData);
            byte[] decryptDigestInfo = RSAP1Decoder.delPKCS1Padding(dataOutput, modulusLength, true);
            // Arrays.equals also returns false when the lengths differ, so a digest carrying a
            // different algorithm prefix fails verification.
            boolean verifyResult = Arrays.equals(decryptDigestInfo, hashWithAlgorithm);

            // The mismatch detail is built only when warn logging is enabled, so large buffers are
            // not hex-encoded for nothing.
            if (!verifyResult && LoggerManager.exceptionLogger.isWarnEnabled()) {
                StringBuilder builder = new StringBuilder(1024);
                builder.append("C200RSACard verifyByHash failure: ");
                builder.append("\n hashWithAlgorithm: 0x").append(Hex.toHexString(hashWithAlgorithm));
                builder.append("\n signedData: 0x").append(Hex.toHexString(signedData));
                builder.append("\n publicKey: ").append(publicKey);
                String warnning = builder.toString();
                LoggerManager.exceptionLogger.warn(warnning);
            }
            return verifyResult;
        } catch (CardException e) {
            warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw e;
        } catch (Exception e) {
            warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard verifyByHash failure", e);
        } catch (Throwable e) {
            warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard verifyByHash failure", e);
        }
    }

    /**
     * Pads sourceData to the modulus length with the flag false used on the encryption path, then
     * runs the public-key operation on the card. The result has exactly the modulus length, for
     * example 128 bytes for a 1024-bit key.
     */
    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
        C200RSAKey pubKey = C200RSAKeyUtil.buildC200RSAPublicKey(publicKey);
        try {
            byte[] dataInput = RSAP1Decoder.addPKCS1Padding(sourceData, pubKey.modulusByteLength(), false);

            return this.cardPublicKeyOperationRSA(this.sessionHandle, pubKey, dataInput);
        } catch (CardException e) {
            warningEncryptFailed(pubKey, sourceData, e);
            throw e;
        } catch (Exception e) {
            warningEncryptFailed(pubKey, sourceData, e);
            throw new CardException("C200RSACard  [PublicKeyOperation]encrypt failure", e);
        } catch (Throwable e) {
            warningEncryptFailed(pubKey, sourceData, e);
            throw new CardException("C200RSACard  [PublicKeyOperation]encrypt failure", e);
        }
    }

    /**
     * Mirrors encrypt. A card-backed key does the raw private-key operation and the padding is
     * removed in Java with the flag false, while a C200RSAInvalidKey is decrypted by the software
     * session with the original key.
     */
    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException {
        C200RSAKey privKey = C200RSAKeyUtil.buildC200RSAPrivateKey(privateKey);
        try {
            byte[] decryptData;
            if (privKey instanceof C200RSAInvalidKey) {
                // The mechanism asks the software library for PKCS#1-padded RSA, so no padding is
                // removed on this path.
                decryptData = SOFTLIB_SESSION.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
                        privateKey, encryptData);
            } else {
                // encryptData must be exactly modulus-length, for example 128 bytes for a 1024-bit
                // key, because the helper rejects any other length.
                byte[] dataOutput = this.cardPrivateKeyOperationRSA(this.sessionHandle,
                        privKey, encryptData);
                // Unpadding relies on the full modulus-length block that the helper guarantees.
                decryptData = RSAP1Decoder.delPKCS1Padding(dataOutput,
                        privKey.modulusByteLength(), false);
            }
            return decryptData;
        } catch (CardException e) {
            warninDecryptFailed(privKey, encryptData, e);
            throw e;
        } catch (Exception e) {
            warninDecryptFailed(privKey, encryptData, e);
            throw new CardException("C200RSACard  [PrivateKeyOperation]decrypt failure", e);
        } catch (Throwable e) {
            warninDecryptFailed(privKey, encryptData, e);
            throw new CardException("C200RSACard  [PrivateKeyOperation]decrypt failure", e);
        }
    }

    /**
     * Zeroes the session handle first, so later card operations are rejected even if unloading
     * fails. Unload errors are only logged, never thrown, and param is not used.
     */
    @Override
    public void unInitLib(Object param) {
        sessionHandle = 0;
        if (this.jnisdf != null) {
            try {
                LoggerManager.systemLogger.info("C200RSACard>>>>>>unloadLib Running: info={}", this.cardInfo);
                this.jnisdf.unloadLib();
                LoggerManager.systemLogger.info("C200RSACard<<<<<<unloadLib Finished");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("C200RSACard<<<<<<uninit failure", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("C200RSACard<<<<<<uninit failure", e);
            }
        }
    }

    /**
     * Reports idle-test success unconditionally, without touching the card.
     */
    @Override
    public boolean checkIdleTest() throws CardException {
        return true;
    }

    /**
     * 校验密钥对是否匹配
     *
     * @param keyPair 待校验的密钥对
     * @return 成功返回true
     */
    private boolean checkKeyPair(KeyPair keyPair) throws CardException {
        // A fixed digest is signed once. The card check verifies it against header plus value,
        // while the software check receives only the value together with the
        // sha256WithRSAEncryption mechanism.
        String sha256Header = "3031300d060960864801650304020105000420";
        String sha256Value = "45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb";
        byte[] hashValue = Hex.decode(sha256Value);
        byte[] hashWithAlgorithm = Hex.decode(sha256Header + sha256Value);
        // Signing happens outside the try, so a signing failure propagates as the CardException
        // from signByHash rather than with the check-failure message below.
        byte[] signData = this.signByHash(keyPair.getPrivate(), hashWithAlgorithm);
        // Both checks throw on a false result, so reaching the return means the card and the
        // software library both accepted the signature.
        try {
            //内部校验
            this.verifyByHashWithCard(keyPair, hashWithAlgorithm, signData);
            //外部校验
            this.verifyByHashWithSoft(keyPair, hashValue, signData);
        } catch (Exception e) {
            // The message prints both keys through their toString.
            String message = "C200RSACard generateKeyPair: check keypair failure: " + this.buildKeyPairCheckFailed(keyPair);
            LoggerManager.exceptionLogger.error(message, e);
            throw new CardException("C200RSACard generateKeyPair: check keypair failure", e);
        }
        return true;
    }

    /**
     * 卡内校验
     *
     * @param keyPair           校验密钥对
     * @param hashWithAlgorithm 带算法标识的摘要
     * @param signData          签名值
     * @return 校验通过返回true
     * @throws CardException 校验失败
     */
    private boolean verifyByHashWithCard(KeyPair keyPair, byte[] hashWithAlgorithm, byte[] signData) throws CardException {
        boolean verifyResult = this.verifyByHash(keyPair.getPublic(), hashWithAlgorithm, signData);
        if (!verifyResult) {
            throw new CardException("verifyByHashWithCard return False");
        }
        return verifyResult;
    }

    /**
     * 软件密码库校验
     *
     * @param keyPair   校验密钥对
     * @param hashValue 摘要值
     * @param signData  签名值
     * @return 校验通过返回true
     * @throws CardException 校验失败
     * @throws PKIException  软件密码库验签异常
     */
    private boolean verifyByHashWithSoft(KeyPair keyPair, byte[] hashValue, byte[] signData) throws CardException, PKIException {
        // Checking with the software library as well means a signature the card accepts but
        // standard RSA verification rejects still fails the self-test.
        boolean verifyResult = SOFTLIB_SESSION.verifyByHash(
                new Mechanism("sha256WithRSAEncryption"),
                keyPair.getPublic(), hashValue, signData);
        if (!verifyResult) {
            throw new CardException("verifyByHashWithSoft return False");
        }
        return verifyResult;
    }

    /**
     * Only 1024, 2048 and 4096-bit moduli are accepted. The native call fills fixed-size public
     * and private key buffers, which are then wrapped as a software public key and a
     * C200ExternalRSAPrivateKey.
     */
    private KeyPair generateExternalKeyPair(int modulusBitsLength, long sessionHandle) throws CardException {
        if (sessionHandle == 0) {
            throw new CardException("C200RSACard jnisdf.generateKeyPairRSA rejected with sessionHandle=0 ");
        }
        // For example, a request for 3072 bits is rejected here, before any native call.
        if (modulusBitsLength != 1024 && modulusBitsLength != 2048 && modulusBitsLength != 4096) {
            throw new CardException("C200RSACard jnisdf.generateKeyPairRSA rejected with invalid bitLength="
                    + modulusBitsLength);
        }
        byte[] pubKeyData = new byte[1028];
        byte[] priKeyData = new byte[2820];
        try {
            int returnValue = jnisdf.generateKeyPairRSA(sessionHandle, modulusBitsLength,
                    pubKeyData, priKeyData);
            // A non-zero code thrown here is caught by the handler just below and wrapped again,
            // so the caller sees the return-code exception as the cause.
            if (returnValue != 0) {
                throw new CardException(String.format("jnisdf.generateKeyPairRSA returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("C200RSACard jnisdf.generateKeyPairRSA failure", e);
            throw new CardException("C200RSACard jnisdf.generateKeyPairRSA failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("C200RSACard jnisdf.generateKeyPairRSA failure", e);
            throw new CardException("C200RSACard jnisdf.generateKeyPairRSA failure", e);
        }

        PublicKey publicKey = C200RSAPublicKey.buildExtervalSoftKey(pubKeyData);
        PrivateKey privateKey = new C200ExternalRSAPrivateKey(priKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Creates no key. It validates the index against the card-info range and keyUsage (only 1 or 2
     * pass), exports the public key stored at keyIndex, and builds both halves from that index and
     * the exported public bytes.
     */
    private KeyPair generateInternalKeyPair(int keyIndex, int keyUsage, long sessionHandle) throws CardException {
        if (sessionHandle == 0) {
            throw new CardException("C200RSACard generateInternalKeyPair rejected with sessionHandle=0");
        }
        if (keyIndex < this.cardInfo.minKeyIndex || keyIndex > this.cardInfo.maxKeyIndex) {
            throw new CardException("C200RSACard generateInternalKeyPair rejected with keyIndex=" + keyIndex);
        }
        if (keyUsage != 1 && keyUsage != 2) {
            throw new CardException("C200RSACard generateInternalKeyPair rejected with keyUsage=" + keyUsage);
        }
        byte[] pubKeyData = new byte[1028];
        try {
            // As on the external path, a non-zero code thrown inside the try is wrapped again by
            // the catch below.
            int returnValue = jnisdf.exportPublicKeyRSA(sessionHandle, keyIndex, keyUsage, pubKeyData);
            if (returnValue != 0) {
                throw new CardException(String.format("jnisdf.exportPublicKeyRSA returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("C200RSACard jnisdf.generateKeyPairRSAEx failure", e);
            throw new CardException("C200RSACard jnisdf.exportPublicKeyRSA failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("C200RSACard jnisdf.generateKeyPairRSAEx failure", e);
            throw new CardException("C200RSACard jnisdf.exportPublicKeyRSA failure", e);
        }

        PublicKey publicKey = C200RSAPublicKey.buildIntervalHardKey(keyIndex, pubKeyData);
        PrivateKey privateKey = new C200InternalRSAPrivateKey(keyIndex, pubKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * 使用C200加密卡进行私钥的运算(解密时输出的数据含PKCS1填充, 需要先调用RSAP1Decoder#delPKCS1Padding方法去除)
     *
     * @param sessionHandle sessionHandle
     * @param rsaKey        密钥对象
     * @param dataInput     原串
     * @return 结果串
     * @throws CardException 参数无效或运算失败
     */
    private byte[] cardPrivateKeyOperationRSA(long sessionHandle, C200RSAKey rsaKey, byte[] dataInput) throws CardException {
        // Checks run in this order: key present, input non-empty, input length equal to the
        // modulus length, then session open. For example, a 2048-bit key gives modulusByteLength
        // 256, so a 255-byte input is rejected as a parameter error before any native call.
        if (rsaKey == null) {
            throw new CardParameterException("C200RSACard cardPrivateKeyOperationRSA rejected: rsaKey = null");
        }
        if (dataInput == null || dataInput.length == 0) {
            throw new CardParameterException("C200RSACard cardPrivateKeyOperationRSA rejected: encryptData = null ");
        }
        int moduleLength = rsaKey.modulusByteLength();
        if (dataInput.length != moduleLength) {
            throw new CardParameterException("C200RSACard cardPrivateKeyOperationRSA rejected:  dataInputLength= "
                    + dataInput.length + ",moduleLength=" + moduleLength);
        }
        if (sessionHandle == 0) {
            throw new CardException("C200RSACard cardPrivateKeyOperationRSA rejected with sessionHandle=0 ");
        }

        // The native call reports through this one-element array how many bytes it wrote. The
        // output buffer is sized to the input, which equals the modulus length.
        int[] dataOutputSize = new int[]{0};
        byte[] dataOutput = new byte[dataInput.length];
        try {
            // Hard keys go through the index-based call after a range check, and other keys pass
            // their stored key bytes. Any CardException thrown inside the try, including the range
            // check, is wrapped again with the detailed message.
            if (rsaKey.isHardKey()) {
                int keyIndex = rsaKey.getKeyIndex();
                if (keyIndex < this.cardInfo.minKeyIndex || keyIndex > this.cardInfo.maxKeyIndex) {
                    throw new CardException("jnisdf.internalPrivateKeyOperationRSA rejected with keyIndex=" + keyIndex);
                }

                int returnValue = jnisdf.internalPrivateKeyOperationRSA(sessionHandle, keyIndex,
                        dataInput, dataOutput, dataOutputSize);

                if (returnValue != 0) {
                    throw new CardException(String.format("jnisdf.internalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                byte[] priKeyData = rsaKey.keyData();
                int returnValue = jnisdf.externalPrivateKeyOperationRSA(sessionHandle, priKeyData,
                        dataInput, dataOutput, dataOutputSize);
                if (returnValue != 0) {
                    throw new CardException(String.format("jnisdf.externalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            String message = this.buildPrivateKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("C200RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CardException(message, e);
        } catch (Throwable e) {
            String message = this.buildPrivateKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("C200RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CardException(message, e);
        }

        // A short write counts as failure, so callers always receive exactly modulus-length bytes,
        // as the unpadding steps expect.
        if (dataOutputSize[0] != dataOutput.length) {
            throw new CardException("C200RSACard cardPrivateKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }

        return dataOutput;
    }

    /**
     * 使用加密卡进行公钥运算(验签时输出的数据含PKCS1填充, 需要先调用RSAP1Decoder#delPKCS1Padding方法去除)
     *
     * @param sessionHandle sessionHandle
     * @param rsaKey        密钥对象
     * @param dataInput     dataInput
     * @return dataOutput
     * @throws CardException 参数无效或运算失败
     */
    private byte[] cardPublicKeyOperationRSA(long sessionHandle, C200RSAKey rsaKey, byte[] dataInput) throws CardException {
        // Uses the same validation order and output contract as the private-key helper. Hard keys
        // are range-checked and use the internal call; other keys pass keyData to the external
        // call.
        if (rsaKey == null) {
            throw new CardParameterException("C200RSACard cardPublicKeyOperationRSA rejected: rsaKey = null");
        }
        if (dataInput == null || dataInput.length == 0) {
            throw new CardParameterException("C200RSACard cardPublicKeyOperationRSA rejected: encryptData = null");
        }
        int moduleLength = rsaKey.modulusByteLength();
        if (dataInput.length != moduleLength) {
            throw new CardParameterException("C200RSACard cardPublicKeyOperationRSA rejected:  dataInputLength= "
                    + dataInput.length + ",moduleLength=" + moduleLength);
        }
        if (sessionHandle == 0) {
            throw new CardException("C200RSACard cardPublicKeyOperationRSA rejected with sessionHandle=0 ");
        }
        byte[] dataOutput = new byte[dataInput.length];
        int[] dataOutputSize = new int[]{0};
        try {
            if (rsaKey.isHardKey()) {
                int keyIndex = rsaKey.getKeyIndex();
                if (keyIndex < this.cardInfo.minKeyIndex || keyIndex > this.cardInfo.maxKeyIndex) {
                    throw new CardException(String.format("jnisdf.internalPublicKeyOperationRSA rejected with keyIndex=%s, acceptedIndex[%s, %s]",
                            keyIndex, this.cardInfo.minKeyIndex, this.cardInfo.maxKeyIndex));
                }

                int returnValue = jnisdf.internalPublicKeyOperationRSA(sessionHandle, rsaKey.getKeyIndex(),
                        dataInput, dataOutput, dataOutputSize);
                if (returnValue != 0) {
                    throw new CardException(String.format("jnisdf.internalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                byte[] pubKeyData = rsaKey.keyData();
                int returnValue = jnisdf.externalPublicKeyOperationRSA(sessionHandle, pubKeyData,
                        dataInput, dataOutput, dataOutputSize);
                if (returnValue != 0) {
                    throw new CardException(String.format("jnisdf.externalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            String message = this.buildPublicKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("C200RSACard cardPublicKeyOperationRSA failure", e);
            throw new CardException(message, e);
        } catch (Throwable e) {
            String message = this.buildPublicKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("C200RSACard cardPublicKeyOperationRSA failure", e);
            throw new CardException(message, e);
        }

        // Output shorter than the modulus, for example 255 of 256 bytes, is rejected rather than
        // returned.
        if (dataOutputSize[0] != dataOutput.length) {
            throw new CardException("C200RSACard cardPublicKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }

        return dataOutput;
    }

    /**
     * 使用加密卡进行私钥的运算失败时, 格式化错误信息
     *
     * @param sessionHandle  sessionHandle
     * @param rsaKey         密钥
     * @param dataToSelfSign dataToSelfSign
     * @return 错误信息
     */
    private String buildPrivateKeyOperationRSAFailedMessage(long sessionHandle, C200RSAKey rsaKey, byte[] dataToSelfSign) {
        // A null key is labelled with the external call name, and its index and parameters are
        // omitted. The input is always hex-dumped; callers reach this only after the non-empty
        // check.
        StringBuilder builder = new StringBuilder(128);
        if (rsaKey != null && rsaKey.isHardKey()) {
            builder.append("C200RSACard jnisdf.internalPrivateKeyOperationRSA");
        } else {
            builder.append("C200RSACard jnisdf.externalPrivateKeyOperationRSA");
        }
        builder.append("failure: ");
        builder.append("sessionHandle: ").append(sessionHandle);
        if (rsaKey != null) {
            builder.append("keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append("params: ").append(rsaKey.dumpPublicKey());
        }
        builder.append("dataInput: ").append(Hex.toHexString(dataToSelfSign));
        return builder.toString();
    }

    /**
     * 使用加密卡进行公钥运算失败时, 格式化错误信息
     *
     * @param sessionHandle  sessionHandle
     * @param rsaKey         密钥
     * @param dataToSelfSign dataToSelfSign
     * @return 错误信息
     */
    private String buildPublicKeyOperationRSAFailedMessage(long sessionHandle, C200RSAKey rsaKey,
                                                           byte[] dataToSelfSign) {
        // Same layout as the private-key message, naming the public-key calls instead.
        StringBuilder builder = new StringBuilder(128);
        if (rsaKey != null && rsaKey.isHardKey()) {
            builder.append("C200RSACard jnisdf.internalPublicKeyOperationRSA");
        } else {
            builder.append("C200RSACard jnisdf.externalPublicKeyOperationRSA");
        }
        builder.append("failure: ");
        builder.append("sessionHandle: ").append(sessionHandle);
        if (rsaKey != null) {
            builder.append("keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append("params: ").append(rsaKey.dumpPublicKey());
        }
        builder.append("dataInput: ").append(Hex.toHexString(dataToSelfSign));
        return builder.toString();
    }

    /**
     * 校验密钥对失败时，格式化错误信息
     *
     * @param keyPair 校验失败的密钥对
     * @return 错误信息
     */
    private String buildKeyPairCheckFailed(KeyPair keyPair) {
        // Prints null for a null pair instead of failing while building the message.
        StringBuilder builder = new StringBuilder(128);
        builder.append("\nkeyPair=");
        if (keyPair != null) {
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(keyPair.getPublic());
        } else {
            builder.append("null");
        }
        return builder.toString();
    }

    /**
     * 生成密钥对失败时，格式化错误信息
     *
     * @param exportStyle 是否可导出
     * @param bitLength   模长(位)
     * @param keyIndex    密钥索引
     * @param keyUsage    密钥用途
     * @param e           异常
     */
    private void warningGenerateKeyPairFailed(boolean exportStyle,
                                              int bitLength, int keyIndex, int keyUsage, Throwable e) {
        // The message is built only when error logging is enabled. These helpers log but never
        // throw, leaving the rethrow to the caller.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard generateKeyPair failure: ");
            builder.append("isExport=").append(exportStyle);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * 签名失败时，格式化错误信息
     *
     * @param privateKey
     * @param hashWithAlgorithm
     * @param e
     */
    private void warningSignByHashFailed(C200RSAKey privateKey, byte[] hashWithAlgorithm, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard signByHash failure: ");
            builder.append(" privateKey=").append(privateKey);
            // A null digest prints as empty text instead of failing during logging.
            builder.append(", hashWithAlgorithm=").append((hashWithAlgorithm == null ? "" : Hex.toHexString(hashWithAlgorithm)));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * 验签失败时，格式化错误信息
     *
     * @param publicKey
     * @param hashWithAlgorithm
     * @param e
     */
    private void warningVerifyByHashFailed(C200RSAKey publicKey, byte[] hashWithAlgorithm, Throwable e) {
        // Same pattern as the sign helper, logging the converted public key and the digest.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard verifyByHash failure: ");
            builder.append(" publicKey=").append(publicKey);
            builder.append(", hashWithAlgorithm=").append(Hex.toHexString(hashWithAlgorithm));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * 加密失败时，格式化错误信息
     *
     * @param publicKey
     * @param sourceData
     * @param e
     */
    private void warningEncryptFailed(C200RSAKey publicKey, byte[] sourceData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard [PublicKeyOperation]encrypt failure: ");
            builder.append(" publicKey=").append(publicKey);
            // Null source data prints as empty text.
            builder.append(", sourceData=").append((sourceData == null ? "" : Hex.toHexString(sourceData)));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * 解密失败时，格式化错误信息
     *
     * @param privateKey
     * @param encryptData
     * @param e
     */
    private void warninDecryptFailed(C200RSAKey privateKey, byte[] encryptData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard [PrivateKeyOperation]decrypt failure: ");
            builder.append(" privateKey=").append(privateKey);
            // Null ciphertext prints as empty text.
            builder.append(", encryptData=").append((encryptData == null ? "" : Hex.toHexString(encryptData)));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }
}
