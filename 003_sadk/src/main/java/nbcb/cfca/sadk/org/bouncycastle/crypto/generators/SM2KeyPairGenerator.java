/*
 * Creates an SM2 key pair on the fixed sm2p256v1 domain parameters and wraps the BouncyCastle
 * parameter objects in the project's SM2 key classes. The private key also carries its public key.
 */
package nbcb.cfca.sadk.org.bouncycastle.crypto.generators;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * SM2密钥对生成(GB/T 32918.1 6.1): d ∈ [1, n-2] 随机, P = d·G.
 */
public final class SM2KeyPairGenerator {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private SM2KeyPairGenerator() {
    }

    public static KeyPair SM2GenerateKeyPair() {
        ECDomainParameters spec = SM2Params.sm2DomainParameters;
        // createRandomInRange is inclusive at both ends, which gives d in [1, n-2] as the standard
        // requires. A fresh SecureRandom is built on each call.
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, spec.getN().subtract(TWO), new SecureRandom());
        // normalize converts the point to affine coordinates, the form that the public key
        // parameters and later encodings read.
        ECPoint q = new FixedPointCombMultiplier().multiply(spec.getG(), d).normalize();
        ECPublicKeyParameters pubParams = new ECPublicKeyParameters(q, spec);
        ECPrivateKeyParameters priParams = new ECPrivateKeyParameters(d, spec);
        return new KeyPair(new SM2PublicKey(pubParams), new SM2PrivateKey(priParams, pubParams));
    }
}
