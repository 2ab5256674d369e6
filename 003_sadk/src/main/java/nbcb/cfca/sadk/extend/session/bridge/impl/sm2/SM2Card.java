/*
 * Performs SM2 key generation, signing, verification, encryption and decryption, mostly by calling
 * the bridge held in cryptoAPI, with SM2CardDummy as a software path. Each public key operation
 * first normalises the caller's key through SM2CardKeyHelper. A key that is not an SM2CardKey is
 * replaced by SM2CardInvalidKey.INSTANCE, which sends signing and decryption to the software path.
 * Recognised keys pick a card call by key index or an external call with the key bytes, depending
 * on isInternalKey. Every bridge call returns an int code where 0 means success, and
 * SM2CardDataFormat converts ciphertext between the C1C3C2 raw layout and the card layout.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.IExtendSM2;
import nbcb.cfca.sadk.extend.session.bridge.CryptoConstant;
import nbcb.cfca.sadk.extend.session.bridge.ICryptoBridgePartSM2;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * 扩展接口{@link IExtendSM2}的国密算法实现。<br/>
 * <p/>
 * 本类和{@link SM2CardInvalidKey}、{@link SM2CardDummy}配合实现了<br/>
 * 通过序列化对象和手动构造类来处理软件密钥对/卡内密钥对的方式。
 */
public final class SM2Card implements IExtendSM2, SM2CardConstant, CryptoConstant {

    /**
     * 底层实现类引用
     */
    private ICryptoBridgePartSM2 cryptoAPI;

    /**
     * 构造函数
     *
     * @param cryptoAPI 底层接口实现引用
     */
    public SM2Card(ICryptoBridgePartSM2 cryptoAPI)
            throws CryptoException {

        // Every operation dereferences cryptoAPI without checking it again, so a null bridge is
        // refused here rather than failing later inside a crypto call.
        if (cryptoAPI == null) {
            throw new CryptoException("CryptoEngine construct failed: cryptoAPI is NULL");
        }

        // This is the only assignment of the field in the class, so one SM2Card is bound to one
        // bridge for its whole life.
        this.cryptoAPI = cryptoAPI;
    }

