/*
 * Checks ECDSA-signed SignerInfos as one implementation of AbstractPKCS7Decoder. The signature is
 * the raw octets of the SignerInfo's encrypted digest. The signing mechanism comes from the
 * digest-encryption OID through a fixed four-entry table, and the hash name comes from the digest
 * OID. The original can be hashed from bytes, a stream or a parsed file node. Byte input goes
 * through the native library when the session asks for native operation and through BouncyCastle
 * otherwise; stream and node input go to RSAHashUtil together with the session.
 */
package nbcb.cfca.sadk.signature.decoder;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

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
 * ECC系列签名的验签逻辑处理
 * 
 * 
 */
final class PKCS7ECCDecoder extends AbstractPKCS7Decoder {
	
	/**
	 * Both constructors pass everything to the base class, which holds the signerInfo and session
	 * that the methods below read.
	 */
	public PKCS7ECCDecoder(Session session, SignedData signedData, boolean isSM2Type) throws PKIException {
		super(session, signedData, isSM2Type);
	}

	public PKCS7ECCDecoder(Session session, PKCS7SignFileParser signedFile, boolean isSM2Type) throws PKIException {
		super(session, signedFile, isSM2Type);
	}

	@Override
	final boolean isSM2Type() {
		// Always false, whatever flag was passed to the constructor.
		return false;
	}

	@Override
	final byte[] getSignValue() throws PKIException {
		// The signature is returned exactly as stored in the encrypted-digest OCTET STRING,
		// without being converted to another form.
		return SignerInfo.getInstance(signerInfo).getEncryptedDigest().getOctets();
	}

	@Override
	final SignHashAlgorithm getSignHashAlgorithm() throws PKIException {
		SignerInfo signerInfo = SignerInfo.getInstance(this.signerInfo);
		ASN1ObjectIdentifier encryptionId = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm();
		// The signing mechanism comes from the encryption OID while the hash name comes separately
		// from the digest OID; an unsupported value in either one throws.
		String signAlg = getSignAlg(encryptionId);
		ASN1ObjectIdentifier digestId = signerInfo.getDigestAlgorithm().getAlgorithm();
		String hashAlg = Mechanisms.getDigestAlgorithmName(digestId);
		if (hashAlg == null) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "do not support digestId=" + digestId);
		}
		return new SignHashAlgorithm(new Mechanism(signAlg), hashAlg);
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
			// The stream is hashed by RSAHashUtil with the given algorithm name and this decoder's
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
	 * Maps the digest encryption algorithm OID to the ECDSA signature algorithm name.
	 * 
	 * @param encryptionId Digest Encryption Algorithm
	 * @return signature algorithm name
	 * @throws PKIException when the algorithm is not supported
	 */
	private String getSignAlg(ASN1ObjectIdentifier encryptionId) throws PKIException {
		// A null OID gets the same unsupported-algorithm error as an unknown one.
		if (encryptionId == null) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "do not support encryptionId=" + encryptionId);
		}
		// The lookup uses the dotted string form of the OID; for example, the
		// sha256WithECEncryption OID maps to "sha256WithECDSAEncryption", and any OID outside the
		// four entries returns null and is rejected.
		String signAlg = ECC_SIGNALG.get(encryptionId.getId());
		if (signAlg == null) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "do not support encryptionId=" + encryptionId);
		}
		return signAlg;
	}
	
	/**
	 * Built once when the class loads and only read after that.
	 */
	private final static Map<String, String> ECC_SIGNALG = buildAlgs();
	/* 构造算法映射 */
	private final static Map<String, String> buildAlgs() {
		Map<String, String> signAlgMappings = new  HashMap<>();
		signAlgMappings.put(PKCSObjectIdentifiers.sha1WithECEncryption.getId(), "sha1WithECDSAEncryption");
		signAlgMappings.put(PKCSObjectIdentifiers.sha256WithECEncryption.getId(), "sha256WithECDSAEncryption");
		signAlgMappings.put(PKCSObjectIdentifiers.sha384WithECEncryption.getId(), "sha384WithECDSAEncryption");
		signAlgMappings.put(PKCSObjectIdentifiers.sha512WithECEncryption.getId(), "sha512WithECDSAEncryption");
		return signAlgMappings;
	}

}
