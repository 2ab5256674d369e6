/*
 * An EC private key held in software that also carries the card-key metadata of ECCCardKey: its
 * ECCCurveId, a matching public key, and an exportable key blob. Each constructor resolves the
 * curve, either from an explicit id or from the key's own parameters. It then derives the public
 * point Q = d·G and builds a 74-byte blob holding the curve id, the curve bit length and D padded
 * to 66 bytes. buildExternalSoftKey parses the same layout back into a key. Public-key bytes and
 * the dump string come from the derived ECCCardPublicKey, and the dump is cached after its first
 * use.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.math.BigInteger;
import java.security.PrivateKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.extend.session.util.Args;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;

/**
 * ECC CardPrivateKey(外部私钥)
 * <ol>
 * <li>完整的私钥, use: encrypt/decrypt/sign/verify. note: 取 getD 有效 </li>
 * <li>需要携带公钥信息. tip: 需要软调 getD </li>
 * </ol>
 */
public final class ECCCardExternalPrivateKey extends BCECPrivateKey implements ECCCardKey {

    private static final long serialVersionUID = 6668848308980508543L;

    /** MAX_STRENGTH */
    private static final int MAX_STRENGTH = 66;

    /** 曲线 */
    private final ECCCurveId curveId;
    /** publicKey */
    private final ECCCardPublicKey eccPublicKey;
    /** eccKeyData */
    private byte[] keyData;
    /** pubKeyInfo */
    private String pubKeyInfo;

    /**
     *
     * @param key      - BCECPrivateKey
     * @param curveId  - curveId
     * @throws CryptoException - ECCCurveId find fail
     */
    public ECCCardExternalPrivateKey(BCECPrivateKey key, int curveId) throws CryptoException {
        // The parent copies D and the parameters from the given key. The curve is then taken from
        // curveId alone, and the key's parameters are used only to derive the public point.
        super("EC", Args.notNull(key, "ECPrivateKey"));
        ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
        if (curve == null) {
            throw new CryptoException("unknown curve name: " + curveId);
        }
        this.curveId = curve;
        // The public key is derived from D rather than passed in, so the pair matches.
        // getDomainParameters rebuilds domain parameters from the spec the parent already holds.
        this.eccPublicKey = buildPublicKey(getD(), getDomainParameters(), curveId);
        // Must run after curveId is assigned, because buildKeyData reads this.curveId and getD().
        this.keyData = buildKeyData();
    }

    /**
     *
     * @param key      - BCECPrivateKey
     * @throws CryptoException - ECCCurveId find fail
     */
    public ECCCardExternalPrivateKey(BCECPrivateKey key) throws CryptoException {
        super("EC", Args.notNull(key, "ECPrivateKey"));
        // The curve is found by matching the key's spec. A spec that matches no ECCCurveId is
        // rejected with a CryptoException.
        ECCCurveId curve = ECCCurveId.findECCCurveId(getParameters());
        if (curve == null) {
            throw new CryptoException("unknown curve key");
        }
        this.curveId = curve;
        this.eccPublicKey = buildPublicKey(getD(), getDomainParameters(), curve.getCurveId());
        this.keyData = buildKeyData();
    }

    /**
     *
     * @param ecParams - ECPrivateKeyParameters
     * @param curveId  - curveId
     * @throws CryptoException - ECCCurveId find fail
     */
    public ECCCardExternalPrivateKey(ECPrivateKeyParameters ecParams, int curveId) throws CryptoException {
        // The parent receives a spec rebuilt from ecParams' domain values and no public key. A
        // null ecParams fails inside buildECParameterSpec with an IllegalArgumentException before
        // any curve lookup.
        super("EC", ecParams, null, ECCCardCurveHelper.buildECParameterSpec(ecParams), nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider.CONFIGURATION);
        ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
        if (curve == null) {
            throw new CryptoException("unknown curve name: " + curveId);
        }
        this.curveId = curve;
        // Uses ecParams' domain parameters directly instead of rebuilding them from the spec.
        this.eccPublicKey = buildPublicKey(getD(), ecParams.getParameters(), curveId);
        this.keyData = buildKeyData();
    }

    // 私钥数据解析为 Java 密钥, 数据布局:
    //      0  4     curveId
    //      4  4     curveBits
    //      8  66    priD
    public static PrivateKey buildExternalSoftKey(byte[] priKeyData) throws CryptoException {
        // The id at offset 0 is read here to tag the wrapper and again inside parseEccKey. Both
        // reads see the same bytes, so the two always agree.
        int curveId = ECCCardBigIntegers.parseInt(priKeyData, 0);
        return new ECCCardExternalPrivateKey(parseEccKey(priKeyData), curveId);
    }

    private ECDomainParameters getDomainParameters() {
        return ECCCardCurveHelper.buildECDomainParameters(getParameters());
    }

    private ECCCardPublicKey buildPublicKey(BigInteger d, ECDomainParameters params, int curveId)
            throws CryptoException {
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        // Q = d·G, normalized to affine coordinates so the public key can expose X and Y as plain
        // bytes.
        ECPoint Q = multiplier.multiply(params.getG(), d).normalize();
        return new ECCCardPublicKey(new ECPublicKeyParameters(Q, params), curveId);
    }

