/*
 * Performs RSA key generation, hash signing, verification, encryption and decryption in software
 * through JNI calls, behind the IExtendRSA interface. Each operation first turns the caller's key
 * into a dummy key wrapper through convertPrivateKey or convertPublicKey. It then checks the data
 * length against the modulus byte length and adds PKCS#1 padding in Java through RSACardP1Decoder.
 * The raw RSA operation runs natively into a buffer of modulus length, and a false native result
 * becomes a CryptoException; the padding is then removed. The instance holds only constant fields,
 * and the digest methods delegate to RSACardHashHelper.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.IExtendRSA;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.lib.crypto.jni.JNIRSA;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.OpenBCRSAPrivateCrtKey;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * RSA Dummy模拟实现
 *
 *
 */
public final class RSACardDummy implements IExtendRSA {

	/**
	 * Holder class: INSTANCE is created when Dummy is first initialized, giving one shared object
	 * with no mutable state.
	 */
	public static class Dummy {
		public static final RSACardDummy INSTANCE = new RSACardDummy();
	}
	
	// 用于验证
	private final int minHashLength = 16;
	/**
	 * 0x30 is the DER SEQUENCE tag, and a DigestInfo encoding starts with it; both hash paths
	 * reject input that does not.
	 */
	private final int sequenceAsn1Ttag=0x30;
	// 最小填充长度
	private final int minPaddingLength = 11;

	/**
	 * Only exportable keys are supported, since the pair is generated in memory and returned to
	 * the caller. The native private key is cast to RSAPrivateCrtKey; a failed cast, like any
	 * other Throwable here, is logged and rethrown as CryptoException.
	 */
	public KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CryptoException {
		if (!isExport) {
			throw new CryptoException("RSACardDummy do not support isExport=false");
		}
		try {
			KeyPair keypair =  JNIRSA.RSAGenerateKeyPair(bitLength);
			KeyPair output = new KeyPair(new RSACardDummyPublicKey((RSAPublicKey)keypair.getPublic()),
					new RSACardDummyPrivateKey((RSAPrivateCrtKey) keypair.getPrivate()));
			return output;
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy generateKeyPair failure", e);
			throw new CryptoException("RSACardDummy generateKeyPair failure", e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("RSACardDummy generateKeyPair failure", e);
			throw new CryptoException("RSACardDummy generateKeyPair failure", e);
		}
	}

	public byte[] signByHash(PrivateKey privateKey, byte[] digestInfoBytes) throws CryptoException {
		// The key is converted before the data checks, so a missing or non-RSA key is reported
		// first.
		RSACardDummyPrivateKey dummyPrivateKey = convertPrivateKey(privateKey);
		int moduleLength = dummyPrivateKey.moduleBytesLength;
		if (null == digestInfoBytes || digestInfoBytes.length == 0) {
			throw new CryptoParameterException("RSACardDummy signByHash missing hashValue");
		}
		if(digestInfoBytes.length < minHashLength || digestInfoBytes[0]!=sequenceAsn1Ttag){
			throw new CryptoParameterException("RSACardDummy signByHash invalid hashValue: " + DataHelper.dump4KPartData(digestInfoBytes));
		}
		// PKCS#1 v1.5 padding takes at least 11 bytes, so a 2048-bit key (256 bytes) accepts at
		// most 245 bytes of DigestInfo.
		int limitLength = moduleLength - minPaddingLength;
		if (digestInfoBytes.length > limitLength) {
			throw new CryptoParameterException("RSACardDummy signByHash invalid hashLength: " + digestInfoBytes.length + ",limitLength=" + limitLength);
		}
		byte[] pkcs1Encoding;
		try {
			 // The padding flag is true on the sign and verify paths and false on the encrypt and
			 // decrypt paths, so the padding added and the padding removed use matching modes.
			 pkcs1Encoding = RSACardP1Decoder.addPKCS1Padding(digestInfoBytes, moduleLength, true);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy signByHash PKCS1Padding encode failure, digestInfoBytes={},moduleLength={}", DataHelper.dump4KPartData(digestInfoBytes), moduleLength, e);
			throw new CryptoException("RSACardDummy signByHash PKCS1Padding encode failure", e);
		}
		
		// The native call writes its result into this buffer, so it must be exactly the modulus
		// byte length; the signature returned always has that length.
		byte[] signData = new byte[dummyPrivateKey.moduleBytesLength];
		final boolean operationResult;
		try {
			//操作非对称算法，参数1：输入数据，参数2：私钥编码数据，参数3：输出的数组
			operationResult = JNIRSA.dowithPrivateKey(pkcs1Encoding, dummyPrivateKey.jniEncodedBytes, signData, dummyPrivateKey.getPrivateKeyRef());
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy signByHash failure, pkcs1Encoding={},dummyPrivateKey={}", DataHelper.dump4KPartData(pkcs1Encoding), dummyPrivateKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy signByHash failure", e);
		}
		// The native call reports failure by returning false rather than throwing, so the result
		// is checked separately.
		if (!operationResult) {
			LoggerManager.exceptionLogger.error("RSACardDummy signByHash failure,operationResult={}, pkcs1Encoding={},dummyPrivateKey={}", operationResult, DataHelper.dump4KPartData(pkcs1Encoding),
					dummyPrivateKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy signByHash failure: operationResult=" + operationResult);
		}
		return signData;
	}

	/**
	 * Returns false only when the recovered DigestInfo differs from the given one. Bad input, a
	 * failed native call or undecodable padding throw instead.
	 */
	public boolean verifyByHash(PublicKey publicKey, byte[] digestInfoBytes, byte[] signData) throws CryptoException {
		RSACardDummyPublicKey dummyPublicKey = convertPublicKey(publicKey);
		int moduleLength = dummyPublicKey.moduleBytesLength;
		if (null == digestInfoBytes || digestInfoBytes.length == 0) {
			throw new CryptoParameterException("RSACardDummy verifyByHash missing hashValue");
		}
		if(digestInfoBytes.length < minHashLength || digestInfoBytes[0]!=sequenceAsn1Ttag){
			throw new CryptoParameterException("RSACardDummy verifyByHash invalid hashValue: " + DataHelper.dump4KPartData(digestInfoBytes));
		}
		
		int limitLength = moduleLength - minPaddingLength;
		if (digestInfoBytes.length > limitLength) {
			throw new CryptoParameterException("RSACardDummy verifyByHash invalid hashLength: "+digestInfoBytes.length+",limitLength=" + limitLength);
		}
		if (null == signData || signData.length == 0) {
			throw new CryptoParameterException("RSACardDummy verifyByHash missing signedData");
		}
		// A signature must be exactly the modulus byte length, e.g. 128 bytes for a 1024-bit key,
		// because the public-key operation works on a whole block.
		if (signData.length != moduleLength) {
			throw new CryptoParameterException("RSACardDummy verifyByHash invalid signedLength: " + signData.length + ",moduleLength=" + moduleLength);
		}
		
		byte[] decryptData = new byte[moduleLength];
		final boolean operationResult;
		try {
			// The public-key operation goes through cryptokit.jni.JNIRSA, a different class from
			// the imported JNIRSA used for key generation and private-key operations.
			operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(signData, dummyPublicKey.jniEncodedBytes, decryptData);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash failure, signData={},dummyPublicKey={}", DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy verifyByHash failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash failure,operationResult={}, pkcs1Encoding={},dummyPublicKey={}", operationResult, DataHelper.dump4KPartData(signData),
					dummyPublicKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy verifyByHash failure: operationResult=" + operationResult);
		}
		byte[] returnDecryptBytes;
		try {
			 returnDecryptBytes = RSACardP1Decoder.delPKCS1Padding(decryptData, moduleLength, true);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash PKCS1Padding decode failure, decryptData={},moduleLength={}, signData={},dummyPublicKey={}", DataHelper.dump4KPartData(decryptData),
					moduleLength, DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy verifyByHash PKCS1Padding decode failure", e);
		}
		// Arrays.equals compares both length and content, so a recovered value with extra or
		// missing bytes also fails.
		boolean verifyResult = Arrays.equals(digestInfoBytes, returnDecryptBytes);
		if (!verifyResult) {
			LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash returnFalse, digestInfoBytes={},decryptData={}, signData={},dummyPublicKey={}",
					DataHelper.dump4KPartData(digestInfoBytes), DataHelper.dump4KPartData(decryptData), DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey());
		}
		return verifyResult;
	}

