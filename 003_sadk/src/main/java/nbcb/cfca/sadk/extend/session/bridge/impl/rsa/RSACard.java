/*
 * Adapts RSA key generation, signing, verification, encryption and decryption to a card-side
 * crypto bridge given at construction. A shared software library session is used for cross-checks
 * and for private keys that do not map to a card key. Each public operation turns the JCA key into
 * an RSACardKey through RSACardKeyHelper and adds or strips PKCS#1 padding with RSACardP1Decoder.
 * It then hands a block exactly one modulus long to one of two raw-operation helpers, which call
 * the bridge by key index (internal) or by key bytes (external). Key generation runs a self-test
 * on the new pair before returning it, and failures are logged and surfaced as CryptoException.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.IExtendRSA;
import nbcb.cfca.sadk.extend.session.bridge.ICryptoBridgePartRSA;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.signature.rsa.RSAPackageUtil;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * The key-usage codes and the key-buffer lengths used below come from RSACardConstant.
 */
public final class RSACard implements IExtendRSA,RSACardConstant {
    /**
     * Static and shared by every instance. It is the software reference for the self-tests, and
     * the fallback in decrypt when the key is not a card key.
     */
    private static final Session SOFTLIB_SESSION = BCSoftLib.INSTANCE();

    /**
     * Every raw RSA call, key generation, public-key export and idle test goes through this
     * bridge. The constructor rejects null, so later calls never check it.
     */
    private final ICryptoBridgePartRSA cryptoAPI;

    public RSACard(ICryptoBridgePartRSA cryptoAPI) throws CryptoException{
        if(cryptoAPI == null){
            throw new CryptoException("CryptoEngine construct failed: cryptoAPI is NULL");
        }
        this.cryptoAPI=cryptoAPI;
    }

