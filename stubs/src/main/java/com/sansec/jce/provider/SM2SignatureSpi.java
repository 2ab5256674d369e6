/*
 * Part of the stand-in for the HSM's JCE provider (see SwxaProvider): SM2 signing of a given
 * hash, computed in software on the relocated BouncyCastle's curve arithmetic.
 */
package com.sansec.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECAlgorithms;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * Signature "SM2": the data given to update is the hash e itself (e.g. SM3 over Z and the
 * message), signed as GB/T 32918.2 says without further hashing; the signature is DER
 * SEQUENCE { r, s }.
 */
public final class SM2SignatureSpi extends SignatureSpi {

    private static final BigInteger ONE = BigInteger.ONE;

    private final ByteArrayOutputStream hash = new ByteArrayOutputStream();
    private SwxaSM2PrivateKey privateKey;
    private SwxaSM2PublicKey publicKey;

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        privateKey = SwxaSM2PrivateKey.from(key);
        publicKey = null;
        hash.reset();
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        publicKey = SwxaSM2PublicKey.from(key);
        privateKey = null;
        hash.reset();
    }

    protected void engineUpdate(byte b) {
        hash.write(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
        hash.write(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("not initialized for signing");
        }
        BigInteger n = SwxaSM2PublicKey.SM2.getN();
        BigInteger d = privateKey.getD();
        BigInteger e = takeHash();
        SecureRandom random = appRandom != null ? appRandom : new SecureRandom();
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();

        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                k = BigIntegers.createRandomInRange(ONE, n.subtract(ONE), random);
                BigInteger x1 = multiplier.multiply(SwxaSM2PublicKey.SM2.getG(), k).normalize().getAffineXCoord()
                        .toBigInteger();
                r = e.add(x1).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            s = d.add(ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);

        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(r));
            v.add(new ASN1Integer(s));
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new SignatureException("SM2 signature encoding failed", ex);
        }
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (publicKey == null) {
            throw new SignatureException("not initialized for verification");
        }
        BigInteger e = takeHash();
        BigInteger r;
        BigInteger s;
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(sigBytes);
            r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
            s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        } catch (RuntimeException ex) {
            throw new SignatureException("invalid SM2 signature encoding", ex);
        }
        BigInteger n = SwxaSM2PublicKey.SM2.getN();
        if (r.compareTo(ONE) < 0 || r.compareTo(n) >= 0 || s.compareTo(ONE) < 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SwxaSM2PublicKey.SM2.getG(), s, publicKey.getQ(), t)
                .normalize();
        if (point.isInfinity()) {
            return false;
        }
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    private BigInteger takeHash() {
        BigInteger e = new BigInteger(1, hash.toByteArray());
        hash.reset();
        return e;
    }

    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("engineGetParameter unsupported");
    }
}
