/*
 * Converts ECC signatures between a raw r|s concatenation and a DER SEQUENCE of two INTEGERs. Each
 * direction decides by length alone. Input whose length equals twice rsLength is taken as raw, and
 * anything else as DER. Data already in the target form therefore passes through unchanged.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

public final class ECCHelper {

	public static byte[] encodeToStdAsn1(int rsLength, byte[] signData) throws CryptoException {
		// 业务使用标准ECC签名标准: ECCSignature ::= SEQUENCE { r INTEGER, s INTEGER}
		if (signData == null) {
			throw new CryptoException("missing signature signData");
		}

		// 仅当长度为 r|s 原始拼接长度时转换为ASN.1编码, 否则原样返回
		byte[] signValue = null;
		// For rsLength 32, a 64-byte input splits into r from bytes 0-31 and s from bytes 32-63.
		// Any input of exactly that length is treated this way.
		if (signData.length == 2 * rsLength) {

			byte[] rBytes = new byte[signData.length >> 1];
			byte[] sBytes = new byte[signData.length >> 1];
			System.arraycopy(signData, 0, rBytes, 0, rBytes.length);
			System.arraycopy(signData, sBytes.length, sBytes, 0, sBytes.length);

			// Signum 1 reads each half as unsigned, so a high first bit does not make the value
			// negative; ASN1Integer then adds any leading zero it needs.
			BigInteger rInt = new BigInteger(1, rBytes);
			BigInteger sInt = new BigInteger(1, sBytes);
			try {
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new ASN1Integer(rInt));
				v.add(new ASN1Integer(sInt));
				signValue = new DERSequence(v).getEncoded("DER");
			} catch (IOException e) {
				throw new CryptoException("signature signData failed", e);
			}
		}
		else signValue = signData;
		return signValue;
	}

	public static byte[] decodeFromStdAsn1(int rsLength, byte[] signData) throws CryptoException {
		// 业务使用标准ECC签名标准: ECCSignature ::= SEQUENCE { r INTEGER, s INTEGER}
		if (signData == null) {
			throw new CryptoException("missing signature signData");
		}

		// 已是 r|s 原始拼接长度时原样返回, 否则按ASN.1解码
		byte[] signValue = null;
		if (signData.length != rsLength * 2) {
			BigInteger rInt, sInt;
			try {
				// Only IOException is wrapped. Input that parses but is not a sequence of two
				// integers fails with the runtime exception from the cast or the index.
				ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(signData);
				rInt = ((ASN1Integer) seq.getObjectAt(0)).getPositiveValue();
				sInt = ((ASN1Integer) seq.getObjectAt(1)).getPositiveValue();
			} catch (IOException e) {
				throw new CryptoException("invalid signature signData", e);
			}

			signValue = new byte[rsLength * 2];
			// Each integer is left-padded with zeros to rsLength bytes, which keeps s at offset
			// rsLength. For example, an r with 31 significant bytes gets one leading zero.
			System.arraycopy(BigIntegers.asUnsignedByteArray(rsLength, rInt), 0, signValue, 0, rsLength);
			System.arraycopy(BigIntegers.asUnsignedByteArray(rsLength, sInt), 0, signValue, rsLength, rsLength);
		}
		else signValue = signData;
		return signValue;
	}

}
