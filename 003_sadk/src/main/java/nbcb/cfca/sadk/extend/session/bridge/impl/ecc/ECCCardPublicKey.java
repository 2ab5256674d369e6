/*
 * Wraps an EC public key, supplied as a BouncyCastle key, as key parameters or as a fixed-layout
 * byte block, and tags it with a curve id plus an index and usage. Each constructor hands the key
 * to the BCECPublicKey superclass, resolves the curve id, then calls setting. setting derives
 * big-endian X and Y sized to the curve, an MD5 digest of them and the keyData block. keyData and
 * parseEccKey share one layout: the curve id at offset 0, the bit length at 4, X at 8 and Y at 74,
 * each coordinate in a 66-byte slot, for 140 bytes. Only a positive index marks a key as internal.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.math.BigInteger;
import java.security.PublicKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.extend.session.util.Args;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTBigIntegerUtil;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECCurve;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;

/**
 * 扩展的ECC公钥对象<br>
 * 
 * <li>本类对象支持外部公钥实例，亦即非出自加密机的公钥实例
 * <li>本类对象支持内部公钥实例，亦即出自加密机的公钥实例
 * 
 */
public final class ECCCardPublicKey extends BCECPublicKey implements ECCCardKey {

	private static final long serialVersionUID = 6831417098775453771L;

	/**
	 * Fixed width in bytes of each coordinate slot in keyData and in parsed key data, whatever the
	 * curve's own byte length.
	 */
	private static final int MAX_STRENGTH = 66;

	/** 加密机的椭圆曲线参数Id，亦即ECC的基本参数 */
	private final ECCCurveId curveId;
	/** 内部公钥索引值 */
	private final int keyIndex;
	/** 内部公钥用途 */
	private final int keyUsage;
	/** 公钥X坐标，BigEndian编码 */
	private byte[] bPubX;
	/** 公钥Y坐标，BigEndian编码 */
	private byte[] bPubY;
	/** 公钥哈希值，由公钥X和Y坐标计算MD5摘要 */
	private byte[] bPubH;
	/** 公钥数据缓存，用于加密机内部使用 */
	private byte[] keyData;
	/** 公钥指纹数据缓存，指纹数据使用MD5计算摘要 */
	private String pubKeyInfo;

