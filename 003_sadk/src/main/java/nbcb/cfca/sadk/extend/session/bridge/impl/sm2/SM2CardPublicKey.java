/*
 * Models an SM2 public key together with the card's byte layout: a 4-byte bit-length header, then
 * the 32-byte X and 32-byte Y, 68 bytes in all. The public constructors accept the usual
 * GMTPublicKey inputs, fix the length at 256 bits with index 0 and usage 0, and build the layout
 * from the parent's coordinates. buildInternalKey and buildExternalKey go the other way: they
 * parse card bytes and keep those bytes as given. A keyIndex above zero marks a key stored on the
 * card. The X|Y|Z dump text is built on first use and cached.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.math.BigInteger;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

/**
 * SM2Card公钥
 *
 */
public final class SM2CardPublicKey extends GMTPublicKey implements SM2CardKey {
    private static final long serialVersionUID = -8898247181202392135L;

    /**
     * Coordinate size in bytes; STRENGTH << 3 gives the 256-bit length the public constructors
     * record.
     */
    private static final int STRENGTH = 32;
    private final int bitLength;
    private final int keyIndex;
    private final int keyUsage;

    private final byte[] keyData;
    /**
     * Cache for dumpPublicKey; left non-final because it is filled on first use.
     */
    private String pubKeyInfo;

    public SM2CardPublicKey(ECPublicKeyParameters ecParams) {
        super(ecParams);
        this.bitLength = STRENGTH << 3;
        this.keyIndex = 0;
        this.keyUsage = 0;
        // Built only after super() has set the coordinates; throws IllegalArgumentException if
        // either coordinate is not exactly 32 bytes.
        this.keyData = buildKeyData();
    }

    public SM2CardPublicKey(byte[] bPubX, byte[] bPubY) {
        super(bPubX, bPubY);
        this.bitLength = STRENGTH << 3;
        this.keyIndex = 0;
        this.keyUsage = 0;
        this.keyData = buildKeyData();
    }

    public SM2CardPublicKey(byte[] encoded) {
        super(encoded);
        this.bitLength = STRENGTH << 3;
        this.keyIndex = 0;
        this.keyUsage = 0;
        this.keyData = buildKeyData();
    }

    public SM2CardPublicKey(BigInteger iPubX, BigInteger iPubY) {
        super(iPubX, iPubY);
        this.bitLength = STRENGTH << 3;
        this.keyIndex = 0;
        this.keyUsage = 0;
        this.keyData = buildKeyData();
    }

    /**
     * The coordinates have to be parsed inside the super() call, hence the static helpers. The
     * caller's array is stored as keyData without a copy, while keyData() hands out clones.
     */
    private SM2CardPublicKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        super(parsePubX(pubKeyData), parsePubY(pubKeyData));
        this.bitLength = SM2CardBigIntegers.parseBitLength(pubKeyData);
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        this.keyData = pubKeyData;
    }

    /**
     * Non-positive indexes are refused here because isInternalKey counts only keyIndex > 0 as
     * internal.
     */
    static SM2CardPublicKey buildInternalKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        if (keyIndex <= 0) {
            throw new CryptoException("SM2Card buildInternalKey failure with keyIndex=" + keyIndex);
        }
        return new SM2CardPublicKey(keyIndex, keyUsage, pubKeyData);
    }

    static SM2CardPublicKey buildExternalKey(byte[] pubKeyData) throws CryptoException {
        // Passing -1 for index and usage marks an external key; isInternalKey returns false for
        // it, as it does for the 0 set by the public constructors.
        return new SM2CardPublicKey(-1, -1, pubKeyData);
    }

    private static byte[] parsePubX(byte[] pubKeyData) throws CryptoException {
        // X is read from bytes 4 to 35, after the bit-length header.
        return SM2CardBigIntegers.parseBytes(pubKeyData, 4, STRENGTH);
    }

    private static byte[] parsePubY(byte[] pubKeyData) throws CryptoException {
        // Y follows X at offset 36, filling bytes 36 to 67.
        return SM2CardBigIntegers.parseBytes(pubKeyData, 4 + STRENGTH, STRENGTH);
    }

    private byte[] buildKeyData() {
        final byte[] pubX = getPubX();
        // 不可设定公钥为NULL，要求为32字节
        if (pubX == null || pubX.length != STRENGTH) {
            throw new IllegalArgumentException("buildKeyData failure invalid SM2#pubX");
        }

        final byte[] pubY = getPubY();
        // 不可设定公钥为NULL，要求为32字节
        if (pubY == null || pubY.length != STRENGTH) {
            throw new IllegalArgumentException("buildKeyData failure invalid SM2#pubY");
        }

        // 68 = 4 bytes of bit length + 32 of X + 32 of Y. Each copy call returns the number of
        // bytes it wrote, which advances offset.
        final byte[] keyData = new byte[68];
        int offset = 0;
        try {
            // bitLength + pubX + pubY
            offset += SM2CardBigIntegers.copyBitLength(bitLength, keyData, offset);
            offset += SM2CardBigIntegers.copyBytes("SM2#pubX", pubX, keyData, offset);
            offset += SM2CardBigIntegers.copyBytes("SM2#pubY", pubY, keyData, offset);
        } catch (CryptoException e) {
            // 意外异常问题，直接抛出异常
            throw new IllegalArgumentException("buildKeyData failure", e);
        }
        return keyData;
    }

    static String buildKeyInfo(byte[] pubX, byte[] pubY, byte[] defaultZ) {
        return String.format("X|Y|Z=%s|%s|%s",
            DataHelper.toHexString(pubX), DataHelper.toHexString(pubY), DataHelper.toHexString(defaultZ));
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardPublicKey [bitLength=").append(bitLength);
        builder.append(",keyIndex=").append(keyIndex);
        builder.append(",keyUsage=").append(keyUsage);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(this.getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(this.getPubY()));
        builder.append(",defZ=").append(DataHelper.toHexString(this.getDefaultZ()));
        builder.append(",pubKeyData=").append(DataHelper.toHexString(this.keyData));
        builder.append("]");
        return builder.toString();
    }

    @Override
    public byte[] getEncoded() {
        return super.getEncoded();
    }

    @Override
    public boolean isInternalKey() {
        // Both index 0 (public constructors) and -1 (buildExternalKey) count as external.
        return this.keyIndex > 0;
    }

    @Override
    public int getKeyIndex() {
        return this.keyIndex;
    }

    @Override
    public int getKeyUsage() {
        return keyUsage;
    }

    @Override
    public int modulusBitsLength() {
        return this.bitLength;
    }

    @Override
    public int modulusByteLength() {
        return this.bitLength >> 3;
    }

    @Override
    public byte[] keyData() throws CryptoException {
        // A clone is returned so callers cannot alter the stored bytes.
        return keyData.clone();
    }

    @Override
    public String dumpPublicKey() {
        // Built on the first call and reused for every later call.
        if (pubKeyInfo == null) {
            pubKeyInfo = buildKeyInfo(this.getPubX(), this.getPubY(), this.getDefaultZ());
        }
        return pubKeyInfo;
    }
}
