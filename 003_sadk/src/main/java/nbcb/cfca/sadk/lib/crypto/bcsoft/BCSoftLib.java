/*
 * Fills BaseLib's protected per-algorithm hooks with software code. SM2 goes to SM2Crypto,
 * BCSoftSM2 and HashUtil, and RSA to one PKCS#1 v1.5 block through BouncyCastle's
 * RSABlindedEngine. ECDSA goes to ECDSASigner with a DER (r, s) signature, and SM4, RC4, DESede
 * and AES go to SymmetricHelper. RSA and EC key pairs come from SADKProvider with a fresh
 * SecureRandom. ECC encryption, key export and key import throw, and device information is null.
 * The class declares no instance fields, and JCrypto hands out the shared INSTANCE for JSOFT_LIB.
 */
package nbcb.cfca.sadk.lib.crypto.bcsoft;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2Crypto;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.algorithm.sm2.SM3Digest;
import nbcb.cfca.sadk.algorithm.util.SymmetricHelper;
import nbcb.cfca.sadk.envelope.SessionEncryptMode;
import nbcb.cfca.sadk.jcajce.provider.SADKProvider;
import nbcb.cfca.sadk.lib.crypto.BaseLib;
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.crypto.AsymmetricBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.RSABlindedEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.generators.SM2KeyPairGenerator;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.signers.ECDSASigner;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * 纯Java软件密码库会话(JSOFT_LIB): SM2/SM3/SM4由项目自己的实现计算, 其余由BouncyCastle计算。
 */
public class BCSoftLib extends BaseLib {

    private static final String DEVICE_NAME = "JSOFT_LIB";

    /**
     * Used when the mechanism names no curve, so ECC key generation falls back to P-256.
     */
    private static final String DEFAULT_ECC_CURVE = "P-256";

    /**
     * Chunk size for SM2HashFile: 65536 bytes per read.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Shared instance that JCrypto stores for JSOFT_LIB; the public constructor still allows
     * separate objects.
     */
    private static final BCSoftLib INSTANCE = new BCSoftLib();

    public static BCSoftLib INSTANCE() {
        return INSTANCE;
    }

    public BCSoftLib() {
    }

    @Override
    protected KeyPair SM2GenerateKeyPair() throws PKIException {
        return SM2KeyPairGenerator.SM2GenerateKeyPair();
    }

