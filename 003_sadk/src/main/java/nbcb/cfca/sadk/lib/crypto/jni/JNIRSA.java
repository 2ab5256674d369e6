/*
 * Provides RSA helpers that pick between native and Java code. Private-key operations go to the
 * native library only when allowedJNI accepts the key, that is a null key or a CRT key with
 * nonzero P and Q. Any other key goes through RSAOperation. Public-key operations always go
 * native. Key generation uses SADKProvider after a bit-length check. Its failures become
 * SecurityException, or PKIException for other throwables.
 */
package nbcb.cfca.sadk.lib.crypto.jni;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.jcajce.provider.SADKProvider;
import nbcb.cfca.sadk.lib.crypto.rsa.RSAOperation;

public class JNIRSA {
	public static boolean dowithPrivateKey(byte[] input, byte[] privateKey, byte[] output, RSAPrivateKey priKey)
			throws Exception {
		boolean finished;

		// A null priKey counts as allowed, so the native path then works from the encoded
		// privateKey bytes alone.
		boolean allowed = allowedJNI(priKey);
		if (allowed)
			finished = cryptokit.jni.JNIRSA.dowithPrivateKey(input, privateKey, output);
		else {
			// The Java path counts as finished when RSAOperation returns a positive value.
			finished = RSAOperation.dowithPrivateKey(priKey, input, output) > 0;
		}
		return finished;
	}

	private static boolean allowedJNI(RSAPrivateKey priKey) throws Exception {
		boolean canUsedNative = true;

		if (priKey != null) {
			if ((priKey instanceof RSAPrivateCrtKey)) {
				RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) priKey;
				// A CRT key whose P or Q is zero is sent to the Java path.
				if ((BigInteger.ZERO.equals(crtKey.getPrimeP())) || (BigInteger.ZERO.equals(crtKey.getPrimeQ())))
					canUsedNative = false;
			} else {
				// A key without CRT parameters is always handled in Java.
				canUsedNative = false;
			}
		}

		return canUsedNative;
	}

	public static boolean dowithPublicKey(byte[] input, byte[] publicKey, byte[] output) throws Exception {
		return cryptokit.jni.JNIRSA.dowithPublicKey(input, publicKey, output);
	}

	public static final KeyPair RSAGenerateKeyPair(int bitLength) throws Exception {
		try {
			// Accepts multiples of 512 up to 4096: 2048 passes and 1000 fails. 0 also passes this
			// check and is left to the generator.
			if ((bitLength < 0) || (bitLength > 4096) || (bitLength % 512 != 0)) {
				throw new SecurityException("RSAGenerateKeyPair failure with invalid bitLength=" + bitLength);
			}

			KeyPairGenerator keyPairGen = null;
			try {
				keyPairGen = KeyPairGenerator.getInstance("RSA", SADKProvider.INSTANCE());
			} catch (Exception e) {
				throw new SecurityException("RSAGenerateKeyPair failure with exception: " + e.getMessage(), e);
			}
			try {
				keyPairGen.initialize(bitLength);

				KeyPair keypair = keyPairGen.generateKeyPair();

				return keypair;
			} catch (Exception e) {
				throw new SecurityException("RSAGenerateKeyPair failure with exception: " + e.getMessage(), e);
			}
		} catch (SecurityException e) {
			throw e;
		} catch (Throwable e) {
			throw new PKIException("RSAGenerateKeyPair failure with throwable: " + e.getMessage(), e);
		}
	}
}