	public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
		RSACardDummyPublicKey dummyPublicKey = convertPublicKey(publicKey);
		int moduleLength = dummyPublicKey.moduleBytesLength;
		if (null == sourceData || sourceData.length == 0) {
			throw new CryptoParameterException("RSACardDummy encrypt missing sourceData");
		}
		// Same 11-byte padding reserve as for signing: a 1024-bit key (128 bytes) encrypts at most
		// 117 bytes per call.
		int limitLength = moduleLength - minPaddingLength;
		if (sourceData.length > limitLength) {
			throw new CryptoParameterException("RSACardDummy encrypt invalid sourceLength: " + sourceData.length + ",limitLength=" + limitLength);
		}
		byte[] pkcs1Encoding;
		try {
			 pkcs1Encoding = RSACardP1Decoder.addPKCS1Padding(sourceData, moduleLength, false);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy encrypt PKCS1Padding encode failure, sourceData={},moduleLength={}", DataHelper.dump4KPartData(sourceData), moduleLength, e);
			throw new CryptoException("RSACardDummy encrypt PKCS1Padding encode failure", e);
		}
		// The ciphertext is always the full modulus length, whatever the plaintext length.
		byte[] encryptData = new byte[moduleLength];
		final boolean operationResult;
		try {
			operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(pkcs1Encoding, dummyPublicKey.jniEncodedBytes, encryptData);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy encrypt failure, pkcs1Encoding={},dummyPublicKey={}", DataHelper.dump4KPartData(pkcs1Encoding), dummyPublicKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy encrypt failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error("RSACardDummy encrypt failure, operationResult={},pkcs1Encoding={},dummyPublicKey={}", operationResult,
					DataHelper.dump4KPartData(pkcs1Encoding), dummyPublicKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy encrypt: operationResult=" + operationResult);
		}
		return encryptData;
	}

	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
		RSACardDummyPrivateKey dummyPrivateKey = convertPrivateKey(privateKey);
		int moduleLength = dummyPrivateKey.moduleBytesLength;
		if (null == encryptData || encryptData.length == 0) {
			throw new CryptoParameterException("RSACardDummy decrypt missing encryptData");
		}
		// Ciphertext must be a whole modulus-length block; the plaintext returned after padding
		// removal can be any shorter length.
		if (encryptData.length != moduleLength) {
			throw new CryptoParameterException("RSACardDummy decrypt invalid encryptLength: " + encryptData.length + ",moduleLength=" + moduleLength);
		}
		byte[] decryptData = new byte[moduleLength];
		final boolean operationResult;
		try {
			operationResult = JNIRSA.dowithPrivateKey(encryptData, dummyPrivateKey.jniEncodedBytes, decryptData, dummyPrivateKey.getPrivateKeyRef());
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy decrypt failure, encryptData={},dummyPrivateKey={}", DataHelper.dump4KPartData(encryptData), dummyPrivateKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy decrypt failure", e);
		}
		if (!operationResult) {
			LoggerManager.exceptionLogger.error("RSACardDummy decrypt failure, operationResult={},encryptData={},dummyPrivateKey={}", operationResult,
					DataHelper.dump4KPartData(encryptData), dummyPrivateKey.dumpPublicKey());
			throw new CryptoException("RSACardDummy decrypt failure: operationResult=" + operationResult);
		}
		byte[] returnDecryptBytes;
		try {
			returnDecryptBytes = RSACardP1Decoder.delPKCS1Padding(decryptData, moduleLength, false);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("RSACardDummy decrypt PKCS1Padding decode failure, decryptData={},moduleLength={},encryptData={},dummyPrivateKey={}",
					DataHelper.dump4KPartData(decryptData), moduleLength, DataHelper.dump4KPartData(encryptData), dummyPrivateKey.dumpPublicKey(), e);
			throw new CryptoException("RSACardDummy decrypt PKCS1Padding decode failure", e);
		}
		return returnDecryptBytes;
	}

	/**
	 * Accepts an existing dummy key as is, wraps a CRT key, or builds a CRT key from a plain
	 * RSAPrivateKey. Any other key type is rejected.
	 */
	private RSACardDummyPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {
		if (null == privateKey) {
			throw new CryptoParameterException("missing privateKey");
		}
		RSACardDummyPrivateKey outputPrivateKey = null;
		if (privateKey instanceof RSACardDummyPrivateKey) {
			outputPrivateKey = (RSACardDummyPrivateKey) privateKey;
		} else if (privateKey instanceof RSAPrivateCrtKey) {
			outputPrivateKey = new RSACardDummyPrivateKey((RSAPrivateCrtKey) privateKey);
		} else if (privateKey instanceof RSAPrivateKey) {
			RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
			// Only the modulus and private exponent are carried over; the public exponent and
			// every CRT parameter are set to zero.
			OpenBCRSAPrivateCrtKey crtKey = new OpenBCRSAPrivateCrtKey(new RSAPrivateCrtKeyParameters(rsaKey.getModulus(),
					BigInteger.ZERO, rsaKey.getPrivateExponent(), BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO,
					BigInteger.ZERO, BigInteger.ZERO));
			outputPrivateKey = new RSACardDummyPrivateKey(crtKey);
		} else {
			throw new CryptoParameterException("invalid privateKey(required RSAPrivateKey)");
		}
		return outputPrivateKey;
	}

	/**
	 * An existing dummy public key is reused; any other RSAPublicKey is wrapped, and other key
	 * types are rejected.
	 */
	private RSACardDummyPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
		if (null == publicKey) {
			throw new CryptoParameterException("missing publicKey");
		}
		RSACardDummyPublicKey outputPublicKey = null;
		if (publicKey instanceof RSACardDummyPublicKey) {
			outputPublicKey = (RSACardDummyPublicKey) publicKey;
		} else if (publicKey instanceof RSAPublicKey) {
			outputPublicKey = new RSACardDummyPublicKey((RSAPublicKey) publicKey);
		} else {
			throw new CryptoParameterException("invalid publicKey(required RSAPublicKey)");
		}
		return outputPublicKey;
	}

	@Override
	public boolean idleTest() throws CryptoException {
		// Performs no check and always reports success.
		return true;
	}

	@Override
	public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
		// Accepts any index and returns it unchanged.
		return keyIndex;
	}

	// ------------------------- 签名验签中的数字摘要相关函数 -----------------------------------

	@Override
	public byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
		// Hashes the data with the mechanism's algorithm and returns the DigestInfo encoding that
		// signByHash and verifyByHash expect.
		return RSACardHashHelper.hashDigestInfo(mechanism, sourceData);
	}

	@Override
	public byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
		return RSACardHashHelper.hashDigestInfo(mechanism, sourceStream);
	}

	@Override
	public byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
		return RSACardHashHelper.buildDigestInfo(mechanism, hashValue);
	}
}
