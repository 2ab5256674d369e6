/*
 * Checks SM2 signatures as one implementation of AbstractPKCS7Decoder. It rebuilds the signature
 * as a fixed 64-byte value from the r and s integers of an SM2 SignerInfo. It always reports SM3
 * with SM2, whatever the SignerInfo's algorithm fields say. Originals are hashed with SM3, and the
 * SM2 Z value is included whenever a public key is given.
 */
package nbcb.cfca.sadk.signature.decoder;

import java.io.InputStream;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.algorithm.util.BigIntegerUtil;
import nbcb.cfca.sadk.asn1.parser.ASN1Node;
import nbcb.cfca.sadk.asn1.parser.PKCS7SignFileParser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignedData;
import nbcb.cfca.sadk.signature.sm2.SM2SignerInfo;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * SM2系列签名的验签逻辑处理
 * 
 * 
 */
final class PKCS7SM2Decoder extends AbstractPKCS7Decoder {
	
	public PKCS7SM2Decoder(Session session, SignedData signedData, boolean isSM2Type) throws PKIException {
		super(session, signedData, isSM2Type);
	}

	public PKCS7SM2Decoder(Session session, PKCS7SignFileParser signedFile, boolean isSM2Type) throws PKIException {
		super(session, signedFile, isSM2Type);
	}

	@Override
	final boolean isSM2Type() {
		// Always true, whatever flag the constructor received.
		return true;
	}

	@Override
	final byte[] getSignValue() throws PKIException {
		try {
			// The SignerInfo is parsed in its SM2 form so that r and s can be read as separate
			// integers.
			SM2SignerInfo signer = SM2SignerInfo.getInstance(signerInfo);
			// r||s, 各32字节
			byte[] r = BigIntegerUtil.asUnsigned32ByteArray(signer.getEncryptedDigestR().getPositiveValue());
			byte[] s = BigIntegerUtil.asUnsigned32ByteArray(signer.getEncryptedDigestS().getPositiveValue());
			// The output is always 64 bytes: r fills indexes 0 to 31 and s fills indexes 32 to 63.
			byte[] signature = new byte[64];
			System.arraycopy(r, 0, signature, 0, 32);
			System.arraycopy(s, 0, signature, 32, 32);
			return signature;
		} catch (Exception e) {
			// Any parse or conversion failure is reported with this error code, and the underlying
			// exception is not attached.
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR, "signValue decode failed");
		}
	}

	@Override
	byte[] hashData(String hashAlg, byte[] sourceData, PublicKey pubKey) throws PKIException {
		try {
			// The last argument is true exactly when a key is given, so the digest includes the Z
			// value for a key and is a plain SM3 digest for a null key.
			return HashUtil.SM3HashData(sourceData, (SM2PublicKey) pubKey, session, pubKey != null);
		} catch (Exception e) {
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "sourceHash do not successfully", e);
		}
	}

	@Override
	byte[] hashData(String hashAlg, InputStream sourceData, PublicKey pubKey) throws PKIException {
		try {
			// The same rule applies to streams: a non-null key selects hashing with the Z value,
			// and a null key selects hashing without it.
			if (pubKey != null) {
				return HashUtil.SM3HashFileWithZValue(sourceData, (SM2PublicKey) pubKey, session);
			} else {
				return HashUtil.SM3HashFileWithoutZValue(sourceData, session);
			}
		} catch (Exception e) {
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "sourceHash do not successfully", e);
		}
	}

	@Override
	byte[] hashData(String hashAlg, ASN1Node sourceNode, PublicKey pubKey, final String sourceFileOutputPath)
			throws PKIException {
		// File-node hashing is delegated to SM3DualHash with the output path and the session.
		return SM3DualHash.sm2HashFile(sourceNode, sourceFileOutputPath, session);
	}

	@Override
	SignHashAlgorithm getSignHashAlgorithm() throws PKIException {
		// The result is fixed and does not depend on the SignerInfo contents.
		return new SignHashAlgorithm(Mechanisms.M_SM3_SM2, "SM3");
	}

}
