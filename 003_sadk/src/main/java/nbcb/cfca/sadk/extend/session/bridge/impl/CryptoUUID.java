/*
 * Builds 16-byte identifiers from the current time to the second, six secure random bytes and a
 * static counter, and returns them as a BigInteger; the class has only static members.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import nbcb.cfca.sadk.extend.session.util.DataHelper;

/**
 * <p>说明：<br>
 * 此类用来生成由当前时间、随机数和自增计数组成的唯一标识。<br>
 */
final class CryptoUUID {

	private static class Holder {
		static final SecureRandom NUMBER_GENERATOR = new SecureRandom();
	}

	// 为保证UUID的唯一性，此处需要一个自增计数器。在高并发环境下，同一毫秒内可能会有潜在的重复问题。
	private static long autoIncrement = 1000000L;
	private static AtomicLong autoIncrementCounter = new AtomicLong(0);


	private CryptoUUID() {
	}


	/**
	 * 生成16字节标识：7字节时间(BCD) + 6字节随机数(首字节置0) + 3字节自增计数(BCD)。
	 * @return 标识对应的整数值
	 */
	public static BigInteger randomUUID() {
		byte[] value = new byte[16];
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

		byte[] dateBytes = DataHelper.decodeHexString(dateFormat.format(new Date()));
		// %06d after the modulus keeps six digits, e.g. counter 1234567 gives 234567; the value
		// wraps every million calls.
		byte[] numbBytes = DataHelper.decodeHexString(String.format("%06d", autoIncrementCounter.getAndIncrement() % autoIncrement));
		//获取加密随机数
		byte[] randBytes = new byte[6];
		Holder.NUMBER_GENERATOR.nextBytes(randBytes);
		randBytes[0] = 0;
		System.arraycopy(dateBytes, 0, value, 0, 7);
		System.arraycopy(randBytes, 0, value, 7, 6);
		System.arraycopy(numbBytes, 0, value, 13, 3);
		// BigInteger(byte[]) reads two's-complement big-endian, so the first date byte decides the
		// sign.
		return new BigInteger(value);
	}
}
