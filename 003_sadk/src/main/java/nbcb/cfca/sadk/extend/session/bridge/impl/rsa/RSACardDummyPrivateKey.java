/*
 * Wraps a Java RSA CRT private key, delegating every RSAPrivateCrtKey getter to it. At
 * construction it also computes the modulus length in bytes and a DER PKCS#1 RSAPrivateKey
 * encoding for use by the package's RSA code. toString prints only the modulus and public
 * exponent.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;

/**
 * RSACardDummy软件私钥: 包装一个RSA CRT私钥, 附带本地RSA运算所需的PKCS#1 RSAPrivateKey编码
 */
public final class RSACardDummyPrivateKey implements RSAPrivateCrtKey {

    private static final long serialVersionUID = -6189209339745420853L;

    /**
     * Every public getter reads from this key on each call, so this object reflects whatever the
     * wrapped key returns.
     */
    private final RSAPrivateCrtKey privateKey;

    /** 模的字节长度 */
    final int moduleBytesLength;

    /** DER SEQUENCE { version, n, e, d, p, q, dP, dQ, qInv } */
    final byte[] jniEncodedBytes;

    RSACardDummyPrivateKey(RSAPrivateCrtKey privateKey) throws CryptoException {
        if (privateKey == null) {
            throw new CryptoParameterException("RSACardDummyPrivateKey missing privateKey");
        }
        this.privateKey = privateKey;
        // Rounds the bit length up to whole bytes: a 2048-bit modulus gives (2048 + 7) >> 3 = 256,
        // a 2047-bit one also gives 256, and a 1025-bit one gives 129.
        this.moduleBytesLength = (privateKey.getModulus().bitLength() + 7) >> 3;
        try {
            // The nine-field sequence needs every CRT component from the wrapped key; any
            // exception while building or encoding it becomes a CryptoException, so no half-built
            // key is left behind.
            this.jniEncodedBytes = new nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey(privateKey.getModulus(),
                    privateKey.getPublicExponent(), privateKey.getPrivateExponent(), privateKey.getPrimeP(),
                    privateKey.getPrimeQ(), privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(),
                    privateKey.getCrtCoefficient()).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new CryptoException("RSACardDummyPrivateKey encoding failure", e);
        }
    }

    /**
     * The wrapped key, for the Java RSA operation when the key has no CRT primes.
     */
    RSAPrivateKey getPrivateKeyRef() {
        return privateKey;
    }

    /**
     * Prints only the modulus and public exponent in hex, which keeps private components out of
     * toString output.
     */
    String dumpPublicKey() {
        return "modulus=" + privateKey.getModulus().toString(16) + ",publicExponent="
                + privateKey.getPublicExponent().toString(16);
    }

    public BigInteger getModulus() {
        return privateKey.getModulus();
    }

    public BigInteger getPrivateExponent() {
        return privateKey.getPrivateExponent();
    }

    public BigInteger getPublicExponent() {
        return privateKey.getPublicExponent();
    }

    public BigInteger getPrimeP() {
        return privateKey.getPrimeP();
    }

    public BigInteger getPrimeQ() {
        return privateKey.getPrimeQ();
    }

    public BigInteger getPrimeExponentP() {
        return privateKey.getPrimeExponentP();
    }

    public BigInteger getPrimeExponentQ() {
        return privateKey.getPrimeExponentQ();
    }

    public BigInteger getCrtCoefficient() {
        return privateKey.getCrtCoefficient();
    }

    public String getAlgorithm() {
        return privateKey.getAlgorithm();
    }

    public String getFormat() {
        return privateKey.getFormat();
    }

    /**
     * This is the wrapped key's own encoding, not the PKCS#1 bytes in jniEncodedBytes.
     */
    public byte[] getEncoded() {
        return privateKey.getEncoded();
    }

    @Override
    public String toString() {
        return "RSACardDummyPrivateKey [" + dumpPublicKey() + "]";
    }
}
