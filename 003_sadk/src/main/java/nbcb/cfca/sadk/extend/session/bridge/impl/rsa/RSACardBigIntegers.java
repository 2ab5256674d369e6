/*
 * Static helpers that move RSA key numbers between BigInteger and fixed-width big-endian byte
 * fields, keeping the modulus size between 1024 and 4096 bits. parseBitLength and copyBitLength
 * read and write the same 4-byte header: two zero bytes, then a 16-bit bit length. A length
 * written by one is therefore read back by the other. copyBigInteger left-pads a value to a fixed
 * byte width, and parseBigInteger reads such a field back as an unsigned number, rejecting values
 * wider than the given limit.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.math.BigInteger;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * 签名验签BigInteger操作扩展
 *
 */
final class RSACardBigIntegers {

	private RSACardBigIntegers() {

	}

	/**
	 * 计算有效的modulus值长度
	 */
	static int parseModulusBitLength(BigInteger modulus) throws CryptoException {
		if (null == modulus) {
			throw new CryptoParameterException("parseModulusBitLength failure with missing param#modulus");
		}
		// Rounds the bit length up to whole bytes before the inclusive range check: 1023 bits
		// gives (1030 >> 3) << 3 = 1024, 2047 gives 2048, and 1025 gives 1032.
		int bitLength = ((modulus.bitLength() + 7) >> 3) << 3;
		if (bitLength < RSACardConstant.RSA_MODULUS_BITLENGTH_MIN || bitLength > RSACardConstant.RSA_MODULUS_BITLENGTH_MAX) {
			throw new CryptoParameterException("parseModulusBitLength failure with invalid bitLength: " + bitLength);
		}
		return bitLength;
	}

	/**
	 * 解析rsaKeyData中指定的私钥模数bitLength
	 */
	static int parseBitLength(byte[] rsaKeyData) throws CryptoException {
		if (null == rsaKeyData || rsaKeyData.length < 4) {
			throw new CryptoParameterException("parseBitLength failure with rsaKeyData is null/not enough space");
		}
		if (rsaKeyData[0] != 0 || rsaKeyData[1] != 0) {
			throw new CryptoParameterException("parseBitLength failure with rsaKeyData[0/1] invalid");
		}
		// Bytes 2 and 3 form an unsigned big-endian value, and masking with 0xFF stops sign
		// extension, so 0x08, 0x00 yields 2048.
		int modulusBitLength = ((rsaKeyData[2] & 0xFF) << 8) | (rsaKeyData[3] & 0xFF);
		if (modulusBitLength < RSACardConstant.RSA_MODULUS_BITLENGTH_MIN || modulusBitLength > RSACardConstant.RSA_MODULUS_BITLENGTH_MAX) {
			throw new CryptoParameterException("parseBitLength failure with rsaKeyData[2/3] invalid");
		}
		return modulusBitLength;
	}

	/**
	 * 解析字节数据中的BigInteger
	 *
	 */
	static BigInteger parseBigInteger(byte[] rsaKeyData, int offset, int length, int limitedBitlength)
			throws CryptoException {
		if (null == rsaKeyData) {
			throw new CryptoParameterException("parseBigInteger failure with rsaKeyData is null");
		}
		if (rsaKeyData.length < offset + length) {
			throw new CryptoParameterException("parseBigInteger failure with rsaKeyData not enough length");
		}
		byte[] bytes = new byte[length];
		System.arraycopy(rsaKeyData, offset, bytes, 0, bytes.length);
		// Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more stays positive.
		// Leading zero bytes are allowed because only the value's real bit length is compared with
		// the limit.
		BigInteger value = new BigInteger(1, bytes);
		if (value.bitLength() > limitedBitlength) {
			throw new CryptoParameterException(
					String.format("parseBigInteger failure with invalid bitLength=%d limited %d", value.bitLength(), limitedBitlength));
		}
		return value;
	}

	/**
	 * 拷贝BigInteger不足limitedByteLength进行高位补0
	 */
	static void copyBigInteger(String paramName, BigInteger m, int limitedByteLength, byte[] output, int offset)
			throws CryptoException {
		if (null == m || m.bitLength() == 0) {
			throw new CryptoParameterException(String.format("copyBigInteger[%s] failure with invalid m null or bitsLength ==0", paramName));
		}
		int limitedBitsLength = limitedByteLength << 3;
		if (m.bitLength() > limitedBitsLength) {
			throw new CryptoParameterException(String.format("copyBigInteger[%s] failure with invalid m bitsLength=%d limited=%d",paramName,  m.bitLength(), limitedBitsLength));
		}
		if (null == output || output.length < limitedByteLength + offset) {
			throw new CryptoParameterException(String.format("copyBigInteger[%s] failure with output is null/not enough space",paramName));
		}
		// The bit-length check above guarantees the value fits, so the result is exactly
		// limitedByteLength bytes with zeros in front; a 3-byte value in a 4-byte field becomes 00
		// followed by its three bytes.
		byte[] data = BigIntegers.asUnsignedByteArray(limitedByteLength, m);
		System.arraycopy(data, 0, output, offset, data.length);
	}

	/**
	 * 拷贝bitlength固定字节长度为RSA_EXPONENT_LENGTH_MAX
	 */
	static int copyBitLength(int bitLength, byte[] output, int offset) throws CryptoException {
		if (null == output || output.length < (offset + RSACardConstant.RSA_EXPONENT_LENGTH_MAX)) {
			throw new CryptoException("copyBitLength failure with output is null/not enough space");
		}
		int starter = offset;
		output[starter++] = 0; // fixed value
		output[starter++] = 0; // fixed value
		output[starter++] = (byte) ((bitLength >> 8) & 0xFF);
		output[starter++] = (byte) (bitLength & 0xFF);
		// Returns the field width so callers can advance their write offset. Only the low 16 bits
		// of bitLength are stored.
		return RSACardConstant.RSA_EXPONENT_LENGTH_MAX;
	}
}
