package nbcb.cfca.sadk.lib.crypto.jni;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM4Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.BufferedBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.StreamCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.RC4Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import nbcb.cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * One symmetric cipher context of the native library, chosen by OpenSSL NID: 5 RC4, 33 DESede ECB,
 * 44 DESede CBC, 923 SM4 CBC (the block ciphers with PKCS#7 padding). The native code can't be had,
 * so the work is done in Java on the relocated BouncyCastle and the project's SM4Engine.
 * <p>
 * Used as an OpenSSL EVP context: init, then any number of process calls, then final, which ends
 * the context. Like EVP_*Update, a block cipher's process call writes only whole blocks and keeps
 * the rest (when decrypting, the last block too, for the padding); final writes what is left. Each
 * call returns the number of bytes written at outOff.
 */
public final class JNISymAlg {
	/**
	 * NID values as in OpenSSL's object table; init rejects any other nidType.
	 */
	private static final int NID_rc4 = 5;
	private static final int NID_des_ede3_ecb = 33;
	private static final int NID_des_ede3_cbc = 44;
	private static final int NID_sm4_cbc = 923;

	private BufferedBlockCipher blockCipher;
	private StreamCipher streamCipher;
	/**
	 * Direction of the live context; process and final check it, so an encrypt context refuses
	 * decrypt calls.
	 */
	private boolean forEncryption;

	public void encryptInit(int nidType, byte[] key, byte[] iv) throws PKIException {
		init(true, nidType, key, iv);
	}

	public void decryptInit(int nidType, byte[] key, byte[] iv) throws PKIException {
		init(false, nidType, key, iv);
	}

	public int encryptProcess(byte[] in, int inOff, int len, byte[] out, int outOff) throws PKIException {
		return process(true, in, inOff, len, out, outOff);
	}

	public int decryptProcess(byte[] in, int inOff, int len, byte[] out, int outOff) throws PKIException {
		return process(false, in, inOff, len, out, outOff);
	}

	public int encryptFinal(byte[] out, int outOff) throws PKIException {
		return doFinal(true, out, outOff);
	}

	/**
	 * Fails (PKIException) when the data ended inside a block or the padding is wrong.
	 */
	public int decryptFinal(byte[] out, int outOff) throws PKIException {
		return doFinal(false, out, outOff);
	}

	private void init(boolean forEncryption, int nidType, byte[] key, byte[] iv) throws PKIException {
		// Built in locals and stored only at the end, so a failed init leaves the fields as they
		// were.
		BufferedBlockCipher blockCipher = null;
		StreamCipher streamCipher = null;
		CipherParameters params;
		try {
			switch (nidType) {
			case NID_rc4:
				streamCipher = new RC4Engine();
				params = new KeyParameter(key);
				break;
			case NID_des_ede3_ecb:
				// ECB takes no IV; the iv argument is ignored for NID 33.
				blockCipher = new PaddedBufferedBlockCipher(new DESedeEngine(), new PKCS7Padding());
				params = new KeyParameter(key);
				break;
			case NID_des_ede3_cbc:
				blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()), new PKCS7Padding());
				params = new ParametersWithIV(new KeyParameter(key), iv);
				break;
			case NID_sm4_cbc:
				blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
				params = new ParametersWithIV(new KeyParameter(key), iv);
				break;
			default:
				throw new PKIException("JNISymAlg unsupported nidType=" + nidType);
			}
			// After the switch exactly one of the two ciphers is set.
			if (blockCipher != null) {
				blockCipher.init(forEncryption, params);
			} else {
				streamCipher.init(forEncryption, params);
			}
		} catch (PKIException e) {
			// Rethrown as is, so the unsupported-NID message is not wrapped a second time.
			throw e;
		} catch (RuntimeException e) {
			// BouncyCastle reports a wrong key or IV length as IllegalArgumentException; it
			// surfaces here as PKIException.
			throw new PKIException("JNISymAlg init failed: nidType=" + nidType, e);
		}
		this.blockCipher = blockCipher;
		this.streamCipher = streamCipher;
		this.forEncryption = forEncryption;
	}

	private int process(boolean forEncryption, byte[] in, int inOff, int len, byte[] out, int outOff)
			throws PKIException {
		checkInitialized(forEncryption);
		try {
			if (blockCipher != null) {
				// With DESede's 8-byte blocks, encrypting 20 bytes writes 16 and keeps 4; final
				// then writes those 4 padded to 8.
				return blockCipher.processBytes(in, inOff, len, out, outOff);
			}
			// RC4 writes exactly as many bytes as it reads.
			return streamCipher.processBytes(in, inOff, len, out, outOff);
		} catch (RuntimeException e) {
			throw new PKIException("JNISymAlg process failed", e);
		}
	}

	private int doFinal(boolean forEncryption, byte[] out, int outOff) throws PKIException {
		checkInitialized(forEncryption);
		BufferedBlockCipher blockCipher = this.blockCipher;
		// the context ends here, whether final succeeds or not
		this.blockCipher = null;
		this.streamCipher = null;
		// A stream cipher holds nothing back, so its final writes 0 bytes.
		if (blockCipher == null) {
			return 0;
		}
		try {
			return blockCipher.doFinal(out, outOff);
		} catch (Exception e) {
			throw new PKIException("JNISymAlg final failed", e);
		}
	}

	private void checkInitialized(boolean forEncryption) throws PKIException {
		// After final both ciphers are null, so every call fails until the next init.
		if ((blockCipher == null && streamCipher == null) || this.forEncryption != forEncryption) {
			throw new PKIException("JNISymAlg not initialized for " + (forEncryption ? "encrypt" : "decrypt"));
		}
	}
}
