/*
 * Serves one process-wide software session: SM2, RSA and digest work goes to the JNI-named
 * classes, ECDSA and ECC key generation go to BCSoftLib, and symmetric ciphers go to
 * SymmetricHelper. SM2 calls translate between the session's formats and JNISM2's fixed-size
 * buffers. Ciphertext moves between ASN.1 and raw C1C2C3 through ASN1SM2Cipher, and signatures
 * move between r||s or DER and separate 32-byte r and s. RSA calls apply PKCS#1 v1.5 padding in
 * Java and hand JNIRSA the padded block with a DER-encoded key. A false from a JNI class becomes a
 * PKIException, except in the verify methods, which return it as false.
 */
package nbcb.cfca.sadk.lib.crypto.jni;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.algorithm.util.SymmetricHelper;
import nbcb.cfca.sadk.envelope.SessionEncryptMode;
import nbcb.cfca.sadk.lib.crypto.BaseLib;
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.dummy.PKCS1V15Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * 本地密码库软件会话(JNISOFT_LIB): 摘要由JNIDigest, RSA由JNIRSA, SM2由JNISM2, 对称算法由JNISymAlg计算;
 * 本地库没有的ECC(ECDSA)与AES交给JSOFT_LIB的实现。SM2签名值为 r||s(64字节), SM2密文为ASN.1格式(C1C3C2)。
 */
public final class JNISoftLib extends BaseLib {

	private static final String DEVICE_NAME = "JNISOFT_LIB";

	/**
	 * Read chunk size for the two-digest stream hashing; it bounds memory use, not the hash
	 * result.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	// ASN1SM2Cipher formats: the session's ciphertext and the native library's raw C1C2C3
	private static final int ASN1_FORMAT = 1;
	private static final int RAW_C1C2C3_FORMAT = 16;

	/**
	 * Built eagerly when the class loads, so the constructor's OpenSSL setup runs once, before any
	 * caller can use the session.
	 */
	private static final JNISoftLib INSTANCE = new JNISoftLib();

	public static JNISoftLib INSTANCE() {
		return INSTANCE;
	}

	private JNISoftLib() {
		JNIInit.initOpenSSL();
	}

	@Override
	protected KeyPair SM2GenerateKeyPair() throws PKIException {
		// JNISM2 requires buffers of exactly 32 bytes for d, x and y and fills them with the new
		// key.
		byte[] d = new byte[32];
		byte[] x = new byte[32];
		byte[] y = new byte[32];
		if (!JNISM2.generateKeypair(d, x, y)) {
			throw new PKIException("SM2GenerateKeyPair failure: JNISM2 generateKeypair failed");
		}
		// The private key keeps x and y as well as d.
		return new KeyPair(new SM2PublicKey(x, y), new SM2PrivateKey(d, x, y));
	}

	@Override
	protected KeyPair RSAGenerateKeyPair(int bitLength) throws PKIException {
		try {
			return JNIRSA.RSAGenerateKeyPair(bitLength);
		} catch (PKIException e) {
			// PKIException passes through unwrapped; anything else is wrapped with the requested
			// bit length in the message.
			throw e;
		} catch (Exception e) {
			throw new PKIException("RSAGenerateKeyPair failure with bitLength=" + bitLength, e);
		}
	}

	@Override
	protected KeyPair ECCGenerateKeyPair(Mechanism mechanism) throws PKIException {
		return BCSoftLib.INSTANCE().generateKeyPair(mechanism, 0);
	}

	@Override
	protected byte[] SM2EncryptMessage(SM2PublicKey sm2PubKey, byte[] sourceData) throws PKIException {
		// The raw ciphertext is the plaintext plus 96 bytes (64 for C1 without 0x04, 32 for C3),
		// so a 10-byte message needs a 106-byte buffer and JNISM2 refuses any other size. Empty
		// data makes JNISM2 return false, which throws here.
		byte[] encryptData = new byte[sourceData.length + 96];
		if (!JNISM2.encrypt(sourceData, sm2PubKey.getPubXByBytes(), sm2PubKey.getPubYByBytes(), encryptData)) {
			throw new PKIException("SM2EncryptMessage failure: JNISM2 encrypt failed");
		}
		// Converts the raw C1C2C3 bytes into the session's ASN.1 form.
		return new ASN1SM2Cipher(encryptData, RAW_C1C2C3_FORMAT).getEncryptedBytes(ASN1_FORMAT);
	}

