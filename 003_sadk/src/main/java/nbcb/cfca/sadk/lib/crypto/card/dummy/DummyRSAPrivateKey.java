package nbcb.cfca.sadk.lib.crypto.card.dummy;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;

/**
 * Wraps an RSAPrivateKey and precomputes the DER form the JNI layer takes (PKCS#1 RSAPrivateKey)
 * plus the modulus length in bytes; all getters delegate to the wrapped key.
 */
final class DummyRSAPrivateKey implements RSAPrivateKey {
    private static final long serialVersionUID = -2651637385640383471L;

    private final RSAPrivateKey privateKeyRef;

    // the JNIRSA required encodedBytes
    final byte[] jniEncodedBytes;

    // the module byte length forced to be: (moduleBitLength+7) >>> 3
    final int moduleBytesLength;

    /**
     * the constructor
     *
     * @param privateKeyRef the privateKey reference
     * @throws CardException
     */
    public DummyRSAPrivateKey(RSAPrivateKey privateKeyRef) throws CardException {
        // A null key is rejected before any field is set.
        if (privateKeyRef == null) {
            throw new CardParameterException("missing privateKeyRef");
        }
        this.privateKeyRef = privateKeyRef;
        // The encoding is built in the constructor, so a key that cannot be encoded fails here
        // with CardParameterException, not at first use.
        this.jniEncodedBytes = this.buildEncodedBytes(privateKeyRef);
        // Bits are rounded up to whole bytes: 2048 bits gives 256, and 2047 bits gives 256 as
        // well.
        this.moduleBytesLength = (7 + privateKeyRef.getModulus().bitLength()) / 8;
    }

    /**
     * @return the wrapped key, which JNIRSA uses when it can't take the encodedBytes
     */
    RSAPrivateKey getPrivateKeyRef() {
        return privateKeyRef;
    }

    public String getAlgorithm() {
        return privateKeyRef.getAlgorithm();
    }

    public String getFormat() {
        return privateKeyRef.getFormat();
    }

    public byte[] getEncoded() {
        // This returns the wrapped key's own encoding, not jniEncodedBytes.
        return privateKeyRef.getEncoded();
    }

    public BigInteger getModulus() {
        return privateKeyRef.getModulus();
    }

    public BigInteger getPrivateExponent() {
        return privateKeyRef.getPrivateExponent();
    }

    /**
     * build jni required encodedBytes: the CRT values of the key, zero where the key has none
     *
     * @param privateKey the original RSAPrivateKey
     * @return the encodedBytes for JNI required
     * @throws CardException
     */
    private byte[] buildEncodedBytes(RSAPrivateKey privateKey) throws CardException {
        BigInteger zero = BigInteger.ZERO;
        nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey structure;
        // A CRT key supplies all eight PKCS#1 values.
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
            structure = new nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey(crtKey.getModulus(),
                    crtKey.getPublicExponent(), crtKey.getPrivateExponent(), crtKey.getPrimeP(), crtKey.getPrimeQ(),
                    crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient());
        } else {
            // Without CRT values, only the modulus and private exponent carry data. The public
            // exponent and all CRT fields are encoded as zero.
            structure = new nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPrivateKey(privateKey.getModulus(), zero,
                    privateKey.getPrivateExponent(), zero, zero, zero, zero, zero);
        }
        try {
            return structure.getEncoded();
        } catch (IOException e) {
            throw new CardParameterException("buildEncodedBytes failure", e);
        }
    }
}
