/*
 * Performs SM4 encryption and decryption in CBC mode with PKCS7 padding, either on byte arrays or
 * by streaming one file into another. SM4Init must run first: it stores the key and IV in the
 * instance field that every later call reads, and both private workers throw PKIException while
 * that field is unset. Each operation builds a new cipher from the stored parameters. Calls are
 * therefore independent, apart from sharing the same key and IV until SM4Init is called again.
 */
package nbcb.cfca.sadk.cgb.toolkit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM4Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import nbcb.cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * SM4密码相关处理。
 */
public final class SM4Toolkit {

	// SM4密钥及向量参数
	private ParametersWithIV params = null;

	/**
	 * 初始化对称密钥信息：密钥key值 和 向量iv值。
	 * 
	 * @param key
	 *            密钥key值
	 * @param iv
	 *            密钥向量iv值
	 * @return 初始化：是否成功。
	 * @throws PKIException
	 *             异常抛出。
	 */
	public boolean SM4Init(byte[] key, byte[] iv) throws PKIException {
		// Key and IV must both be exactly 16 bytes, the SM4 key and block size. Anything else is
		// rejected before params is replaced, so an earlier setup survives a failed call.
		if (key == null || key.length != 16) {
			throw new IllegalArgumentException("null/length not allowed for key");
		}
		if (iv == null || iv.length != 16) {
			throw new IllegalArgumentException("null/length not allowed for iv");
		}

		params = new ParametersWithIV(new KeyParameter(key), iv);
		return true;
	}

	/**
	 * SM4 加密数据
	 * 
	 * @param data
	 *            待加密数据。
	 * @return 加密后的数据。
	 * @throws PKIException
	 *             异常抛出。
	 */
	public byte[] SM4EncryptData(byte[] data) throws PKIException {
		return SM4Message(true, data);
	}

	/**
	 * SM4 解密数据
	 * 
	 * @param data
	 *            待解密数据。
	 * @return 解密后的数据。
	 * @throws PKIException
	 *             异常抛出。
	 */
	public byte[] SM4DecryptData(byte[] data) throws PKIException {
		return SM4Message(false, data);
	}

	/**
	 * SM4 加密文件
	 * 
	 * @param inFile
	 *            输入文件名，包含文件路径。
	 * @param outFile
	 *            输出文件名，包含文件路径。
	 * @return 加密是否成功。
	 * @throws PKIException
	 *             异常抛出。
	 */
	public boolean SM4EncryptFile(String inFile, String outFile)
			throws PKIException {
		return SM4File(true, inFile, outFile);
	}

	/**
	 * SM4 解密文件
	 * 
	 * @param inFile
	 *            输入文件名，包含文件路径。
	 * @param outFile
	 *            输出文件名，包含文件路径。
	 * @return 解密是否成功。
	 * @throws PKIException
	 *             异常抛出。
	 */
	public boolean SM4DecryptFile(String inFile, String outFile)
			throws PKIException {
		return SM4File(false, inFile, outFile);
	}

	private byte[] SM4Message(boolean isEncrypted, byte[] data)
			throws PKIException {
		if (data == null) {
			throw new IllegalArgumentException("null not allowed for data");
		}
		if (params == null) {
			throw new PKIException("params not inited");
		}

		try {
			PaddedBufferedBlockCipher engine = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
			engine.init(isEncrypted, params);

			// 缓存数据
			int len = engine.getOutputSize(data.length);
			// getOutputSize gives a padded upper bound. Encrypting 20 bytes reserves 32, and
			// decrypting 32 bytes also reserves 32, even though decryption then yields only the
			// unpadded length.
			byte[] buffer = new byte[len];
			int dLength = engine.processBytes(data, 0, data.length, buffer, 0);
			int fLength = engine.doFinal(buffer, dLength);

			// Trimming is needed when decryption strips padding. For 32 ciphertext bytes holding a
			// 20-byte message, processBytes returns 16 and doFinal 4, so 20 bytes are copied out.
			// When encryption fills the buffer, the array itself is returned.
			int rLength = dLength + fLength;
			if (rLength >= len) {
				return buffer;
			} else {
				byte[] out = new byte[rLength];
				System.arraycopy(buffer, 0, out, 0, rLength);
				return out;
			}
		} catch (Exception e) {
			throw new PKIException("SM4 operation failure", e);
		}
	}

	private boolean SM4File(boolean isEncrypted, String inFile, String outFile)
			throws PKIException {
		if (inFile == null) {
			throw new IllegalArgumentException("null not allowed for inFile");
		}
		if (outFile == null) {
			throw new IllegalArgumentException("null not allowed for outFile");
		}
		if (params == null) {
			throw new PKIException("params not inited");
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(inFile);
			// The output file is opened, and truncated if it exists, before any data is processed,
			// so a failure partway leaves a partial output file.
			out = new FileOutputStream(outFile);

			PaddedBufferedBlockCipher engine = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
			engine.init(isEncrypted, params);

			// 缓存数据
			byte[] inBytes = new byte[65536];
			// The output buffer is one 16-byte block larger than a read chunk, because
			// processBytes may release a block held back from the previous chunk together with the
			// new data.
			byte[] ouBytes = new byte[16 + inBytes.length];
			int rLength = 0;
			while ((rLength = in.read(inBytes, 0, inBytes.length)) != -1) {
				int oLength = engine
						.processBytes(inBytes, 0, rLength, ouBytes, 0);
				out.write(ouBytes, 0, oLength);
				out.flush();
			}

			// doFinal writes the last padded block when encrypting, or the remaining unpadded
			// bytes when decrypting; a zero-length result is not written.
			int oLength = engine.doFinal(ouBytes, 0);
			if (oLength > 0) {
				out.write(ouBytes, 0, oLength);
				out.flush();
			}
			return true;
		} catch (FileNotFoundException e) {
			throw new PKIException("SM4 operation failure", e);
		} catch (Exception e) {
			throw new PKIException("SM4 operation failure", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					LoggerManager.exceptionLogger.error("SM4File streamIn failure", e);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					LoggerManager.exceptionLogger.error("SM4File streamOut failure", e);
				}
			}
		}
	}
}
