/*
 * Implements the Digest interface on top of a native JNIHash context. The constructor maps a hash
 * id to its output size and name, then creates and initialises the native context. Every update
 * overload ends in update(byte[]), which hands whole arrays to the native side. doFinal copies the
 * native result into the caller's buffer and re-initialises the context, so one instance can hash
 * many messages. Native failures surface as unchecked SecurityException, since the Digest methods
 * declare no checked exceptions. The constructor instead throws PKIException.
 */
package nbcb.cfca.sadk.lib.crypto.jni;

import cryptokit.jni.JNIHash;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class JNIDigest implements Digest {
	/**
	 * These ids are the only ones the constructor accepts, and they are passed unchanged to the
	 * native init.
	 */
	public static final int NID_md5 = 4;
	public static final int NID_sha1 = 64;
	public static final int NID_sha256 = 672;
	public static final int NID_sha384 = 673;
	public static final int NID_sha512 = 674;
	public static final int NID_ChinaSM3 = 922;

	private final JNIHash jniHash;
	private final String algorithmName;
	private final int digestSize;
	private final int hashID;

	public JNIDigest(int hashID) throws PKIException {
		int size;
		String name;

		// Each id fixes the output size doFinal copies, e.g. NID_sha256 gives 32 bytes; unknown ids are
		// rejected before any native object is made.
		switch (hashID) {
		case NID_md5:
			size = 16;
			name = "MD5";
			break;
		case NID_sha1:
			size = 20;
			name = "SHA-1";
			break;
		case NID_sha256:
			size = 32;
			name = "SHA-256";
			break;
		case NID_sha384:
			size = 48;
			name = "SHA-384";
			break;
		case NID_sha512:
			size = 64;
			name = "SHA-512";
			break;
		case NID_ChinaSM3:
			size = 32;
			name = "SM3";
			break;
		default:
			throw new PKIException("JNIHash invalid hashID=" + hashID);
		}
		// A local variable is used so that the final field is assigned only after the native init
		// has succeeded.
		JNIHash jniHash;
		try {
			jniHash = new JNIHash();
			jniHash.init(hashID);
			LoggerManager.systemLogger.info("jniHash-->init({})", Integer.valueOf(hashID));
		} catch (Exception e) {
			throw new PKIException("JNIHash init failed: hashID=" + hashID, e);
		} catch (Throwable e) {
			throw new PKIException("JNIHash init failed: hashID=" + hashID, e);
		}
		this.jniHash = jniHash;
		this.digestSize = size;
		this.algorithmName = name;
		this.hashID = hashID;
	}

	public String getAlgorithmName() {
		return this.algorithmName;
	}

	public int getDigestSize() {
		return this.digestSize;
	}

	public void update(byte in) {
		// A single byte is sent to the native side as a one-element array.
		update(new byte[] { in });
	}

	public void update(byte[] in, int inOff, int len) {
		if (in == null)
			throw new SecurityException("JNIHash update failed: required in not null");
		if (inOff < 0)
			throw new SecurityException("JNIHash update failed: required inOff>=0");
		if (len < 0)
			throw new SecurityException("JNIHash update failed: required len>=0");
		// The check is written as a subtraction so that it cannot overflow. For example, with
		// length 10 and inOff 4, len 6 passes and len 7 fails.
		if (in.length - inOff < len) {
			throw new SecurityException("JNIHash update failed: required in.length-inOff>=len=" + len);
		}

		// Zero length skips the native call. Otherwise the slice is copied because the native
		// update takes a whole array.
		if (len > 0) {
			byte[] data = new byte[len];
			System.arraycopy(in, inOff, data, 0, data.length);
			update(data);
		}
	}

	public void update(byte[] in) {
		// A null array is silently ignored here, while the ranged overload throws on null.
		if (in != null)
			try {
				this.jniHash.update(in);
			} catch (Exception e) {
				throw new SecurityException("JNIHash update failed", e);
			} catch (Throwable e) {
				throw new SecurityException("JNIHash update failed", e);
			}
	}

	public int doFinal(byte[] out, int outOff) {
		if (out == null)
			throw new SecurityException("JNIHash doFinal failed: required out not null");
		if (outOff < 0)
			throw new SecurityException("JNIHash doFinal failed: required outOff>=0");
		// For example, SHA-256 needs at least 32 bytes free from outOff onward.
		if (out.length - outOff < this.digestSize) {
			throw new SecurityException(
					"JNIHash update failed: required out.length-outOff>=digestSize=" + this.digestSize);
		}

		// The native call fills a temporary buffer of exactly digestSize bytes, which is then
		// copied to the caller's buffer at outOff.
		byte[] hash = new byte[this.digestSize];
		try {
			LoggerManager.systemLogger.info("jniHash-->doFinal({})", Integer.valueOf(this.hashID));
			this.jniHash.doFinal(hash);
		} catch (Exception e) {
			throw new SecurityException("JNIHash doFinal failed", e);
		} catch (Throwable e) {
			throw new SecurityException("JNIHash doFinal failed", e);
		}

		// Returns digestSize bytes written at outOff; the context is reset here, ready for reuse.
		System.arraycopy(hash, 0, out, outOff, hash.length);
		reset();

		return hash.length;
	}

	public void reset() {
		try {
			LoggerManager.systemLogger.info("jniHash-->init(reset)");
			// Re-init with the same id starts a fresh hash and discards any pending input.
			this.jniHash.init(this.hashID);
		} catch (Exception e) {
			throw new SecurityException("JNIHash init failed: hashID=" + this.hashID, e);
		} catch (Throwable e) {
			throw new SecurityException("JNIHash init failed: hashID=" + this.hashID, e);
		}
	}

	public static void destroy(Digest jniHash) {
		// Any other Digest implementation, or null, is ignored.
		boolean required = (jniHash != null) && ((jniHash instanceof JNIDigest));
		if (required) {
			LoggerManager.systemLogger.info("jniHash destroy...");
			try {
				// A final native doFinal is run on a throwaway buffer and its result is discarded.
				// Failures are only logged as warnings, never thrown.
				byte[] outData = new byte[jniHash.getDigestSize()];
				LoggerManager.systemLogger.info("jniHash-->doFinal(destroy)");
				((JNIDigest) jniHash).jniHash.doFinal(outData);
			} catch (Exception e) {
				LoggerManager.exceptionLogger.warn("jniHash destroy failed", e);
			} catch (Throwable e) {
				LoggerManager.exceptionLogger.warn("jniHash destroy failed", e);
			}
		}
	}
}
