/*
 * Holds an SM2 private scalar d together with its public key, built from parameter objects, byte
 * arrays, big integers or a PKCS#8 encoding. Every constructor fills in the public key, deriving
 * it as d·G on sm2p256v1 when none is given. As a result getDefaultZ and getEncoded can always
 * read x and y from it. The Z value comes from the public key, and the encoding embeds that key's
 * point beside d.
 */
package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

import nbcb.cfca.sadk.org.bouncycastle.asn1.DERBitString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sec.ECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;

/**
 * SM2私钥d, 连同其公钥. 未给出公钥时按 d·G 计算.
 * 编码为PKCS#8 PrivateKeyInfo{ {id-ecPublicKey, sm2p256v1}, ECPrivateKey{1, d, [1] 04||x||y} }.
 */
public class GMTPrivateKey implements GMTKey, PrivateKey {

    private static final long serialVersionUID = -3581327263364813170L;

    private final BigInteger d;
    private final GMTPublicKey sm2PublicKey;

    public GMTPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters,
                         ECPublicKeyParameters ecPublicKeyParameters) {
        this.d = ecPrivateKeyParameters.getD();
        // A supplied public key is taken as given; only a null one is replaced by the derived
        // point.
        this.sm2PublicKey = ecPublicKeyParameters == null ? publicKeyOf(d) : new GMTPublicKey(ecPublicKeyParameters);
    }

    public GMTPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters) {
        this(ecPrivateKeyParameters, null);
    }

    public GMTPrivateKey(byte[] bD, byte[] bPubX, byte[] bPubY) {
        this.d = new BigInteger(1, bD);
        // A missing X or Y alone is enough to derive both coordinates from d.
        this.sm2PublicKey = (bPubX == null || bPubY == null) ? publicKeyOf(d) : new GMTPublicKey(bPubX, bPubY);
    }

    /**
     * @param encoding PKCS#8 PrivateKeyInfo的DER编码
     */
    public GMTPrivateKey(byte[] encoding) {
        ECPrivateKey ecKey;
        try {
            // An IOException from parsing the inner key becomes IllegalArgumentException; other
            // malformed input surfaces as runtime exceptions from the parsers.
            ecKey = ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(encoding).parsePrivateKey());
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid SM2PrivateKey encoding", e);
        }
        this.d = ecKey.getKey();
        DERBitString point = ecKey.getPublicKey();
        // The optional [1] public key, when present, is decoded through GMTPublicKey's byte
        // constructor; otherwise it is derived from d.
        this.sm2PublicKey = point == null ? publicKeyOf(d) : new GMTPublicKey(point.getBytes());
    }

    public GMTPrivateKey(BigInteger bigD, BigInteger bigPubx, BigInteger bigPuby) {
        this.d = bigD;
        this.sm2PublicKey = (bigPubx == null || bigPuby == null) ? publicKeyOf(d) : new GMTPublicKey(bigPubx, bigPuby);
    }

    private static GMTPublicKey publicKeyOf(BigInteger d) {
        // normalize runs before the affine coordinates are read, because the multiply result need
        // not be in affine form.
        ECPoint q = SM2Params.sm2DomainParameters.getG().multiply(d).normalize();
        return new GMTPublicKey(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
    }

    public BigInteger dBigInteger() {
        return d;
    }

    /**
     * @return d, 32字节
     */
    public byte[] getDByBytes() {
        // Left-padded to 32 bytes; a d needing more than 32 bytes throws IllegalArgumentException.
        return GMTBigIntegerUtil.asUnsigned32ByteArray(d);
    }

    public GMTPublicKey getSM2PublicKey() {
        return sm2PublicKey;
    }

    public byte[] getDefaultZ() {
        return sm2PublicKey.getDefaultZ();
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        // 65-byte uncompressed point: 0x04, then X in bytes 1–32 and Y in bytes 33–64.
        byte[] point = new byte[65];
        point[0] = 0x04;
        System.arraycopy(sm2PublicKey.getPubX(), 0, point, 1, 32);
        System.arraycopy(sm2PublicKey.getPubY(), 0, point, 33, 32);
        try {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            // The order length 256 pads d to 32 bytes. Null parameters leave the curve to be named
            // by the AlgorithmIdentifier alone.
            ECPrivateKey ecKey = new ECPrivateKey(256, d, new DERBitString(point), null);
            return new PrivateKeyInfo(algorithm, ecKey).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException("SM2PrivateKey encoding failure", e);
        }
    }
}
