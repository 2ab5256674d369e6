/*
 * Provides the shared front end for cryptographic sessions: key generation, signing, verification
 * and encryption, with the algorithm-specific work left to protected abstract primitives that a
 * subclass supplies. Each key-generation, signing, verification and encryption method follows the
 * same sequence. It writes a debug trace of its inputs, rejects null arguments, and then chooses a
 * branch from the mechanism: SM2, ECDSA or RSA for signatures, or an exact mechanism-type string
 * for ciphers. It then calls the matching primitive and logs the result. Any failure is logged and
 * rethrown as a PKIException. The class holds no fields, so the calls need no set order and share
 * no state. The key-conversion helpers turn caller keys into the concrete SM2 or EC key types
 * before any primitive sees them.
 */
package nbcb.cfca.sadk.lib.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.common.ext.MechanismExt;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.algorithm.util.HashEncoderUtil;
import nbcb.cfca.sadk.algorithm.util.SymmetricHelper;
import nbcb.cfca.sadk.jcajce.provider.SADKProvider;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.global.SM2ContextConfig;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.HashUtil;
import nbcb.cfca.sadk.util.KeyUtil;

/**
 * A subclass implements the abstract hashing, signing and cipher primitives; the public entry
 * points are final, so the checks, branch choice and error wrapping here apply to every subclass
 * alike.
 */
public abstract class BaseLib implements Session {

	/**
	 * Creates a key pair. bitLength is passed on only in the RSA branch; for an SM2 or ECDSA
	 * mechanism it is ignored, so generateKeyPair(sm2Mechanism, 0) still reaches
	 * SM2GenerateKeyPair().
	 */
	public final KeyPair generateKeyPair(Mechanism mechanism, int bitLength) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("GenerateKeyPair>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n bitLength: " + bitLength);
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			// The null check sits inside the try, so its PKIException also passes through the
			// catch below and is logged and wrapped like any other failure.
			if (mechanism == null) {
				throw new PKIException("GenerateKeyPair failure with missing mechanism");
			}