	@Override
	protected byte[] SM2DecryptMessage(SM2PrivateKey sm2priKey, byte[] encryptData) throws PKIException {
		byte[] rawData;
		try {
			// Turns the ASN.1 ciphertext back into raw C1C2C3 so JNISM2 can read C1, C2 and C3 at
			// fixed offsets; a parse failure arrives as SecurityException and is rewrapped.
			rawData = new ASN1SM2Cipher(encryptData, ASN1_FORMAT).getEncryptedBytes(RAW_C1C2C3_FORMAT);
		} catch (SecurityException e) {
			throw new PKIException("SM2DecryptMessage failure: invalid encryptData", e);
		}
		// The plaintext length is the raw length less 96, the exact size JNISM2.decrypt demands;
		// for example, 106 raw bytes give 10.
		byte[] decryptData = new byte[rawData.length - 96];
		// false covers a bad key, a C1 not on the curve and a C3 mismatch alike.
		if (!JNISM2.decrypt(rawData, sm2priKey.getDByBytes(), decryptData)) {
			throw new PKIException("SM2DecryptMessage failure: JNISM2 decrypt failed");
		}
		return decryptData;
	}

	@Override
	protected byte[] SM2SignHash(SM2PrivateKey sm2priKey, byte[] hash) throws PKIException {
		byte[] r = new byte[32];
		byte[] s = new byte[32];
		// hash must be 32 bytes; otherwise JNISM2 returns false and this throws.
		if (!JNISM2.sign(hash, sm2priKey.getDByBytes(), r, s)) {
			throw new PKIException("SM2SignHash failure: JNISM2 sign failed");
		}
		// Returns the raw 64-byte r||s form, which SM2VerifyHash also accepts.
		byte[] signValue = new byte[64];
		System.arraycopy(r, 0, signValue, 0, 32);
		System.arraycopy(s, 0, signValue, 32, 32);
		return signValue;
	}

	/**
	 * signData: r||s(64字节)或SM2Signature的DER编码; 不合法的签名值验证为false。
	 */
	@Override
	protected boolean SM2VerifyHash(SM2PublicKey sm2PubKey, byte[] hash, byte[] signData) throws PKIException {
		byte[] r;
		byte[] s;
		try {
			// ASN1SM2Signature takes either raw r||s or DER, and r and s are then brought to 32
			// bytes each. Any runtime failure in either step means an invalid signature.
			ASN1SM2Signature signature = new ASN1SM2Signature(signData);
			r = BigIntegers.asUnsignedByteArray(32, signature.getR().getPositiveValue());
			s = BigIntegers.asUnsignedByteArray(32, signature.getS().getPositiveValue());
		} catch (RuntimeException e) {
			return false;
		}
		// JNISM2 also returns false for an invalid public point.
		return JNISM2.verify(r, s, sm2PubKey.getPubXByBytes(), sm2PubKey.getPubYByBytes(), hash);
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
		// Each digest reference stays non-null until its doFinal completes, so the finally block
		// releases only digests left unfinished by an error.
		Digest digestWithZ = null;
		Digest digestWithoutZ = null;
		try {
			digestWithZ = new JNIDigest(JNIDigest.NID_ChinaSM3);
			digestWithoutZ = compatibleWithoutZ ? new JNIDigest(JNIDigest.NID_ChinaSM3) : null;
			// Z enters only the with-Z digest, before any message byte, giving SM3(Z||M); the
			// second digest sees M alone.
			byte[] zValue = sm2PubKey.getDefaultZ();
			digestWithZ.update(zValue, 0, zValue.length);
			byte[] buffer = new byte[BUFFER_SIZE];
			int length;
			// Each chunk goes into both digests; read returning -1 ends the loop.
			while ((length = sourceStream.read(buffer)) != -1) {
				digestWithZ.update(buffer, 0, length);
				if (digestWithoutZ != null) {
					digestWithoutZ.update(buffer, 0, length);
				}
			}
			// hashWithZ must hold the SM3 result from offset 0; hashWithoutZ is written only when
			// compatibleWithoutZ is true.
			digestWithZ.doFinal(hashWithZ, 0);
			digestWithZ = null;
			if (digestWithoutZ != null) {
				digestWithoutZ.doFinal(hashWithoutZ, 0);
				digestWithoutZ = null;
			}
		} catch (IOException e) {
			throw new PKIException("SM2HashFile failure when reading sourceStream", e);
		} catch (RuntimeException e) {
			// Runtime failures from the digests are rewrapped as PKIException with their message.
			throw new PKIException("SM2HashFile failure with exception: " + e.getMessage(), e);
		} finally {
			// a digest that did not reach doFinal is released here
			JNIDigest.destroy(digestWithZ);
			JNIDigest.destroy(digestWithoutZ);
		}
	}

