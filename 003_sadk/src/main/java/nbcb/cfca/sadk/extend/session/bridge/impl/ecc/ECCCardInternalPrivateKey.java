/*
 * Represents a private key that stays on the card. It holds only a key index, a key usage and the
 * matching ECCCardPublicKey, and it takes its curve from that public key. Every coordinate and
 * parameter accessor delegates to the held public key. keyData refuses to export anything, and
 * getEncoded yields a DER sequence of identifiers and public coordinates instead of private key
 * bytes. Implementing ECKey, ECCCardKey and PrivateKey lets one object pass through both JCA-style
 * APIs and card-specific code.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.io.IOException;
import java.security.PrivateKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERUTF8String;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * ECC卡服务的内部私钥（仅有公钥与密钥索引标识）
 */
public final class ECCCardInternalPrivateKey implements ECKey,ECCCardKey, PrivateKey {

    private static final long serialVersionUID = 661739263234396995L;

    /**
     * Taken from pubKey at construction, so the key's curve and its public key's curve always
     * agree.
     */
    private final ECCCurveId curveId;
    private final ECCCardPublicKey pubKey;
    private final int keyIndex;
    private final int keyUsage;

    public ECCCardInternalPrivateKey(int keyIndex, int keyUsage, ECCCardPublicKey pubKey) throws CryptoException {
        // keyIndex must be at least 1, and pubKey must be non-null. keyUsage is stored without any
        // range check.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("ECCCardInternalPrivateKey invalid keyIndex = " + keyIndex);
        }
        if (pubKey == null) {
            throw new CryptoParameterException("ECCCardInternalPrivateKey invalid pubKey = null");
        }
        this.curveId = pubKey.getCurveId();
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        this.pubKey = pubKey;
    }

    /**
     * Always true. Message builders use this to choose the internal-key wording.
     */
    public boolean isInternalKey(){
        return true;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public ECCCurveId getCurveId() {
        return curveId;
    }

    public int getCurveBitLength() {
        // Returns 0 when curveId is null. The byte-length getter below behaves the same way.
        return curveId == null ? 0 : curveId.getCurveBitLength();
    }

    public int getCurveByteLength(){
        return curveId == null ? 0 : curveId.getCurveBytesLength();
    }

    /**
     * Always throws, because this object never holds the private scalar.
     */
    public byte[] keyData() throws CryptoException {
        throw new CryptoException("ECCCardInternalPrivateKey not support keyData()");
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

    @Override
    public byte[] getPubH() {
        return pubKey == null ? null : pubKey.getPubH();
    }

    public String getAlgorithm() {
        return "ECC";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * getParams and getParameters return the same public-key parameter spec.
     */
    public ECParameterSpec getParams() {
        return pubKey == null ? null : pubKey.getParameters();
    }

    public ECParameterSpec getParameters() {
        return pubKey == null ? null : pubKey.getParameters();
    }

    /** 实际返回的是一个 ASN.1 序列,其中包括算法名、keyIndex、keyUsage、曲线标识、X、Y */
    public byte[] getEncoded() {
        // An IOException from DER encoding is rethrown unchecked, because Key.getEncoded cannot
        // declare checked exceptions.
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DERUTF8String(getAlgorithm()));
            v.add(new ASN1Integer(keyIndex));
            v.add(new ASN1Integer(keyUsage));
            v.add(new ASN1Integer(curveId.getCurveId()));
            v.add(new ASN1Integer(pubKey.getPubX()));
            v.add(new ASN1Integer(pubKey.getPubY()));
            DERSequence value = new DERSequence(v);
            return value.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException("ECCCardInternalPrivateKey getEncoded() failed", e);
        }
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ECCCardInternalPrivateKey [curveId=").append(curveId);
        builder.append(",keyIndex=").append(keyIndex);
        builder.append(",keyUsage=").append(keyUsage);
        builder.append(",isInternalKey=").append(this.isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
        // The value labelled defZ is the public key's H component.
        builder.append(",defZ=").append(DataHelper.toHexString(getPubH()));
        builder.append("]");
        return builder.toString();
    }
}
