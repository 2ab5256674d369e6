/*
 * Holds an SM2 private key kept in memory instead of a key store, and exposes it through the
 * SM2CardKey view with key index and usage fixed at 0 and isInternalKey false. Every constructor
 * lets GMTPrivateKey take the key material, then fixes the size at 256 bits and builds a 36-byte
 * blob: a 4-byte header written from the bit length, followed by the 32-byte scalar d.
 * buildExternalSoftKey reverses this by reading d back from offset 4, and keyData hands out copies
 * of the blob. Public-key details come from getSM2PublicKey and are null when it yields no key.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.math.BigInteger;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

public final class SM2CardExternalPrivateKey extends GMTPrivateKey implements SM2CardKey {

    private static final long serialVersionUID = -1064885852643206703L;


    //dbytes-length用于存储密钥
    private static final int STRENGTH = 32;

    /**
     * Always 32 << 3 = 256, and it must be assigned before buildKeyData runs, because that method
     * writes it into the header.
     */
    private final int bitLength;

    /**
     * Serialized form built once at construction and exposed only through copies from keyData.
     */
    private final byte[] priKeyData;

    /**
     * Lazily built cache for dumpPublicKey; while no public key is available it stays null and is
     * retried on each call.
     */
    private String pubKeyInfo;

    /**
     * Like every constructor here, throws IllegalArgumentException when the resulting d is not
     * exactly 32 bytes.
     */
    public SM2CardExternalPrivateKey(BigInteger d, BigInteger iPubX, BigInteger iPubY) {
        super(d, iPubX, iPubY);
        bitLength = STRENGTH << 3;
        priKeyData = buildKeyData();
    }

    public SM2CardExternalPrivateKey(byte[] dBytes, byte[] bPubX, byte[] bPubY) {
        super(dBytes, bPubX, bPubY);
        bitLength = STRENGTH << 3;
        priKeyData = buildKeyData();
    }

    public SM2CardExternalPrivateKey(byte[] encoding) {
        super(encoding);
        bitLength = STRENGTH << 3;
        priKeyData = buildKeyData();
    }

    public SM2CardExternalPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters,
                                     ECPublicKeyParameters ecPublicKeyParameters) {
        super(ecPrivateKeyParameters, ecPublicKeyParameters);
        bitLength = STRENGTH << 3;
        priKeyData = buildKeyData();
    }

    public SM2CardExternalPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters) {
        super(ecPrivateKeyParameters);
        bitLength = STRENGTH << 3;
        priKeyData = buildKeyData();
    }

    /**
     * 根据密钥数据(4字节长度头+dBytes)构造外部软密钥
     *
     * @param priKeyData 密钥数据
     * @return 外部私钥
     * @throws CryptoException
     */
    static SM2CardExternalPrivateKey buildExternalSoftKey(byte[] priKeyData) throws CryptoException {
        // The public coordinates are passed as null, so the new key is built from d alone.
        return new SM2CardExternalPrivateKey(parseDbytes(priKeyData), null, null);
    }

    /**
     * 从密钥数据中读取dBytes(跳过4字节长度头)
     *
     * @param priKeyData 密钥数据
     * @return dBytes
     * @throws CryptoException
     */
    private static byte[] parseDbytes(byte[] priKeyData) throws CryptoException {
        // Reads 32 bytes starting at offset 4, skipping the header that buildKeyData writes first.
        return SM2CardBigIntegers.parseBytes(priKeyData, 4, STRENGTH);
    }

    /**
     * 按4字节长度头+dBytes结构存储密钥
     *
     * @return 密钥数据
     * @throws IllegalArgumentException dBytes无效或复制失败
     */
    private byte[] buildKeyData() {
        byte[] dBytes = getDByBytes();
        // A d of any other length would not fit the fixed 36-byte layout, so construction fails
        // instead.
        if (dBytes == null || dBytes.length != STRENGTH) {
            throw new IllegalArgumentException("buildKeyData failure invalid SM2#dBytes");
        }

        byte[] keyData = new byte[4 + STRENGTH];

        int offset = 0;
        try {
            // offset advances by the count each copy returns: the header first, then d starting at
            // offset 4.
            offset += SM2CardBigIntegers.copyBitLength(bitLength, keyData, offset);
            offset += SM2CardBigIntegers.copyBytes("SM2#dBytes", dBytes, keyData, offset);
        } catch (CryptoException e) {
            // The checked CryptoException becomes IllegalArgumentException because the
            // constructors that call this method do not declare CryptoException.
            throw new IllegalArgumentException("buildKeyData failure", e);
        }
        return keyData;
    }


    public boolean isInternalKey() {
        return false;
    }

    public int getKeyIndex() {
        return 0;
    }

    public int getKeyUsage() {
        return 0;
    }

    public int modulusBitsLength() {
        return bitLength;
    }

    public int modulusByteLength() {
        // bitLength >> 3 gives the byte count, e.g. 256 >> 3 = 32.
        return bitLength >> 3;
    }

    public byte[] keyData() throws CryptoException {
        // Returns a copy, so callers cannot alter the stored blob.
        return priKeyData.clone();
    }

    public String dumpPublicKey() {
        if (pubKeyInfo == null) {
            GMTPublicKey pubKey = getSM2PublicKey();
            if (pubKey != null) {
                pubKeyInfo = SM2CardPublicKey.buildKeyInfo(pubKey.getPubX(), pubKey.getPubY(), pubKey.getDefaultZ());
            }
        }
        return pubKeyInfo;
    }

    public byte[] getPubX() {
        // Returns null when getSM2PublicKey gives no key; getPubY follows the same rule.
        GMTPublicKey pubKey = getSM2PublicKey();
        byte[] pubX = null;
        if (pubKey != null) {
            pubX = pubKey.getPubX();
        }
        return pubX;
    }

    public byte[] getPubY() {
        GMTPublicKey pubKey = getSM2PublicKey();
        byte[] pubY = null;
        if (pubKey != null) {
            pubY = pubKey.getPubY();
        }
        return pubY;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardExternalPrivateKey [bitLength=").append(bitLength);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
        builder.append(",defZ=").append(DataHelper.toHexString(getDefaultZ()));
        // d is passed through NumberHelper.md5 and is not printed directly.
        builder.append(",md5D=").append(NumberHelper.md5(getDByBytes()));
        builder.append("]");
        return builder.toString();
    }

}
