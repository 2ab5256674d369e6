/*
 * Represents an SM2 private key that stays on the card: it holds no private scalar and is
 * identified by a positive key index and a usage value. The constructor reads the bit length from
 * the card's public key bytes. It then builds a matching internal SM2CardPublicKey from the same
 * bytes. The public coordinates, Z value, key data and dump text all come from that public key
 * object. getEncoded packs the index, usage, curve id and public coordinates into a DER sequence
 * so the key can be passed on as bytes.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.io.IOException;
import java.security.PrivateKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERUTF8String;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

/**
 * SM2Card内部存储私钥
 *
 */
public final class SM2CardInternalPrivateKey implements GMTKey, SM2CardKey, PrivateKey {
    private static final long serialVersionUID = 7992913473812868517L;

    /**
     * Bit length read from the public key data; modulusByteLength divides it by 8, so 256 bits
     * gives 32 bytes.
     */
    private final int bitLength;
    private final int keyIndex;
    private final int keyUsage;
    private final int curveId = 4165;
    private final SM2CardPublicKey pubKey;

    /**
     * Package-private: SM2CardKeyHelper.buildInternalPrivateKey checks for null data first and
     * wraps any failure here in a CryptoException. A keyIndex of zero or below is rejected because
     * an index above zero is what marks a key as held on the card.
     */
    SM2CardInternalPrivateKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2CardInternalPrivateKey invalid keyIndex = " + keyIndex);
        }

        // The bit length and both coordinates come from the same pubKeyData. buildInternalKey
        // repeats the positive keyIndex check and reads X and Y from offsets 4 and 36.
        this.bitLength = SM2CardBigIntegers.parseBitLength(pubKeyData);
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        this.pubKey = SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
    }

    /**
     * Always true, since instances exist only for keys held on the card.
     */
    public boolean isInternalKey() {
        return true;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public int modulusBitsLength() {
        return this.bitLength;
    }

    public int modulusByteLength() {
        // Shifting right by 3 divides by 8, e.g. 256 bits gives 32 bytes.
        return this.bitLength >> 3;
    }

    public byte[] keyData() throws CryptoException {
        // Returns the public key's card-format bytes as a copy, because this object carries no
        // private key bytes to return.
        return pubKey == null ? null : pubKey.keyData();
    }

    public String dumpPublicKey() {
        return pubKey == null ? null : pubKey.dumpPublicKey();
    }

    public byte[] getPubX() {
        return pubKey == null ? null : pubKey.getPubX();
    }

    public byte[] getPubY() {
        return pubKey == null ? null : pubKey.getPubY();
    }

    public byte[] getDefaultZ() {
        return pubKey == null ? null : pubKey.getDefaultZ();
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        // Element order in the sequence is the string SM2, keyIndex, keyUsage, curveId, then
        // public X and Y as integers; anything decoding these bytes depends on that order.
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DERUTF8String("SM2"));
            v.add(new ASN1Integer(keyIndex));
            v.add(new ASN1Integer(keyUsage));
            v.add(new ASN1Integer(curveId));
            v.add(new ASN1Integer(pubKey.getPubX_Int()));
            v.add(new ASN1Integer(pubKey.getPubY_Int()));
            DERSequence value = new DERSequence(v);
            return value.getEncoded();
        } catch (IOException e) {
            // The DER IOException is rethrown unchecked because getEncoded cannot declare checked
            // exceptions.
            throw new RuntimeException("SM2CardInternalPrivateKey getEncoded() failed", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardInternalPrivateKey [bitLength=").append(bitLength);
        builder.append(",keyIndex=").append(keyIndex);
        builder.append(",keyUsage=").append(keyUsage);
        builder.append(",curveId=").append(curveId);
        builder.append(",isInternalKey=").append(isInternalKey());
        // Only public values are dumped, since the object holds no private scalar.
        builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
        builder.append(",defZ=").append(DataHelper.toHexString(getDefaultZ()));
        builder.append("]");
        return builder.toString();
    }
}