	/**
	 * PKCS#1 v1.5加密(块类型2), 以公钥运算。
	 */
	@Override
	protected byte[] RSAEncryptMessage(PublicKey pubKey, byte[] sourceData) throws PKIException {
		RSAPublicKey key = rsaPublicKey(pubKey);
		// moduleLength is the modulus size in bytes; a 2048-bit modulus gives 256, and both the
		// padded block and the result have that size.
		int moduleLength = moduleLength(key.getModulus());
		byte[] encryptData = new byte[moduleLength];
		try {
			// Padding is applied here, so JNIRSA receives a block exactly moduleLength bytes long.
			byte[] block = PKCS1V15Encoding.encodeForPublicKeyEncrypt(sourceData, moduleLength);
			if (!JNIRSA.dowithPublicKey(block, publicKeyBytes(key), encryptData)) {
				throw new PKIException("RSAEncryptMessage failure: JNIRSA dowithPublicKey failed");
			}
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("RSAEncryptMessage failure: " + e.getMessage(), e);
		}
		return encryptData;
	}

	@Override
	protected byte[] RSADecryptMessage(PrivateKey priKey, byte[] encryptData) throws PKIException {
		RSAPrivateKey key = rsaPrivateKey(priKey);
		int moduleLength = moduleLength(key.getModulus());
		byte[] block = new byte[moduleLength];
		try {
			// Both the encoded key and the key object go to JNIRSA; the encoded form is null for a
			// key without CRT values.
			if (!JNIRSA.dowithPrivateKey(encryptData, privateKeyBytes(key), block, key)) {
				throw new PKIException("RSADecryptMessage failure: JNIRSA dowithPrivateKey failed");
			}
			// Strips the type-2 padding from the recovered block and returns the message.
			return PKCS1V15Encoding.decodeForPrivateKeyDecrypt(block, moduleLength);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("RSADecryptMessage failure: " + e.getMessage(), e);
		}
	}

	/**
	 * PKCS#1 v1.5签名: hash为DigestInfo编码, 按块类型1填充后以私钥运算。
	 */
	@Override
	protected byte[] RSASignHash(PrivateKey priKey, byte[] hash) throws PKIException {
		RSAPrivateKey key = rsaPrivateKey(priKey);
		int moduleLength = moduleLength(key.getModulus());
		byte[] signData = new byte[moduleLength];
		try {
			byte[] block = PKCS1V15Encoding.encodeForPrivatekeySign(hash, moduleLength);
			// The private-key operation on the type-1 block yields a signature of moduleLength
			// bytes.
			if (!JNIRSA.dowithPrivateKey(block, privateKeyBytes(key), signData, key)) {
				throw new PKIException("RSASignHash failure: JNIRSA dowithPrivateKey failed");
			}
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("RSASignHash failure: " + e.getMessage(), e);
		}
		return signData;
	}

	/**
	 * 签名值运算或去填充失败时验证为false。
	 */
	@Override
	protected boolean RSAVerifyHash(PublicKey pubKey, byte[] hash, byte[] signData) throws PKIException {
		RSAPublicKey key = rsaPublicKey(pubKey);
		int moduleLength = moduleLength(key.getModulus());
		byte[] block = new byte[moduleLength];
		try {
			// The public-key operation recovers the padded block from the signature; a failure
			// there means an invalid signature.
			if (!JNIRSA.dowithPublicKey(signData, publicKeyBytes(key), block)) {
				return false;
			}
			// The unpadded content must equal hash byte for byte, so hash must be encoded exactly
			// as it was for signing, DigestInfo included.
			return Arrays.equals(hash, PKCS1V15Encoding.decodeForPublicKeyVerify(block, moduleLength));
		} catch (CardException e) {
			return false;
		} catch (Exception e) {
			throw new PKIException("RSAVerifyHash failure: " + e.getMessage(), e);
		}
	}

	@Override
	protected byte[] RSAHashMessage(Mechanism mechanism, byte[] sourceData) throws PKIException {
		// The two-argument forms default withAlgorithm to true.
		return RSAHashMessage(mechanism, sourceData, true);
	}

	@Override
	protected byte[] RSAHashMessage(Mechanism mechanism, byte[] sourceData, boolean withAlgorithm)
			throws PKIException {
		return HashUtil.RSAHashMessageByJNI(sourceData, mechanism, withAlgorithm);
	}

	@Override
	protected byte[] RSAHashFile(Mechanism mechanism, InputStream sourceStream) throws PKIException {
		return RSAHashFile(mechanism, sourceStream, true);
	}

	@Override
	protected byte[] RSAHashFile(Mechanism mechanism, InputStream sourceStream, boolean withAlgorithm)
			throws PKIException {
		return HashUtil.RSAHashFileByJNI(sourceStream, mechanism, withAlgorithm);
	}

	// SymmetricHelper hands SM4/CBC, DESede and RC4 to JNISymAlg; the rest (SM4/ECB, SM4/OFB, AES) stays in Java

