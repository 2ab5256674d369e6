/*
 * Holds the SM2 curve parameters, built once at class load from the named curve, in two forms: one
 * for the low-level engines and one for JCE. calcZ hashes with SM3 the user-ID length, the fixed
 * user ID, the curve coefficients a and b, the base point and the given public key. It passes
 * every number through update, so each is written as exactly 32 bytes. Nothing changes after class
 * initialisation, so calls need no set order.
 */
package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.math.BigInteger;

import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * SM2推荐曲线参数(GB/T 32918.5, sm2p256v1)与用户杂凑值Z的计算(GB/T 32918.2).
 */
public final class SM2Params {

    private static final X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");

    /**
     * SM2曲线的域参数
     */
    public static final ECDomainParameters sm2DomainParameters = new ECDomainParameters(
            sm2p256v1.getCurve(), sm2p256v1.getG(), sm2p256v1.getN(), sm2p256v1.getH());

    /**
     * SM2曲线的JCE参数
     */
    public static final ECParameterSpec sm2ParameterSpec = new ECParameterSpec(
            sm2p256v1.getCurve(), sm2p256v1.getG(), sm2p256v1.getN(), sm2p256v1.getH());

    /**
     * 默认用户标识 "1234567812345678"
     */
    private static final byte[] DEFAULT_USER_ID = {
        0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38 };

    /**
     * Width of a 256-bit field element; update pads every number it hashes to this many bytes.
     */
    private static final int FIELD_BYTES = 32;

    private SM2Params() {
    }

    /**
     * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), ID为默认用户标识, ENTL为其比特长度(2字节).
     * 公钥坐标按无符号数读取, 再按32字节定长写入.
     *
     * @param pubX 公钥X坐标
     * @param pubY 公钥Y坐标
     * @return 32字节Z值
     */
    public static byte[] calcZ(byte[] pubX, byte[] pubY) {
        SM3Digest digest = new SM3Digest();
        // ENTL counts bits: 16 ID bytes give 128, which is fed high byte first as 0x00 then 0x80.
        int entl = DEFAULT_USER_ID.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        update(digest, sm2p256v1.getCurve().getA().toBigInteger());
        update(digest, sm2p256v1.getCurve().getB().toBigInteger());
        update(digest, sm2p256v1.getG().getAffineXCoord().toBigInteger());
        update(digest, sm2p256v1.getG().getAffineYCoord().toBigInteger());
        // Sign 1 reads the key bytes as unsigned, so a 33-byte coordinate with a leading zero and
        // a 31-byte coordinate both reach the hash as 32 bytes.
        update(digest, new BigInteger(1, pubX));
        update(digest, new BigInteger(1, pubY));
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }

    private static void update(SM3Digest digest, BigInteger value) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(FIELD_BYTES, value);
        digest.update(bytes, 0, bytes.length);
    }
}
