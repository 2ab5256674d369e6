/*
 * Signs a 32-byte digest e with an SM2 private key and verifies such a signature against a public
 * point, both over the shared SM2 domain parameters. sign draws a fresh random k for each attempt
 * and retries until r and s pass the SM2 checks. It then packs r and s as 32-byte values, either
 * raw or as DER. verify accepts either form through ASN1SM2Signature, checks ranges and recomputes
 * r from s·G + t·Q; neither method keeps state between calls.
 */
package nbcb.cfca.sadk.lib.crypto.bcsoft;

import java.math.BigInteger;
import java.security.SecureRandom;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECAlgorithms;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * SM2数字签名(GB/T 32918.2)对摘要值e的签名与验签; e为SM3(Z||M)或调用者给定的32字节摘要。
 */
public final class BCSoftSM2 {

    private static final int N_BYTES = 32;

    private BCSoftSM2() {
    }

    /**
     * @param hash       32字节摘要值e
     * @param d          私钥
     * @param rawFormat  true: 输出 r||s(各32字节); false: 输出SM2Signature的DER编码
     */
    public static byte[] sign(byte[] hash, BigInteger d, boolean rawFormat) throws PKIException {
        if (hash == null || hash.length != N_BYTES) {
            throw new PKIException("SM2 sign failure: hash required 32 bytes");
        }
        ECDomainParameters params = SM2Params.sm2DomainParameters;
        BigInteger n = params.getN();
        // d must lie in [1, n-2]; d = n-1 is refused because d+1 would then equal n and have no
        // inverse mod n on the next steps.
        if (d == null || d.signum() <= 0 || d.compareTo(n.subtract(BigInteger.ONE)) >= 0) {
            throw new PKIException("SM2 sign failure: invalid private key");
        }
        BigInteger e = new BigInteger(1, hash);
        // (1+d)^-1 mod n does not depend on k, so it is computed once, outside the retry loops.
        BigInteger dPlus1Inv = d.add(BigInteger.ONE).modInverse(n);
        SecureRandom random = new SecureRandom();
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
                ECPoint kG = multiplier.multiply(params.getG(), k).normalize();
                r = e.add(kG.getAffineXCoord().toBigInteger()).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            // s = (1+d)^-1·(k - r·d) mod n; BigInteger.mod gives a non-negative result even when k
            // - r·d is negative, and s = 0 restarts with a new k.
            s = dPlus1Inv.multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);

        byte[] signValue = new byte[2 * N_BYTES];
        // Both values are below n, so each fits 32 bytes and is left-padded with zeros.
        System.arraycopy(BigIntegers.asUnsignedByteArray(N_BYTES, r), 0, signValue, 0, N_BYTES);
        System.arraycopy(BigIntegers.asUnsignedByteArray(N_BYTES, s), 0, signValue, N_BYTES, N_BYTES);
        return rawFormat ? signValue : new ASN1SM2Signature(signValue).getEncoded();
    }

    /**
     * @param hash      32字节摘要值e
     * @param signValue r||s(64字节)或SM2Signature的DER编码
     * @param q         公钥点
     * @return 签名有效时为true; 签名值不合法时为false
     */
    public static boolean verify(byte[] hash, byte[] signValue, ECPoint q) throws PKIException {
        if (hash == null || hash.length != N_BYTES) {
            throw new PKIException("SM2 verify failure: hash required 32 bytes");
        }
        if (q == null) {
            throw new PKIException("SM2 verify failure: missing public key");
        }
        // A missing signature yields false, while a bad hash or a missing key throws.
        if (signValue == null) {
            return false;
        }
        BigInteger r;
        BigInteger s;
        // Any failure to parse the raw or DER form counts as an invalid signature.
        try {
            ASN1SM2Signature signature = new ASN1SM2Signature(signValue);
            r = signature.getR().getPositiveValue();
            s = signature.getS().getPositiveValue();
        } catch (Exception ex) {
            return false;
        }
        ECDomainParameters params = SM2Params.sm2DomainParameters;
        BigInteger n = params.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // Computes s·G + t·Q in one combined multiplication; an infinite result has no x
        // coordinate to compare.
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(params.getG(), s, q, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, hash);
        // The signature is valid when (e + x1) mod n gives back r.
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }
}
