/*
 * Wraps SM2 key handling, encryption and signing around library engines, turning most underlying
 * failures into PKIException. Key pairs come either from random generation or from a
 * password-protected container parsed by PKCS12_SM2, given as Base64 text or as a file; both
 * import routes end in SM2BuildKeyPair. Single keys are built from Base64 encodings. Each encrypt
 * or decrypt call creates its own SM2Crypto, so the class keeps no state and its methods need no
 * call order. Signing and verifying raw data first hash the public key's Z value and then the data
 * with SM3, while the hash variants take a ready 32-byte digest.
 */
package nbcb.cfca.sadk.cgb.toolkit;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2Crypto;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.algorithm.sm2.SM3Digest;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12_SM2;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import nbcb.cfca.sadk.org.bouncycastle.crypto.generators.SM2KeyPairGenerator;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * SM2密码相关处理。
 */
public final class SM2Toolkit {

	/**
	 * 随机生成SM2密钥对。
	 * 
	 * @return SM2密钥对。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public KeyPair SM2GenerateKeyPair() throws PKIException {
		try {
			// Any generator failure, checked or unchecked, is rethrown as PKIException with the
			// cause attached.
			return SM2KeyPairGenerator.SM2GenerateKeyPair();
		} catch (Exception e) {
			throw new PKIException("generate keypair failure", e);
		}
	}

	/**
	 * 通过导入BASE64编码形式的私钥证书以及私钥证书口令，获取对应的SM2密钥对。
	 * 
	 * @param sm2Base64Text
	 *            BASE64编码形式的私钥证书。
	 * @param sm2FilePassword
	 *            私钥证书口令。
	 * @return SM2密钥对。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public KeyPair SM2BuildKeyPairByText(String sm2Base64Text,
			String sm2FilePassword) throws PKIException {
		if (sm2Base64Text == null) {
			throw new IllegalArgumentException(
					"null not allowed for sm2Base64Text");
		}
		if (sm2FilePassword == null) {
			throw new IllegalArgumentException(
					"null not allowed for sm2FilePassword");
		}

		// Decoding happens inside the try. A malformed Base64 string, or any failure from
		// SM2BuildKeyPair including its own PKIException, therefore reaches the caller wrapped
		// once more as "build keypair failure".
		try {
			return SM2BuildKeyPair(Base64.decode(sm2Base64Text), sm2FilePassword);
		} catch (Exception e) {
			throw new PKIException("build keypair failure", e);
		}
	}

	/**
	 * 通过导入私钥证书文件以及私钥证书口令，获取对应的SM2密钥对。
	 * 
	 * @param sm2FilePath
	 *            私钥证书文件路径。
	 * @param sm2FilePassword
	 *            私钥证书口令。
	 * @return SM2密钥对。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public KeyPair SM2BuildKeyPairByFile(String sm2FilePath,
			String sm2FilePassword) throws PKIException {
		if (sm2FilePath == null) {
			throw new IllegalArgumentException(
					"null not allowed for sm2FilePath");
		}
		if (sm2FilePassword == null) {
			throw new IllegalArgumentException(
					"null not allowed for sm2FilePassword");
		}
		
		byte[] sm2Bytes = null;
		// Only the file read is wrapped here. Exceptions from SM2BuildKeyPair at the return
		// propagate unchanged, unlike on the Base64 route.
		try {
			sm2Bytes = FileHelper.read(sm2FilePath);
		} catch (Exception e) {
			throw new PKIException("sm2FilePath read failure", e);
		}
				
		return SM2BuildKeyPair(sm2Bytes, sm2FilePassword);
	}
	
	private KeyPair SM2BuildKeyPair(byte[] sm2Bytes, String sm2FilePassword) throws PKIException {
		if (sm2Bytes == null) {
			throw new IllegalArgumentException("null not allowed for sm2Bytes");
		}
		if (sm2FilePassword == null) {
			throw new IllegalArgumentException("null not allowed for sm2FilePassword");
		}
		
		// The container is parsed outside the try, so an exception from this constructor is not
		// rewrapped by the catches below.
		PKCS12_SM2 pkcs12 = new PKCS12_SM2(sm2Bytes);
		try {
			PrivateKey privateKey = pkcs12.getPrivateKey(sm2FilePassword);
			// A null private key or an empty certificate list gets its own message, instead of
			// failing later inside KeyPair; the public key is taken from the first certificate
			// only.
			if (privateKey == null) {
				throw new PKIException("build keypair failure: not found sm2PrivateKey");
			}

			X509Cert[] certs = pkcs12.getPublicCert();
			if (certs == null || certs.length == 0) {
				throw new PKIException("build keypair failure: not found sm2PublicKey");
			}

			return new KeyPair(certs[0].getPublicKey(), privateKey);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("build keypair failure", e);
		}
	}

	/**
	 * 获取BASE64编码形式的公钥流，返回SM2公钥对象。
	 * 
	 * @param sm2Base64PublicKey
	 *            BASE64编码形式的公钥流。
	 * @return SM2公钥对象。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public PublicKey SM2BuildPublicKey(String sm2Base64PublicKey)
			throws PKIException {
		if (sm2Base64PublicKey == null) {
			throw new IllegalArgumentException(
					"null not allowed for sm2Base64PublicKey");
		}

		try {
			// The decoded bytes go to SM2PublicKey as an encoding; malformed Base64 and an
			// unparsable key both end as PKIException.
			byte[] encoding = Base64.decode(sm2Base64PublicKey);
			return new SM2PublicKey(encoding);
		} catch (Exception e) {
			throw new PKIException("build sm2PublicKey failure", e);
		}
	}

	/**
	 * 获取BASE64编码形式的私钥流，返回SM2私钥对象。
	 * 
	 * @param sm2Base64PrivateKey
	 *            BASE64编码形式的私钥流。
	 * @return SM2私钥对象。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public PrivateKey SM2BuildPrivateKey(String sm2Base64PrivateKey)
			throws PKIException {
		if (sm2Base64PrivateKey == null) {
			throw new IllegalArgumentException(
					"null not allowed for sm2Base64PrivateKey");
		}

		try {
			byte[] encoding = Base64.decode(sm2Base64PrivateKey);
			return SM2PrivateKey.getInstance(encoding);
		} catch (Exception e) {
			throw new PKIException("build sm2PrivateKey failure", e);
		}
	}

	/**
	 * SM2非对称加密数据处理。
	 * 
	 * @param sm2PublicKey
	 *            SM2公钥对象
	 * @param data
	 *            待加密数据。
	 * @return 加密过的数据。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public byte[] SM2EncryptData(PublicKey sm2PublicKey, byte[] data)
			throws PKIException {
		// The instanceof test already rejects null. The type check is needed because encryption
		// uses the point from getQ, which the cast to SM2PublicKey provides.
		if (sm2PublicKey == null || !(sm2PublicKey instanceof SM2PublicKey)) {
			throw new IllegalArgumentException(
					"null/type not allowed for sm2PublicKey");
		}
		if (data == null) {
			throw new IllegalArgumentException("null not allowed for data");
		}

		SM2PublicKey publicKey = (SM2PublicKey) sm2PublicKey;
		try {
			// A fresh engine per call means no cipher state is carried between calls on this
			// object.
			SM2Crypto engine = new SM2Crypto();
			engine.initEncrypt(publicKey.getQ());

			return engine.encrypt(data);
		} catch (Exception e) {
			throw new PKIException("encrypted failure", e);
		}
	}

	/**
	 * SM2非对称解密数据处理。
	 * 
	 * @param sm2PrivateKey
	 *            SM2私钥对象
	 * @param data
	 *            待解密数据。
	 * @return 解密后的文本。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public byte[] SM2DecryptData(PrivateKey sm2PrivateKey, byte[] data)
			throws PKIException {
		if (sm2PrivateKey == null
				|| !(sm2PrivateKey instanceof SM2PrivateKey)) {
			throw new IllegalArgumentException(
					"null/type not allowed for sm2PrivateKey");
		}
		if (data == null) {
			throw new IllegalArgumentException("null not allowed for data");
		}

		SM2PrivateKey privateKey = (SM2PrivateKey) sm2PrivateKey;
		try {

			SM2Crypto engine = new SM2Crypto();
			// Decryption is keyed by the private scalar d as a BigInteger, the counterpart of the
			// point Q used for encryption.
			engine.initDecrypt(privateKey.dBigInteger());

			return engine.decrypt(data);
		} catch (Exception e) {
			throw new PKIException("decrypted failure", e);
		}
	}

	/**
	 * SM2签名，通过SM2私钥对象与原文数据进行签名数据处理。
	 * 
	 * @param sm2PrivateKey
	 *            SM2私钥对象。
	 * @param data
	 *            待签名原始数据。
	 * @return 对数据进行Hash后的签名数据。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public byte[] SM2Sign(PrivateKey sm2PrivateKey, byte[] data)
			throws PKIException {
		if (sm2PrivateKey == null
				|| !(sm2PrivateKey instanceof SM2PrivateKey)) {
			throw new IllegalArgumentException(
					"null/type not allowed for sm2PrivateKey");
		}
		if (data == null) {
			throw new IllegalArgumentException("null not allowed for data");
		}

		SM2PrivateKey privateKey = (SM2PrivateKey) sm2PrivateKey;
		try {
			// The digest is SM3 over the default Z value of the matching public key followed by
			// the data, so SM2Verify must hash with the same Z to accept the signature.
			byte[] hash = SM3(data, privateKey.getSM2PublicKey()
					.getDefaultZ());
			return BCSoftSM2.sign(hash, privateKey.dBigInteger(), true);
		} catch (Exception e) {
			throw new PKIException("signature signed failure", e);
		}
	}

	/**
	 * SM2验签，通过SM2公钥对象与原文数据进行验签数据处理。
	 * 
	 * @param sm2PublicKey
	 *            SM2公钥对象。
	 * @param data
	 *            待验签原始数据。
	 * @param signature
	 *            签名数据。
	 * @return true-签名验证通过，false-签名验证不通过。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public boolean SM2Verify(PublicKey sm2PublicKey, byte[] data,
			byte[] signature) throws PKIException {
		if (sm2PublicKey == null || !(sm2PublicKey instanceof SM2PublicKey)) {
			throw new IllegalArgumentException(
					"null/type not allowed for sm2PublicKey");
		}
		if (data == null) {
			throw new IllegalArgumentException("null not allowed for data");
		}
		// A missing signature, or one shorter than 64 bytes, yields false without hashing or
		// calling the verifier; longer ones are passed on unchanged.
		if (signature == null || signature.length < 64) {
			return false;
		}

		SM2PublicKey publicKey = (SM2PublicKey) sm2PublicKey;
		try {
			// Recomputes the same Z-prefixed SM3 digest as SM2Sign, then checks it against the
			// point Q.
			byte[] hash = SM3(data, publicKey.getDefaultZ());
			return BCSoftSM2.verify(hash, signature, publicKey.getQ());
		} catch (Exception e) {
			throw new PKIException("signature verified failure", e);
		}
	}

	/**
	 * SM2签名，通过SM2私钥对象与摘要数据进行签名数据处理。
	 * 
	 * @param sm2PrivateKey
	 *            SM2私钥对象。
	 * @param hash
	 *            待签名摘要数据。
	 * @return 对摘要数据的签名数据。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public byte[] SM2SignHash(PrivateKey sm2PrivateKey, byte[] hash)
			throws PKIException {
		if (sm2PrivateKey == null
				|| !(sm2PrivateKey instanceof SM2PrivateKey)) {
			throw new IllegalArgumentException(
					"null/type not allowed for sm2PrivateKey");
		}
		// Exactly 32 bytes, the SM3 output size, is required; for example, a 20-byte digest is
		// rejected with IllegalArgumentException.
		if (hash == null || hash.length != 32) {
			throw new IllegalArgumentException("null/length not allowed for hash");
		}

		// There is no try block here, so exceptions from the signer reach the caller as thrown
		// rather than wrapped.
		return BCSoftSM2.sign(hash, ((SM2PrivateKey) sm2PrivateKey).dBigInteger(), true);
	}

	/**
	 * SM2验签，通过SM2公钥对象与摘要数据进行验签数据处理。
	 * 
	 * @param sm2PublicKey
	 *            SM2公钥对象。
	 * @param hash
	 *            待验签摘要数据。
	 * @param signature
	 *            签名数据。
	 * @return true-签名验证通过，false-签名验证不通过。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public boolean SM2VerifyHash(PublicKey sm2PublicKey, byte[] hash,
			byte[] signature) throws PKIException {
		if (sm2PublicKey == null || !(sm2PublicKey instanceof SM2PublicKey)) {
			throw new IllegalArgumentException(
					"null/type not allowed for sm2PublicKey");
		}
		// Unlike in SM2SignHash, a wrong-length digest is not an error here; it simply fails
		// verification with false.
		if (hash == null || hash.length != 32) {
			return false;
		}
		if (signature == null || signature.length < 64) {
			return false;
		}

		return BCSoftSM2.verify(hash, signature, ((SM2PublicKey) sm2PublicKey).getQ());
	}

	/**
	 * Feeds zvalue first and data second into one SM3 digest. This Z-then-message order is part of
	 * SM2 signing, and changing it would make these signatures disagree with verifiers that hash Z
	 * first.
	 */
	private byte[] SM3(byte[] data, byte[] zvalue) {
		// 32 bytes is the fixed SM3 digest length, which doFinal fills from offset 0.
		byte[] hash = new byte[32];
		
		SM3Digest digest = new SM3Digest();

		digest.update(zvalue, 0, zvalue.length);
		digest.update(data, 0, data.length);
		digest.doFinal(hash, 0);
		
		return hash;
	}
}
