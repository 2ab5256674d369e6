package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.math.BigInteger;

import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * 大整数与定长无符号字节串(大端)之间的转换.
 */
public class GMTBigIntegerUtil {

    /**
     * @param value 非负整数
     * @return 32字节无符号表示, 不足左补0
     */
    public static byte[] asUnsigned32ByteArray(BigInteger value) {
        return asUnsignedNByteArray(value, 32);
    }

    /**
     * @param value  非负整数
     * @param length 输出字节长度
     * @return length字节无符号表示, 不足左补0; 超出长度时抛出IllegalArgumentException
     */
    public static byte[] asUnsignedNByteArray(BigInteger value, int length) {
        // The result is unsigned and drops the sign byte. For example, 2^255 gives 33 bytes from
        // BigInteger.toByteArray but exactly 32 bytes here.
        return BigIntegers.asUnsignedByteArray(length, value);
    }
}
