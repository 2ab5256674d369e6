/*
 * Handle for an RSA private key held in card hardware. It stores only a positive key index and the
 * public key data, which the constructor parses once into a modulus and exponent. Requests for the
 * raw key data or the private exponent are refused. getEncoded emits a DER sequence of a fixed
 * label, the index, the modulus and the public exponent.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERUTF8String;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 * 本类代表硬件中存储的一个私钥, 本类只持有其对应的公钥数据 <br>
 * 使用该私钥时必须提供 keyIndex<br>
 */
public final class C200InternalRSAPrivateKey implements RSAPrivateKey, C200RSAKey {

    private static final long serialVersionUID = -3958659078118796232L;

    final int bitLength;
    /** 公钥数据 */
    final byte[] keyData;

    final RSAKeyParameters pubKeyParam;

    /** 密钥的索引 */
    final int keyIndex;

    C200InternalRSAPrivateKey(int keyIndex, byte[] pubKeyData) throws CardException {
        // Indexes of 0 and below are left for non-hardware keys, as C200RSAKey.getKeyIndex
        // describes, which is why isHardKey can return true here.
        if( keyIndex <=0 ){
            throw new CardParameterException("C200RSACard invalid keyIndex = "+keyIndex);
        }
        RSARefPublicKeyParams params = new RSARefPublicKeyParams(pubKeyData);
        bitLength = params.bitLength;
        pubKeyParam = params.params;
        // Cloned so this key does not share its array with the parsed params object.
        keyData = params.keyData.clone();

        this.keyIndex = keyIndex;

    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "C200R";
    }

    @Override
    public byte[] getEncoded() {

        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // Encodes SEQUENCE { UTF8String label, INTEGER keyIndex, INTEGER modulus, INTEGER
            // exponent }. No private value is included.
            v.add(new DERUTF8String("C200R#keyIndex"));
            v.add(new ASN1Integer(keyIndex));
            v.add(new ASN1Integer(pubKeyParam.getModulus()));
            v.add(new ASN1Integer(pubKeyParam.getExponent()));
            DERSequence value = new DERSequence(v);
            return value.getEncoded();
        } catch (IOException e) {
            // An encoding failure yields null rather than an exception, so callers of getEncoded
            // must handle null.
            return null;
        }

    }

    @Override
    public String toString(){

        StringBuilder builder = new StringBuilder();
        builder.append("C200InternalRSAPrivateKey [bitLength=");
        builder.append(bitLength);
        builder.append(",pubKeyData=");
        // Unlike dumpPublicKey, this prints the whole keyData array.
        builder.append(Hex.toHexString(keyData));
        builder.append(",keyIndex=");
        builder.append(keyIndex);
        builder.append("]");

        return builder.toString();
    }

    @Override
    public boolean isHardKey() {
        return true;
    }

    @Override
    public int getKeyIndex() {
        return keyIndex;
    }

    @Override
    public int modulusBitsLength() {
        return bitLength;
    }

    @Override
    public int modulusByteLength() {
        return bitLength>>3;
    }

    @Override
    public byte[] keyData() throws CardException {
        // This key has no raw data to hand out, so code that may receive this class should check
        // isHardKey before calling keyData.
        throw new CardException("C200InternalRSAPrivateKey not support keyData()");
    }

    @Override
    public String dumpPublicKey() {
        return "pubKeyData="+Hex.toHexString(keyData,0,C200RSACardConstval.PUB_KEY_DATA_LENGTH);
    }

    @Override
    public BigInteger getModulus() {
        return pubKeyParam.getModulus();
    }

    @Override
    public BigInteger getPrivateExponent() {
        // The private exponent stays in the hardware. This method signals that with the unchecked
        // UnsupportedOperationException rather than CardException.
        throw new UnsupportedOperationException("C200InternalRSAPrivateKey not support getPrivateExponent(): keyIndex="+keyIndex);
    }
}