	/**
	 *
	 * 构建一个外部公钥对象实例
	 * 
	 * @param key
	 *            Ecc公钥对象参数
	 * @param curveId
	 *            加密机的椭圆曲线参数Id
	 * @throws CryptoException
	 *             创建外部公钥对象实例过程由于参数无效而发生异常
	 */
	public ECCCardPublicKey(BCECPublicKey key, int curveId) throws CryptoException {
		// Args.notNull runs inside the super call, so a null key is rejected before the superclass
		// reads it. The curve is then chosen from the id argument alone, and the key's own domain
		// parameters are not compared with it.
		super("EC", Args.notNull(key, "ECPublicKey"));
		ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
		if (curve == null) {
			throw new CryptoException("unknown curve name: " + curveId);
		}

		this.curveId = curve;
		// Index and usage 0 mark an external key, because isInternalKey needs an index above 0.
		keyIndex = 0;
		keyUsage = 0;

		// setting must follow the curveId assignment: buildPubX and buildPubY get their length
		// through getCurveByteLength, which returns 0 while curveId is null.
		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 构建一个外部公钥对象实例<br>
	 * 
	 * <p>
	 * 说明：此构造方法仅用于底层密钥对实例转换，并自动识别椭圆曲线参数是否有效。 <br>
	 * 注意：BC库的椭圆曲线Group参数非常容易自行构造，因此此构造方法在生产环境中存在风险。
	 * 
	 * @param key
	 *            Ecc公钥对象参数
	 * @throws CryptoException
	 *             创建外部公钥对象实例过程由于参数无效而发生异常
	 */
	public ECCCardPublicKey(BCECPublicKey key) throws CryptoException {
		super("EC", Args.notNull(key, "ECPublicKey"));

		// Here the curve is found by matching the key's own domain parameters, which getParameters
		// reads back from the superclass after super has stored them.
		ECCCurveId curve = ECCCurveId.findECCCurveId(getParameters());
		if (curve == null) {
			throw new CryptoException("unknown curve key");
		}

		this.curveId = curve;
		this.keyIndex = 0;
		this.keyUsage = 0;

		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 构建一个外部公钥对象实例
	 * 
	 * @param ecPubKeyParams
	 *            Ecc公钥参数
	 * @param curveId
	 *            加密机的椭圆曲线参数Id
	 * @throws CryptoException
	 *             创建外部公钥对象实例过程由于参数无效而发生异常
	 */
	public ECCCardPublicKey(ECPublicKeyParameters ecPubKeyParams, int curveId) throws CryptoException {
		// The superclass takes an ECParameterSpec built from the parameters' domain alongside the
		// raw parameters.
		super("EC", ecPubKeyParams, ECCCardCurveHelper.buildECParameterSpec(ecPubKeyParams), nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider.CONFIGURATION);

		ECCCurveId curve = ECCCurveId.findECCCurveId(curveId);
		if (curve == null) {
			throw new CryptoException("unknown curve name: " + curveId);
		}

		this.curveId = curve;
		this.keyIndex = 0;
		this.keyUsage = 0;

		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 构建一个内部公钥对象实例：等效构造方法：<br>
	 * buildInternalKey(int,int,byte[])<br>
	 * 
	 * @param keyIndex
	 *            内部公钥索引值
	 * @param keyUsage
	 *            内部公钥用途
	 * @param pubKeyData
	 *            公钥数据
	 * @throws CryptoException
	 *             内部公钥载入过程由于密钥数据或加密算法无效而发生异常
	 */
	private ECCCardPublicKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
		// parseEccKey checks the whole block inside the super call, because super must come first:
		// the curve must be known, the bit length must match and the point must lie on the curve.
		// The id is then read again at offset 0 to fill the field.
		super("EC", Args.notNull(parseEccKey(pubKeyData), "ECPublicKey"));

		// 先解析出椭圆曲线Id再去获取椭圆曲线对象
		int id = ECCCardBigIntegers.parseInt(pubKeyData, 0);
		ECCCurveId curveId = ECCCurveId.findECCCurveId(id);
		if (curveId == null) {
			throw new CryptoException("unknown curve name: " + curveId);
		}

		this.curveId = curveId;
		this.keyIndex = keyIndex;
		this.keyUsage = keyUsage;

		setting(this.curveId.getCurveBitLength());
	}

	/**
	 * 构建一个内部公钥对象实例
	 * 
	 * @param keyIndex
	 *            内部公钥索引值
	 * @param keyUsage
	 *            内部公钥用途
	 * @param pubKeyData
	 *            公钥数据
	 * @return 返回构建对象实例
	 * @throws CryptoException
	 *             内部公钥载入过程由于密钥数据或加密算法无效而发生异常
	 */
	public static ECCCardPublicKey buildInternalKey(int keyIndex, int keyUsage, byte[] pubKeyData)
			throws CryptoException {
		return new ECCCardPublicKey(keyIndex, keyUsage, pubKeyData);
	}

	/**
	 * 构建一个外部公钥对象实例
	 * 
	 * @param pubKeyData
	 *            公钥数据
	 * @return 返回构建对象实例
	 * @throws CryptoException
	 *             外部公钥载入过程由于密钥数据或加密算法无效而发生异常
	 */
	public static PublicKey buildExternalKey(byte[] pubKeyData) throws CryptoException {
		// Index -1 makes isInternalKey false, so the result is treated as external even though it
		// was parsed from key data.
		return new ECCCardPublicKey(-1, -1, pubKeyData);
	}

	/**
	 * Derives every cached encoding from the superclass point Q. Each constructor calls it once,
	 * as its last step.
	 */
	private void setting(int bitLength) {
		// 公钥X和Y进行归格，并提取BigEndian编码的公钥系数
		ECPoint normalizeQ = getQ().normalize();

		// The coordinates are taken from the normalized point, since affine X and Y are only valid
		// after normalization. Each is sized to the curve byte length, not to MAX_STRENGTH.
		this.bPubX = buildPubX(normalizeQ, bitLength);
		this.bPubY = buildPubY(normalizeQ, bitLength);
		this.bPubH = NumberHelper.md5(bPubX, bPubY);

		// Built last because buildKeyData reads bPubX and bPubY through getPubX and getPubY.
		this.keyData = buildKeyData();
	}

	private byte[] buildPubX(ECPoint Q, int bitLength) {
		int byteLength = getCurveByteLength();
		return GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineXCoord().toBigInteger(), byteLength);
	}

	private byte[] buildPubY(ECPoint Q, int bitLength) {
		int byteLength = getCurveByteLength();
		return GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineYCoord().toBigInteger(), byteLength);
	}

	private byte[] buildKeyData() {
		// 140 bytes: two 4-byte integers followed by two 66-byte coordinate slots.
		byte[] keyData = new byte[8 + MAX_STRENGTH + MAX_STRENGTH];
		int offset = 0;

		try {
			// Widens each curve-length coordinate into a 66-byte slot, as the fixed layout
			// requires.
			byte[] xBytes = ECCCardBigIntegers.fillBytes("ECC#pubX", getPubX(), MAX_STRENGTH);
			byte[] yBytes = ECCCardBigIntegers.fillBytes("ECC#pubY", getPubY(), MAX_STRENGTH);

			// The write order must match the offsets parseEccKey reads: id, then bit length, then
			// X, then Y.
			offset += ECCCardBigIntegers.copyInteger(curveId.getCurveId(), keyData, offset);
			offset += ECCCardBigIntegers.copyInteger(curveId.getCurveBitLength(), keyData, offset);
			offset += ECCCardBigIntegers.copyBytes("ECC#pubX", xBytes, keyData, offset);
			offset += ECCCardBigIntegers.copyBytes("ECC#pubY", yBytes, keyData, offset);
		} catch (CryptoException e) {
			// Wrapped in an unchecked exception so that setting, and through it the constructors,
			// need no extra throws clause.
			throw new IllegalArgumentException("buildKeyData failure", e);// 不可能出现
		}

		return keyData;
	}