    /**
     * {@inheritDoc}
     */
    public KeyPair generateKeyPair(boolean isExport,
                                   int keyIndex,
                                   int keyUsage) throws CryptoException {

        // [STEP] [DEBUG] Check algorithm
        final int bitLength = SM2_STRENGTH_BITS;

        // Failures are logged with the request parameters and turned into CryptoException. A
        // CryptoException is rethrown as it is, so its message is not wrapped twice, while other
        // exceptions and even Errors are wrapped.
        try {
            KeyPair keyPair = null;

            // On the export path the bridge creates the pair in software form, so keyIndex and
            // keyUsage are ignored. Both checks run because the exported pair has no fixed usage.
            if (isExport) {

                // [STEP] Create external KeyPair + checkKeyPair
                keyPair = generateExternalKeyPair(bitLength);
                // The checks round-trip data through this class's own sign, verify, encrypt and
                // decrypt methods. Any mismatch throws, so a pair that does not match is never
                // returned to the caller.
                checkKeyPairSignOperation(keyPair);
                checkKeyPairDecryptOperation(keyPair);
            } else {

                // [STEP] Create internal KeyPair + checkKeyPair
                keyPair = generateInternalKeyPair(keyIndex, keyUsage);
                // For a card-resident pair, only the operation that fits its usage is checked. The
                // default branch is not reached, because generateInternalKeyPair already rejects
                // any other usage.
                switch (keyUsage) {
                    case SIGNATURE_KEY:
                        checkKeyPairSignOperation(keyPair);
                        break;
                    case ENCRYPTION_KEY:
                        checkKeyPairDecryptOperation(keyPair);
                        break;
                    default:
                        break;
                }
            }

            // [STEP] Return KeyPair
            return keyPair;
        } catch (CryptoException e) {
            SM2CardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw e;
        } catch (Exception e) {
            // The Exception and Throwable branches do the same thing: they log the arguments, then
            // wrap the cause under one generic message.
            SM2CardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("SM2Card generateKeyPair failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("SM2Card generateKeyPair failure", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] signByHash(PrivateKey privateKey,
                             byte[] sm3HashValue)
            throws CryptoException {

        // The normalised key, not the caller's original, is what gets classified and later handed
        // to the Dummy signer.
        PrivateKey privKey = SM2CardKeyHelper.buildPrivateKey(privateKey);

        SM2CardKey sm2Key;   // 本类封装的可以识别卡上密钥的interface
        // sm2Key is assigned on both branches before the try, so the catch blocks always have a
        // key object to log.
        if (privKey instanceof SM2CardKey) {

            // [STEP] [DEBUG] 调用者传入了正常的privateKey对象
            sm2Key = (SM2CardKey)privKey;
        } else {

            // [STEP] [DEBUG] 调用者传入了非法的privateKey对象
            sm2Key = SM2CardInvalidKey.INSTANCE;
        }

        try {

            byte[] signData;
            // A key that was not recognised is signed in software by the Dummy, using privKey
            // rather than the sentinel. Recognised keys go to the bridge.
            if (sm2Key instanceof SM2CardInvalidKey) {

                // [STEP] Sign By Dummy
                signData = SM2CardDummy.Dummy.INSTANCE.signByHash(privKey, sm3HashValue);
            } else {

                // [STEP] Sign by PrivateKey
                signData = cardPrivateKeySignByHash(sm2Key, sm3HashValue);
            }

            // [STEP] Return signData
            return signData;
        } catch (CryptoException e) {
            SM2CardLoggings.warningSignByHashFailed(sm2Key, sm3HashValue, e);
            throw e;
        } catch (Exception e) {
            SM2CardLoggings.warningSignByHashFailed(sm2Key, sm3HashValue, e);
            throw new CryptoException("SM2Card signByHash failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningSignByHashFailed(sm2Key, sm3HashValue, e);
            throw new CryptoException("SM2Card signByHash failure", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean verifyByHash(PublicKey publicKey,
                                byte[] sm3HashValue,
                                byte[] signedData)
            throws CryptoException {

        // This is normalised the same way as private keys, but verification has no software
        // branch.
        PublicKey sm2Key = SM2CardKeyHelper.buildPublicKey(publicKey);

        SM2CardKey pubKey;   // 本类封装的可以识别卡上密钥的interface
        // An unrecognised public key becomes the sentinel and is still passed to
        // cardPublicKeyVerifyByHash, which branches on the sentinel's own isInternalKey.
        if (sm2Key instanceof SM2CardKey) {

            // [STEP] [DEBUG] 调用者传入了正常的publicKey对象
            pubKey = (SM2CardKey)sm2Key;
        } else {

            // [STEP] [DEBUG] 调用者传入了非法的publicKey对象
            pubKey = SM2CardInvalidKey.INSTANCE;
        }

        try {

            // [STEP] Verify by PublicKey
            int returnResult = cardPublicKeyVerifyByHash(pubKey, sm3HashValue, signedData);

            // [STEP] [DEBUG] 验证错误时打印调试信息
            if (returnResult != 0) {
                SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData, returnResult);
            }

            // [STEP] Return returnResult
            return (returnResult == 0);
        } catch (CryptoException e) {
            SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData, e);
            throw e;
        } catch (Exception e) {
            SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData, e);
            throw new CryptoException("SM2Card verifyByHash failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData, e);
            throw new CryptoException("SM2Card verifyByHash failure", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] encrypt(PublicKey publicKey,
                          byte[] sourceData)
            throws CryptoException {

        // Normalisation and the sentinel substitution match verifyByHash. The sentinel also
        // reaches cardPublicKeyEncrypt.
        PublicKey sm2Key = SM2CardKeyHelper.buildPublicKey(publicKey);

        SM2CardKey pubKey;   // 本类封装的可以识别卡上密钥的interface
        if (sm2Key instanceof SM2CardKey) {

            // [STEP] [DEBUG] 调用者传入了正常的publicKey对象
            pubKey = (SM2CardKey)sm2Key;
        } else {

            // [STEP] [DEBUG] 调用者传入了非法的publicKey对象
            pubKey = SM2CardInvalidKey.INSTANCE;
        }

        try {

            // The bridge writes the card's ciphertext layout into a buffer sized from the
            // plaintext length.
            byte dataOutput[] = cardPublicKeyEncrypt(pubKey, sourceData);

            // The result is converted to the C1C3C2 raw layout, and decrypt applies the inverse
            // conversion before calling the card.
            byte[] encryptData = SM2CardDataFormat.convertToC1C3C2RAWEncryptData(dataOutput);

            // [STEP] Return encryptData
            return encryptData;
        } catch (CryptoException e) {
            SM2CardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw e;
        } catch (Exception e) {
            SM2CardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw new CryptoException("SM2Card [PublicKeyOperation]encrypt failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw new CryptoException("SM2Card [PublicKeyOperation]encrypt failure", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] decrypt(PrivateKey privateKey,
                          byte[] encryptData)
            throws CryptoException {

        // privKey decides whether the card path or the software path is taken.
        PrivateKey privKey = SM2CardKeyHelper.buildPrivateKey(privateKey);

        SM2CardKey sm2Key;   // 本类封装的可以识别卡上密钥的interface
        if (privKey instanceof SM2CardKey) {

            // [STEP] [DEBUG] 调用者传入了正常的privateKey对象
            sm2Key = (SM2CardKey)privKey;
        } else {

            // [STEP] [DEBUG] 调用者传入了非法的privateKey对象
            sm2Key = SM2CardInvalidKey.INSTANCE;
        }

        try {

            byte[] decryptData;
            // On the software path the Dummy receives the caller's original privateKey argument
            // and encryptData without any layout conversion.
            if (sm2Key instanceof SM2CardInvalidKey) {

                // [STEP] Decrypt By Dummy
                decryptData = SM2CardDummy.Dummy.INSTANCE.decrypt(privateKey, encryptData);
            } else {

                // The C1C3C2 raw input is converted back to the card layout that
                // cardPrivateKeyDecrypt and the bridge consume. This reverses the conversion done
                // in encrypt.
                byte[] cardEncryptData = SM2CardDataFormat.convertToCardEncryptData(encryptData);

                // [STEP] Decrypt by PrivateKey
                decryptData = cardPrivateKeyDecrypt(sm2Key, cardEncryptData);
            }

            // [STEP] Return decryptData
            return decryptData;
        } catch (CryptoException e) {
            // The logging method is called by its existing name.
            SM2CardLoggings.warninDecryptFailed(sm2Key, encryptData, e);
            throw e;
        } catch (Exception e) {
            SM2CardLoggings.warninDecryptFailed(sm2Key, encryptData, e);
            throw new CryptoException("SM2Card [PrivateKeyOperation]decrypt failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warninDecryptFailed(sm2Key, encryptData, e);
            throw new CryptoException("SM2Card [PrivateKeyOperation]decrypt failure", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public PublicKey exportSM2ProtectKey() throws CryptoException {

        // [STEP] Initialize CryptoEngine
        byte[] publicKeyData = new byte[SM2_PUB_KEY_DATA_LENGTH];

        // The bridge fills publicKeyData in place. The buffer length is fixed at
        // SM2_PUB_KEY_DATA_LENGTH regardless of the key.
        try {

            // [STEP] exportPublicKey
            int returnValue = this.cryptoAPI.exportProtectSM2Key(publicKeyData);

            // [STEP] Check resultCode
            if (returnValue != 0) {
                // The code is formatted as eight hex digits, so 1 shows as 0x00000001. Because
                // this is thrown inside the try, the catch below wraps it again with the generic
                // message.
                throw new CryptoException(
                        String.format("cryptoAPI.exportProtectPublicKey returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2Card exportProtectPublicKey failure", e);
            throw new CryptoException("SM2Card exportProtectPublicKey failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card exportProtectPublicKey failure", e);
            throw new CryptoException("SM2Card exportProtectPublicKey failure", e);
        }

        // [STEP] Return publicKeyObject
        return SM2CardPublicKey.buildExternalKey(publicKeyData);
    }

    /**
     * {@inheritDoc}
     */
    public boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException {

        // [STEP] [DEBUG] Check argument
        if (encryptKeyData == null || encryptKeyData.length != SM2_ENCRYPTKEY_CIPHER_LENGTH) {

            // The length must equal SM2_ENCRYPTKEY_CIPHER_LENGTH exactly, so both a short and a
            // long input are refused before the bridge is called. This error is thrown directly,
            // not wrapped.
            String message = "importEncryptKeyPair failed: param encryptKeyData is null/not enough length";
            LoggerManager.exceptionLogger.error(message);
            throw new CryptoException(message);
        }

        try {

            // The encrypted key blob gets the same raw-to-card layout conversion as ciphertext in
            // decrypt.
            byte[] cardEncryptKeyPairs = SM2CardDataFormat.convertToCardEncryptData(encryptKeyData);

            // [STEP] importEncryptedSM2KeyPairs
            int returnValue = this.cryptoAPI.importEncryptedSM2KeyPairs(keyIndex, cardEncryptKeyPairs);

            // [STEP] Check resultCode
            boolean successfully = (returnValue == 0);
            // A failed import throws instead of returning false, so whenever this method returns,
            // the value is true.
            if (!successfully) {
                throw new CryptoException(
                        String.format("cryptoAPI.importEncryptedSM2KeyPairs returnValue=0x%08x",
                                returnValue));
            }
            //noinspection ConstantConditions
            return successfully;
        } catch (Exception e) {
            // This also catches the CryptoException thrown just above for a nonzero code and wraps
            // it. The hex code then survives only in the cause.
            LoggerManager.exceptionLogger.error("SM2Card importEncryptedSM2KeyPairs failure", e);
            throw new CryptoException("SM2Card importEncryptedSM2KeyPairs failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card importEncryptedSM2KeyPairs failure", e);
            throw new CryptoException("SM2Card importEncryptedSM2KeyPairs failure", e);
        }
    }

    /**
     * The bridge's boolean is passed through unchanged, so false means the test reported failure.
     * Only thrown exceptions are logged and wrapped.
     */
    @Override
    public boolean idleTest() throws CryptoException {

        try {

            // [STEP] idleTest
            boolean successfully = this.cryptoAPI.idleTest();

            //noinspection ConstantConditions
            return successfully;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2Card idleTest failure", e);
            throw new CryptoException("SM2Card idleTest failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card idleTest failure", e);
            throw new CryptoException("SM2Card idleTest failure", e);
        }
    }

    /**
     * 内置密钥验证数据签名
     */
    private boolean verifyByHashWithCard(KeyPair keyPair,
                                         byte[] hashWithAlgorithm,
                                         byte[] signData) throws CryptoException {
        // This goes through the public verifyByHash, so the key is routed by isInternalKey. A
        // false result becomes an exception, which lets the check method rely on a single catch.
        boolean verifyResult = verifyByHash(keyPair.getPublic(), hashWithAlgorithm, signData);
        if (!verifyResult) {
            throw new CryptoException("verifyByHashWithCard return False");
        }
        return verifyResult;
    }

    /**
     * 本地验证数据签名
     */
    private boolean verifyByHashWithSoft(KeyPair keyPair,
                                         byte[] hashWithAlgorithm,
                                         byte[] signData) throws CryptoException {

        // Software verification does not depend on the bridge, so a signature the card accepts but
        // the software rejects still fails the key pair check.
        boolean verifyResult = SM2CardDummy.Dummy.INSTANCE.verifyByHash(
                keyPair.getPublic(),
                hashWithAlgorithm,
                signData);

        if (!verifyResult) {
            throw new CryptoException("verifyByHashWithSoft return False");
        }

        return verifyResult;
    }

    /**
     * 调用底层接口创建外部密钥对
     */
    private KeyPair generateExternalKeyPair(final int bitLength) throws CryptoException {

        // [STEP] [DEBUG] Check bitLength
        if (bitLength != SM2_STRENGTH_BITS) {
            // generateKeyPair always passes SM2_STRENGTH_BITS, so this guard only matters if
            // another caller passes a different value.
            throw new CryptoException("SM2Card cryptoAPI.generateKeyPairSM2 rejected with invalid bitLength=" + bitLength);
        }

        // [STEP] Prepare buffer
        byte[] pubKeyData = new byte[SM2_PUB_KEY_DATA_LENGTH];
        // Both buffers are sized by constants and filled in place by the bridge. Their contents
        // are used only after a zero return code.
        byte[] priKeyData = new byte[SM2_PRI_KEY_DATA_LENGTH];

        try {

            // [STEP] generateKeyPairSM2
            int returnValue = this.cryptoAPI.generateKeyPairSM2(
                    ALG_ID_SM2,
                    bitLength, pubKeyData, priKeyData);

            // [STEP] Check returnCode
            if (returnValue != 0) {
                // This is thrown inside the try, so it is caught by the Exception clause and
                // rewrapped. The message holding the hex code is kept as the cause.
                throw new CryptoException(
                        String.format("cryptoAPI.generateKeyPairSM2 returnValue=0x%08x",
                                returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairSM2 failure",
                    e);
            throw new CryptoException("SM2Card cryptoAPI.generateKeyPairSM2 failure",
                    e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairSM2 failure",
                    e);
            throw new CryptoException("SM2Card cryptoAPI.generateKeyPairSM2 failure",
                    e);
        }

        // [STEP] Create KeyPairObject
        PublicKey publicKey = SM2CardPublicKey.buildExternalKey(pubKeyData);
        // The private key is built from the raw private bytes as an external soft key, unlike the
        // index-based private key made for card-resident pairs.
        PrivateKey privateKey = SM2CardExternalPrivateKey.buildExternalSoftKey(priKeyData);

        // [STEP] Return KeyPairObject
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * 调用底层接口对数据签名
     * @param sm2Key 私钥对象
     * @param dataInput 输入数据的引用
     * @return 返回签名数据的引用
     * @throws CryptoException 异常信息
     */
    private byte[] cardPrivateKeySignByHash(final SM2CardKey sm2Key, final byte[] dataInput) throws CryptoException {

        // [STEP] [DEBUG] Check private-key
        if (sm2Key == null) {
            // The checks run in order: key, then null or empty input, then exact length. So an
            // empty array gets the "dataInput = null" message rather than the length message.
            throw new CryptoParameterException("SM2Card cardPrivateKeySignByHash rejected: sm2Key = null");
        }

        // [STEP] [DEBUG] Check original data
        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("SM2Card cardPrivateKeySignByHash rejected: dataInput = null ");
        }

        // [STEP] [DEBUG] Check original data length
        int hashLength = SM3_LENGTH;
        // Only a digest of exactly SM3_LENGTH bytes is accepted. Raw data has to be hashed first,
        // for example with the sm3 methods below.
        if (dataInput.length != hashLength) {
            throw new CryptoParameterException("SM2Card cardPrivateKeySignByHash rejected: " +
                    " dataInputLength= " + dataInput.length + ",hashLength=" + hashLength);
        }

        // The signature buffer has a fixed size and is returned at that size, with no trimming by
        // a reported length.
        int signLength = SM2_SIGN_LENGTH;

        // [STEP] Prepare buffer
        byte[] dataOutput = new byte[signLength];

        try {

            // [STEP] PrivateKeySign
            if (sm2Key.isInternalKey()) {

                // [STEP] replaceKeyIndex
                int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());

                // [STEP] SignSM2 by Card
                int returnValue = this.cryptoAPI.internalSignSM2(
                        keyIndex,
                        dataInput,
                        dataInput.length,
                        dataOutput);

                // [STEP] [DEBUG] Check returnCode
                if (returnValue != 0) {
                    throw new CryptoException(
                            String.format("cryptoAPI.internalSignSM2 returnValue=0x%08x", returnValue));
                }
            } else {

                // [STEP] SignSM2 by External
                int returnValue = this.cryptoAPI.externalSignSM2(
                        ALG_ID_SM2,
                        sm2Key.keyData(),
                        dataInput, dataInput.length,
                        dataOutput);

                // [STEP] [DEBUG] Check returnCode
                if (returnValue != 0) {
                    throw new CryptoException(
                            String.format("cryptoAPI.externalSignSM2 returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            // The detailed message from SM2CardLoggings goes into the thrown exception, while the
            // log line stays generic and carries the stack trace.
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeySignByHash failure",
                    e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeySignByHash failure",
                    e);
            throw new CryptoException(message, e);
        }

        return dataOutput;
    }

    /**
     * 调用底层接口验签数据
     * @param sm2Key 公钥对象
     * @param dataInput 输入数据的引用
     * @param signature 签名数据的引用
     * @return 返回底层接口的验签结果码,0表示验签通过
     * @throws CryptoException 异常信息
     */
    private int cardPublicKeyVerifyByHash(final SM2CardKey sm2Key,
                                          final byte[] dataInput,
                                          final byte[] signature)
            throws CryptoException {

        // [STEP] [DEBUG] Check public-key
        if (sm2Key == null) {
            // Each check throws CryptoParameterException, so malformed input is reported as an
            // error, never as a failed verification.
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: sm2Key = null");
        }

        // [STEP] [DEBUG] Check original data
        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: dataInput = null");
        }

        // [STEP] [DEBUG] Check original data length
        int hashLength = SM3_LENGTH;
        if (dataInput.length != hashLength) {
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: " +
                    " dataInputLength= " + dataInput.length + ",hashLength=" + hashLength);
        }

        // [STEP] [DEBUG] Check signature
        if (signature == null || signature.length == 0) {
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: signature = null");
        }

        // [STEP] [DEBUG] Check signature length
        int signLength = SM2_SIGN_LENGTH;
        // The signature length must equal SM2_SIGN_LENGTH exactly, which is the same size
        // cardPrivateKeySignByHash produces.
        if (signature.length != signLength) {
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: " +
                    " signatureLength= " + signature.length + ",signLength=" + signLength);
        }

        try {

            // [STEP] PublicKeyVerifyByHash
            int returnValue;
            if (sm2Key.isInternalKey()) {

                // [STEP] replaceKeyIndex
                int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());

                // [STEP] VerifySM2 by Card
                returnValue = this.cryptoAPI.internalVerifySM2(
                        keyIndex,
                        dataInput,
                        dataInput.length,
                        signature);

                // A nonzero code is only logged here and returned to verifyByHash, which maps it
                // to false.
                if (returnValue != 0) {
                    String message = String.format("cryptoAPI.internalVerifySM2 returnValue=0x%08x",
                            returnValue);
                    LoggerManager.exceptionLogger.error(message);
                }
            } else {

                // [STEP] VerifySM2 by External
                returnValue = this.cryptoAPI.externalVerifySM2(
                        ALG_ID_SM2,
                        sm2Key.keyData(),
                        dataInput, dataInput.length,
                        signature);

                // The external path handles a nonzero code the same way: it is logged and
                // returned, not thrown.
                if (returnValue != 0) {
                    String message = String.format("cryptoAPI.externalVerifySM2 returnValue=0x%08x",
                            returnValue);
                    LoggerManager.exceptionLogger.error(message);
                }
            }

            //noinspection ConstantConditions
            return returnValue;
        } catch (Exception e) {
            // Only exceptions reach this branch. Ordinary verification failures left through the
            // return above.
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyVerifyByHash failure", e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyVerifyByHash failure", e);
            throw new CryptoException(message, e);
        }
    }

    /**
     * 调用底层接口加密数据
     * @param sm2Key 公钥对象
     * @param dataInput 输入数据的引用
     * @return 返回加密输出的引用
     * @throws CryptoException 异常信息
     */
    private byte[] cardPublicKeyEncrypt(final SM2CardKey sm2Key, final byte[] dataInput) throws CryptoException {

        // [STEP] [DEBUG] Check public-key
        if (sm2Key == null) {
            throw new CryptoParameterException("SM2Card cardPublicKeyEncrypt rejected: sm2Key = null");
        }

        // [STEP] [DEBUG] Check original data
        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("SM2Card cardPublicKeyEncrypt rejected: dataInput = null");
        }

        // [STEP] Prepare buffer
        // 输出缓冲区在明文长度之外额外预留100字节
        byte[] dataOutput = new byte[SM2_CIPHER_CARD_FIXED_LENGTH + dataInput.length];

        try {

            // [STEP] PublicKeyEncrypt
            if (sm2Key.isInternalKey() && sm2Key.getKeyUsage() == ENCRYPTION_KEY) {

                // [STEP] replaceKeyIndex
                int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());

                // [STEP] EncryptSM2 by Card
                int returnValue = this.cryptoAPI.internalEncryptSM2(
                        keyIndex,
                        ALG_ID_SM2,
                        dataInput, dataInput.length,
                        dataOutput);

                // [STEP] [DEBUG] Check returnCode
                if (returnValue != 0) {
                    throw new CryptoException(
                            String.format("cryptoAPI.internalEncryptSM2 returnValue=0x%08x", returnValue));
                }
            } else {

                // [STEP] EncryptSM2 by External
                int returnValue = this.cryptoAPI.externalEncryptSM2(
                        ALG_ID_SM2,
                        sm2Key.keyData(),
                        dataInput, dataInput.length,
                        dataOutput);

                // [STEP] [DEBUG] Check returnCode
                if (returnValue != 0) {
                    throw new CryptoException(String.format(
                            "cryptoAPI.externalEncryptSM2 returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            // The failure message is built with the verification message builder, and the log line
            // names the encrypt operation.
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyEncrypt failure", e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyEncrypt failure", e);
            throw new CryptoException(message, e);
        }

        return dataOutput;
    }

    /**
     * 调用底层接口解密数据
     * @param sm2Key 私钥对象
     * @param dataInput 输入数据的引用
     * @return 返回解密输出的引用
     * @throws CryptoException 异常信息
     */
    private byte[] cardPrivateKeyDecrypt(SM2CardKey sm2Key, byte[] dataInput) throws CryptoException {

        // [STEP] [DEBUG] Check private-key
        if (sm2Key == null) {
            throw new CryptoParameterException("SM2Card cardPrivateKeyDecrypt rejected: sm2Key = null");
        }
        // [STEP] [DEBUG] Check original data
        if (dataInput == null || dataInput.length < SM2_CIPHER_CARD_FIXED_LENGTH) {
            throw new CryptoParameterException("SM2Card cardPrivateKeyDecrypt rejected: dataInput = null ");
        }

        // [STEP] Prepare buffer
        byte[] dataOutput = new byte[dataInput.length - SM2_CIPHER_CARD_FIXED_LENGTH];
        // The one-element array is an out-parameter that the bridge sets to the number of bytes it
        // wrote. It starts at 0, so a bridge that never sets it fails the size check below.
        int[] dataOutputSize = new int[1];
        dataOutputSize[0] = 0;

        try {

            // [STEP] PrivateKeyDecrypt
            if (sm2Key.isInternalKey()) {

                // [STEP] replaceKeyIndex
                int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());
                int algID;
                // A card-resident signing key decrypts with ALG_ID_SM2_PRIVATEKEY_DECRYPT, and an
                // encryption key uses ALG_ID_SM2. External keys always use ALG_ID_SM2.
                if (sm2Key.getKeyUsage() == SIGNATURE_KEY) {
                    algID = ALG_ID_SM2_PRIVATEKEY_DECRYPT;
                } else {
                    algID = ALG_ID_SM2;
                }

                // [STEP] DecryptSM2 by Card
                int returnValue = this.cryptoAPI.internalDecryptSM2(
                        keyIndex,
                        algID,
                        dataInput, dataOutput,
                        dataOutputSize);

                // [STEP] [DEBUG] Check returnCode
                if (returnValue != 0) {
                    throw new CryptoException(
                            String.format("cryptoAPI.internalDecryptSM2 returnValue=0x%08x", returnValue));
                }
            } else {

                // [STEP] DecryptSM2 by External
                int returnValue = this.cryptoAPI.externalDecryptSM2(
                        ALG_ID_SM2,
                        sm2Key.keyData(),
                        dataInput,
                        dataOutput, dataOutputSize);

                // [STEP] [DEBUG] Check returnCode
                if (returnValue != 0) {
                    throw new CryptoException(
                            String.format("cryptoAPI.externalDecryptSM2 returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeyDecrypt failure", e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeyDecrypt failure", e);
            throw new CryptoException(message, e);
        }

        // [STEP] [DEBUG] Check dataOutputSize
        if (dataOutputSize[0] != dataOutput.length) {
            throw new CryptoException("SM2Card cardPrivateKeyDecrypt failure with dataOutputSize!=modulusBitsLength");
        }

        return dataOutput;
    }

    /**
     * 调用底层接口{@link ICryptoBridgePartSM2}获取内置密钥对。
     */
    private KeyPair generateInternalKeyPair(final int keyIndex,
                                            final int keyUsage)
            throws CryptoException {

        // [STEP] [DEBUG] Check keyIndex
        ensureKeyIndexValid(keyIndex);

        // [STEP] [DEBUG] Check keyUsage
        if (keyUsage != SIGNATURE_KEY &&
                keyUsage != ENCRYPTION_KEY) {
            throw new CryptoException("SM2Card cryptoAPI.exportPublicKeySM2 rejected with keyUsage=" + keyUsage);
        }

        // [STEP] Initialize CryptoEngine
        byte[] pubKeyData = new byte[SM2_PUB_KEY_DATA_LENGTH];

        try {

            // [STEP] exportPublicKey
            int returnValue = this.cryptoAPI.exportPublicKeySM2(keyIndex, keyUsage, pubKeyData);

            // [STEP] Check resultCode
            if (returnValue != 0) {
                throw new CryptoException(String.format("cryptoAPI.exportPublicKeySM2 returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            // The log text and the thrown message name different bridge calls. Search for both
            // strings when tracing a failure.
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairSM2Ex failure", e);
            throw new CryptoException("SM2Card cryptoAPI.exportPublicKeySM2 failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairSM2Ex failure", e);
            throw new CryptoException("SM2Card cryptoAPI.exportPublicKeySM2 failure", e);
        }

        // [STEP] Create KeyPairObject
        PublicKey publicKey = SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
        // The private key object carries the index, usage and public bytes, and card paths use the
        // index to address it.
        PrivateKey privateKey = new SM2CardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);

        // [STEP] Return KeyPairObject
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * 通过{@link ICryptoBridgePartSM2}接口检查一对SM2算法密钥是否配对正确。<br/>
     * 通过固定的输入数据进行签名,然后再分别用卡内方式和软件方式进行验签。
     */
    private boolean checkKeyPairSignOperation(KeyPair keyPair) throws CryptoException {

        // 固定的SM3哈希值
        final byte[] sm3HashValue = DataHelper.decodeHexString(
                "45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb");

        boolean check = false;

        // [STEP] HardSign
        byte[] sm2SignValue = signByHash(keyPair.getPrivate(), sm3HashValue);

        // [STEP] HardVerify
        try {

            // [STEP] verifyByHashWithHard
            verifyByHashWithCard(keyPair, sm3HashValue, sm2SignValue);

            // [STEP] verifyByHashWithSoft
            verifyByHashWithSoft(keyPair, sm3HashValue, sm2SignValue);

            // check becomes true only after both verifications pass. On any failure the method
            // throws, so it never returns false.
            check = true;
        } catch (Exception e) {
            // The isErrorEnabled guard skips building the 2048-character dump when error logging
            // is off.
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuilder builder = new StringBuilder(2048);
                builder.append("\nSM2Card checkKeyPairSignOperation: check keypair failure: ");
                SM2CardLoggings.buildKeyPairCheckFailed(builder, keyPair);
                builder.append("\nsm3HashValue: ").append(DataHelper.dump4KPartData(sm3HashValue));
                builder.append("\nsm2SignValue: ").append(DataHelper.dump4KPartData(sm2SignValue));
                LoggerManager.exceptionLogger.error(builder.toString(), e);
            }
            throw new CryptoException("SM2Card checkKeyPairSignOperation: check keypair failure", e);
        }

        return check;
    }

    /**
     * 通过{@link ICryptoBridgePartSM2}接口检查一对SM2算法密钥是否配对正确。<br/>
     * 通过固定的输入原文分别用卡内方式和软件方式进行加密,然后再用私钥解密并比对原文。
     */
    private boolean checkKeyPairDecryptOperation(KeyPair keyPair) throws CryptoException {

        // 固定的测试原文
        final byte[] sourceData = DataHelper.decodeHexString(
                "45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb");

        byte[] encryptData = null;
        byte[] decryptData = null;

        boolean check = false;
        // encryptType records which stage was running, so the message names the failed round trip.
        String encryptType = null;

        try {

            // [STEP] encryptByHard
            encryptType = "encryptByHard";
            // The first round trip uses this class's encrypt and decrypt, so both layout
            // conversions are exercised.
            encryptData = encrypt(keyPair.getPublic(), sourceData);
            decryptData = decrypt(keyPair.getPrivate(), encryptData);
            // Arrays.equals compares byte by byte, and a null decryptData counts as a mismatch.
            check = Arrays.equals(sourceData, decryptData);
            if (!check) {
                throw new CryptoException("SM2Card generateKeyPair: check keypair failure[" + encryptType + "]");
            }

            // [STEP] encryptBySoft
            encryptType = "encryptBySoft";
            // The second stage encrypts in software and decrypts through this class. This shows
            // that Dummy ciphertext and the card's layout conversion agree for this pair.
            encryptData = SM2CardDummy.Dummy.INSTANCE.encrypt(keyPair.getPublic(), sourceData);
            decryptData = decrypt(keyPair.getPrivate(), encryptData);
            check = Arrays.equals(sourceData, decryptData);
            if (!check) {
                throw new CryptoException("SM2Card generateKeyPair: check keypair failure[" + encryptType + "]");
            }
        } catch (CryptoException e) {
            // Only CryptoException is caught here, so any other exception leaves the method
            // without this dump or wrapping.
            String warning = "SM2Card generateKeyPair: check keypair failure[" + encryptType + "]";
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuilder builder = new StringBuilder(2048);
                builder.append("\n").append(warning);
                SM2CardLoggings.buildKeyPairCheckFailed(builder, keyPair);
                builder.append("\nsourceData: ").append(DataHelper.dump4KPartData(sourceData));
                builder.append("\nencryptData: ").append(DataHelper.dump4KPartData(encryptData));
                LoggerManager.exceptionLogger.error(builder.toString(), e);
            }
            throw new CryptoException(warning, e);
        }

        // Reaching this point means both round trips matched, so check is true.
        return check;
    }

    /**
     * 检查密钥索引是否可用
     *
     * @param keyIndex 密钥索引
     * @return 返回密钥索引
     * @throws CryptoException 表示方法调用失败
     */
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {

        // The index is returned unchanged, and this body throws nothing. Each card-index path
        // calls this method first, so any check or remapping added here applies to sign, verify,
        // encrypt, decrypt and internal key export.
        return keyIndex;
    }
    
    /**
     * 
	 * <p/>
	 * 国密:计算sm3哈希值接口实现
	 * <p/>
     *
     */
    
    public byte[] sm3(final GMTKey gmtKey, byte[] inputDatas) throws CryptoException{
    	
    	// The whole hash computation, including any use of gmtKey, is delegated to
    	// SM2CardHashHelper. No argument is checked here.
    	return SM2CardHashHelper.sm3(gmtKey, inputDatas);
    }
    
    /**
     * 
     * <p/>
	 * 国密:计算sm3哈希值接口实现
	 * <p/>
     *
     */
    
    public byte[] sm3(final GMTKey gmtKey, final InputStream inputStream) throws CryptoException{
    	
		// This is the stream variant. Reading the stream, and any closing of it, is left to
		// SM2CardHashHelper.
		return SM2CardHashHelper.sm3(gmtKey, inputStream);
	}
}
