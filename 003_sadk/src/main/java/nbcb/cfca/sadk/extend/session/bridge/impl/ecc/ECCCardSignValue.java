/*
 * Converts ECC signatures between a fixed 132-byte form and a DER SEQUENCE of two INTEGERs. In the
 * fixed form, R and then S each fill a 66-byte big-endian slot. Both directions reject R or S
 * values longer than the given curve's bit length and report bad input as CryptoException.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * 扩展的ECC签名编码与解码<br>
 * 
 * <li>此方法将底层签名值依ASN.1定义的SEQUENCE编码和解码
 * 
 */
public final class ECCCardSignValue {

	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private ECCCardSignValue() {
	}

	/**
	 * 将大端编码的定长R和S编码成ASN1格式<br>
	 * 
	 * <pre>
	 * 	 ASN.1编码格式:
	 *   DER: SEQUENCE(2 elements)<br>
	 * 	   INTEGER r<br>
	 * 	   INTEGER s<br>
	 *            
	 * </pre>
	 * 
	 * @param curveId
	 *            签名值对应的椭圆曲线Id，用于验证签名值的有效性
	 * @param encoding
	 *            BigEndian格式的签名值R和S：共132 bytes，R和S各66 bytes
	 * @return 返回统一ASN.1格式的签名值，此格式可用于：SEQUENCE(2 elements, r, s)
	 * @throws CryptoException
	 *             签名值编码过程由于参数无效发生异常
	 */
	public static byte[] encodeToStdAsn1(ECCCurveId curveId, byte[] encoding) throws CryptoException {
		if (curveId == null) {
			throw new CryptoException("missing curveId");
		}

		if (encoding == null) {
			throw new CryptoException("missing signature encoding");
		}

		if (encoding.length != 132) {
			throw new CryptoException("invalid signature encodingLength");
		}

		// Each half is 66 bytes: R comes from bytes 0–65 and S from bytes 66–131.
		byte[] rBytes = new byte[encoding.length >> 1];
		byte[] sBytes = new byte[encoding.length >> 1];

		System.arraycopy(encoding, 0, rBytes, 0, rBytes.length);
		System.arraycopy(encoding, sBytes.length, sBytes, 0, sBytes.length);

		// Signum 1 reads the bytes as unsigned, so a set high bit cannot make R or S negative.
		BigInteger rInt = new BigInteger(1, rBytes);
		BigInteger sInt = new BigInteger(1, sBytes);

		// Example: on a 256-bit curve, any nonzero byte in the first 34 bytes of a 66-byte slot
		// gives more than 256 bits, and the value is rejected.
		int bitLegnth = curveId.getCurveBitLength();
		if (rInt.bitLength() > bitLegnth) {
			throw new CryptoException("invalid signature rBitLegnth>" + bitLegnth);
		}

		if (sInt.bitLength() > bitLegnth) {
			throw new CryptoException("invalid signature sBitLegnth>" + bitLegnth);
		}

		try {
			// ASN.1编码
			ASN1EncodableVector v = new ASN1EncodableVector();

			v.add(new ASN1Integer(rInt));
			v.add(new ASN1Integer(sInt));

			// ASN1Integer writes each value in minimal form, adding a leading zero when the top
			// bit is set, so the DER length varies with R and S.
			return new DERSequence(v).getEncoded("DER");
		} catch (IOException e) {
			throw new CryptoException("signature encoding failed", e);
		}
	}

	/**
	 * 将ASN1格式的签名值解码为大端编码的定长R和S<br>
	 * 
	 * <pre>
	 * 	 ASN.1编码格式:
	 *   DER: SEQUENCE(2 elements)<br>
	 * 	   INTEGER r<br>
	 * 	   INTEGER s<br>
	 *            
	 * </pre>
	 * 
	 * @param curveId
	 *            签名值对应的椭圆曲线Id，用于验证签名值的有效性
	 * @param encoding
	 *            ASN.1编码格式的签名值encoding=SEQUENCE{r,s}
	 * @return 返回BigEndian编码的签名值：共132 bytes，R和S各66 bytes
	 * @throws CryptoException
	 *             签名值解码过程由于参数无效发生异常
	 */
	public static byte[] decodeFromStdAsn1(ECCCurveId curveId, byte[] encoding) throws CryptoException {
		if (curveId == null) {
			throw new CryptoException("missing curveId");
		}

		if (encoding == null) {
			throw new CryptoException("missing signature encoding");
		}

		BigInteger rInt, sInt;

		try {
			// ASN.1解码
			ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(encoding);

			// getPositiveValue treats each INTEGER's content as unsigned, so both values come out
			// non-negative.
			rInt = ((ASN1Integer) seq.getObjectAt(0)).getPositiveValue();
			sInt = ((ASN1Integer) seq.getObjectAt(1)).getPositiveValue();
		} catch (IOException e) {
			throw new CryptoException("invalid signature encoding", e);
		}

		// The same curve bound as in encoding, checked after parsing and before the values are
		// padded into fixed slots.
		int bitLegnth = curveId.getCurveBitLength();
		if (rInt.bitLength() > bitLegnth) {
			throw new CryptoException("invalid signature rBitLegnth>" + bitLegnth);
		}

		if (sInt.bitLength() > bitLegnth) {
			throw new CryptoException("invalid signature sBitLegnth>" + bitLegnth);
		}

		byte[] signData = new byte[132];
		// 大端定长编码
		int length = signData.length >> 1;
		// asUnsignedByteArray left-pads to 66 bytes. A 32-byte R from a 256-bit curve becomes 34
		// zero bytes followed by its value, and S goes the same way into the slot at offset 66.
		System.arraycopy(BigIntegers.asUnsignedByteArray(length, rInt), 0, signData, 0, length);
		System.arraycopy(BigIntegers.asUnsignedByteArray(length, sInt), 0, signData, length, length);

		return signData;
	}

}