	private static BCECPublicKey parseEccKey(byte[] pubKeyData) throws CryptoException {
		int id = ECCCardBigIntegers.parseInt(pubKeyData, 0);
		ECCCurveId curveId = ECCCurveId.findECCCurveId(id);
		if (curveId == null) {
			throw new CryptoException("unknown curve id: " + id);
		}

		// The bit length at offset 4 must equal the curve's own, so a block whose id names one
		// curve but whose length names another is refused.
		int bitLength = ECCCardBigIntegers.parseInt(pubKeyData, 4);
		if (bitLength != curveId.getCurveBitLength()) {
			throw new CryptoException("invalid curve bitLength: " + bitLength + " for " + curveId);
		}

		// Both coordinates come from fixed 66-byte slots at offsets 8 and 74, whatever the curve
		// size. new BigInteger(1, …) reads them as unsigned, so leading zero padding does not
		// change the value.
		byte[] xBytes = ECCCardBigIntegers.parseBytes(pubKeyData, 8, MAX_STRENGTH);
		byte[] yBytes = ECCCardBigIntegers.parseBytes(pubKeyData, 8 + MAX_STRENGTH, MAX_STRENGTH);

		ECCurve curve = curveId.getCurveParams().getCurve();
		// validatePoint checks that the coordinates form a point on this curve before any key
		// object is built.
		ECPoint Q = curve.validatePoint(new BigInteger(1, xBytes), new BigInteger(1, yBytes));

		// 创建参数
		ECDomainParameters params = ECCCardCurveHelper.buildECDomainParameters(curveId.getCurveParams());
		ECPublicKeyParameters pubKeyParams = new ECPublicKeyParameters(Q, params);
		// The spec carries the curve's name and its generator, order and cofactor from the domain
		// parameters, with a null seed.
		ECParameterSpec ecSpec = new ECNamedCurveParameterSpec(curveId.getCurveName(), curve, params.getG(),
				params.getN(), params.getH(), null);

		return new BCECPublicKey("EC", pubKeyParams, ecSpec, nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider.CONFIGURATION);
	}

	@Override
	public final String getAlgorithm() {
		// Reports "ECC" even though the superclass was constructed with the algorithm "EC".
		return "ECC";
	}

	@Override
	public final String getFormat() {
		return "X.509";
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("ECCCardPublicKey [");
		builder.append("curveId").append('=').append(curveId);
		builder.append(",keyIndex").append('=').append(keyIndex);
		builder.append(",keyUsage").append('=').append(keyUsage);

		builder.append(",isInternalKey").append('=').append(isInternalKey());

		builder.append(",pubX").append('=').append(DataHelper.toHexString(getPubX()));
		builder.append(",pubY").append('=').append(DataHelper.toHexString(getPubY()));
		builder.append(",pubH").append('=').append(DataHelper.toHexString(getPubH()));

		builder.append("]");

		return builder.toString();
	}

	public final String dumpPublicKey() {
		if (pubKeyInfo == null) {
			// Computed on the first call and cached in pubKeyInfo for later calls.
			pubKeyInfo = ECCCardKeyHelper.dumpPublicKey(bPubX, bPubY, bPubH);
		}
		return pubKeyInfo;
	}

	@Override
	public final byte[] getEncoded() {
		return super.getEncoded();
	}

	public final boolean isInternalKey() {
		// The constructors from BC keys and parameters store 0 and buildExternalKey stores -1, so
		// only buildInternalKey with a positive index gives true.
		return keyIndex > 0;
	}

	public final int getKeyIndex() {
		return keyIndex;
	}

	public final int getKeyUsage() {
		return keyUsage;
	}

	public final ECCCurveId getCurveId() {
		return curveId == null ? null : curveId;
	}

	public final int getCurveBitLength() {
		return curveId == null ? 0 : curveId.getCurveBitLength();
	}

	public final int getCurveByteLength() {
		return curveId == null ? 0 : curveId.getCurveBytesLength();
	}

	public final byte[] getPubX() {
		// Returns a copy so callers cannot change the coordinates that bPubH and keyData were
		// derived from.
		return bPubX == null ? null : bPubX.clone();
	}

	public final byte[] getPubY() {
		return bPubY == null ? null : bPubY.clone();
	}

	public final byte[] getPubH() {
		return bPubH == null ? null : bPubH.clone();
	}

	public final byte[] keyData() {
		return keyData == null ? null : keyData.clone();
	}

}
