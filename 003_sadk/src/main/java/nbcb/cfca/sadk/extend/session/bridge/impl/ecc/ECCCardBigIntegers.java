package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;

/**
 * Java整数、字节数组转换工具类
 * 
 */
final class ECCCardBigIntegers
{
	private ECCCardBigIntegers()
	{
	}

	/**
	 * 解析INT数据
	 * 
	 * @param data 数据内容
	 * @param offset 偏移
	 * @return 解析INT数据值
	 * @throws CryptoException 如果数据内容不符合预期将抛出异常
	 */
	static int parseInt(byte[] data, int offset) throws CryptoException
	{
		// If offset is negative, this check can pass and the read below throws
		// ArrayIndexOutOfBoundsException instead of a CryptoParameterException.
		if ((data == null) || (data.length - offset < 4))
		{
			throw new CryptoParameterException("parseInt failure with data is null/not enough length");
		}
		else
		{
			int starter = offset;
			// Big-endian: the bytes 00 00 01 00 give 256.
			int length = //
			((data[starter++] & 0xFF) << 24)//
					| ((data[starter++] & 0xFF) << 16)//
					| ((data[starter++] & 0xFF) << 8)//
					| ((data[starter++] & 0xFF));
			return length;
		}
	}

	/**
	 * 解析BitLength
	 * 
	 * @param eccKeyData 密钥数据
	 * @return BitLength
	 * @throws CryptoException 如果数据内容不符合预期将抛出异常
	 */
	static int parseBitLength(byte[] eccKeyData) throws CryptoException
	{
		// The bit length is stored in bytes 4 to 7 of the blob. Bytes 4 and 5 must be zero, so
		// only bytes 6 and 7 are read as a 16-bit value.
		int offset = 4;
		if ((eccKeyData == null) || (eccKeyData.length < 4 + offset))
		{
			throw new CryptoParameterException("parseBitLength failure with eccKeyData is null/not enough length");
		}
		else
		{
			if ((eccKeyData[offset++] != 0) || (eccKeyData[offset++] != 0))
			{
				throw new CryptoParameterException("parseBitLength failure with eccKeyData[4/5] invalid");
			}
			else
			{
				int bitLength = //
				((eccKeyData[offset++] & 0xFF) << 8)//
						| ((eccKeyData[offset++] & 0xFF));
				// Anything above 521 bits is rejected, whereas a value of 0 passes this check.
				if (bitLength > ECCCardConstant.ECC_STRENGTH_MAXBITS)
				{
					throw new CryptoParameterException("parseBitLength failure with eccKeyData[6/7] invalid");
				}
				else
				{
					return bitLength;
				}
			}
		}
	}

	/**
	 * 获取DATA BYTES数据
	 * 
	 * @param eccKeyData 密钥数据
	 * @param offset 偏移量
	 * @param length 长度
	 * @return DATA BYTES数据
	 * @throws CryptoException 不符合要求将抛出异常
	 */
	static byte[] parseBytes(byte[] eccKeyData, int offset, int length) throws CryptoException
	{
		if ((eccKeyData == null) || (eccKeyData.length < offset + length))
		{
			throw new CryptoParameterException("parseBytes failure with eccKeyData is null/not enough length");
		}
		else
		{
			byte[] bytes = new byte[length];
			System.arraycopy(eccKeyData, offset, bytes, 0, bytes.length);
			return bytes;
		}
	}

	/**
	 * 拷贝input的bytes至output的offset开始位置
	 * 
	 * @param paramName 参数名
	 * @param input 输入数据
	 * @param output 输出数据
	 * @param offset 偏移
	 * @return 拷贝的长度
	 * @throws CryptoException 异常抛出
	 */
	static int copyBytes(String paramName, byte[] input, byte[] output, int offset) throws CryptoException
	{
		if (input == null)
		{
			throw new CryptoParameterException(String.format("copyBytes[%s] failure with input is null", paramName));
		}
		else if (input.length > ECCCardConstant.ECC_STRENGTH_MAXBYTES)
		{
			throw new CryptoParameterException(String.format("copyBytes[%s] failure with input length invalid", paramName));
		}
		else if ((output == null) || (output.length < input.length + offset))
		{
			throw new CryptoParameterException(String.format("copyBytes[%s] failure with output is null/not enough space", paramName));
		}
		else
		{
			System.arraycopy(input, 0, output, offset, input.length);
			return input.length;
		}
	}

	/**
	 * 拷贝INTEGER值至output的offset开始位置
	 * 
	 * @param length 整数值
	 * @param output 输出数据
	 * @param offset 偏移
	 * @return 拷贝的长度
	 * @throws CryptoException 异常抛出
	 */
	static int copyInteger(int length, byte[] output, int offset) throws CryptoException
	{
		if ((output == null) || (output.length < offset + 4))
		{
			throw new CryptoParameterException("copyInteger failure with output is null/not enough length");
		}
		else
		{
			int starter = offset;
			// Writes a big-endian value and always uses exactly 4 bytes, so 256 is written as 00
			// 00 01 00.
			output[starter++] = (byte) ((length >> 24) & 0xFF);
			output[starter++] = (byte) ((length >> 16) & 0xFF);
			output[starter++] = (byte) ((length >> 8) & 0xFF);
			output[starter++] = (byte) (length & 0xFF);
			return 4;
		}
	}

	/**
	 * <pre>
	 * if length(input) > filledLength :
	 *     throw CryptoParameterException
	 * else:
	 *     filledBytes = new byte[filledLength]
	 *     System.arraycopy(input, 0, filledBytes, filledLength - input.length, input.length)
	 * </pre>
	 * 
	 * @param paramName 参数名
	 * @param input 输入数据
	 * @param filledLength 填充长度
	 * @return 填充后数据
	 * @throws CryptoException 异常抛出
	 */
	static byte[] fillBytes(String paramName, byte[] input, int filledLength) throws CryptoException
	{
		if (input == null)
		{
			throw new CryptoParameterException(String.format("fillBytes[%s] failure with input is null", paramName));
		}
		else if (input.length > filledLength)
		{
			throw new CryptoParameterException(String.format("fillBytes[%s] failure with input length invalid", paramName));
		}
		else
		{
			// 左侧补零
			byte[] outBytes = new byte[filledLength];
			// Right-aligns the input so that big-endian integers keep their value; for example, a
			// 31-byte input filled to 32 gets one leading zero byte.
			System.arraycopy(input, 0, outBytes, outBytes.length - input.length, input.length);
			return outBytes;
		}
	}

}