			KeyPair keypair = null;
			// The type checks run in the order SM2, RSA, ECDSA, and the first match wins; a
			// mechanism matching none of them ends in the invalid keyType exception.
			if (Mechanisms.isSM2Type(mechanism)){
				keypair = SM2GenerateKeyPair();
			} else if (Mechanisms.isRSAType(mechanism)){
				keypair = RSAGenerateKeyPair(bitLength);
			} else if (Mechanisms.isECDSA(mechanism)) {
				keypair = ECCGenerateKeyPair(mechanism);
			} else {
				throw new PKIException("GenerateKeyPair failure with invalid keyType=" + mechanism.getMechanismType());
			}
			
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("GenerateKeyPai<<<<<<Finished: keypair=" + SADKDebugger.dump(keypair));
			}
			return keypair;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("GenerateKeyPair<<<<<<Failure", e);
			throw new PKIException("GenerateKeyPair failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("GenerateKeyPair<<<<<<Failure", e);
			throw new PKIException("GenerateKeyPair failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("GenerateKeyPair<<<<<<Failure", e);
			throw new PKIException("GenerateKeyPair failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a random symmetric key whose length is fixed by the mechanism type string, which
	 * must match "SM4", "DESede" or "RC4" exactly, case included. The key's algorithm name is that
	 * same string.
	 */
	public final Key generateKey(Mechanism mechanism) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("GenerateKey>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			if (mechanism == null) {
				throw new PKIException("GenerateKey failure with missing mechanism");
			}
			String type = mechanism.getMechanismType();


			// A fresh SecureRandom is created on each call and used only for this one key.
			SecureRandom random = new SecureRandom();
			Key key = null;
			// SM4 takes a 16-byte (128-bit) key.
			if ("SM4".equals(type)) {
				byte[] keyData = new byte[16];
				random.nextBytes(keyData);
				key = new SecretKeySpec(keyData, type);
			} else if ("DESede".equals(type)) {
				// DESede takes 24 bytes, which is three 8-byte DES keys.
				byte[] keyData = new byte[24];
				random.nextBytes(keyData);
				key = new SecretKeySpec(keyData, type);
			} else if ("RC4".equals(type)) {
				// RC4 gets a fixed 16-byte key here, although the cipher accepts other lengths.
				byte[] keyData = new byte[16];
				random.nextBytes(keyData);
				key = new SecretKeySpec(keyData, type);
			} else {
				throw new PKIException("GenerateKey failure with invalid keyType=" + mechanism.getMechanismType());
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(key));
			}
			return key;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
			throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
			throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
			throw new PKIException("GenerateKey failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a key from caller-supplied bytes by handing them to KeyUtil.generateKey. Only the
	 * mechanism is checked for null here; any check on keyData and its length is left to KeyUtil.
	 */
	public final Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("generateKeyPair>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			// The key bytes are never written to the debug log; only the word "hidden" stands in
			// their place.
			buffer.append("\n keyData: hidden");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			if (mechanism == null) {
				throw new PKIException("GenerateKey failure with missing mechanism");
			}
			Key key = KeyUtil.generateKey(mechanism, keyData);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("GenerateKey<<<<<<Finished: key=" + SADKDebugger.dump(key));
			}
			return key;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
			throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
			throw new PKIException("GenerateKey failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("GenerateKey<<<<<<Failure", e);
			throw new PKIException("GenerateKey failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Signs a byte array. It computes the digest itself in the form each algorithm needs and then
	 * calls the matching SignHash primitive. For SM2 this is the SM3 digest, with or without the Z
	 * value. For ECDSA it is the bare digest. For RSA the digest is wrapped with its algorithm
	 * identifier.
	 */
	public final byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("sign>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(priKey));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			// 校验:mechanism
			if (mechanism == null) {
				throw new PKIException("sign failure with missing mechanism");
			}
			// 校验:PrivateKey
			if (priKey == null) {
				throw new PKIException("sign failure with missing PrivateKey");
			}
			// 校验:sourceData
			if (sourceData == null) {
				throw new PKIException("sign failure with missing sourceData");
			}
			// mechanism是否合法
			if (!Mechanisms.isValid(mechanism)) {
				throw new PKIException("sign failure with invalid mechanism=" + mechanism);
			}

			byte[] signValue = null;
			// 根据不同的密钥类型来进行签名
			if (Mechanisms.isSM2WithSM3(mechanism)) {
				// 签名算法是SM2
				SM2PublicKey sm2PubKey = null;
				// Whatever key type the caller passes, it is converted to SM2PrivateKey first,
				// because the SM2 primitives accept only that type.
				SM2PrivateKey sm2priKey = SM2PrivateKeyFrom(priKey);
				byte[] hash = null;
				// The global SM2ContextConfig setting decides whether the signed digest includes
				// the Z value. Only in that case is the public key derived from the private key,
				// because the Z value is computed from it.
				if (SM2ContextConfig.getUseZValue()) {
					sm2PubKey = sm2priKey.getSM2PublicKey();
					hash = SM2HashMessage(sm2PubKey, sourceData, true);
				} else {
					// Here sm2PubKey is still null; hashing without the Z value is expected not to
					// need the public key.
					hash = SM2HashMessage(sm2PubKey, sourceData, false);
				}

				signValue = SM2SignHash(sm2priKey, hash);
			} else if (Mechanisms.isECDSA(mechanism)) {
				PrivateKey eccKey = decodeECCKey(priKey);
				// ECDSA signs the plain digest, so withAlgorithm is false. The mechanism is passed
				// on to ECDSASignHash separately.
				byte[] hash = RSAHashMessage(mechanism, sourceData, false);
				signValue = ECDSASignHash(eccKey, hash, mechanism);
			} else {
				// Every valid mechanism that is neither SM2 nor ECDSA is treated as RSA. The
				// two-argument hash form yields the value that RSASignHash signs directly.
				byte[] hashWithAlgorithm = RSAHashMessage(mechanism, sourceData);
				signValue = RSASignHash(priKey, hashWithAlgorithm);
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("sign<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
			}

			return signValue;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("sign<<<<<<Failure", e);
			throw new PKIException("sign failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("sign<<<<<<Failure", e);
			throw new PKIException("sign failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("sign<<<<<<Failure", e);
			throw new PKIException("sign failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Does the same as the byte-array sign, but the digest comes from reading sourceStream through
	 * the HashFile primitives. The stream is consumed by hashing, and this method does not close
	 * it.
	 */
	public final byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
		// 日志
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("sign>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(priKey));
			buffer.append("\n sourceStream: ");
			buffer.append(SADKDebugger.dump(sourceStream));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			// 校验:mechanism
			if (mechanism == null) {
				throw new PKIException("sign failure with missing mechanism");
			}
			// 校验:PrivateKey
			if (priKey == null) {
				throw new PKIException("sign failure with missing PrivateKey");
			}
			// 校验:sourceStream
			if (sourceStream == null) {
				throw new PKIException("sign failure with missing sourceStream");
			}
			// mechanism是否合法
			if (!Mechanisms.isValid(mechanism)) {
				throw new PKIException("sign failure with invalid mechanism=" + mechanism);
			}

			byte[] signValue = null;
			// 根据不同的密钥类型来进行签名
			if (Mechanisms.isSM2WithSM3(mechanism)) {
				// 签名算法是SM2
				SM2PublicKey sm2PubKey = null;
				SM2PrivateKey sm2priKey = SM2PrivateKeyFrom(priKey);
				byte[] hash = null;
				if (SM2ContextConfig.getUseZValue()) {
					sm2PubKey = sm2priKey.getSM2PublicKey();
					// The stream can only be read once here, so exactly one of the two SM2HashFile
					// calls runs, chosen by the same Z-value setting as in the byte-array form.
					hash = SM2HashFile(sm2PubKey, sourceStream, true);
				} else {
					hash = SM2HashFile(sm2PubKey, sourceStream, false);
				}
				signValue = SM2SignHash(sm2priKey, hash);
			} else if (Mechanisms.isECDSA(mechanism)) {
				PrivateKey eccKey = decodeECCKey(priKey);
				// As with the byte-array path, ECDSA uses the digest without the algorithm
				// identifier.
				byte[] hashWithoutAlgorithm = RSAHashFile(mechanism, sourceStream, false);
				signValue = ECDSASignHash(eccKey, hashWithoutAlgorithm, mechanism);
			} else {
				byte[] hashWithAlgorithm = RSAHashFile(mechanism, sourceStream);
				signValue = RSASignHash(priKey, hashWithAlgorithm);
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("sign<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
			}
			return signValue;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("sign<<<<<<Failure", e);
			throw new PKIException("sign failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("sign<<<<<<Failure", e);
			throw new PKIException("sign failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("sign<<<<<<Failure", e);
			throw new PKIException("sign failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Signs a digest the caller has already computed. No hashing happens here, so for SM2 the
	 * caller must supply the digest in the form the verifier will expect, with or without the Z
	 * value. HashUtil.checkHashLength rejects a digest whose length does not fit the mechanism
	 * before any signing starts.
	 */
	public final byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("signByHash>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(priKey));
			buffer.append("\n hashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			// 校验:mechanism
			if (mechanism == null) {
				throw new PKIException("signByHash failure with missing mechanism");
			}
			// 校验:PrivateKey
			if (priKey == null) {
				throw new PKIException("signByHash failure with missing PrivateKey");
			}
			// 校验hashValue
			if (hashValue == null) {
				throw new PKIException("signByHash failure with missing hashValue");
			}
			// mechanism是否合法
			if (!Mechanisms.isValid(mechanism)) {
				throw new PKIException("signByHash failure with invalid mechanism=" + mechanism);
			}

			// 校验hash长度
			HashUtil.checkHashLength(mechanism, hashValue);

			byte[] signValue = null;
			// 根据不同的密钥类型来进行签名
			if (Mechanisms.isSM2WithSM3(mechanism)) {
				// The SM2 hash is signed as given. Unlike sign, this path ignores the
				// SM2ContextConfig Z-value setting.
				SM2PrivateKey sm2priKey = SM2PrivateKeyFrom(priKey);
				signValue = SM2SignHash(sm2priKey, hashValue);
			} else if (Mechanisms.isECDSA(mechanism)) {
				// The EC key is normalised by decodeECCKey, which keeps an existing EC key and
				// re-parses any other key from its PKCS#8 encoding.
				PrivateKey eccKey = decodeECCKey(priKey);
				signValue = ECDSASignHash(eccKey, hashValue, mechanism);
			} else {
				// RSA needs the digest wrapped with its algorithm identifier, which sign gets from
				// the two-argument RSAHashMessage. Here HashEncoderUtil.derEncoder builds that
				// wrapping from the raw hash.
				byte[] hashWithAlgorithm = HashEncoderUtil.derEncoder(mechanism, hashValue);
				signValue = RSASignHash(priKey, hashWithAlgorithm);
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("signByHash<<<<<<Finished: signValue=" + SADKDebugger.dump(signValue));
			}

			return signValue;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("signByHash<<<<<<Failure", e);
			throw new PKIException("signByHash failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("signByHash<<<<<<Failure", e);
			throw new PKIException("signByHash failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("signByHash<<<<<<Failure", e);
			throw new PKIException("signByHash failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Verifies a signature over a byte array and returns false on a mismatch. Exceptions are kept
	 * for bad input or failures inside a primitive.
	 */
	public final boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData)
			throws PKIException {

		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("verify>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n PublicKey: ");
			buffer.append(SADKDebugger.dump(pubKey));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n signData: ");
			buffer.append(SADKDebugger.dump(signData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			// 校验mechanism
			if (mechanism == null) {
				throw new PKIException("verify failure with missing mechanism");
			}
			// 校验:PublicKey
			if (pubKey == null) {
				throw new PKIException("verify failure with missing PublicKey");
			}
			// 校验:sourceData
			if (sourceData == null) {
				throw new PKIException("verify failure with missing sourceData");
			}
			// 校验:signData
			if (signData == null) {
				throw new PKIException("verify failure with missing signData");
			}
			// mechanism是否合法
			if (!Mechanisms.isValid(mechanism)) {
				throw new PKIException("verify failure with invalid mechanism=" + mechanism);
			}

			boolean verifyResult = false;
			if (Mechanisms.isSM2WithSM3(mechanism)) {
				// 签名算法是SM2
				SM2PublicKey sm2PubKey = SM2PublicKeyFrom(pubKey);
				// Unlike sign, verification does not read SM2ContextConfig. It always tries the
				// digest with the Z value first.
				byte[] hash = SM2HashMessage(sm2PubKey, sourceData, true);
				verifyResult = SM2VerifyHash(sm2PubKey, hash, signData);

				// 如果兼容旧版验证
				boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
				// If the compatibility switch is on and the Z-based check failed, the data is
				// hashed a second time without the Z value. A signature made either way therefore
				// passes, and a true result from the first check skips this step.
				if (compatibleWithoutZ && verifyResult == false) {
					hash = SM2HashMessage(sm2PubKey, sourceData, false);
					verifyResult = SM2VerifyHash(sm2PubKey, hash, signData);
				}
			} else if (Mechanisms.isECDSA(mechanism)) {
				// A key that is not already an EC public key is re-parsed from its X.509 encoding
				// by decodeECCKey, and it fails with "verify failure pubKey is not supported" when
				// that is not possible.
				PublicKey eccKey = decodeECCKey(pubKey);
				byte[] hash = RSAHashMessage(mechanism, sourceData, false);
				verifyResult = ECDSAVerifyHash(eccKey, hash, signData, mechanism);
			} else {
				// RSA verification compares against the digest wrapped with its algorithm
				// identifier, the same form that sign produces.
				byte[] hashWithAlgorithm = RSAHashMessage(mechanism, sourceData);
				verifyResult = RSAVerifyHash(pubKey, hashWithAlgorithm, signData);
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("verify<<<<<<Finished: verifyResult=" + verifyResult);
			}
			return verifyResult;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("verify<<<<<<Failure", e);
			throw new PKIException("verify failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("verify<<<<<<Failure", e);
			throw new PKIException("verify failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("verify<<<<<<Failure", e);
			throw new PKIException("verify failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Does the same as the byte-array verify, reading the data from sourceStream. The SM2 branch
	 * reads the stream once and keeps both candidate digests, because the stream cannot be read
	 * again for the without-Z retry.
	 */
	public final boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("verify>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n PublicKey: ");
			buffer.append(SADKDebugger.dump(pubKey));
			buffer.append("\n sourceStream: ");
			buffer.append(SADKDebugger.dump(sourceStream));
			buffer.append("\n signData: ");
			buffer.append(SADKDebugger.dump(signData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			// 校验mechanism
			if (mechanism == null) {
				throw new PKIException("verify failure with missing mechanism");
			}
			// 校验:PublicKey
			if (pubKey == null) {
				throw new PKIException("verify failure with missing PublicKey");
			}
			// 校验:sourceStream
			if (sourceStream == null) {
				throw new PKIException("verify failure with missing sourceStream");
			}
			// 校验:signData
			if (signData == null) {
				throw new PKIException("verify failure with missing signData");
			}
			// mechanism是否合法
			if (!Mechanisms.isValid(mechanism)) {
				throw new PKIException("verify failure with invalid mechanism=" + mechanism);
			}

			boolean verifyResult = false;
			if (Mechanisms.isSM2WithSM3(mechanism)) {
				// 签名算法是SM2
				SM2PublicKey sm2PubKey = SM2PublicKeyFrom(pubKey);

				// 如果兼容旧版验证
				boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
				// Both buffers are 32 bytes, the length of an SM3 digest, and SM2HashFile fills
				// them in place instead of returning a value.
				byte[] hashWithZ = new byte[32];
				byte[] hashWithoutZ = new byte[32];

				// The compatibility flag is passed in so the primitive knows whether the without-Z
				// digest is needed as well as the Z-based one.
				SM2HashFile(sm2PubKey, compatibleWithoutZ, sourceStream, hashWithZ, hashWithoutZ);

				verifyResult = SM2VerifyHash(sm2PubKey, hashWithZ, signData);
				hashWithZ = null;

				// The without-Z digest is tried only when the Z-based check failed and the
				// compatibility switch is on, the same rule as in the byte-array verify.
				if (compatibleWithoutZ && verifyResult == false) {	
					verifyResult = SM2VerifyHash(sm2PubKey, hashWithoutZ, signData);
				}
			} else if (Mechanisms.isECDSA(mechanism)) {
				PublicKey eccKey = decodeECCKey(pubKey);
				byte[] hashWithoutAlgorithm = RSAHashFile(mechanism, sourceStream, false);
				verifyResult = ECDSAVerifyHash(eccKey, hashWithoutAlgorithm, signData, mechanism);
			} else {
				byte[] hashWithAlgorithm = RSAHashFile(mechanism, sourceStream);
				verifyResult = RSAVerifyHash(pubKey, hashWithAlgorithm, signData);
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("verify<<<<<<Finished: verifyResult=" + verifyResult);
			}
			return verifyResult;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("verify<<<<<<Failure", e);
			throw new PKIException("verify failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("verify<<<<<<Failure", e);
			throw new PKIException("verify failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("verify<<<<<<Failure", e);
			throw new PKIException("verify failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Verifies a signature against a digest the caller has already computed. The checks run in
	 * this order: mechanism, key and hash null checks, then the hash length, then signValue null,
	 * then mechanism validity. A bad hash length is therefore reported before a missing signValue.
	 */
	public final boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signValue)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("verifyByHash>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n PublicKey: ");
			buffer.append(SADKDebugger.dump(pubKey));
			buffer.append("\n hashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			buffer.append("\n signValue: ");
			buffer.append(SADKDebugger.dump(signValue));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try {
			// 校验mechanism
			if (mechanism == null) {
				throw new PKIException("verifyByHash failure with missing mechanism");
			}
			// 校验:PublicKey
			if (pubKey == null) {
				throw new PKIException("verifyByHash failure with missing PublicKey");
			}
			// 校验hashValue
			if (hashValue == null) {
				throw new PKIException("verifyByHash failure with missing hashValue");
			}

			// 校验hash长度
			HashUtil.checkHashLength(mechanism, hashValue);

			// 校验:signValue
			if (signValue == null) {
				throw new PKIException("verifyByHash failure with missing signValue");
			}
			// mechanism是否合法
			if (!Mechanisms.isValid(mechanism)) {
				throw new PKIException("verifyByHash failure with invalid mechanism=" + mechanism);
			}

			boolean verifyResult = false;

			if (Mechanisms.isSM2WithSM3(mechanism)) {
				// 签名算法是SM2
				SM2PublicKey sm2PubKey = SM2PublicKeyFrom(pubKey);
				// The SM2 hash is verified once exactly as given, with no retry without the Z
				// value, since no source data exists to hash again.
				verifyResult = SM2VerifyHash(sm2PubKey, hashValue, signValue);
			} else if (Mechanisms.isECDSA(mechanism)) {
				PublicKey eccKey = decodeECCKey(pubKey);
				verifyResult = ECDSAVerifyHash(eccKey, hashValue, signValue, mechanism);
			} else {
				// The raw RSA digest is wrapped with its algorithm identifier by derEncoder, so it
				// matches what RSASignHash signed.
				byte[] hashWithAlgorithm = HashEncoderUtil.derEncoder(mechanism, hashValue);
				verifyResult = RSAVerifyHash(pubKey, hashWithAlgorithm, signValue);
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("verifyByHash<<<<<<Finished: verifyResult=" + verifyResult);
			}
			return verifyResult;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("verifyByHash<<<<<<Failure", e);
			throw new PKIException("verifyByHash failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("verifyByHash<<<<<<Failure", e);
			throw new PKIException("verifyByHash failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("verifyByHash<<<<<<Failure", e);
			throw new PKIException("verifyByHash failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Encrypts a byte array in one call. The branch is chosen by an exact, case-sensitive match on
	 * the mechanism type string. SM2, RSA and ECC use public-key primitives and expect a public
	 * key. SM4, DESede, AES and RC4 pass the mechanism along, so mode and padding come from it.
	 */
	public final byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n Key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		// This call runs before the try block, so anything it throws escapes without the failure
		// logging and PKIException wrapping that the rest of the method applies.
		EncryptTypeDetector.forbidECCEncrypt(mechanism);
		try {
			// 校验mechanism
			if (mechanism == null) {
				throw new PKIException("encrypt failure with missing mechanism");
			}
			// 校验key
			if (key == null) {
				throw new PKIException("encrypt failure with missing key");
			}
			// 校验:sourceData
			if (sourceData == null) {
				throw new PKIException("encrypt failure with missing sourceData");
			}

			byte[] encryptBytes = null;
			// For example, "RSA/ECB/PKCS1PADDING" only matches with that exact spelling and case.
			// "AES/CBC/PKCS7Padding" and "AES/ECB/PKCS7Padding" both go to the same primitive,
			// which tells them apart by the mechanism.
			String mType = mechanism.getMechanismType();
			// 根据mode来处理
			if (mType.equals("SM2")) {
				// SM2公钥加密
				SM2PublicKey sm2PubKey = SM2PublicKeyFrom(key);
				encryptBytes = SM2EncryptMessage(sm2PubKey, sourceData);
			} else if (MechanismExt.SM4.equals(mType)) {
				// SM4加密
				encryptBytes = SM4EncryptMessage(mechanism, key, sourceData);
			} else if (mType.equals("RSA/ECB/PKCS1PADDING")) {
				// RSA加密(RSA类型是公钥)
				encryptBytes = RSAEncryptMessage((PublicKey) key, sourceData);
			} else if (mType.equals("DESede/CBC/PKCS7Padding")
					|| mType.equals("DESede/ECB/PKCS7Padding")) {
				// 使用desede加密
				encryptBytes = DESedeEncryptMessage(mechanism, key, sourceData);
			} else if (mType.equals("AES/CBC/PKCS7Padding")
					|| mType.equals("AES/ECB/PKCS7Padding")) {
				// 使用aes加密
				encryptBytes = AESEncryptMessage(mechanism, key, sourceData);

			} else if (mType.equals("RC4")) {
                // 使用RC4加密
                encryptBytes = RC4EncryptMessage(mechanism, key, sourceData);
            } else if (mType.equals("ECC")) {
                // The key is cast to PublicKey. A private or secret key passed with the "ECC" type
                // causes a ClassCastException, which is wrapped as a PKIException.
                encryptBytes = ECCEncryptMessage((PublicKey) key, sourceData);
            } else {
				// Any type string not listed above, including one that differs only in case, ends
				// here.
				throw new PKIException("encrypt failure with invalid mechanism=" + mechanism);
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("encrypt<<<<<<Finished: encryptBytes=" + SADKDebugger.dump(encryptBytes));
			}
			return encryptBytes;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("encrypt<<<<<<Failure", e);
			throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("encrypt<<<<<<Failure", e);
			throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("encrypt<<<<<<Failure", e);
			throw new PKIException("encrypt failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Reverses the byte-array encrypt. The branch choice mirrors encrypt, but SM2, RSA and ECC
	 * need the private key. The key is converted or cast to the private type before the primitive
	 * runs.
	 */
	public final byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
		// 日志
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n Key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		// As in encrypt, this check runs before the try and is not wrapped.
		EncryptTypeDetector.forbidECCEncrypt(mechanism);

		try {
			// 校验mechanism
			if (mechanism == null) {
				throw new PKIException("encrypt failure with missing mechanism");
			}
			// 校验key
			if (key == null) {
				throw new PKIException("encrypt failure with missing key");
			}
			// 校验:encryptData
			if (encryptData == null) {
				throw new PKIException("encrypt failure with missing encryptData");
			}

			byte[] decryptBytes = null;
			String mType = mechanism.getMechanismType();
			// 根据mode来处理
			if (mType.equals("SM2")) {
				// A key of another class is rebuilt as SM2PrivateKey from its encoding; a public
				// key here fails while it is being converted or decrypted.
				SM2PrivateKey sm2priKey = SM2PrivateKeyFrom(key);
				decryptBytes = SM2DecryptMessage(sm2priKey, encryptData);
			} else if (MechanismExt.SM4.equals(mType)) {
				decryptBytes = SM4DecryptMessage(mechanism, key, encryptData);
			} else if (mType.equals("RSA/ECB/PKCS1PADDING")) {
				// RSA解密(RSA类型是私钥)
				decryptBytes = RSADecryptMessage((PrivateKey) key, encryptData);
			} else if (mType.equals("DESede/CBC/PKCS7Padding")
					|| mType.equals("DESede/ECB/PKCS7Padding")) {
				// 使用desede解密
				decryptBytes = DESedeDecryptMessage(mechanism, key, encryptData);
			} else if (mType.equals("AES/CBC/PKCS7Padding")
					|| mType.equals("AES/ECB/PKCS7Padding")) {
				// 使用aes解密
				decryptBytes = AESDecryptMessage(mechanism, key, encryptData);

			} else if (mType.equals("RC4")) {
                // 使用RC4解密
                decryptBytes = RC4DecryptMessage(mechanism, key, encryptData);
            } else if (mType.equals("ECC")) {
                // The key must be a PrivateKey, or the cast throws ClassCastException, which is
                // wrapped as a PKIException.
                decryptBytes = ECCDecryptMessage((PrivateKey) key, encryptData);
            } else {
				throw new PKIException("decrypt failure with invalid mechanism=" + mechanism);
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("decrypt<<<<<<Finished: decryptBytes=" + SADKDebugger.dump(decryptBytes));
			}

			return decryptBytes;
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("decrypt<<<<<<Failure", e);
			throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("decrypt<<<<<<Failure", e);
			throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("decrypt<<<<<<Failure", e);
			throw new PKIException("decrypt failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Encrypts from one stream to another with a symmetric cipher. StreamEncryptChecker limits
	 * which key types are accepted, and the work is delegated to SymmetricHelper.fileEncrypt using
	 * the key's encoded bytes. This method closes neither stream.
	 */
	public final void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream encryptStream)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n Key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n sourceStream: ");
			buffer.append(SADKDebugger.dump(sourceStream));
			buffer.append("\n encryptStream: ");
			buffer.append(SADKDebugger.dump(encryptStream));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		// The check runs outside the try, so whatever it throws is not logged or wrapped here.
		EncryptTypeDetector.forbidECCEncrypt(mechanism);

		try {
			// 校验mechanism
			if (mechanism == null) {
				throw new PKIException("encrypt failure with missing mechanism");
			}

			// 检查密钥类型
			StreamEncryptChecker.checkAllowedKeyType(key);

			// 校验sourceStream
			if (sourceStream == null) {
				throw new PKIException("encrypt failure with missing sourceStream");
			}
			// 校验encryptStream
			if (encryptStream == null) {
				throw new PKIException("encrypt failure with missing encryptStream");
			}
			boolean forJNILib = false;
			// Only the raw key bytes from getEncoded are passed on, so the Key object's own
			// algorithm name is not used beyond this point; the cipher is taken from the
			// mechanism.
			SymmetricHelper.fileEncrypt(forJNILib, mechanism, key.getEncoded(), sourceStream, encryptStream);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("encrypt<<<<<<Finished");
			}
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("encrypt<<<<<<Failure", e);
			throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("encrypt<<<<<<Failure", e);
			throw new PKIException("encrypt failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("encrypt<<<<<<Failure", e);
			throw new PKIException("encrypt failure with throwable: " + e.getMessage(), e);
		}
	}

	/**
	 * Mirrors the stream encrypt, decrypting encryptStream into plainTextStream with
	 * SymmetricHelper.fileDecrypt. The same key-type check and the same key-byte handling apply.
	 */
	public final void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream plainTextStream)
			throws PKIException {
		// 日志
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n mechanism: ");
			buffer.append(SADKDebugger.dump(mechanism));
			buffer.append("\n Key: ");
			buffer.append(SADKDebugger.dump(key));
			buffer.append("\n encryptStream: ");
			buffer.append(SADKDebugger.dump(encryptStream));
			buffer.append("\n plainTextStream: ");
			buffer.append(SADKDebugger.dump(plainTextStream));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		EncryptTypeDetector.forbidECCEncrypt(mechanism);

		try {
			// 校验mechanism
			if (mechanism == null) {
				throw new PKIException("encrypt failure with missing mechanism");
			}

			// 检查密钥类型
			StreamEncryptChecker.checkAllowedKeyType(key);
			// 校验:encryptStream
			if (encryptStream == null) {
				throw new PKIException("encrypt failure with missing encryptStream");
			}
			// 校验:plainTextStream
			if (plainTextStream == null) {
				throw new PKIException("encrypt failure with missing plainTextStream");
			}
			boolean forJNILib = false;

			// The decrypt call receives the same false JNI flag and raw key bytes as the stream
			// encrypt, so data written by that method can be read back here with the same
			// mechanism and key.
			SymmetricHelper.fileDecrypt(forJNILib, mechanism, key.getEncoded(), encryptStream, plainTextStream);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("decryp<<<<<<Finished");
			}
		} catch (PKIException e) {
			LoggerManager.exceptionLogger.error("decrypt<<<<<<Failure", e);
			throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("decrypt<<<<<<Failure", e);
			throw new PKIException("decrypt failure with exception: " + e.getMessage(), e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("decrypt<<<<<<Failure", e);
			throw new PKIException("decrypt failure with throwable: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the provider object from SADKProvider.INSTANCE(), the same provider that
	 * decodeECCKey uses to get its EC KeyFactory.
	 */
	public final Provider getProvider() {
		return SADKProvider.INSTANCE();
	}

	public final String getProviderName() {
		return SADKProvider.INSTANCE().getName();
	}
	
	/**
	 * Returns the key itself when it is already an SM2PublicKey, and otherwise builds one from
	 * key.getEncoded(). A null key fails the instanceof test and then throws NullPointerException
	 * on getEncoded.
	 */
	protected final SM2PublicKey SM2PublicKeyFrom(Key key) {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2PublicKeyFrom::>>>>>>Running");
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		SM2PublicKey sm2PublicKey = null;
		if (key instanceof SM2PublicKey) {
			sm2PublicKey = (SM2PublicKey) key;
		} else {
			// The encoding is parsed by the SM2PublicKey constructor, so a key that is not SM2
			// fails here or later inside the SM2 primitive.
			sm2PublicKey = new SM2PublicKey(key.getEncoded());
		}
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("SM2PublicKeyFrom::<<<<<<Finished: sm2PublicKey=" + SADKDebugger.dump(sm2PublicKey));
		}
		return sm2PublicKey;
	}

	/**
	 * Works like SM2PublicKeyFrom for private keys: it keeps an existing SM2PrivateKey and
	 * otherwise rebuilds one from the encoded form.
	 */
	protected final SM2PrivateKey SM2PrivateKeyFrom(Key key) {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2PrivateKeyFrom::>>>>>>Running");
			buffer.append("\n key: ");
			buffer.append(SADKDebugger.dump(key));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		SM2PrivateKey sm2PrivateKey = null;
		if (key instanceof SM2PrivateKey) {
			sm2PrivateKey = (SM2PrivateKey) key;
		} else {
			sm2PrivateKey = new SM2PrivateKey(key.getEncoded());
		}
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("SM2PrivateKeyFrom::<<<<<<Finished: sm2PrivateKey=" + SADKDebugger.dump(sm2PrivateKey));
		}
		return sm2PrivateKey;
	}

	// 生成SM2密钥对
	protected abstract KeyPair SM2GenerateKeyPair() throws PKIException;
	// 生成RSA密钥对
	protected abstract KeyPair RSAGenerateKeyPair(int bitLength) throws PKIException;
	// 生成ECC密钥对
	protected abstract KeyPair ECCGenerateKeyPair(Mechanism mechanism) throws PKIException;

	// --SM2
	protected abstract byte[] SM2EncryptMessage(SM2PublicKey sm2PubKey, byte[] sourceData) throws PKIException;

	// --SM2
	protected abstract byte[] SM2DecryptMessage(SM2PrivateKey sm2priKey, byte[] encryptData) throws PKIException;

	// --SM2
	protected abstract byte[] SM2SignHash(SM2PrivateKey sm2priKey, byte[] hash) throws PKIException;

	// --SM2
	protected abstract boolean SM2VerifyHash(SM2PublicKey sm2PubKey, byte[] hash, byte[] signData) throws PKIException;

	// --SM2
	protected abstract byte[] SM2HashMessage(SM2PublicKey sm2PubKey, byte[] sourceData, boolean useZValue)
			throws PKIException;

	// --SM2
	protected abstract byte[] SM2HashFile(SM2PublicKey sm2PubKey, InputStream sourceStream, boolean useZValue)
			throws PKIException;

	// --RSA
	protected abstract byte[] RSAEncryptMessage(PublicKey pubKey, byte[] sourceData) throws PKIException;

	// --RSA
	protected abstract byte[] RSADecryptMessage(PrivateKey priKey, byte[] encryptData) throws PKIException;

	// --RSA
	protected abstract byte[] RSASignHash(PrivateKey priKey, byte[] hash) throws PKIException;

	// --RSA
	protected abstract boolean RSAVerifyHash(PublicKey pubKey, byte[] hash, byte[] signData) throws PKIException;

	// --RSA
	protected abstract byte[] RSAHashMessage(Mechanism mechanism, byte[] sourceData) throws PKIException;
	/**
	 * With withAlgorithm false, the callers take the result as the plain digest for ECDSA. The
	 * two-argument form is used where the RSA signer needs the digest already wrapped with its
	 * algorithm identifier.
	 */
	protected abstract byte[] RSAHashMessage(Mechanism mechanism, byte[] sourceData, boolean withAlgorithm) throws PKIException;

	// --RSA
	protected abstract byte[] RSAHashFile(Mechanism mechanism, InputStream sourceStream) throws PKIException ;
	// --RSA
	protected abstract byte[] RSAHashFile(Mechanism mechanism, InputStream sourceStream, boolean withAlgorithm) throws PKIException;


	// SM4
	protected abstract byte[] SM4EncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

	// SM4
	protected abstract byte[] SM4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException;

	// RC4
	protected abstract byte[] RC4EncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

	// RC4
	protected abstract byte[] RC4DecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException;

	// DESede
	protected abstract byte[] DESedeEncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

	// DESede
	protected abstract byte[] DESedeDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData)
			throws PKIException;

	// AES
	protected abstract byte[] AESEncryptMessage(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

	// AES
	protected abstract byte[] AESDecryptMessage(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException;

    /**
     * Fills the caller's 32-byte hashWithZ and hashWithoutZ arrays from one read of the stream. It
     * is used by the stream verify so that both SM2 digest forms come from a single pass.
     */
    protected abstract void SM2HashFile(SM2PublicKey sm2PubKey, boolean compatibleWithoutZ, InputStream sourceStream, byte[] hashWithZ, byte[] hashWithoutZ) throws PKIException;

    /**
     * Unlike RSASignHash, this takes the mechanism, since the plain digest it receives does not
     * carry the algorithm identifier.
     */
    protected abstract byte[] ECDSASignHash(PrivateKey eccKey, byte[] hash, Mechanism mechanism) throws PKIException;

    /**
     * The verify counterpart of ECDSASignHash, taking the same plain digest and mechanism.
     */
    protected abstract boolean ECDSAVerifyHash(PublicKey eccKey, byte[] hash, byte[] signData, Mechanism mechanism) throws PKIException;

    /**
     * Called only for the "ECC" type in the byte-array encrypt, with the key already cast to
     * PublicKey.
     */
    protected abstract byte[] ECCEncryptMessage(PublicKey pubKey, byte[] sourceData) throws PKIException;

    /**
     * Called only for the "ECC" type in the byte-array decrypt, with the key already cast to
     * PrivateKey.
     */
    protected abstract byte[] ECCDecryptMessage(PrivateKey priKey, byte[] encryptData) throws PKIException;

    /**
     * Returns an existing ECPrivateKey unchanged; any other private key is re-parsed from its
     * PKCS#8 encoding into an EC key. It is used only on the signing paths, which is why its error
     * message begins with "sign failure".
     */
    private final PrivateKey decodeECCKey(PrivateKey priKey) throws PKIException{
        PrivateKey eccKey = null;
        if (priKey instanceof ECPrivateKey) {
            eccKey = priKey;
        } else {
            try {
                // The EC KeyFactory comes from SADKProvider, so the rebuilt key is a provider key
                // that the ECDSA primitives can use.
                KeyFactory kf = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
                PKCS8EncodedKeySpec x509spec = new PKCS8EncodedKeySpec(priKey.getEncoded());
                eccKey = kf.generatePrivate(x509spec);
            } catch (Exception e) {
                throw new PKIException("sign failure priKey is not supported: " + priKey.getClass(), e);
            }
        }
        return eccKey;
    }

    /**
     * Does the same as the private-key overload, but for public keys: it keeps an existing
     * ECPublicKey or re-parses one from its X.509 encoding. It is used only on the verification
     * paths.
     */
    private final PublicKey decodeECCKey(PublicKey pubKey) throws PKIException {
        PublicKey eccKey = null;
        if (pubKey instanceof ECPublicKey) {
            eccKey = pubKey;
        } else {
            try {
                KeyFactory kf = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
                X509EncodedKeySpec x509spec = new X509EncodedKeySpec(pubKey.getEncoded());
                eccKey = kf.generatePublic(x509spec);
            } catch (Exception e) {
                throw new PKIException("verify failure pubKey is not supported: " + pubKey.getClass(), e);
            }
        }
        return eccKey;
    }

    /**
     * Always returns true here; the method is not final, so a subclass can override it with a real
     * check.
     */
    public boolean checkIdleTest() throws PKIException {
		return true;
    }
}
