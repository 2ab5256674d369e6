/*
 * Holds an SM2 public key as its affine coordinates, built from engine parameters, raw
 * coordinates, a 65-byte uncompressed point or a DER SubjectPublicKeyInfo. The point-based paths
 * all normalize before reading coordinates. The byte getters pad each coordinate to 32 bytes,
 * which both getEncoded and the Z calculation rely on. The Z value for the default user ID is
 * computed once and cached.
 */
package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;

/**
 * SM2公钥: 曲线sm2p256v1上的点(x, y).
 * 编码为SubjectPublicKeyInfo{ {id-ecPublicKey, sm2p256v1}, BIT STRING 04||x||y }.
 */
public class GMTPublicKey implements GMTKey, PublicKey {

    private static final long serialVersionUID = 5418730137473468921L;

    private final BigInteger pubX;
    private final BigInteger pubY;

    /**
     * Transient, so it is null after deserialization and getDefaultZ recomputes it.
     */
    private transient byte[] defaultZ;

    public GMTPublicKey(ECPublicKeyParameters ecParams) {
        this(ecParams.getQ());
    }

    public GMTPublicKey(byte[] bPubX, byte[] bPubY) {
        this(new BigInteger(1, bPubX), new BigInteger(1, bPubY));
    }

    /**
     * @param encoded SubjectPublicKeyInfo的DER编码, 或65字节的非压缩点 04||x||y
     */
    public GMTPublicKey(byte[] encoded) {
        this(SM2Params.sm2DomainParameters.getCurve().decodePoint(pointEncoding(encoded)));
    }

    public GMTPublicKey(BigInteger bigPubx, BigInteger bigPuby) {
        this.pubX = bigPubx;
        this.pubY = bigPuby;
    }

    private GMTPublicKey(ECPoint q) {
        // Coordinates are only defined on a normalized point, hence the normalize before each
        // read.
        this(q.normalize().getAffineXCoord().toBigInteger(), q.normalize().getAffineYCoord().toBigInteger());
    }

    private static byte[] pointEncoding(byte[] encoded) {
        // A 65-byte array starting with 0x04 is used directly. Anything else is parsed as
        // SubjectPublicKeyInfo, and its BIT STRING is decoded as the point.
        if (encoded.length == 65 && encoded[0] == 0x04) {
            return encoded;
        }
        return SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getBytes();
    }

    public ECPoint getQ() {
        return SM2Params.sm2DomainParameters.getCurve().createPoint(pubX, pubY);
    }

    public BigInteger getPubX_Int() {
        return pubX;
    }

    public BigInteger getPubY_Int() {
        return pubY;
    }

    /**
     * @return X坐标, 32字节
     */
    public byte[] getPubX() {
        // Padded to 32 bytes; a coordinate needing more throws IllegalArgumentException.
        return GMTBigIntegerUtil.asUnsigned32ByteArray(pubX);
    }

    /**
     * @return Y坐标, 32字节
     */
    public byte[] getPubY() {
        return GMTBigIntegerUtil.asUnsigned32ByteArray(pubY);
    }

    public byte[] getPubXByBytes() {
        return getPubX();
    }

    public byte[] getPubYByBytes() {
        return getPubY();
    }

    public byte[] getDefaultZ() {
        if (defaultZ == null) {
            defaultZ = SM2Params.calcZ(getPubX(), getPubY());
        }
        // A copy is returned so callers cannot alter the cached value.
        return defaultZ.clone();
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // Same 0x04||X||Y layout as the private key's encoding, wrapped in SubjectPublicKeyInfo
        // with the same algorithm identifier.
        byte[] point = new byte[65];
        point[0] = 0x04;
        System.arraycopy(getPubX(), 0, point, 1, 32);
        System.arraycopy(getPubY(), 0, point, 33, 32);
        try {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            return new SubjectPublicKeyInfo(algorithm, point).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException("SM2PublicKey encoding failure", e);
        }
    }
}
