/*
 * Wraps an ECC card bridge API so that callers can generate key pairs, sign and verify precomputed
 * hashes, hash data and run a liveness check through the IExtendECC interface. An exported key
 * pair is generated on the card as raw public and private key blobs and wrapped as software-usable
 * keys. An internal key pair keeps its private key on the card and is addressed by key index and
 * usage, with only the public key exported. Signing and verifying both format the hash to the
 * key's curve byte length before calling the card. The card's fixed-size raw signature is
 * converted to and from standard ASN.1. A fresh key pair is checked by signing a fixed hash and
 * verifying it both on the card and in software.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.extend.session.IExtendECC;
import nbcb.cfca.sadk.extend.session.bridge.CryptoConstant;
import nbcb.cfca.sadk.extend.session.bridge.ICryptoBridgePartECC;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * ECC密码引擎实现
 */
public final class ECCCard implements IExtendECC, ECCCardConstant, CryptoConstant {

	/**
	 * Underlying card bridge that every card operation in this class goes through; the constructor
	 * guarantees it is non-null, so later calls never check it again.
	 */
	private final ICryptoBridgePartECC cryptoAPI;

	/**
	 * @param cryptoAPI 底层API（不能为null）
	 * @throws CryptoException 底层API为null
	 */
	public ECCCard(ICryptoBridgePartECC cryptoAPI) throws CryptoException {
		// Rejecting null here means a broken bridge fails at construction rather than at the first
		// sign or verify call.
		if (cryptoAPI == null) {
			throw new CryptoException("CryptoEngine construct failed: cryptoAPI is NULL");
		}
		this.cryptoAPI = cryptoAPI;
	}

	/**
	 * Chooses the exported or the internal path by isExport and then self-checks the result. Any
	 * failure is logged and surfaces as a CryptoException: one already of that type is rethrown as
	 * is, and anything else is wrapped.
	 */
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException {
		// Only passed to the failure log; the curve's real bit length is resolved inside
		// generateExternalKeyPair.
		final int bitLength = 0;
		try {
			KeyPair rv;
			if (isExport) {
				rv = generateExternalKeyPair(curveId);
				// A sign-and-verify round trip proves the freshly generated blobs belong together
				// before the pair is handed out.
				checkKeyPairSignOperation(rv);
				checkKeyPairDecryptOperation(rv);
			} else {
				// An internal pair only exports the public key at keyIndex, and usages other than
				// signature or encryption are already rejected in there. An encryption usage is
				// refused by the switch below after that export. A signature usage gets the same
				// sign-and-verify check as an exported pair.
				rv = generateInternalKeyPair(keyIndex, keyUsage);
				// 1: 加密密钥, 2: 签名密钥
				switch (keyUsage) {
					case ENCRYPTION_KEY:
						throw new UnsupportedOperationException("ECCCard#generateKeyPair->ENCRYPTION_KEY");
					case SIGNATURE_KEY:
						checkKeyPairSignOperation(rv);
				}
			}
			return rv;
		} catch (CryptoException e) {
			ECCCardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
			throw e;
		} catch (Exception e) {
			ECCCardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
			throw new CryptoException("ECCCard generateKeyPair failure", e);
		} catch (Throwable e) {
			ECCCardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
			throw new CryptoException("ECCCard generateKeyPair failure", e);
		}
	}