    /**
     *
     *@method     generateKeyPair
     *@description : 生成密钥对，根据是否需要导出分别生成导出的密钥和不导出的密钥对
     *@param isExport 是否导出
     *@param bitLength 密钥长度,当isExport为false时不起作用
     *@param keyIndex 密钥索引,当isExport为true时不起作用
     *@param keyUsage 密钥用途
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport,int bitLength, int keyIndex, int keyUsage) throws CryptoException{
        // Passes on the key exactly as built, but only after checkKeyPair has completed without an
        // exception. The boolean that checkKeyPair returns is not used here, so a failed test
        // shows up only as a thrown exception.
        try{
            KeyPair keyPair;
            if(isExport){
                keyPair = generateExternalKeyPair(bitLength);
                checkKeyPair(keyPair, keyUsage);
            }else{
                // The internal path reads a key that already sits at keyIndex rather than creating
                // one, and it throws unless keyUsage is SIGNATURE_KEY.
                keyPair= generateInternalKeyPair(keyIndex,keyUsage);
                checkKeyPair(keyPair, keyUsage);
            }
            return keyPair;
        }catch (CryptoException e) {
            RSACardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw e;
        } catch (Exception e) {
            RSACardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("RSACard generateKeyPair failure",e);
        }catch (Throwable e) {
            RSACardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("RSACard generateKeyPair failure",e);
        }
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashWithAlgorithm) throws CryptoException{
        // A key that does not come back as an RSACardKey is replaced by the RSACardInvalidKey
        // marker. This marker selects the software path below.
        RSAPrivateKey rsaKey = RSACardKeyHelper.buildPrivateKey(privateKey) ;
        RSACardKey privKey = (rsaKey instanceof RSACardKey)
                ? ((RSACardKey)rsaKey) : RSACardInvalidKey.INSTANCE;

        try{
            byte[] signData;
            if(privKey instanceof RSACardInvalidKey){
                // The software path works on the caller's original privateKey, not on the marker.
                signData = RSAPackageUtil.encrypt(hashWithAlgorithm, privateKey);
            }else{
                // Pads with the private-key (signature) PKCS#1 style, because the flag is true, up
                // to the modulus length. For a 2048-bit key the 51-byte hashWithAlgorithm built in
                // checkKeyPair becomes a 256-byte block, which is the length
                // cardPrivateKeyOperationRSA requires.
                byte[] dataInput = RSACardP1Decoder.addPKCS1Padding(hashWithAlgorithm,privKey.modulusByteLength(),true);
                signData = cardPrivateKeyOperationRSA(privKey, dataInput);
            }
            return signData;
        }catch (CryptoException e) {
            RSACardLoggings.warningSignByHashFailed(privKey,hashWithAlgorithm,e);
            throw e;
        } catch (Exception e) {
            RSACardLoggings.warningSignByHashFailed(privKey,hashWithAlgorithm,e);
            throw new CryptoException("RSACard signByHash failure",e);
        }catch (Throwable e) {
            RSACardLoggings.warningSignByHashFailed(privKey,hashWithAlgorithm,e);
            throw new CryptoException("RSACard signByHash failure",e);
        }
    }


    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashWithAlgorithm, byte[] signedData) throws CryptoException{
        // Unlike signByHash and decrypt, there is no software branch here. The RSACardInvalidKey
        // marker goes straight to the card public-key operation.
        RSAPublicKey rsaKey = RSACardKeyHelper.buildPublicKey(publicKey);
        RSACardKey pubKey = (rsaKey instanceof RSACardKey)
                ? ((RSACardKey)rsaKey) : RSACardInvalidKey.INSTANCE;
        int modulusLength = pubKey.modulusByteLength();
        try{
            // The raw public-key operation recovers the padded block. For a 2048-bit key,
            // signedData must be exactly 256 bytes, or the helper rejects it.
            byte[] dataOutput =  cardPublicKeyOperationRSA(pubKey,signedData);
            // Strips the signature-style padding, because the flag is true, to get back the
            // encoded digest. A padding error is thrown and then wrapped, instead of being
            // returned as false.
            byte[] decryptDigestInfo = RSACardP1Decoder.delPKCS1Padding(dataOutput,modulusLength,true);
            // Compares the whole encoded digest, algorithm header included, not only the hash
            // bytes.
            boolean verifyResult = Arrays.equals(decryptDigestInfo,hashWithAlgorithm);

            // A mismatch is logged only as a warning and returned as false. Just the decoding
            // failures above end in an exception.
            if(!verifyResult){
                if(LoggerManager.exceptionLogger.isWarnEnabled()){
                    StringBuilder builder = new StringBuilder(1024);
                    builder.append("RSACard verifyByHash failure: ");
                    builder.append("\n hashWithAlgorithm: 0x").append(DataHelper.dump4KPartData(hashWithAlgorithm));
                    builder.append("\n signedData: 0x").append(DataHelper.dump4KPartData(signedData));
                    builder.append("\n publicKey: ").append(publicKey);
                    String warnning = builder.toString();
                    LoggerManager.exceptionLogger.warn(warnning);
                }
            }
            return verifyResult;
        }catch (CryptoException e) {
            RSACardLoggings.warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw e;
        } catch (Exception e) {
            RSACardLoggings.warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CryptoException("RSACard verifyByHash failure",e);
        }catch (Throwable e) {
            RSACardLoggings.warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CryptoException("RSACard verifyByHash failure",e);
        }
    }

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException{
        RSAPublicKey rsaKey = RSACardKeyHelper.buildPublicKey(publicKey);
        RSACardKey pubKey = (rsaKey instanceof RSACardKey)
                ? ((RSACardKey)rsaKey) : RSACardInvalidKey.INSTANCE;
        try{
            // Pads with the public-key (encryption) PKCS#1 style, because the flag is false, to a
            // full modulus block before the raw card operation.
            byte[] dataInput = RSACardP1Decoder.addPKCS1Padding(sourceData,pubKey.modulusByteLength(),false);
            return cardPublicKeyOperationRSA(pubKey, dataInput);
        }catch (CryptoException e) {
            RSACardLoggings.warningEncryptFailed(pubKey,sourceData,e);
            throw e;
        } catch (Exception e) {
            RSACardLoggings.warningEncryptFailed(pubKey,sourceData,e);
            throw new CryptoException("RSACard  [PublicKeyOperation]encrypt failure",e);
        }catch (Throwable e) {
            RSACardLoggings.warningEncryptFailed(pubKey,sourceData,e);
            throw new CryptoException("RSACard  [PublicKeyOperation]encrypt failure",e);
        }
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException{
        RSAPrivateKey rsaKey = RSACardKeyHelper.buildPrivateKey(privateKey);
        RSACardKey privKey = (rsaKey instanceof RSACardKey)
                ? ((RSACardKey)rsaKey) : RSACardInvalidKey.INSTANCE;
        try {
            byte[] decryptData;

            // A key that is not a card key is decrypted fully in software with PKCS#1 padding, so
            // no unpadding step is needed on that path.
            if(privKey instanceof RSACardInvalidKey){
                decryptData = SOFTLIB_SESSION.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
                        privateKey, encryptData);
            }else{
                // The card returns the raw padded block. The padding is removed here with the
                // encryption-style rule, because the flag is false.
                byte[] dataOutput = cardPrivateKeyOperationRSA(privKey, encryptData);
                decryptData = RSACardP1Decoder.delPKCS1Padding(dataOutput,privKey.modulusByteLength(),false);
            }
            return decryptData;
        } catch (CryptoException e) {
            RSACardLoggings.warninDecryptFailed(privKey,encryptData,e);
            throw e;
        } catch (Exception e) {
            RSACardLoggings.warninDecryptFailed(privKey,encryptData,e);
            throw new CryptoException("RSACard  [PrivateKeyOperation]decrypt failure",e);
        }catch (Throwable e) {
            RSACardLoggings.warninDecryptFailed(privKey,encryptData,e);
            throw new CryptoException("RSACard  [PrivateKeyOperation]decrypt failure",e);
        }
    }

    /**
     * Self-tests a new pair according to keyUsage. It returns true only after a check passes, and
     * returns false without error for a usage that is neither SIGNATURE_KEY nor ENCRYPTION_KEY.
     */
    private boolean checkKeyPair(KeyPair keyPair, int keyUsage) throws CryptoException {

        boolean checkPassed =false;
        if (keyUsage == SIGNATURE_KEY) {
            // The header is joined before the 32-byte value to form hashWithAlgorithm. The bare
            // value is kept apart for the software check, which takes the hash alone plus a
            // mechanism name.
            String sha256Header = "3031300d060960864801650304020105000420";
            String sha256Value ="45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb";
            byte[] hashValue = DataHelper.decodeHexString(sha256Value);
            byte[] hashWithAlgorithm = DataHelper.decodeHexString(sha256Header + sha256Value);

            // Signing runs before the try block, so a signing failure escapes without the key-pair
            // dump logged below.
            byte[] signData = signByHash(keyPair.getPrivate(), hashWithAlgorithm);
            try {
                // Checks the signature first on the card and then in software. This confirms that
                // the card's output is a standard signature, not one only the card can read back.
                verifyByHashWithCard(keyPair, hashWithAlgorithm, signData);

                verifyByHashWithSoft(keyPair, hashValue, signData);

                checkPassed =true;
            } catch (Exception e) {
                if(LoggerManager.exceptionLogger.isErrorEnabled()){
                    StringBuilder  builder = new StringBuilder(2048);
                    builder.append("\nRSACard generateKeyPair: check keypair failure: ");
                    RSACardLoggings.buildKeyPairCheckFailed(builder, keyPair);

                    builder.append("\nhashValue: ").append(DataHelper.dump4KPartData( hashValue));
                    builder.append("\nhashWithAlgorithm: ").append(DataHelper.dump4KPartData( hashWithAlgorithm));
                    builder.append("\nsignData: ").append(DataHelper.dump4KPartData( signData));

                    LoggerManager.exceptionLogger.error(builder.toString(), e);
                }

                throw new CryptoException("RSACard generateKeyPair: check keypair failure",e);
            }
        }

        // The encryption check runs two round trips: card encrypt then decrypt, and software
        // encrypt then decrypt. encryptType records which one was running when a failure occurs.
        if (keyUsage == ENCRYPTION_KEY) {
            byte[] sourceData = DataHelper.decodeHexString("45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb" );

            byte[] encryptData = null;
            byte[] decryptData = null;
            String encryptType = null;

            try {

                encryptType = "encryptByHard";
                encryptData =encrypt(keyPair.getPublic(), sourceData);
                decryptData =decrypt(keyPair.getPrivate(), encryptData);
                checkPassed = Arrays.equals(sourceData, decryptData);

                if (!checkPassed) {
                    throw new CryptoException("RSACard generateKeyPair: check keypair failure[" + encryptType + "]");
                }

                encryptType = "encryptBySoft";
                // Software encryption with the same padding must decrypt correctly through
                // decrypt. This shows the card's public key data matches the private key held for
                // it.
                encryptData = SOFTLIB_SESSION.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),keyPair.getPublic(), sourceData);
                decryptData =decrypt(keyPair.getPrivate(), encryptData);

                checkPassed = Arrays.equals(sourceData, decryptData);
                if (!checkPassed) {
                    throw new CryptoException("RSACard generateKeyPair: check keypair failure[" + encryptType + "]");
                }
            } catch (PKIException e) {
                String warning = "RSACard generateKeyPair: check keypair failure[" + encryptType + "]";
                if(LoggerManager.exceptionLogger.isErrorEnabled()){
                    StringBuilder  builder = new StringBuilder(2048);
                    builder.append("\n").append(warning);
                    RSACardLoggings.buildKeyPairCheckFailed( builder,keyPair);

                    builder.append("\nsourceData: ").append(DataHelper.dump4KPartData( sourceData));
                    builder.append("\nencryptData: ").append(DataHelper.dump4KPartData( encryptData));

                    LoggerManager.exceptionLogger.error(builder.toString(), e);
                }

                throw new CryptoException(warning,e);
            }
        }

        // Stays false when keyUsage matched neither branch.
        return checkPassed;
    }

    /**
     * Turns a false result into an exception, so that checkKeyPair can handle both checks the same
     * way.
     */
    private boolean verifyByHashWithCard(KeyPair keyPair, byte[] hashWithAlgorithm, byte[] signData) throws CryptoException{
        boolean verifyResult =  verifyByHash(keyPair.getPublic(), hashWithAlgorithm, signData);
        if(!verifyResult) {
            throw new CryptoException("verifyByHashWithCard return False");
        }
        return verifyResult;
    }

    /**
     * Verifies with the soft library using the bare hash and the sha256WithRSAEncryption
     * mechanism, independently of the card's padding code.
     */
    private boolean verifyByHashWithSoft(KeyPair keyPair, byte[] hashValue, byte[] signData) throws CryptoException, PKIException {

        boolean verifyResult = SOFTLIB_SESSION.verifyByHash(new Mechanism(
                        "sha256WithRSAEncryption"),
                keyPair.getPublic(), hashValue,signData);
        if(!verifyResult){
            throw new CryptoException("verifyByHashWithSoft return False");
        }
        return verifyResult;
    }

    /**
     * Creates an exportable pair on the card. The key bytes are written into caller-sized buffers
     * and then wrapped as external keys.
     */
    private  KeyPair  generateExternalKeyPair(int modulusBitsLength) throws CryptoException{
        // 提前参数检查
        if(modulusBitsLength!=1024 && modulusBitsLength!=2048 && modulusBitsLength!=4096) {
            throw new CryptoException("RSACard cryptoAPI.generateKeyPairRSA rejected with invalid bitLength="+modulusBitsLength);
        }

        byte[] pubKeyData = new byte[RSA_PUB_KEY_DATA_LENGTH];
        byte[] priKeyData = new byte[RSA_PRI_KEY_DATA_LENGTH];

        try{
            // The bridge fills both arrays in place. A nonzero return is thrown inside the try
            // block, so the catch below logs it and wraps it. For example, a return of 10 reads
            // returnValue=0x0000000a.
            int returnValue = cryptoAPI.generateKeyPairRSA(modulusBitsLength, pubKeyData, priKeyData);
            if( 0 != returnValue){
                throw new CryptoException(String.format("cryptoAPI.generateKeyPairRSA returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSA failure", e);
            throw new CryptoException("RSACard cryptoAPI.generateKeyPairRSA failure", e);
        }catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSA failure", e);
            throw new CryptoException("RSACard cryptoAPI.generateKeyPairRSA failure", e);
        }

        PublicKey publicKey = RSACardPublicKey.buildExternalSoftKey(pubKeyData);
        // The private key carries the raw card-format key bytes. Later operations pass these bytes
        // back to externalPrivateKeyOperationRSA.
        PrivateKey privateKey = new RSACardExternalPrivateKey(priKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Exports only the public half of a key already held at keyIndex. The private key object holds
     * the index, usage and public data, never private key bytes.
     */
    private  KeyPair  generateInternalKeyPair(int keyIndex,int keyUsage) throws CryptoException{
        ensureKeyIndexValid(keyIndex);
        if(keyUsage!=SIGNATURE_KEY) {
            throw new CryptoException("RSACard generateInternalKeyPair rejected with keyUsage="+keyUsage);
        }
        byte[] pubKeyData = new byte[RSA_PUB_KEY_DATA_LENGTH];

        try {
            // Fills pubKeyData in place, and a nonzero return is handled as in
            // generateExternalKeyPair.
            int returnValue = cryptoAPI.exportPublicKeyRSA(keyIndex,keyUsage,pubKeyData);
            if (0 != returnValue) {
                throw new CryptoException(String.format("cryptoAPI.exportPublicKeyRSA returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSAEx failure", e);
            throw new CryptoException("RSACard cryptoAPI.exportPublicKeyRSA failure",e);
        }catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSAEx failure", e);
            throw new CryptoException("RSACard cryptoAPI.exportPublicKeyRSA failure", e);
        }

        PublicKey publicKey = RSACardPublicKey.buildInternalHardKey(keyIndex,keyUsage,pubKeyData);
        PrivateKey privateKey = new RSACardInternalPrivateKey(keyIndex,keyUsage,pubKeyData);
        return new KeyPair(publicKey, privateKey);
    }


    /**
     * Runs the raw private-key RSA operation on one block that must match the modulus length
     * exactly. Any padding is added or removed by the caller.
     */
    private byte[] cardPrivateKeyOperationRSA(RSACardKey rsaKey, byte[] dataInput) throws CryptoException {

        if (rsaKey == null) {
            throw new CryptoParameterException("RSACard cardPrivateKeyOperationRSA rejected: rsaKey = null");
        }

        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("RSACard cardPrivateKeyOperationRSA rejected: encryptData = null ");
        }

        // For a 2048-bit key this is 256, so a 255-byte input is rejected before the card is
        // called.
        int moduleLength = rsaKey.modulusByteLength();
        if (dataInput.length != moduleLength) {
            throw new CryptoParameterException("RSACard cardPrivateKeyOperationRSA rejected:  dataInputLength= " + dataInput.length + ",moduleLength=" + moduleLength);
        }

        // The single-element array is an out-parameter that the bridge sets to the number of bytes
        // written. The output buffer is sized to the input, which is one modulus long.
        int[] dataOutputSize = new int[]{0};
        byte[] dataOutput = new byte[dataInput.length];

        try {
            // Internal keys are addressed by index on the card, and external keys are sent as
            // their stored key bytes.
            if (rsaKey.isInternalKey()) {
                int keyIndex = ensureKeyIndexValid(rsaKey.getKeyIndex());
                int returnValue = cryptoAPI.internalPrivateKeyOperationRSA(keyIndex, dataInput, dataOutput, dataOutputSize);
                if( 0 != returnValue){
                    throw new CryptoException(String.format("cryptoAPI.internalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                byte[] priKeyData = rsaKey.keyData();
                int returnValue = cryptoAPI.externalPrivateKeyOperationRSA( priKeyData, dataInput, dataOutput, dataOutputSize);
                if( 0 != returnValue){
                    throw new CryptoException(String.format("cryptoAPI.externalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            String message = RSACardLoggings.buildPrivateKeyOperationRSAFailedMessage(rsaKey,dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        }catch (Throwable e) {
            String message = RSACardLoggings.buildPrivateKeyOperationRSAFailedMessage(rsaKey,dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        }
        // The card must report a full-modulus result. For a 2048-bit key, a reported size of 255
        // against a 256-byte buffer fails here instead of returning a partly filled array.
        if (dataOutputSize[0] != dataOutput.length) {
            throw new CryptoException("RSACard cardPrivateKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }
        return dataOutput;
    }


    /**
     * Public-key counterpart of cardPrivateKeyOperationRSA, with the same length rules,
     * out-parameter handling and error wrapping. It is used by verifyByHash and encrypt.
     */
    private byte[] cardPublicKeyOperationRSA(RSACardKey rsaKey, byte[] dataInput) throws CryptoException{

        if(rsaKey==null) {
            throw new CryptoParameterException("RSACard cardPublicKeyOperationRSA rejected: rsaKey = null");
        }

        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("RSACard cardPublicKeyOperationRSA rejected: encryptData = null");
        }
        int moduleLength = rsaKey.modulusByteLength();
        if (dataInput.length != moduleLength) {
            throw new CryptoParameterException("RSACard cardPublicKeyOperationRSA rejected:  dataInputLength= " + dataInput.length + ",moduleLength=" + moduleLength);
        }
        byte[] dataOutput = new byte[dataInput.length];
        int[] dataOutputSize = new int[] {0};
        try {
            // Chooses between the index-based bridge call and the key-bytes call in the same way
            // as the private-key path.
            if (rsaKey.isInternalKey()) {
                int keyIndex = ensureKeyIndexValid(rsaKey.getKeyIndex());
                int returnValue = cryptoAPI.internalPublicKeyOperationRSA(keyIndex, dataInput, dataOutput,dataOutputSize);
                if( 0 != returnValue){
                    throw new CryptoException(String.format("cryptoAPI.internalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                byte[] pubKeyData = rsaKey.keyData();
                int returnValue = cryptoAPI.externalPublicKeyOperationRSA(pubKeyData,dataInput, dataOutput,dataOutputSize);
                if( 0 != returnValue){
                    throw new CryptoException(String.format("cryptoAPI.externalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            String message = RSACardLoggings.buildPublicKeyOperationRSAFailedMessage(rsaKey,dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPublicKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        }catch (Throwable e) {
            String message = RSACardLoggings.buildPublicKeyOperationRSAFailedMessage(rsaKey,dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPublicKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        }
        // Rejects a short result, so callers always receive exactly one modulus-length block.
        if(dataOutputSize[0]!=dataOutput.length) {
            throw new CryptoException("RSACard cardPublicKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }
        return dataOutput;
    }

    /**
     * Returns keyIndex unchanged and never throws. Every index-based bridge call passes through
     * it.
     */
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException{
        return keyIndex;
    }

    /**
     * Passes the bridge's own result through, and wraps any exception or error it raises.
     */
    @Override
    public boolean idleTest() throws CryptoException {
        try {
            return cryptoAPI.idleTest();
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard idleTest failure" , e);
            throw new CryptoException("RSACard idleTest failure",e);
        }catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSACard idleTest failure" , e);
            throw new CryptoException("RSACard idleTest failure",e);
        }
    }

    /**
     * Hashing and DigestInfo encoding are done by RSACardHashHelper. The card is not involved.
     */
    @Override
    public byte[] hashDigestInfo(nbcb.cfca.sadk.algorithm.common.Mechanism mechanism, byte[] sourceData) throws CryptoException{
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceData);
    }

    @Override
    public byte[] hashDigestInfo(nbcb.cfca.sadk.algorithm.common.Mechanism mechanism, InputStream sourceStream)
            throws CryptoException{
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceStream);
    }


    /**
     * Wraps an already computed hash value with the mechanism's algorithm header, so the result
     * can be passed to signByHash.
     */
    public byte[] buildDigestInfo(nbcb.cfca.sadk.algorithm.common.Mechanism mechanism, byte[] hashValue)
            throws CryptoException{
        return RSACardHashHelper.buildDigestInfo(mechanism, hashValue);
    }
}