    @Override
    protected KeyPair RSAGenerateKeyPair(int bitLength) throws PKIException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SADKProvider.INSTANCE());
            generator.initialize(bitLength, new SecureRandom());
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new PKIException("RSAGenerateKeyPair failure with bitLength=" + bitLength, e);
        }
    }

    @Override
    protected KeyPair ECCGenerateKeyPair(Mechanism mechanism) throws PKIException {
        // A null curve name falls back to DEFAULT_ECC_CURVE. An unknown name fails inside the try
        // and is reported with that name.
        String curveName = mechanism.getCurveName() == null ? DEFAULT_ECC_CURVE : mechanism.getCurveName();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", SADKProvider.INSTANCE());
            generator.initialize(new ECGenParameterSpec(curveName), new SecureRandom());
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new PKIException("ECCGenerateKeyPair failure with curveName=" + curveName, e);
        }
    }

    @Override
    protected byte[] SM2EncryptMessage(SM2PublicKey sm2PubKey, byte[] sourceData) throws PKIException {
        try {
            SM2Crypto engine = new SM2Crypto();
            engine.initEncrypt(sm2PubKey.getQ());
            return engine.encrypt(sourceData);
        } catch (Exception e) {
            throw new PKIException("SM2EncryptMessage failure", e);
        }
    }

    @Override
    protected byte[] SM2DecryptMessage(SM2PrivateKey sm2priKey, byte[] encryptData) throws PKIException {
        try {
            SM2Crypto engine = new SM2Crypto();
            engine.initDecrypt(sm2priKey.dBigInteger());
            return engine.decrypt(encryptData);
        } catch (Exception e) {
            throw new PKIException("SM2DecryptMessage failure", e);
        }
    }

    @Override
    protected byte[] SM2SignHash(SM2PrivateKey sm2priKey, byte[] hash) throws PKIException {
        return BCSoftSM2.sign(hash, sm2priKey.dBigInteger(), true);
    }

    @Override
    protected boolean SM2VerifyHash(SM2PublicKey sm2PubKey, byte[] hash, byte[] signData) throws PKIException {
        return BCSoftSM2.verify(hash, signData, sm2PubKey.getQ());
    }

    @Override
    protected byte[] SM2HashMessage(SM2PublicKey sm2PubKey, byte[] sourceData, boolean useZValue)
            throws PKIException {
        return HashUtil.SM3HashData(sourceData, sm2PubKey, this, useZValue);
    }

    @Override
    protected byte[] SM2HashFile(SM2PublicKey sm2PubKey, InputStream sourceStream, boolean useZValue)
            throws PKIException {
        if (useZValue) {
            return HashUtil.SM3HashFileWithZValue(sourceStream, sm2PubKey, this);
        }
        return HashUtil.SM3HashFileWithoutZValue(sourceStream, this);
    }

    /**
     * 一次读流, 算出SM3(Z||M)写入hashWithZ; compatibleWithoutZ时同时算出SM3(M)写入hashWithoutZ。
     */
    @Override
    protected void SM2HashFile(SM2PublicKey sm2PubKey, boolean compatibleWithoutZ, InputStream sourceStream,
            byte[] hashWithZ, byte[] hashWithoutZ) throws PKIException {
        // Both digests are fed the same chunks, so one pass over the stream yields both values.
        // digestWithoutZ stays null when the compatible hash is not wanted.
        SM3Digest digestWithZ = new SM3Digest();
        SM3Digest digestWithoutZ = compatibleWithoutZ ? new SM3Digest() : null;
        byte[] zValue = sm2PubKey.getDefaultZ();
        // Z must enter the digest before any message byte; feeding it after the loop would hash M
        // followed by Z instead.
        digestWithZ.update(zValue, 0, zValue.length);
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        try {
            // The stream is read to its end but not closed here, so closing stays with the caller.
            while ((length = sourceStream.read(buffer)) != -1) {
                digestWithZ.update(buffer, 0, length);
                if (digestWithoutZ != null) {
                    digestWithoutZ.update(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            throw new PKIException("SM2HashFile failure when reading sourceStream", e);
        }
        // Results are written from offset 0, so hashWithZ must already have room for a full
        // digest. So must hashWithoutZ when compatibleWithoutZ is set; otherwise hashWithoutZ is
        // never touched and may be null.
        digestWithZ.doFinal(hashWithZ, 0);
        if (digestWithoutZ != null) {
            digestWithoutZ.doFinal(hashWithoutZ, 0);
        }
    }

    @Override
    protected byte[] RSAEncryptMessage(PublicKey pubKey, byte[] sourceData) throws PKIException {
        return rsaProcess(true, rsaPublicKeyParameters(pubKey), sourceData);
    }

    @Override
    protected byte[] RSADecryptMessage(PrivateKey priKey, byte[] encryptData) throws PKIException {
        // Decryption uses the private key and removes the PKCS#1 padding. A key that is not an
        // RSAPrivateKey fails in rsaPrivateKeyParameters before any RSA work.
        return rsaProcess(false, rsaPrivateKeyParameters(priKey), encryptData);
    }

    /**
     * PKCS#1 v1.5签名: hash为DigestInfo编码, 以私钥按块类型1填充后运算。
     */
    @Override
    protected byte[] RSASignHash(PrivateKey priKey, byte[] hash) throws PKIException {
        // Shares rsaProcess with RSAEncryptMessage; only the key passed in differs.
        return rsaProcess(true, rsaPrivateKeyParameters(priKey), hash);
    }

    @Override
    protected boolean RSAVerifyHash(PublicKey pubKey, byte[] hash, byte[] signData) throws PKIException {
        RSAKeyParameters keyParams = rsaPublicKeyParameters(pubKey);
        byte[] recovered;
        try {
            // The signature is run through the public key and its padding is stripped. The
            // recovered bytes are then compared with hash, which must be in the same DigestInfo
            // form the signer used.
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
            cipher.init(false, keyParams);
            recovered = cipher.processBlock(signData, 0, signData.length);
        } catch (Exception e) {
            // a signature that does not unpad is not valid
            return false;
        }
        // Constant-time comparison. Arrays of different lengths compare unequal, so a bare digest
        // checked against a recovered DigestInfo gives false.
        return Arrays.constantTimeAreEqual(recovered, hash);
    }

    @Override
    protected byte[] RSAHashMessage(Mechanism mechanism, byte[] sourceData) throws PKIException {
        return RSAHashMessage(mechanism, sourceData, true);
    }

    @Override
    protected byte[] RSAHashMessage(Mechanism mechanism, byte[] sourceData, boolean withAlgorithm)
            throws PKIException {
        return HashUtil.RSAHashMessageByBC(sourceData, mechanism, withAlgorithm);
    }

    @Override
    protected byte[] RSAHashFile(Mechanism mechanism, InputStream sourceStream) throws PKIException {
        return RSAHashFile(mechanism, sourceStream, true);
    }

    @Override
    protected byte[] RSAHashFile(Mechanism mechanism, InputStream sourceStream, boolean withAlgorithm)
            throws PKIException {
        return HashUtil.RSAHashFileByBC(sourceStream, mechanism, withAlgorithm);
    }

    @Override
    protected byte[] SM4EncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        // All four symmetric algorithms make this same call, with the same false flag and the
        // key's encoded bytes. Since nothing else differs, the mechanism alone tells
        // SymmetricHelper which cipher and mode to use.
        return SymmetricHelper.dataEncrypt(false, mechanism, key.getEncoded(), sourceData);
    }

    @Override
    protected byte[] SM4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, mechanism, key.getEncoded(), encryptData);
    }

    @Override
    protected byte[] RC4EncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        return SymmetricHelper.dataEncrypt(false, mechanism, key.getEncoded(), sourceData);
    }

    @Override
    protected byte[] RC4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, mechanism, key.getEncoded(), encryptData);
    }

    @Override
    protected byte[] DESedeEncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        return SymmetricHelper.dataEncrypt(false, mechanism, key.getEncoded(), sourceData);
    }

    @Override
    protected byte[] DESedeDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, mechanism, key.getEncoded(), encryptData);
    }

    @Override
    protected byte[] AESEncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        return SymmetricHelper.dataEncrypt(false, mechanism, key.getEncoded(), sourceData);
    }

    @Override
    protected byte[] AESDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        return SymmetricHelper.dataDecrypt(false, mechanism, key.getEncoded(), encryptData);
    }

    /**
     * ECDSA签名值为 SEQUENCE { r INTEGER, s INTEGER } 的DER编码。
     */
    @Override
    protected byte[] ECDSASignHash(PrivateKey eccKey, byte[] hash, Mechanism mechanism) throws PKIException {
        try {
            ECDSASigner signer = new ECDSASigner();
            // A fresh SecureRandom supplies the per-signature nonce, so signing the same hash
            // twice gives different signatures.
            signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(eccKey), new SecureRandom()));
            BigInteger[] rs = signer.generateSignature(hash);
            ASN1EncodableVector v = new ASN1EncodableVector();
            // rs[0] is r and rs[1] is s; ECDSAVerifyHash reads them back in this order.
            v.add(new ASN1Integer(rs[0]));
            v.add(new ASN1Integer(rs[1]));
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("ECDSASignHash failure with mechanism=" + mechanism, e);
        }
    }

    @Override
    protected boolean ECDSAVerifyHash(PublicKey eccKey, byte[] hash, byte[] signData, Mechanism mechanism)
            throws PKIException {
        CipherParameters keyParams;
        try {
            // The key is converted before the signature is parsed, so an unusable key throws
            // PKIException even when the signature is also malformed.
            keyParams = ECUtil.generatePublicKeyParameter(eccKey);
        } catch (Exception e) {
            throw new PKIException("ECDSAVerifyHash failure with invalid key: " + eccKey.getClass(), e);
        }
        BigInteger r;
        BigInteger s;
        try {
            // Any parse failure, including a sequence with fewer than two elements, counts as an
            // invalid signature and returns false rather than throwing.
            ASN1Sequence seq = ASN1Sequence.getInstance(signData);
            r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
            s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        } catch (Exception e) {
            // not an ECDSA signature encoding
            return false;
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, keyParams);
        return signer.verifySignature(hash, r, s);
    }

    @Override
    protected byte[] ECCEncryptMessage(PublicKey pubKey, byte[] sourceData) throws PKIException {
        // Always throws: this session does no ECC encryption or decryption, in line with the ECC
        // ban that EncryptTypeDetector and StreamEncryptChecker enforce.
        throw new PKIException("ECCEncrypt failure: not support BCSoftLib!");
    }

    @Override
    protected byte[] ECCDecryptMessage(PrivateKey priKey, byte[] encryptData) throws PKIException {
        throw new PKIException("ECCDecrypt failure: not support BCSoftLib!");
    }

    public PublicKey exportEncPublicKey() throws PKIException {
        // This software session refuses both key export and key import with PKIException.
        throw new PKIException("exportEncPublicKey failure: not support BCSoftLib!");
    }

    public boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException {
        throw new PKIException("importSM2KeyPair failure: not support BCSoftLib!");
    }

    public String getDeviceName() {
        return DEVICE_NAME;
    }

    public int getDeviceType() {
        return SessionEncryptMode.JSOFTSESSION.sessionType;
    }

    public boolean useJniNativeOperation() throws PKIException {
        return false;
    }

    public DeviceInfo[] getDeviceInfos() throws PKIException {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    /**
     * Processes a single PKCS#1 v1.5 block over the whole input, so the data must fit one block. A
     * 2048-bit key takes at most 256 - 11 = 245 bytes; longer input makes processBlock throw, and
     * the error is wrapped. Encryption and signing add a fresh SecureRandom for the padding or
     * blinding; decryption passes the bare parameters.
     */
    private static byte[] rsaProcess(boolean forEncryption, RSAKeyParameters keyParams, byte[] data)
            throws PKIException {
        try {
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
            cipher.init(forEncryption, forEncryption ? new ParametersWithRandom(keyParams, new SecureRandom()) : keyParams);
            return cipher.processBlock(data, 0, data.length);
        } catch (Exception e) {
            throw new PKIException("RSA " + (forEncryption ? "encrypt/sign" : "decrypt") + " failure: " + e.getMessage(), e);
        }
    }

    /**
     * Only RSAPublicKey implementations are accepted, and the JCA key is reduced to its modulus
     * and public exponent.
     */
    private static RSAKeyParameters rsaPublicKeyParameters(PublicKey pubKey) throws PKIException {
        if (!(pubKey instanceof RSAPublicKey)) {
            throw new PKIException("RSA failure: required RSAPublicKey, key=" + pubKey.getClass().getName());
        }
        RSAPublicKey key = (RSAPublicKey) pubKey;
        return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
    }

    // CRT parameters only when both primes are present
    private static RSAKeyParameters rsaPrivateKeyParameters(PrivateKey priKey) throws PKIException {
        if (!(priKey instanceof RSAPrivateKey)) {
            throw new PKIException("RSA failure: required RSAPrivateKey, key=" + priKey.getClass().getName());
        }
        if (priKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) priKey;
            // A CRT key with a missing or zero prime skips the CRT path and falls through to the
            // plain modulus and private exponent below.
            if (k.getPrimeP() != null && k.getPrimeQ() != null && k.getPrimeP().signum() != 0
                    && k.getPrimeQ().signum() != 0) {
                return new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                        k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
                        k.getCrtCoefficient());
            }
        }
        RSAPrivateKey key = (RSAPrivateKey) priKey;
        // A key that refuses getPrivateExponent, as RSACardInternalPrivateKey does, ends here with
        // its UnsupportedOperationException, which this method does not catch.
        return new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent());
    }
}