    private static BCECPrivateKey parseEccKey(byte[] priKeyData) throws CryptoException {
        //      0  4     curveId
        final int id = ECCCardBigIntegers.parseInt(priKeyData, 0);
        ECCCurveId curveId = ECCCurveId.findECCCurveId(id);
        if (curveId == null) {
            throw new CryptoException("unknown curve id: " + id);
        }
        //      4  4     curveBits
        int bitLength = ECCCardBigIntegers.parseInt(priKeyData, 4);
        // The blob's stored bit length must equal the curve's. For example, the id of a 256-bit
        // curve stored alongside 384 is rejected.
        if (bitLength != curveId.getCurveBitLength()) {
            throw new CryptoException("invalid curve bitLength: " + bitLength + " for " + curveId);
        }
        //      8  66    priD
        byte[] dBytes = ECCCardBigIntegers.parseBytes(priKeyData, 8, MAX_STRENGTH);

        ECDomainParameters params = ECCCardCurveHelper.buildECDomainParameters(curveId.getCurveParams());
        // D is read as an unsigned big-endian number, so leading zero padding in the 66-byte field
        // does not change its value.
        ECPrivateKeyParameters pubKeyParams = new ECPrivateKeyParameters(new BigInteger(1, dBytes), params);
        ECParameterSpec ecSpec = curveId.getCurveParams();

        // Returns a plain BC key; buildExternalSoftKey wraps it to add the curve id and card
        // metadata.
        return new BCECPrivateKey("EC", pubKeyParams, null, ecSpec, nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider.CONFIGURATION);
    }

    //========================================
    //============= ECCCardKey ===============
    //========================================

    @Override
    public boolean isInternalKey() {
        // An external key has no card slot or usage, so these report false, 0 and 0.
        return false;
    }

    @Override
    public int getKeyIndex() {
        return 0;
    }

    @Override
    public int getKeyUsage() {
        return 0;
    }

    @Override
    public ECCCurveId getCurveId() {
        return curveId == null ? null : curveId;
    }

    @Override
    public int getCurveBitLength() {
        return curveId == null ? 0 : curveId.getCurveBitLength();
    }

    @Override
    public int getCurveByteLength() {
        return curveId == null ? 0 : curveId.getCurveBytesLength();
    }

    public ECCCardPublicKey getECCPublicKey() {
        return eccPublicKey;
    }

    @Override
    public String dumpPublicKey() {
        // Lazily built on the first call and then reused. If there were no public key, nothing
        // would be cached and later calls would try again.
        if (pubKeyInfo == null) {
            ECCCardPublicKey pubKey = getECCPublicKey();
            if (pubKey != null) {
                pubKeyInfo = ECCCardKeyHelper.dumpPublicKey(pubKey.getPubX(), pubKey.getPubY(), pubKey.getPubH());
            }
        }
        return pubKeyInfo;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints the public coordinates in hex and only an MD5 digest of getSecD's bytes, never
        // getD().
        builder.append("ECCCardExternalPrivateKey [curveId=").append(curveId);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
        builder.append(",pubH=").append(DataHelper.toHexString(getPubH()));
        builder.append(",md5D=").append(NumberHelper.md5(getSecD()));
        builder.append("]");
        return builder.toString();
    }

    public byte[] getPubX() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubX = null;
        if (pubKey != null) {
            pubX = pubKey.getPubX();
        }
        return pubX;
    }

    public byte[] getPubY() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubY = null;
        if (pubKey != null) {
            pubY = pubKey.getPubY();
        }
        return pubY;
    }

    public byte[] getSecD() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubY = null;
        if (pubKey != null) {
            pubY = pubKey.getPubY();
        }
        return pubY;
    }

    public byte[] getPubH() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubH = null;
        if (pubKey != null) {
            pubH = pubKey.getPubH();
        }
        return pubH;
    }

    /**
     * 密钥密文
     *
     * @return long data
     * @throws CryptoException - build error
     */
    public byte[] keyData() throws CryptoException {
        // Returns a copy, so callers cannot change the stored blob laid out by buildKeyData.
        return (keyData == null ? null : keyData.clone());
    }

    // 私钥数据布局:
    //      0  4     curveId
    //      4  4     curveBits
    //      8  66    priD
    private byte[] buildKeyData() {
        // 8 header bytes plus MAX_STRENGTH (66) bytes for D makes a 74-byte array.
        byte[] keyData = new byte[8 + MAX_STRENGTH];
        int offset = 0;
        try {
            // toByteArray is signed and may add a leading 0x00: a 32-byte D with its top bit set
            // becomes 33 bytes. fillBytes then fits it to the 66-byte field.
            byte[] xBytes = ECCCardBigIntegers.fillBytes("ECC#pubD", getD().toByteArray(), MAX_STRENGTH);
            // Each copy returns the number of bytes it wrote, so offset moves through 0, 4 and 8,
            // matching the layout above.
            offset += ECCCardBigIntegers.copyInteger(curveId.getCurveId(), keyData, offset);
            offset += ECCCardBigIntegers.copyInteger(curveId.getCurveBitLength(), keyData, offset);
            offset += ECCCardBigIntegers.copyBytes("ECC#pubD", xBytes, keyData, offset);
            return keyData;
        } catch (CryptoException e) {
            throw new IllegalArgumentException("buildKeyData failure", e);
        }
    }

}
