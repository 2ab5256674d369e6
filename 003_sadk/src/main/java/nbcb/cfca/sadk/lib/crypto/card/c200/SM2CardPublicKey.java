/*
 * Represents an SM2 public key as a card key, usable as a Bouncy Castle ECPublicKey on the fixed
 * SM2 curve. Both constructors fill the raw coordinate bytes through SM2CardKey, then derive the
 * same three values from them: unsigned BigInteger coordinates and a normalised curve point.
 * getEncoded wraps the 32-byte X and Y into a DER SubjectPublicKeyInfo. buildExternalData places
 * the coordinates in front of caller data for the card's external operations.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.math.BigInteger;

import nbcb.cfca.sadk.algorithm.common.GMObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.card.SM2Key;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

public final class SM2CardPublicKey extends SM2CardKey implements ECPublicKey, SM2Key {

    private static final long serialVersionUID = -940772119584430981L;

    /**
     * Field initialisers run after super() returns and before the constructor body, so this spec
     * is already set when the bodies below call getCurve().
     */
    private final ECParameterSpec sm2ParameterSpec = SM2Params.sm2ParameterSpec;

    private final ECPoint Q;

    private final BigInteger iPubX;

    private final BigInteger iPubY;


    SM2CardPublicKey(byte[] defaultZ, long keyHandle, byte[] pubKeyX, byte[] pubKeyY, String CKID, int keyUsage) {
        super(defaultZ, keyHandle, pubKeyX, pubKeyY, CKID, keyUsage);

        // The signum 1 reads the bytes as an unsigned number, so a leading byte of 0x80 or more
        // still yields a positive coordinate.
        this.iPubX = new BigInteger(1, pubKeyX);
        this.iPubY = new BigInteger(1, pubKeyY);
        // normalize() puts the point in affine form, so getQ returns coordinates that match iPubX
        // and iPubY.
        this.Q = sm2ParameterSpec.getCurve().createPoint(iPubX, iPubY).normalize();
    }

    /**
     * @param sm2Key
     */
    SM2CardPublicKey(SM2PublicKey sm2Key) {
        super(sm2Key);
        // pubKeyX and pubKeyY are the inherited fields that super(sm2Key) has just filled from the
        // SM2 key.
        this.iPubX = new BigInteger(1, pubKeyX);
        this.iPubY = new BigInteger(1, pubKeyY);
        this.Q = sm2ParameterSpec.getCurve().createPoint(iPubX, iPubY).normalize();
    }


    /*
     * (non-Javadoc)
     *
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2);
            // 1 + 32 + 32 bytes: the 0x04 prefix marks an uncompressed point, followed by X at
            // offsets 1 to 32 and Y at offsets 33 to 64.
            byte key[] = new byte[65];
            key[0] = 0x04;
            System.arraycopy(this.pubKeyX, 0, key, 1, 32);
            System.arraycopy(this.pubKeyY, 0, key, 33, 32);
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(algorithm, key);
            return info.getEncoded("DER");
        } catch (Exception e) {
            // Any encoding error is rethrown unchecked, because getEncoded cannot declare checked
            // exceptions.
            throw new RuntimeException("Encoded Failure for SM2PublicKey", e);
        }
    }


    public ECParameterSpec getParams() {
        return this.sm2ParameterSpec;
    }


    /*
     * (non-Javadoc)
     *
     * @see ECPublicKey#getParameters()
     */
    @Override
    public ECParameterSpec getParameters() {
        return this.sm2ParameterSpec;
    }


    /*
     * (non-Javadoc)
     *
     * @see ECPublicKey#getQ()
     */
    @Override
    public ECPoint getQ() {
        return Q;
    }

    /*
     * 得到公钥的x坐标
     */
    public BigInteger getPubXByInt() {
        return iPubX;
    }

    /*
     * 得到公钥的y坐标
     */
    public BigInteger getPubYByInt() {
        return iPubY;
    }


    // 公钥X、Y坐标（各32字节）在前，原始数据在后
    byte[] buildExternalData(byte[] sourceData) {
        // The output is 64 bytes longer than the input: for 10 bytes of data, X fills offsets 0 to
        // 31, Y fills 32 to 63, and the data fills 64 to 73.
        byte[] sourceCardData = new byte[sourceData.length + 64];
        // Exactly 32 bytes are copied from each coordinate, so both arrays must hold at least 32
        // bytes; a null sourceData fails on the length read above.
        System.arraycopy(this.pubKeyX, 0, sourceCardData, 0, 32);
        System.arraycopy(this.pubKeyY, 0, sourceCardData, 32, 32);
        System.arraycopy(sourceData, 0, sourceCardData, 64, sourceData.length);
        return sourceCardData;
    }

    /**
     * SDK继承已有结构在JavaBean的规范重载toString方法方便对象信息打印
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardPublicKey [CKID=");
        builder.append(super.CKID);
        builder.append(", keyHandle=");
        builder.append(super.keyHandle);
        builder.append(", keyUsage=");
        builder.append(super.keyUsage);
        builder.append(", internal=");
        builder.append(super.internal);
        builder.append(", pubKeyX=");
        builder.append(Hex.toHexString(super.pubKeyX));
        builder.append(", pubKeyY=");
        builder.append(Hex.toHexString(super.pubKeyY));
        builder.append(", defaultZ=");
        builder.append(Hex.toHexString(super.defaultZ));

        builder.append("]");
        return builder.toString();
    }


}
