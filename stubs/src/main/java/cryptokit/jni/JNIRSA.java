/*
 * Stands in for the native library cryptokit.jni (OpenSSL behind JNI), which can't be had; the raw
 * RSA operations are computed in Java with the relocated BouncyCastle.
 */
package cryptokit.jni;

import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.RSAEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Raw RSA (no padding) on DER key encodings: the public key is the PKCS#1 RSAPublicKey
 * SEQUENCE { modulus, publicExponent }, the private key the PKCS#1 RSAPrivateKey SEQUENCE
 * { version, n, e, d, p, q, dP, dQ, qInv } (worked with CRT). The result is written right-aligned
 * into output, with leading zeros, e.g. 256 bytes for a 2048-bit modulus. Any failure (undecodable
 * key, input not below the modulus, output too short) returns false.
 */
public final class JNIRSA {

    private JNIRSA() {
    }

    public static boolean dowithPrivateKey(byte[] input, byte[] privateKey, byte[] output) {
        try {
            RSAPrivateKey key = RSAPrivateKey.getInstance(privateKey);
            return dowith(input, new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(),
                    key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(),
                    key.getExponent2(), key.getCoefficient()), output);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean dowithPublicKey(byte[] input, byte[] publicKey, byte[] output) {
        try {
            RSAPublicKey key = RSAPublicKey.getInstance(publicKey);
            return dowith(input, new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()), output);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean dowith(byte[] input, CipherParameters key, byte[] output) {
        RSAEngine engine = new RSAEngine();
        // forEncryption=true keeps the output at the full modulus length for both key kinds; the
        // engine takes the CRT path whenever the key carries the primes.
        engine.init(true, key);
        byte[] result = engine.processBlock(input, 0, input.length);
        if (result.length > output.length) {
            return false;
        }
        int offset = output.length - result.length;
        for (int i = 0; i < offset; i++) {
            output[i] = 0;
        }
        System.arraycopy(result, 0, output, offset, result.length);
        return true;
    }
}
