package nbcb.cfca.sadk.signature.rsa;

import java.security.PrivateKey;
import java.util.Arrays;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.DigestInfo;
import nbcb.cfca.sadk.org.bouncycastle.crypto.AsymmetricBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.RSABlindedEngine;

/**
 * PKCS#1 v1.5 signature blocks in software: the DigestInfo (hash with its algorithm) is padded
 * (block type 1) and raised with the private key.
 */
public final class RSAPackageUtil {

	private RSAPackageUtil() {
	}

	/**
	 * @param hashWithAlgorithm DER DigestInfo of the hash
	 * @param privateKey        RSA private key
	 * @return the PKCS#1 v1.5 signature, one modulus long
	 */
	public static byte[] encrypt(byte[] hashWithAlgorithm, PrivateKey privateKey) throws Exception {
		// With a private key in encrypt mode, PKCS1Encoding pads with block type 1.
		// RSABlindedEngine blinds the private-key exponentiation.
		final AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
		cipher.init(true, RSAKeyParamsDecoder.generatePrivateKeyParameter(privateKey));
		return cipher.processBlock(hashWithAlgorithm, 0, hashWithAlgorithm.length);
	}

	/**
	 * Compares the DigestInfo recovered from a signature with the expected one. Equal bytes match;
	 * otherwise both are read as DigestInfo and match on algorithm OID and hash, so a signer that
	 * left out the NULL algorithm parameters is still accepted.
	 */
	public static boolean isRSAHashEqual(byte[] decryptHash, byte[] hashWithAlgorithm) {
		if (decryptHash == null || hashWithAlgorithm == null) {
			return false;
		}
		// Identical bytes match at once, without parsing.
		if (Arrays.equals(decryptHash, hashWithAlgorithm)) {
			return true;
		}
		try {
			final DigestInfo recovered = DigestInfo.getInstance(decryptHash);
			final DigestInfo expected = DigestInfo.getInstance(hashWithAlgorithm);
			final ASN1Encodable params = recovered.getAlgorithmId().getParameters();
			// The recovered DigestInfo may only have absent or NULL parameters; any other value
			// fails the match.
			if (params != null && !DERNull.INSTANCE.equals(params)) {
				return false;
			}
			return recovered.getAlgorithmId().getAlgorithm().equals(expected.getAlgorithmId().getAlgorithm())
					&& Arrays.equals(recovered.getDigest(), expected.getDigest());
		} catch (Exception e) {
			return false;
		}
	}
}
