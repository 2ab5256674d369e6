/*
 * Wraps an RSAPublicKey so native RSA calls get a ready-made encoding while Java callers still see
 * an ordinary RSA public key. The constructor derives two values once: jniEncodedBytes, a DER
 * SEQUENCE of the modulus and public exponent, and moduleBytesLength, the modulus size in whole
 * bytes. The card code uses moduleBytesLength for its length checks and buffers. The algorithm,
 * format, modulus and exponent getters delegate to the wrapped key. getEncoded returns the X.509
 * bytes captured at construction, and equality and hashing use only the two derived values.
 */
package nbcb.cfca.sadk.lib.crypto.card.dummy;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Formatter;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.logging.LoggerManager;

final class DummyRSAPublicKey implements RSAPublicKey {
    private static final long serialVersionUID = 4067087213271390746L;

    private final RSAPublicKey publicKeyRef;

    // the reference x509EncodedBytes
    private final byte[] x509EncodedBytes;

    // the Cavium JNIRSA required encodedBytes
    final byte[] jniEncodedBytes;

    // the module byte length forced to be: (moduleBitLength+7) >>> 3
    final int moduleBytesLength;

    /**
     * the constructor
     *
     * @param publicKeyRef the publicKey reference
     * @throws CardException
     */
    public DummyRSAPublicKey(RSAPublicKey publicKeyRef) throws CardException {
        // A null key is rejected before any field is set.
        if (publicKeyRef == null) {
            throw new CardParameterException("missing publicKeyRef");
        }
        this.publicKeyRef = publicKeyRef;

        // The native encoding is built first; if it cannot be encoded, construction stops with
        // CardParameterException.
        this.jniEncodedBytes = this.buildEncodedBytes(publicKeyRef);
        // The bit length is rounded up to whole bytes: 2048 bits give (7+2048)/8 = 256, and a
        // 2047-bit modulus also gives 256.
        this.moduleBytesLength = (7 + publicKeyRef.getModulus().bitLength()) / 8;
        try {
            // Any exception from the wrapped key's own encoding, runtime ones included, is also
            // raised as CardParameterException.
            this.x509EncodedBytes = publicKeyRef.getEncoded();
        } catch (Exception e) {
            throw new CardParameterException("invalid publicKeyRef with x509EncodedBytes",
                    e);
        }
    }

    public String getAlgorithm() {
        return publicKeyRef.getAlgorithm();
    }

    public String getFormat() {
        return publicKeyRef.getFormat();
    }

    public byte[] getEncoded() {
        // returns the X.509 encoding, not the jniEncodedBytes
        return x509EncodedBytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses the same two fields as equals, so equal wrappers hash alike.
        result = prime * result + Arrays.hashCode(jniEncodedBytes);
        result = prime * result + moduleBytesLength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so a wrapper never equals the raw RSAPublicKey it wraps,
        // even with the same modulus and exponent.
        if (getClass() != obj.getClass()) {
            return false;
        }

        DummyRSAPublicKey other = (DummyRSAPublicKey) obj;
        // Only the modulus-and-exponent encoding and the byte length are compared; the X.509 bytes
        // play no part in equality.
        if (!Arrays.equals(jniEncodedBytes, other.jniEncodedBytes)) {
            return false;
        }
        if (moduleBytesLength != other.moduleBytesLength) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final Formatter builder = new Formatter();
        builder.format("%s ", getClass().getSimpleName());
        try {
            builder.format("%n%8s%20s=0x%s", "", "Modulus",
                    publicKeyRef.getModulus().toString(16));
            builder.format("%n%8s%20s=0x%s", "", "PublicExponent",
                    publicKeyRef.getPublicExponent().toString(16));
        } catch (Exception e) {
            // If the modulus or exponent cannot be read, the error is logged, a failure line is
            // written instead, and the remaining fields still print.
            LoggerManager.exceptionLogger.error(getClass().getSimpleName()
                            + " dump detail invalid",
                    e);
            builder.format("%n%8s%20s=0x%s", "", "k", "failure");
        }
        builder.format("%n%4s%20s=0x%s", "", "jniEncodedBytes",
                Hex.toHexString(jniEncodedBytes));
        builder.format("%n%4s%20s=%s", "", "moduleBytesLength", moduleBytesLength);
        final String output = builder.toString();
        // The Formatter is closed only after its text has been taken, so the returned string is
        // unaffected.
        builder.close();
        return output;
    }

    /**
     * build jni required encodedBytes
     *
     * @param publicKey the original RSAPublicKey
     * @return the encodedBytes for Cavium JNI required
     * @throws CardException
     */
    private byte[] buildEncodedBytes(RSAPublicKey publicKey) throws CardException {
        byte[] jniEncodedBytes = null;
        try {
            final ASN1EncodableVector v = new ASN1EncodableVector();
            // The modulus comes before the exponent, the field order of the PKCS#1 RSAPublicKey
            // structure.
            v.add(new ASN1Integer(publicKey.getModulus()));
            v.add(new ASN1Integer(publicKey.getPublicExponent()));
            jniEncodedBytes = new DERSequence(v).getEncoded();
        } catch (IOException e) {
            throw new CardParameterException("buildEncodedBytes failure", e);
        }
        return jniEncodedBytes;
    }

    public BigInteger getModulus() {
        return publicKeyRef.getModulus();
    }

    public BigInteger getPublicExponent() {
        return publicKeyRef.getPublicExponent();
    }

}