	@Override
	protected byte[] SM4EncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
		// The key's encoded bytes serve as the raw key material for the cipher.
		return SymmetricHelper.dataEncrypt(true, mechanism, key.getEncoded(), sourceData);
	}

	@Override
	protected byte[] SM4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
		return SymmetricHelper.dataDecrypt(true, mechanism, key.getEncoded(), encryptData);
	}

	@Override
	protected byte[] RC4EncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
		return SymmetricHelper.dataEncrypt(true, mechanism, key.getEncoded(), sourceData);
	}

	@Override
	protected byte[] RC4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
		return SymmetricHelper.dataDecrypt(true, mechanism, key.getEncoded(), encryptData);
	}

	@Override
	protected byte[] DESedeEncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
		return SymmetricHelper.dataEncrypt(true, mechanism, key.getEncoded(), sourceData);
	}

	@Override
	protected byte[] DESedeDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
		return SymmetricHelper.dataDecrypt(true, mechanism, key.getEncoded(), encryptData);
	}

	@Override
	protected byte[] AESEncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
		return SymmetricHelper.dataEncrypt(true, mechanism, key.getEncoded(), sourceData);
	}

	@Override
	protected byte[] AESDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
		return SymmetricHelper.dataDecrypt(true, mechanism, key.getEncoded(), encryptData);
	}

	@Override
	protected byte[] ECDSASignHash(PrivateKey eccKey, byte[] hash, Mechanism mechanism) throws PKIException {
		// ECDSA signing and verifying are done by BCSoftLib.
		return BCSoftLib.INSTANCE().signByHash(mechanism, eccKey, hash);
	}

	@Override
	protected boolean ECDSAVerifyHash(PublicKey eccKey, byte[] hash, byte[] signData, Mechanism mechanism)
			throws PKIException {
		return BCSoftLib.INSTANCE().verifyByHash(mechanism, eccKey, hash, signData);
	}

	@Override
	protected byte[] ECCEncryptMessage(PublicKey pubKey, byte[] sourceData) throws PKIException {
		// ECC encryption and decryption are not offered by this session and always throw.
		throw new PKIException("ECCEncrypt failure: not support JNISoftLib!");
	}

	@Override
	protected byte[] ECCDecryptMessage(PrivateKey priKey, byte[] encryptData) throws PKIException {
		throw new PKIException("ECCDecrypt failure: not support JNISoftLib!");
	}

	public PublicKey exportEncPublicKey() throws PKIException {
		throw new PKIException("exportEncPublicKey failure: not support JNISoftLib!");
	}

	public boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException {
		throw new PKIException("importSM2KeyPair failure: not support JNISoftLib!");
	}

	public String getDeviceName() {
		return DEVICE_NAME;
	}

	public int getDeviceType() {
		return SessionEncryptMode.JSOFTSESSION.sessionType;
	}

	public boolean useJniNativeOperation() throws PKIException {
		return true;
	}

	public DeviceInfo[] getDeviceInfos() throws PKIException {
		// A software session has no device list, so callers get null rather than an empty array.
		return null;
	}

	private static int moduleLength(BigInteger modulus) {
		// Rounds bits up to whole bytes: 1023 bits give 128, 1024 give 128 and 1025 give 129.
		return (modulus.bitLength() + 7) / 8;
	}

	private static RSAPublicKey rsaPublicKey(PublicKey pubKey) throws PKIException {
		// Non-RSA keys are rejected before any padding or JNI work.
		if (!(pubKey instanceof RSAPublicKey)) {
			throw new PKIException("RSA failure: required RSAPublicKey, key=" + pubKey.getClass().getName());
		}
		return (RSAPublicKey) pubKey;
	}

	private static RSAPrivateKey rsaPrivateKey(PrivateKey priKey) throws PKIException {
		if (!(priKey instanceof RSAPrivateKey)) {
			throw new PKIException("RSA failure: required RSAPrivateKey, key=" + priKey.getClass().getName());
		}
		return (RSAPrivateKey) priKey;
	}

	// PKCS#1 RSAPublicKey, as the native library reads it
	private static byte[] publicKeyBytes(RSAPublicKey key) throws IOException {
		return new nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(), key.getPublicExponent())
				.getEncoded();
	}

	// PKCS#1 RSAPrivateKey, as the native library reads it; a key without CRT values is worked by
	// JNIRSA in Java and needs none
	private static byte[] privateKeyBytes(RSAPrivateKey key) throws IOException {
		if (!(key instanceof RSAPrivateCrtKey)) {
			return null;
		}
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
		return new nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey(k.getModulus(), k.getPublicExponent(),
				k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
				k.getCrtCoefficient()).getEncoded();
	}
}
