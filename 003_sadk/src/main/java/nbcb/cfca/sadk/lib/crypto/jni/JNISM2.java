package nbcb.cfca.sadk.lib.crypto.jni;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import nbcb.cfca.sadk.org.bouncycastle.crypto.InvalidCipherTextException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.generators.SM2KeyPairGenerator;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;

/**
 * SM2 of the native library on raw bytes: the private key d and the public key's x and y are 32
 * bytes each (unsigned, big-endian), a signature is r and s of 32 bytes each, a ciphertext is
 * C1(x||y, 64 bytes, no 0x04) || C2 || C3(32 bytes), so 96 bytes longer than the plaintext. The
 * native code can't be had, so the work is done in Java on the relocated BouncyCastle and the
 * project's SM2 classes. Results go into the caller's buffers, which must have exactly those
 * sizes; a wrong size, an invalid key or point, a failed verification or decryption returns false.
 */
public final class JNISM2 {
	/**
	 * This is the byte length of d, of each coordinate, of r, of s and of C3.
	 */
	private static final int N = 32;

	private JNISM2() {
	}

	public static boolean generateKeypair(byte[] d, byte[] x, byte[] y) throws PKIException {
		if (!sized(d, N) || !sized(x, N) || !sized(y, N)) {
			return false;
		}
		KeyPair keypair = SM2KeyPairGenerator.SM2GenerateKeyPair();
		SM2PublicKey pubKey = (SM2PublicKey) keypair.getPublic();
		// arraycopy takes exactly N bytes. A shorter source array would throw
		// IndexOutOfBoundsException instead of returning false.
		System.arraycopy(((SM2PrivateKey) keypair.getPrivate()).getDByBytes(), 0, d, 0, N);
		System.arraycopy(pubKey.getPubXByBytes(), 0, x, 0, N);
		System.arraycopy(pubKey.getPubYByBytes(), 0, y, 0, N);
		return true;
	}

	/**
	 * Signs the 32-byte hash e (SM3 of Z||M, worked out by the caller).
	 */
	public static boolean sign(byte[] hash, byte[] d, byte[] r, byte[] s) throws PKIException {
		if (!sized(hash, N) || !sized(d, N) || !sized(r, N) || !sized(s, N)) {
			return false;
		}
		BigInteger dValue = new BigInteger(1, d);
		// d is checked here so that an out-of-range key returns false. BCSoftSM2.sign would throw
		// PKIException for it.
		if (!validPrivateKey(dValue)) {
			return false;
		}
		// The raw format puts r in bytes 0..31 and s in bytes 32..63.
		byte[] signValue = BCSoftSM2.sign(hash, dValue, true);
		System.arraycopy(signValue, 0, r, 0, N);
		System.arraycopy(signValue, N, s, 0, N);
		return true;
	}

	public static boolean verify(byte[] r, byte[] s, byte[] x, byte[] y, byte[] hash) throws PKIException {
		if (!sized(r, N) || !sized(s, N) || !sized(hash, N)) {
			return false;
		}
		ECPoint q = publicPoint(x, y);
		if (q == null) {
			return false;
		}
		// r||s forms the 64-byte raw value. A signature value the verifier rejects gives false.
		return BCSoftSM2.verify(hash, Arrays.concatenate(r, s), q);
	}

	public static boolean encrypt(byte[] sourceData, byte[] x, byte[] y, byte[] encryptData) throws PKIException {
		// Empty plaintext is refused. encryptData must be exactly plaintext + 96 bytes, e.g. 10
		// bytes of plaintext needs 106.
		if (sourceData == null || sourceData.length == 0 || !sized(encryptData, sourceData.length + 3 * N)) {
			return false;
		}
		ECPoint q = publicPoint(x, y);
		if (q == null) {
			return false;
		}
		SM2Engine engine = new SM2Engine();
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, SM2Params.sm2DomainParameters),
				new SecureRandom()));
		byte[] c1c2c3;
		try {
			c1c2c3 = engine.processBlock(sourceData, 0, sourceData.length);
		} catch (InvalidCipherTextException e) {
			throw new PKIException("JNISM2 encrypt failed", e);
		}
		// SM2Engine writes C1 as the uncompressed point 04||x||y
		System.arraycopy(c1c2c3, 1, encryptData, 0, encryptData.length);
		return true;
	}

	public static boolean decrypt(byte[] encryptData, byte[] d, byte[] decryptData) throws PKIException {
		// Exactly 96 bytes of input passes the checks and asks for an empty plaintext.
		if (encryptData == null || encryptData.length < 3 * N || !sized(d, N)
				|| !sized(decryptData, encryptData.length - 3 * N)) {
			return false;
		}
		BigInteger dValue = new BigInteger(1, d);
		if (!validPrivateKey(dValue)) {
			return false;
		}
		SM2Engine engine = new SM2Engine();
		engine.init(false, new ECPrivateKeyParameters(dValue, SM2Params.sm2DomainParameters));
		byte[] plainText;
		try {
			// The 0x04 prefix is put back so the engine reads C1 as an uncompressed point. The
			// input is therefore one byte longer.
			plainText = engine.processBlock(Arrays.prepend(encryptData, (byte) 0x04), 0, encryptData.length + 1);
		} catch (InvalidCipherTextException e) {
			// C3 does not match
			return false;
		} catch (IllegalArgumentException e) {
			// C1 is not a point of the curve
			return false;
		}
		// plainText is encryptData.length - 96 bytes, the same size as decryptData.
		System.arraycopy(plainText, 0, decryptData, 0, plainText.length);
		return true;
	}

	private static boolean sized(byte[] data, int length) {
		return data != null && data.length == length;
	}

	// d in [1, n-2]
	private static boolean validPrivateKey(BigInteger d) {
		// n-1 is excluded because signing needs 1+d to be invertible mod n.
		return d.signum() > 0 && d.compareTo(SM2Params.sm2DomainParameters.getN().subtract(BigInteger.ONE)) < 0;
	}

	// null when x, y are not 32 bytes each or not a point of the curve
	private static ECPoint publicPoint(byte[] x, byte[] y) {
		if (!sized(x, N) || !sized(y, N)) {
			return null;
		}
		try {
			ECPoint q = SM2Params.sm2DomainParameters.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
			// isValid is the curve check. A point that fails it yields null.
			return q.isValid() ? q : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