	/**
	 * The helper's result is cast to ECCCardKey before the try block. The hash is then formatted
	 * and signed on the card, which returns ASN.1-encoded signature bytes.
	 */
	public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
		ECCCardKey eccKey = (ECCCardKey) ECCCardKeyHelper.buildPrivateKey(privateKey);
		try {
			// The formatted hash must equal the key's curve byte length, or
			// cardPrivateKeySignByHash rejects it with a CryptoParameterException.
			byte[] hashData = ECCCardHashHelper.formatHashData(eccKey, hashValue, true);
			byte[] signData = cardPrivateKeySignByHash(eccKey, hashData);
			return signData;
		} catch (CryptoException e) {
			ECCCardLoggings.warningSignByHashFailed(eccKey, hashValue, e);
			throw e;
		} catch (Exception e) {
			ECCCardLoggings.warningSignByHashFailed(eccKey, hashValue, e);
			throw new CryptoException("ECCCard signByHash failure", e);
		} catch (Throwable e) {
			ECCCardLoggings.warningSignByHashFailed(eccKey, hashValue, e);
			throw new CryptoException("ECCCard signByHash failure", e);
		}
	}

	public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
		PublicKey eccKey = ECCCardKeyHelper.buildPublicKey(publicKey);
		// Any public key that the helper cannot turn into an ECCCardKey is replaced by
		// ECCCardInvalidKey.INSTANCE, so the later calls always get a non-null key.
		ECCCardKey pubKey = (eccKey instanceof ECCCardKey) ? (ECCCardKey) eccKey : ECCCardInvalidKey.INSTANCE;
		int returnResult;
		try {
			byte[] hashData = ECCCardHashHelper.formatHashData(pubKey, hashValue, true);
			returnResult = cardPublicKeyVerifyByHash(pubKey, hashData, signValue);
			// A nonzero card result is logged and reported as false rather than thrown. Only
			// parameter or bridge failures become exceptions.
			if (returnResult != 0) {
				ECCCardLoggings.warningVerifyByHashFailed(pubKey, hashData, signValue, returnResult);
			}
		} catch (CryptoException e) {
			ECCCardLoggings.warningVerifyByHashFailed(pubKey, hashValue, signValue, e);
			throw e;
		} catch (Exception e) {
			ECCCardLoggings.warningVerifyByHashFailed(pubKey, hashValue, signValue, e);
			throw new CryptoException("ECCCard verifyByHash failure", e);
		} catch (Throwable e) {
			ECCCardLoggings.warningVerifyByHashFailed(pubKey, hashValue, signValue, e);
			throw new CryptoException("ECCCard verifyByHash failure", e);
		}
		return returnResult == 0;
	}

	public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params)
			throws CryptoException {
		throw new UnsupportedOperationException("ECCCard#encrypt");
	}

	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData, AlgorithmParameterSpec params)
			throws CryptoException {
		throw new UnsupportedOperationException("ECCCard#decrypt");
	}

	/**
	 * Delegates to the bridge and turns any failure into a logged CryptoException instead of a
	 * false result.
	 */
	public boolean idleTest() throws CryptoException {
		try {
			return cryptoAPI.idleTest();
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard idleTest failure", e);
			throw new CryptoException("ECCCard idleTest failure", e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("ECCCard idleTest failure", e);
			throw new CryptoException("ECCCard idleTest failure", e);
		}
	}

	/**
	 * Returns the index exactly as given. The card-facing paths use this return value as the index
	 * they pass to the bridge.
	 */
	public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
		return keyIndex;
	}

	public ICryptoBridgePartECC getCryptoAPI() {
		return cryptoAPI;
	}

	@Override
	public byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {
		return ECCCardHashHelper.hash(mechanism, sourceData);
	}

	@Override
	public byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
		return ECCCardHashHelper.hash(mechanism, sourceStream);
	}

	/**
	 * 内部将不支持生成ENCRYPTION KeyPair
	 */
	private KeyPair generateInternalKeyPair(int keyIndex, int keyUsage) throws CryptoException {
		// The return value is ignored here. The unmodified keyIndex is what is passed to
		// exportPublicKeyECC and stored in the keys.
		ensureKeyIndexValid(keyIndex);

		// Only signature and encryption usages reach the card. Any other value is refused before
		// anything is exported.
		switch (keyUsage) {
			case SIGNATURE_KEY:
			case ENCRYPTION_KEY:
				break;
			default: {
				throw new CryptoException("ECCCard cryptoAPI.exportPublicKeyECC rejected with keyUsage=" + keyUsage);
			}
		}

		// 导出公钥
		final byte[] publicKeyData = new byte[ECCCardConstant.ECC_PUB_KEY_DATA_LENGTH];
		try {
			// The card fills the ECC_PUB_KEY_DATA_LENGTH (140-byte) public key blob for the given
			// index and usage in place; 0 means success.
			int returnVaue = cryptoAPI.exportPublicKeyECC(keyIndex, keyUsage, publicKeyData);
			if (returnVaue != 0) {
				throw new CryptoException(String.format("cryptoAPI.exportPublicKeyECC returnValue=0x%08x", returnVaue));
			}
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECCEx failure", e);
			throw new CryptoException("ECCCard cryptoAPI.exportPublicKeyECC failure", e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECCEx failure", e);
			throw new CryptoException("ECCCard cryptoAPI.exportPublicKeyECC failure", e);
		}

		// 构建密钥对
		final ECCCardPublicKey publicKey;
		try {
			// Builds the public key from the exported blob and tags it with keyIndex and keyUsage,
			// so later verifies can take the internal card path.
			publicKey = ECCCardPublicKey.buildInternalKey(keyIndex, keyUsage, publicKeyData);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard buildInternalPublicKey failure: "
					+ SADKDebugger.dump(publicKeyData), e);
			throw new CryptoException("ECCCard buildInternalPublicKey failure", e);
		}
		// The private key carries only the index, the usage and the matching public key, and no
		// private key material, so signing with it goes through internalSignECC.
		final PrivateKey privateKey = new ECCCardInternalPrivateKey(keyIndex, keyUsage, publicKey);
		return new KeyPair(publicKey, privateKey);
	}

	private KeyPair generateExternalKeyPair(int curveId) throws CryptoException {
		// An unknown curve ID and a curve the card does not support are rejected separately, each
		// with its own message, before any card call.
		ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
		if (curve == null) {
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC rejected with invalid curveId=" + curveId);
		}
		if (!ECCCurveId.isCardSupport(curve)) {
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC rejected with unsupport curveId=" + curveId);
		}

		// 生成密钥对
		final byte[] publicKeyData = new byte[ECCCardConstant.ECC_PUB_KEY_DATA_LENGTH];
		final byte[] privateKeyData = new byte[ECCCardConstant.ECC_PRI_KEY_DATA_LENGTH];
		// The bridge receives both the curve ID and the bit length that the curve table derives
		// from it.
		final int bitLength = curve.getCurveBitLength();
		try {
			// The card fills a 140-byte public blob and a 74-byte private blob; a nonzero return
			// is wrapped like the export failure above.
			int returnVaue = cryptoAPI.generateKeyPairECC(curveId, bitLength, publicKeyData, privateKeyData);
			if (returnVaue != 0) {
				throw new CryptoException(String.format("cryptoAPI.generateKeyPairECC returnValue=0x%08x", returnVaue));
			}
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECC failure", e);
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC failure", e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("ECCCard cryptoAPI.generateKeyPairECC failure", e);
			throw new CryptoException("ECCCard cryptoAPI.generateKeyPairECC failure", e);
		}

		// 构建密钥对
		final PublicKey publicKey;
		try {
			publicKey = ECCCardPublicKey.buildExternalKey(publicKeyData);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("ECCCard buildExternalPublicKey failure: "
					+ SADKDebugger.dump(publicKeyData), e);
			throw new CryptoException("ECCCard buildExternalPublicKey failure", e);
		}
		// The private key is built from the raw blob the card returned, so later signs with it
		// take the externalSignECC path with that key data.
		final PrivateKey privateKey = ECCCardExternalPrivateKey.buildExternalSoftKey(privateKeyData);
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * 密钥卡ECC私钥签名
	 * 
	 * @param eccKey 私钥
	 * @param dataInput 原文
	 * @return 签名结果
	 * @throws CryptoException 密码异常抛出
	 */
	private byte[] cardPrivateKeySignByHash(ECCCardKey eccKey, byte[] dataInput) throws CryptoException {
		// Preconditions: a non-null key and a non-empty hash whose length equals the curve byte
		// length. For example, if getCurveByteLength() returns 32, a 20-byte input is rejected
		// here without reaching the card.
		if (eccKey == null) {
			throw new CryptoParameterException("ECCCard cardPrivateKeySignByHash rejected: eccKey = null");
		}
		if (dataInput == null || dataInput.length == 0) {
			throw new CryptoParameterException("ECCCard cardPrivateKeySignByHash rejected: dataInput = null ");
		}
		if (dataInput.length != eccKey.getCurveByteLength()) {
			throw new CryptoParameterException("ECCCard cardPrivateKeySignByHash rejected:  dataInputLength= "
					+ dataInput.length + ",requiredHashLength=" + eccKey.getCurveByteLength());
		}

		// 数字签名
		final byte[] dataOutput = new byte[ECCCardConstant.ECC_SIGN_LENGTH];
		try {
			int returnValue;
			// An internal key is addressed on the card by index. An external key sends its own key
			// data with ALG_ID_ECC to externalSignECC.
			if (eccKey.isInternalKey()) {
				int keyIndex = ensureKeyIndexValid(eccKey.getKeyIndex());
				returnValue = cryptoAPI.internalSignECC(keyIndex, dataInput, dataInput.length, dataOutput);
				if (returnValue != 0) {
					throw new CryptoException(String.format("cryptoAPI.internalSignECC returnValue=0x%08x", returnValue));
				}
			} else {
				returnValue = cryptoAPI.externalSignECC(ECCCardConstant.ALG_ID_ECC, eccKey.keyData(),
						dataInput, dataInput.length, dataOutput);
				if (returnValue != 0) {
					throw new CryptoException(String.format("cryptoAPI.externalSignECC returnValue=0x%08x", returnValue));
				}
			}
			// The card writes a raw ECC_SIGN_LENGTH (132-byte) signature, which is re-encoded as a
			// standard ASN.1 signature for the key's curve.
			return ECCCardSignValue.encodeToStdAsn1(eccKey.getCurveId(), dataOutput);
		} catch (Exception e) {
			// 构建错误信息
			String message = ECCCardLoggings.buildPrivateKeySignByHashFailedMessage(eccKey, dataInput);
			// 打印异常信息
			LoggerManager.exceptionLogger.error("ECCCard cardPrivateKeySignByHash failure", e);
			// The message built from the key and the input becomes the exception text, while the
			// logged stack keeps the original cause.
			throw new CryptoException(message, e);
		} catch (Throwable e) {
			// 构建错误信息
			String message = ECCCardLoggings.buildPrivateKeySignByHashFailedMessage(eccKey, dataInput);
			// 打印异常信息
			LoggerManager.exceptionLogger.error("ECCCard cardPrivateKeySignByHash failure", e);
			throw new CryptoException(message, e);
		}
	}

	/**
	 * 密钥卡ECC公钥验证签名
	 * 
	 * @param eccKey 公钥
	 * @param dataInput 原文
	 * @param signature 签名值
	 * @return 验签结果
	 * @throws CryptoException 密码异常抛出
	 */
	private int cardPublicKeyVerifyByHash(ECCCardKey eccKey, byte[] dataInput, byte[] signature)
			throws CryptoException {
		if (eccKey == null) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected: eccKey = null");
		}
		if (dataInput == null || dataInput.length == 0) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected: dataInput = null");
		}
		// The same length rule as for signing applies, and an empty or null signature is refused
		// before any decoding.
		if (dataInput.length != eccKey.getCurveByteLength()) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected:  dataInputLength= "
					+ dataInput.length + ",requiredHashLength=" + eccKey.getCurveByteLength());
		}
		if (signature == null || signature.length == 0) {
			throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected: signature = null");
		}

		// 数字验签
		try {
			// 获取ECC验签数据
			byte[] signData = ECCCardSignValue.decodeFromStdAsn1(eccKey.getCurveId(), signature);
			// The ASN.1 signature is decoded back into the card's 132-byte raw layout. The error
			// message reports the encoded input length, not the decoded one.
			if (signData.length != ECC_SIGN_LENGTH) {
				throw new CryptoParameterException("ECCCard cardPublicKeyVerifyByHash rejected:  signatureLength= "
						+ signature.length + ",requiredLength=" + ECC_SIGN_LENGTH);
			}
			// 加密卡数字验签
			int returnValue;
			// A nonzero verify result is only logged, not thrown, so a mismatching signature
			// reaches the caller as a return code rather than an exception.
			if (eccKey.isInternalKey()) {
				int keyIndex = ensureKeyIndexValid(eccKey.getKeyIndex());
				returnValue = cryptoAPI.internalVerifyECC(keyIndex, dataInput, dataInput.length, signData);
				if (returnValue != 0) {
					LoggerManager.exceptionLogger.error(String.format("cryptoAPI.internalVerifyECC returnValue=0x%08x", returnValue));
				}
			} else {
				returnValue = cryptoAPI.externalVerifyECC(ECCCardConstant.ALG_ID_ECC, eccKey.keyData(),
						dataInput, dataInput.length, signData);
				if (returnValue != 0) {
					LoggerManager.exceptionLogger.error(String.format("cryptoAPI.externalVerifyECC returnValue=0x%08x", returnValue));
				}
			}
			// Zero means the signature verified; verifyByHash maps any other value to false.
			return returnValue;
		} catch (Exception e) {
			// 构建错误信息
			String message = ECCCardLoggings.buildPublicKeyVerifyByHashFailedMessage(eccKey, dataInput, signature);
			// 打印异常信息
			LoggerManager.exceptionLogger.error("ECCCard cardPublicKeyVerifyByHash failure", e);
			throw new CryptoException(message, e);
		} catch (Throwable e) {
			// 构建错误信息
			String message = ECCCardLoggings.buildPublicKeyVerifyByHashFailedMessage(eccKey, dataInput, signature);
			// 打印异常信息
			LoggerManager.exceptionLogger.error("ECCCard cardPublicKeyVerifyByHash failure", e);
			throw new CryptoException(message, e);
		}
	}

	/**
	 * Signs a fixed test hash with the new private key and requires both the card and the software
	 * engine to accept the signature, so a pair that only one side agrees with fails.
	 */
	private boolean checkKeyPairSignOperation(KeyPair keyPair) throws CryptoException {
		boolean checkPassed = false;
		byte[] hashValue = DataHelper.decodeHexString("45f70cf58f607e6d891c93f594f1826ffb3a0dde");
		// Signing happens outside the try, so a signing failure propagates directly without the
		// detailed key pair dump below.
		byte[] signValue = signByHash(keyPair.getPrivate(), hashValue);
		try {
			verifyByHashWithCard(keyPair, hashValue, signValue);
			verifyByHashWithSoft(keyPair, hashValue, signValue);
			checkPassed = true;
			return checkPassed;
		} catch (Exception e) {
			// The dump of the key pair, the hash and the signature is built only when error
			// logging is enabled, which avoids the formatting cost otherwise.
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuilder builder = new StringBuilder(2048);
				builder.append("\nECCCard checkKeyPairSignOperation: check keypair failure: ");
				ECCCardLoggings.buildKeyPairCheckFailed(builder, keyPair);
				builder.append("\nhashValue: ").append(DataHelper.dump4KPartData(hashValue));
				builder.append("\nsignValue: ").append(DataHelper.dump4KPartData(signValue));
				LoggerManager.exceptionLogger.error(builder.toString(), e);
			}
			throw new CryptoException("ECCCard checkKeyPairSignOperation: check keypair failure", e);
		}
	}

	private void checkKeyPairDecryptOperation(KeyPair keyPair) throws CryptoException {
		// 不进行加解密校验
	}

	/**
	 * Returns true or throws, turning a false verify result into a CryptoException so the
	 * self-check catch logs the pair.
	 */
	private boolean verifyByHashWithCard(KeyPair keyPair, byte[] hashData, byte[] signData) throws CryptoException {
		boolean verifyResult = verifyByHash(keyPair.getPublic(), hashData, signData);
		if (!verifyResult) {
			throw new CryptoException("verifyByHashWithCard return False");
		}
		return verifyResult;
	}

	/**
	 * Runs the same verification through the software implementation in ECCCardDummy, which
	 * cross-checks the card's signature encoding against an independent verifier.
	 */
	private boolean verifyByHashWithSoft(KeyPair keyPair, byte[] hashData, byte[] signData) throws CryptoException {
		boolean verifyResult = ECCCardDummy.Dummy.INSTANCE.verifyByHash(keyPair.getPublic(), hashData, signData);
		if (!verifyResult) {
			throw new CryptoException("verifyByHashWithSoft return False");
		}
		return verifyResult;
	}
}
