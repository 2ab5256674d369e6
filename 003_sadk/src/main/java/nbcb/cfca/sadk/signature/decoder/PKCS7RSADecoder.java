/*
 * Checks RSA-signed SignerInfos as one implementation of AbstractPKCS7Decoder. The signature is
 * the raw encrypted-digest octets. The encryption OID must be one of six accepted RSA identifiers,
 * and both the signing mechanism and the hash name are then derived from the digest OID. Byte
 * input is hashed through the native library or BouncyCastle depending on the session, while
 * streams and parsed file nodes go to RSAHashUtil.
 */
package nbcb.cfca.sadk.signature.decoder;

import java.io.InputStream;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Node;
import nbcb.cfca.sadk.asn1.parser.PKCS7SignFileParser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignerInfo;
import nbcb.cfca.sadk.signature.rsa.RSAHashUtil;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * @description RSA系列签名的验签逻辑处理
 *
 */
final class PKCS7RSADecoder extends AbstractPKCS7Decoder {

	/**
	 * Both constructors pass everything to the base class, which stores the signerInfo and session
	 * used below.
	 */
	public PKCS7RSADecoder(Session session, SignedData signedData, boolean isSM2Type) throws PKIException {
		super(session, signedData, isSM2Type);
	}

	public PKCS7RSADecoder(Session session, PKCS7SignFileParser signedFile, boolean isSM2Type) throws PKIException {
		super(session, signedFile, isSM2Type);
	}
	
	@Override
	final boolean isSM2Type() {
		// Always false, whatever flag the constructor received.
		return false;
	}

	@Override
	final byte[] getSignValue() throws PKIException {
		return SignerInfo.getInstance(signerInfo).getEncryptedDigest().getOctets();
	}

	@Override
	final SignHashAlgorithm getSignHashAlgorithm() throws PKIException {
		SignerInfo signerInfo = SignerInfo.getInstance(this.signerInfo);
		ASN1ObjectIdentifier encryptionId = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm();
		// The encryption OID only decides whether the signer is accepted; it does not choose the
		// mechanism, so plain rsaEncryption and sha256WithRSAEncryption behave the same for a
		// given digest OID.
		if (!isRSASignType(encryptionId)) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "do not support encryptionId=" + encryptionId);
		}

		ASN1ObjectIdentifier digestId = signerInfo.getDigestAlgorithm().getAlgorithm();
		// The mechanism comes from the digest OID; a digest that cannot be mapped to an RSA
		// mechanism makes this call return null, and the signer is rejected.
		Mechanism signM = Mechanisms.signMechanismRSAFrom(digestId);
		if (signM == null) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "do not support digestId=" + digestId);
		}
		String hashAlg = Mechanisms.getDigestAlgorithmName(digestId);
		return new SignHashAlgorithm(signM, hashAlg);
	}

	@Override
	final byte[] hashData(String digestAlgorithm, byte[] sourceData, PublicKey pubKey) throws PKIException {
		try {
			// A null session counts as non-native, so hashing falls back to BouncyCastle.
			boolean forJNILib = (session != null && session.useJniNativeOperation());
			byte[] hashValue = null;
			if (forJNILib) {
				hashValue = HashUtil.RSAHashMessageByJNI(sourceData, new Mechanism(digestAlgorithm), false);
			} else {
				hashValue = HashUtil.RSAHashMessageByBC(sourceData, new Mechanism(digestAlgorithm), false);
			}
			return hashValue;
		} catch (Exception e) {
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "sourceHash do not successfully", e);
		}
	}

	@Override
	final byte[] hashData(String digestAlgorithm, InputStream sourceData, PublicKey pubKey) throws PKIException {
		try {
			// Stream hashing is done by RSAHashUtil with the algorithm name and this decoder's
			// session.
			return RSAHashUtil.calculateDigest(digestAlgorithm, sourceData, session);
		} catch (Exception e) {
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "sourceHash do not successfully", e);
		}
	}

	@Override
	byte[] hashData(String digestAlgorithm, ASN1Node sourceNode, PublicKey pubKey, final String sourceFileOutputPath)
			throws PKIException {
		try {
			// The parsed file node and the output path are passed unchanged to RSAHashUtil along
			// with the session.
			return RSAHashUtil.calculateDigest(digestAlgorithm, sourceNode, sourceFileOutputPath, session);
		} catch (Exception e) {
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "sourceHash do not successfully", e);
		}
	}

	/************************************** 以下细节处理 **************************************/

	/**
	 * Check whether algorithm is RSA sign type or not
	 *
	 * @param encryptionId Digest Encryption Algorithm
	 * @return true when it is RSA sign type
	 */
	private boolean isRSASignType(ASN1ObjectIdentifier encryptionId) {
		// Accepts plain rsaEncryption and five hash-with-RSA identifiers; a null OID or any other
		// OID gives false.
		return PKCSObjectIdentifiers.rsaEncryption.equals(encryptionId)
				|| PKCSObjectIdentifiers.sha1WithRSAEncryption.equals(encryptionId)
				|| PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(encryptionId)
				|| PKCSObjectIdentifiers.sha384WithRSAEncryption.equals(encryptionId)
				|| PKCSObjectIdentifiers.sha512WithRSAEncryption.equals(encryptionId)
				|| PKCSObjectIdentifiers.md5WithRSAEncryption.equals(encryptionId);
	}

}
