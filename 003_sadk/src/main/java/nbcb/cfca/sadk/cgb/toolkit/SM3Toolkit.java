/*
 * Computes SM3 digests of byte arrays or file contents, optionally prefixed by the default Z value
 * of an SM2 public key. The one-argument forms delegate with a null key, which hashes the input
 * alone. Passing a key produces the Z-then-data digest used for SM2 signatures. No state is kept
 * between calls.
 */
package nbcb.cfca.sadk.cgb.toolkit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.algorithm.sm2.SM3Digest;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * SM3哈希算法相关处理。
 */
public final class SM3Toolkit {

	/**
	 * SM3摘要处理。
	 * 
	 * @param data
	 *            待处理的数据。
	 * @return 摘要后的数据。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static byte[] SM3HashData(byte[] data) throws PKIException {
		// A null key skips the Z prefix, so this is the plain SM3 hash of data.
		return SM3HashData(null, data);
	}

	/**
	 * SM3文件摘要处理。
	 * 
	 * @param filePath
	 *            指定文件路径。
	 * @return 文件摘要后的数据。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static byte[] SM3HashFile(String filePath) throws PKIException {
		return SM3HashFile(null, filePath);
	}

	/**
	 * SM3摘要处理。
	 * 
	 * @param sm2PublicKey
	 *            SM2公钥对象，非null时先摘要其Z值；可为null。
	 * @param data
	 *            待处理的数据。
	 * @return 摘要后的数据。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static byte[] SM3HashData(PublicKey sm2PublicKey, byte[] data)
			throws PKIException {
		if (data == null) {
			throw new IllegalArgumentException("null not allowed for data");
		}

		try {
			byte[] hash = new byte[32];
			SM3Digest engine = new SM3Digest();

			if (sm2PublicKey != null) {
				// The cast sits inside the try, so a public key of another type ends as
				// PKIException rather than ClassCastException.
				byte[] zval = ((SM2PublicKey) sm2PublicKey).getDefaultZ();
				engine.update(zval, 0, zval.length);
			}

			engine.update(data, 0, data.length);
			engine.doFinal(hash, 0);

			return hash;
		} catch (Exception e) {
			throw new PKIException("hash message failure", e);
		}
	}

	/**
	 * SM3文件摘要处理。
	 * 
	 * @param sm2PublicKey
	 *            SM2公钥对象，非null时先摘要其Z值；可为null。
	 * @param filePath
	 *            指定文件路径。
	 * @return 文件摘要后的数据。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static byte[] SM3HashFile(PublicKey sm2PublicKey, String filePath)
			throws PKIException {
		if (filePath == null) {
			throw new IllegalArgumentException("null not allowed for filePath");
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			byte[] hash = new byte[32];

			SM3Digest engine = new SM3Digest();
			if (sm2PublicKey != null) {
				byte[] zval = ((SM2PublicKey) sm2PublicKey).getDefaultZ();
				engine.update(zval, 0, zval.length);
			}
			
			// 缓存数据
			byte[] buffer = new byte[1024 * 64];
			int rLength = 0;
			// Reads in 64 KiB chunks until end of stream. An empty file yields the hash of the Z
			// value alone, or of empty input when no key is given.
			while ((rLength = in.read(buffer, 0, buffer.length)) != -1) {
				engine.update(buffer, 0, rLength);
			}
			engine.doFinal(hash, 0);

			return hash;
		} catch (FileNotFoundException e) {
			throw new PKIException("hash file failure", e);
		} catch (Exception e) {
			throw new PKIException("hash file failure", e);
		} finally {
			// Close failures are only logged, so a computed hash is still returned and an earlier
			// exception is not replaced.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					LoggerManager.exceptionLogger.error("hashFile stream close failed", e);
				}
			}
		}
	}
}
