/*
 * Performs RSA key generation, PKCS#1 v1.5 signing, verification, encryption and decryption
 * through JNI calls, behind the RSA card interface. Each operation first turns the caller's key
 * into a DummyRSAPublicKey or DummyRSAPrivateKey wrapper. The wrapper's moduleBytesLength drives
 * every length check and output buffer, and its jniEncodedBytes go to the native call.
 * PKCS1V15Encoding adds padding before a raw native RSA step or strips it after one. Bad input
 * raises CardParameterException, anything thrown by the native step becomes
 * CardOperationException, and a false native result or a failed padding decode becomes a plain
 * CardException.
 */
package nbcb.cfca.sadk.lib.crypto.card.dummy;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardOperationException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.lib.crypto.card.IRSACard;
import nbcb.cfca.sadk.lib.crypto.jni.JNIRSA;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class DummyRSACard implements IRSACard {

    /**
     * Nothing is set up here; each operation calls the native library directly, so no call order
     * is required.
     */
    @Override
    public void initLib(Object param) throws CardException {
    }

    @Override
    public KeyPair generateKeyPair(boolean isExport, int bitLength,
            int keyIndex, int keyUsage) throws CardException {
        // Only bitLength reaches the native generator; isExport, keyIndex and keyUsage are only
        // logged.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(String
                    .format("RSAGenerateKeyPair>>>>>>Running: isExport=%s,bitLength=%s,keyIndex=%s,keyUsage=%s",
                            isExport, bitLength, keyIndex, keyUsage));
        }
        try {
            KeyPair keypair = JNIRSA.RSAGenerateKeyPair(bitLength);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("RSAGenerateKeyPair<<<<<<Finished: keypair="
                        + SADKDebugger.dump(keypair));
            }
            // wrap the generated keys, publicKey at publicKey slot & privateKey at privateKey slot
            KeyPair output = new KeyPair(
                    new DummyRSAPublicKey((RSAPublicKey) keypair.getPublic()),
                    new DummyRSAPrivateKey((RSAPrivateKey) keypair.getPrivate()));
            return output;
        } catch (Exception e) {
            // A ClassCastException from the casts above, raised when the native pair does not hold
            // RSA-typed keys, is caught here and reported as CardException.
            LoggerManager.exceptionLogger.error("RSAGenerateKeyPair<<<<<<Failure", e);
            throw new CardException("RSAGenerateKeyPair failure", e);
        } catch (Throwable e) {
            // Errors are caught as well, such as a native linkage failure, so callers only ever
            // see CardException from this method.
            LoggerManager.exceptionLogger.error("RSAGenerateKeyPair<<<<<<Failure", e);
            throw new CardException("RSAGenerateKeyPair failure", e);
        }
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] digestInfoBytes)
            throws CardException {
        // The hex dumps are built only when debug logging is on, so their cost is skipped
        // otherwise.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("RSASignByHash>>>>>>Running");
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
            buffer.append("\n digestInfoBytes: ").append(SADKDebugger.dump(digestInfoBytes));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // convert use caviumPrivateKey
        DummyRSAPrivateKey caviumPrivateKey = this.convertPrivateKey(privateKey);
        // get the encoded length
        final int moduleLength = caviumPrivateKey.moduleBytesLength;
        // check the hashDigest value
        if (digestInfoBytes == null || digestInfoBytes.length == 0) {
            // This check runs after key conversion, so a null or non-RSA key is reported before
            // missing data.
            throw new CardParameterException("RSASignByHash<<<<<<missing hashValue");
        }
        // hash value should not less than 16 and must start with an ASN.1 SEQUENCE tag
        if (digestInfoBytes.length < 16 || digestInfoBytes[0] != 48) {
            // digestInfoBytes must be a DER-encoded DigestInfo, whose encoding opens with the
            // SEQUENCE tag 0x30 (48); a bare hash value fails here.
            throw new CardParameterException("RSASignByHash<<<<<<invalid hashValue: "
                    + SADKDebugger.dump(digestInfoBytes));
        }

        // make sure the output signedData byte array, length not exceed the
        // refLength
        if (digestInfoBytes.length > moduleLength - 11) {
            // PKCS#1 v1.5 signature padding takes at least 11 bytes: 00 01, eight or more FF
            // bytes, then 00. A 2048-bit key gives moduleLength 256, so the limit is 245 bytes,
            // which easily fits a 51-byte SHA-256 DigestInfo.
            throw new CardParameterException("RSASignByHash<<<<<<invalid hashLength: "
                    + digestInfoBytes.length + ",limitLength="
                    + (moduleLength - 11));
        }

        // generate the output signedData byte array
        byte[] signData = new byte[caviumPrivateKey.moduleBytesLength];
        // signData is sized to the modulus and is filled in place by the native call;
        // operationResult records whether that call reported success.
        boolean operationResult = false;
        try {
            // PKCS1 padding for private key sign
            byte[] pkcs1Encoding = PKCS1V15Encoding.encodeForPrivatekeySign(digestInfoBytes,
                    moduleLength);
            // The padded block is exactly moduleLength bytes. The native private-key step receives
            // both the jniEncodedBytes and the wrapped original key reference.
            operationResult = JNIRSA.dowithPrivateKey(pkcs1Encoding,
                    caviumPrivateKey.jniEncodedBytes, signData, caviumPrivateKey.getPrivateKeyRef());
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSASignByHash<<<<<<operation failure", e);
            throw new CardOperationException("RSASignByHash<<<<<<operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSASignByHash<<<<<<operation failure", e);
            throw new CardOperationException("RSASignByHash<<<<<<operation failure", e);
        }

        // A false native result is raised as CardException, which is a different type from the
        // CardOperationException used when the native step throws.
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSASignByHash<<<<<<operation failure with operationResult="
                    + operationResult);
            throw new CardException("RSASignByHash<<<<<<operation failure with operationResult="
                    + operationResult);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("RSASignByHash<<<<<<Finished: signData="
                    + SADKDebugger.dump(signData));
        }
        // The signature is always exactly moduleLength bytes, which is the length verifyByHash
        // demands of signData.
        return signData;
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] digestInfoBytes,
            byte[] signData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("RSAVerifyByHash>>>>>>Running");
            buffer.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
            buffer.append("\n digestInfoBytes: ").append(SADKDebugger.dump(digestInfoBytes));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // convert use caviumPublicKey
        DummyRSAPublicKey caviumPublicKey = this.convertPublicKey(publicKey);
        // get the encoded length
        final int moduleLength = caviumPublicKey.moduleBytesLength;
        // check the hashDigest value
        if (digestInfoBytes == null || digestInfoBytes.length == 0) {
            // The DigestInfo checks repeat those in signByHash, so any DigestInfo that can be
            // signed can also be verified.
            throw new CardParameterException("RSAVerifyByHash<<<<<<missing hashValue");
        }
        // hash value should not less than 16 and must start with an ASN.1 SEQUENCE tag
        if (digestInfoBytes.length < 16 || digestInfoBytes[0] != 48) {
            throw new CardParameterException("RSAVerifyByHash<<<<<<invalid hashValue: "
                    + SADKDebugger.dump(digestInfoBytes));
        }
        // make sure the output signedData byte array, length not exceed the
        // moduleLength - 11
        if (digestInfoBytes.length > moduleLength - 11) {
            throw new CardParameterException("RSAVerifyByHash<<<<<<invalid hashLength: "
                    + digestInfoBytes.length + ",limitLength="
                    + (moduleLength - 11));
        }

        // check the signedData
        if (signData == null || signData.length == 0) {
            throw new CardParameterException("RSAVerifyByHash<<<<<<missing signedData");
        }

        // check the signedDataLength
        if (signData.length != moduleLength) {
            // The signature must match the modulus size exactly. For example, with a 2048-bit key
            // any signData other than 256 bytes is rejected before the native call.
            throw new CardParameterException("RSAVerifyByHash<<<<<<invalid signedLength: "
                    + signData.length + ",moduleLength=" + moduleLength);
        }
        byte[] decryptData = new byte[moduleLength];
        boolean operationResult = false;
        try {
            // The raw public-key step goes through cryptokit.jni.JNIRSA, named in full, not the
            // imported JNIRSA used for private-key work. decryptData receives the recovered padded
            // block.
            operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(signData,
                    caviumPublicKey.jniEncodedBytes, decryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSAVerifyByHash<<<<<<operation failure", e);
            throw new CardOperationException("RSAVerifyByHash<<<<<<operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSAVerifyByHash<<<<<<operation failure", e);
            throw new CardOperationException("RSAVerifyByHash<<<<<<operation failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSAVerifyByHash<<<<<<operation failure with operationResult="
                    + operationResult);
            throw new CardException("RSAVerifyByHash<<<<<<operation failure with operationResult="
                    + operationResult);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("RSAVerifyByHash<<<<<<decryptData="
                    + SADKDebugger.dump(decryptData));
        }
        byte[] returnDecryptBytes;
        try {
            // This strips the signature padding. A malformed block throws here and is raised as
            // CardException instead of returning false.
            returnDecryptBytes = PKCS1V15Encoding.decodeForPublicKeyVerify(decryptData,
                    moduleLength);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSAVerifyByHash<<<<<<operation failure when delDecryptPKCS1Padding",
                    e);
            throw new CardException("RSAVerifyByHash<<<<<<operation failure when delDecryptPKCS1Padding",
                    e);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("RSAVerifyByHash<<<<<<returnDecryptBytes="
                    + SADKDebugger.dump(returnDecryptBytes));
        }
        // A well-formed signature over a different DigestInfo reaches this comparison and yields
        // false rather than an exception.
        boolean verifyResult = Arrays.equals(digestInfoBytes, returnDecryptBytes);
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("RSAVerifyByHash<<<<<<Finished: verifyResult="
                    + verifyResult);
        }
        return verifyResult;
    }

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("RSAEncrypt>>>>>>Running");
            buffer.append("\n publicKey: ").append(SADKDebugger.dump(publicKey));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // convert use localPublicKey
        DummyRSAPublicKey caviumPublicKey = this.convertPublicKey(publicKey);
        // get the encoded length
        final int moduleLength = caviumPublicKey.moduleBytesLength;

        // check the source data
        if (sourceData == null || sourceData.length == 0) {
            // The content of sourceData is not checked; only its length is bounded.
            throw new CardParameterException("RSAEncrypt<<<<<<missing sourceData");
        }

        // data should not exceed the moduleLength[bytes] - 11[padding bytes]
        if (sourceData.length > moduleLength - 11) {
            // Encryption has the same 11-byte padding overhead as signing: a 1024-bit key (128
            // bytes) accepts at most 117 bytes of plaintext.
            throw new CardParameterException("RSAEncrypt<<<<<<invalid sourceLength: "
                    + sourceData.length + ",limitLength="
                    + (moduleLength - 11));
        }
        // generate the output encryptData byte array
        byte[] encryptData = new byte[moduleLength];
        boolean operationResult = false;
        try {
            // PKCS1 Padding
            byte[] pkcs1Encoding = PKCS1V15Encoding.encodeForPublicKeyEncrypt(sourceData,
                    moduleLength);
            // The padded moduleLength-byte block is transformed with the public key, and the
            // result is written into encryptData in place.
            operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(pkcs1Encoding,
                    caviumPublicKey.jniEncodedBytes, encryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSAEncrypt<<<<<<operation failure", e);
            throw new CardOperationException("RSAEncrypt<<<<<<operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSAEncrypt<<<<<<operation failure", e);
            throw new CardOperationException("RSAEncrypt<<<<<<operation failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSAEncrypt<<<<<<operation failure: operationResult="
                    + operationResult);
            throw new CardException("RSAEncrypt<<<<<<operation failure: operationResult="
                    + operationResult);
        }
        // Ciphertext is always moduleLength bytes, which is exactly what decrypt requires.
        return encryptData;
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("RSADecrypt>>>>>>Running");
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(privateKey));
            buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // convert use localPrivateKey
        DummyRSAPrivateKey caviumPrivateKey = this.convertPrivateKey(privateKey);
        // get the encoded length
        final int moduleLength = caviumPrivateKey.moduleBytesLength;
        // check the source data
        if (encryptData == null || encryptData.length == 0) {
            throw new CardParameterException("RSADecrypt<<<<<<missing encryptData");
        }
        // Ciphertext must be exactly the modulus size, for example 256 bytes for a 2048-bit key;
        // shorter input with its leading zeros dropped is also rejected.
        if (encryptData.length != moduleLength) {
            throw new CardParameterException("RSADecrypt<<<<<<invalid encryptLength: "
                    + encryptData.length + ",moduleLength=" + moduleLength);
        }
        byte[] decryptData = new byte[moduleLength];
        boolean operationResult = false;
        try {
            // This is a raw private-key step, so decryptData still holds the padded block until
            // the decode below.
            operationResult = JNIRSA.dowithPrivateKey(encryptData,
                    caviumPrivateKey.jniEncodedBytes, decryptData, caviumPrivateKey.getPrivateKeyRef());
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSADecrypt<<<<<<operation failure", e);
            throw new CardOperationException("RSADecrypt<<<<<<operation failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSADecrypt<<<<<<operation failure", e);
            throw new CardOperationException("RSADecrypt<<<<<<operation failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSADecrypt<<<<<<operation failure: operationResult="
                    + operationResult);
            throw new CardException("RSADecrypt<<<<<<operation failure: operationResult="
                    + operationResult);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger
                    .debug("RSADecrypt<<<<<<decryptData=" + SADKDebugger.dump(decryptData));
        }
        byte[] returnDecryptBytes;
        try {
            // Removing the encryption padding leaves the original plaintext, which is shorter than
            // moduleLength. A block that does not decode is raised as CardException.
            returnDecryptBytes = PKCS1V15Encoding.decodeForPrivateKeyDecrypt(decryptData,
                    moduleLength);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSADecrypt<<<<<<operation failure when delDecryptPKCS1Padding",
                    e);
            throw new CardException("RSADecrypt<<<<<<operation failure when delDecryptPKCS1Padding", e);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("RSADecrypt<<<<<<Finished: returnDecryptBytes="
                    + SADKDebugger.dump(returnDecryptBytes));
        }
        return returnDecryptBytes;
    }

    /**
     * convert privateKey to localPrivateKey
     *
     * @param privateKey
     *            the privateKey
     * @return the localPrivateKey
     * @throws CardException
     */
    private DummyRSAPrivateKey convertPrivateKey(PrivateKey privateKey) throws CardException {
        if (privateKey == null) {
            throw new CardParameterException("missing privateKey");
        }
        DummyRSAPrivateKey outputPrivateKey = null;
        // An existing wrapper is reused as it is. Any other RSAPrivateKey is wrapped anew on every
        // call, and a key of another algorithm is rejected.
        if (privateKey instanceof DummyRSAPrivateKey) {
            outputPrivateKey = (DummyRSAPrivateKey) privateKey;
        } else if (privateKey instanceof RSAPrivateKey) {
            outputPrivateKey = new DummyRSAPrivateKey((RSAPrivateKey) privateKey);
        } else {
            throw new CardParameterException("invalid privateKey(required RSAPrivateKey)");
        }
        return outputPrivateKey;
    }

    /**
     * convert publicKey to localPublicKey
     *
     * @param publicKey
     *            the publicKey
     * @return the localPublicKey
     * @throws CardException
     */
    private DummyRSAPublicKey convertPublicKey(PublicKey publicKey) throws CardException {
        if (publicKey == null) {
            throw new CardParameterException("missing publicKey");
        }
        DummyRSAPublicKey outputPublicKey = null;
        // This follows the same rule as convertPrivateKey: reuse an existing wrapper, wrap any
        // other RSAPublicKey, and reject everything else.
        if (publicKey instanceof DummyRSAPublicKey) {
            outputPublicKey = (DummyRSAPublicKey) publicKey;
        } else if (publicKey instanceof RSAPublicKey) {
            outputPublicKey = new DummyRSAPublicKey((RSAPublicKey) publicKey);
        } else {
            throw new CardParameterException("invalid publicKey(required RSAPublicKey)");
        }
        return outputPublicKey;
    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    @Override
    public void unInitLib(Object param) {
    }

    /**
     * smart idle test
     *
     * @return always true
     * @throws CardException
     */
    @Override
    public boolean checkIdleTest() throws CardException{
        return true;
    }

}
