/*
 * Raises a block to the private exponent of an RSA key with no padding, then copies the
 * modulus-length result to the front of the caller's buffer. dowithPrivateKey checks its arguments
 * and builds BouncyCastle key parameters from the JCA key. It runs RSAEngine once and wraps every
 * engine failure in PKIException, so callers see only that one checked type.
 */
package nbcb.cfca.sadk.lib.crypto.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.RSAEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * 裸RSA私钥运算(无填充), 供不能走本地库的私钥使用(非CRT私钥, 或素数为0的CRT私钥)。
 */
public final class RSAOperation {

    private RSAOperation() {
    }

    /**
     * 计算 input^d mod n, 结果按模长左补零写入output。
     *
     * @return 写入output的字节数(模长)
     */
    public static int dowithPrivateKey(RSAPrivateKey priKey, byte[] input, byte[] output) throws PKIException {
        if (priKey == null) {
            throw new PKIException("RSAOperation failure with missing privateKey");
        }
        if (input == null || output == null) {
            throw new PKIException("RSAOperation failure with missing input/output");
        }
        RSAKeyParameters keyParams;
        // Both primes must be nonzero for the CRT form. A CRT key with either prime 0 falls
        // through to the plain (n, d) parameters, as any non-CRT key does.
        if (priKey instanceof RSAPrivateCrtKey && !BigInteger.ZERO.equals(((RSAPrivateCrtKey) priKey).getPrimeP())
                && !BigInteger.ZERO.equals(((RSAPrivateCrtKey) priKey).getPrimeQ())) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) priKey;
            keyParams = new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                    k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
        } else {
            keyParams = new RSAKeyParameters(true, priKey.getModulus(), priKey.getPrivateExponent());
        }
        byte[] result;
        try {
            RSAEngine engine = new RSAEngine();
            // forEncryption: the result keeps the full modulus length
            engine.init(true, keyParams);
            // The engine rejects input whose value is not below the modulus, and that error
            // reaches the catch below.
            result = engine.processBlock(input, 0, input.length);
        } catch (Exception e) {
            throw new PKIException("RSAOperation failure: " + e.getMessage(), e);
        }
        if (output.length < result.length) {
            throw new PKIException("RSAOperation failure: output required " + result.length + " bytes");
        }
        // For a 2048-bit modulus the result is 256 bytes. Output must hold at least that many, and
        // bytes past them are left unchanged.
        System.arraycopy(result, 0, output, 0, result.length);
        return result.length;
    }
}
