/*
 * Stands for an RSA private key that lives inside the card and is used by index. The object holds
 * only a positive key index, a usage value and the card-format public key data.
 * RSACardRefPublicKeyParams parses that data into the bit length and BouncyCastle public
 * parameters. It serves both as a JCA RSAPrivateKey and as an RSACardKey. Anything that needs
 * private material, keyData() and getPrivateExponent(), throws, so callers must branch on
 * isInternalKey() and pass getKeyIndex() to the card. Modulus, encoding and dumps come from the
 * public part only.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERUTF8String;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * RSACard内部存储私钥: 只持有索引、用途和对应的公钥数据, 私钥运算在卡内按索引进行
 */
public final class RSACardInternalPrivateKey implements RSAPrivateKey, RSACardKey {

    private static final long serialVersionUID = -4586917702345186014L;

    private final int bitLength;
    private final int keyIndex;
    private final int keyUsage;
    private final byte[] pubKeyData;
    private final RSAKeyParameters pubKeyParams;

    /**
     * Package-private. keyIndex is checked before pubKeyData is parsed, so an index of 0 or below
     * fails with CryptoParameterException whatever the data holds. keyUsage is stored unchecked.
     */
    RSACardInternalPrivateKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        if (keyIndex <= 0) {
            throw new CryptoParameterException("RSACardInternalPrivateKey invalid keyIndex = " + keyIndex);
        }
        RSACardRefPublicKeyParams params = new RSACardRefPublicKeyParams(pubKeyData);
        this.bitLength = params.bitLength;
        this.pubKeyParams = params.params;
        // Keeps its own copy of the parsed key data, so later writes to that array do not change
        // what dumpPublicKey prints.
        this.pubKeyData = params.keyData.clone();
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
    }

    public boolean isInternalKey() {
        return true;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int modulusBitsLength() {
        return bitLength;
    }

    public int modulusByteLength() {
        // Whole bytes of the modulus: 2048 >> 3 = 256.
        return bitLength >> 3;
    }

    /**
     * The private key stays in the card; only its index is held here.
     */
    public byte[] keyData() throws CryptoException {
        // Always throws, so card code must test isInternalKey() first and use the index instead of
        // key data.
        throw new CryptoException("RSACardInternalPrivateKey not support keyData()");
    }

    public String dumpPublicKey() {
        // Prints at most RSA_PUB_KEY_DATA_LENGTH bytes; toHexString stops at the end of a shorter
        // array rather than failing.
        return "pubKeyData=" + DataHelper.toHexString(pubKeyData, 0, RSACardConstant.RSA_PUB_KEY_DATA_LENGTH);
    }

    public BigInteger getModulus() {
        return pubKeyParams.getModulus();
    }

    public BigInteger getPrivateExponent() {
        // The exception is unchecked, so JCA code that asks a card-held key for its exponent fails
        // at run time, not at compile time.
        throw new UnsupportedOperationException("RSACardInternalPrivateKey not support getPrivateExponent(): keyIndex=" + keyIndex);
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /** ASN.1 序列: 算法名、keyIndex、keyUsage、模、公钥指数 */
    public byte[] getEncoded() {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DERUTF8String(getAlgorithm()));
            v.add(new ASN1Integer(keyIndex));
            v.add(new ASN1Integer(keyUsage));
            v.add(new ASN1Integer(pubKeyParams.getModulus()));
            v.add(new ASN1Integer(pubKeyParams.getExponent()));
            return new DERSequence(v).getEncoded();
        } catch (IOException e) {
            // getEncoded cannot declare a checked exception, so an encoding IOException is
            // rethrown unchecked with its cause kept.
            throw new RuntimeException("RSACardInternalPrivateKey getEncoded() failed", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RSACardInternalPrivateKey [bitLength=").append(bitLength);
        builder.append(",keyIndex=").append(keyIndex);
        builder.append(",keyUsage=").append(keyUsage);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",").append(dumpPublicKey());
        builder.append("]");
        return builder.toString();
    }
}
