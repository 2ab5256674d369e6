/*
 * Wraps the native RSA calls of a JNISDF binding behind ICryptoLinkPartRSA, adding argument
 * checks, logging and timing. Each public method notes its start time, checks the caller-supplied
 * buffers it can size, and calls the matching native method. Any Throwable from that call becomes
 * a CryptoException. A nonzero native status is only logged and then returned unchanged, so
 * callers must test the int result themselves. Elapsed time goes to the timeout logger when it
 * exceeds the configured threshold, and to the system logger otherwise. The only shared state is
 * the two final fields set by the constructor, so one instance can serve repeated calls.
 */
package nbcb.cfca.sadk.extend.session.link.jni;

import cryptokit.jni.JNISDF;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.link.ICryptoLinkPartRSA;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Package-private, so instances come only from code in this package, which supplies the native
 * binding and the slow-call threshold.
 */
final class CryptoLinkPartRSAImp implements ICryptoLinkPartRSA {

	/**
	 * Minimum length demanded of every public-key buffer, and the fixed number of bytes the dump
	 * helpers render as hex.
	 */
	private static final int PUBLICKEYDATA_LENGTH = 1028;
	/**
	 * Minimum length demanded of every private-key buffer; the check runs before the native call
	 * so an undersized array fails in Java with a CryptoException.
	 */
	private static final int PRIVATEKEYDATA_LENGTH = 2820;

	/**
	 * Native entry point; every public method delegates to it and never holds other state of its
	 * own.
	 */
	private final JNISDF jnisdf;
	/**
	 * Elapsed milliseconds above which a call is logged as a warning on the timeout logger instead
	 * of as info on the system logger; the comparison is strictly greater, so a cost equal to it
	 * still counts as normal.
	 */
	private final long warningTimeThreshold;

	CryptoLinkPartRSAImp(JNISDF jnisdf, long warningTimeThreshold) {
		this.jnisdf = jnisdf;
		this.warningTimeThreshold = warningTimeThreshold;
	}

	/**
	 * Both output buffers must be allocated by the caller; the native call fills them in place,
	 * and the method returns the native status, where 0 means success.
	 */
	public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoNativeImpRSA generateKeyPairRSA Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
		// A null or short public-key buffer is rejected before any native work, and it is checked
		// first, so a call where both buffers are bad reports only the public-key error.
		if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed: param publicKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed: param publicKeyData is null/invalid");
		}
		if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed: param privateKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed: param privateKeyData is null/invalid");
		}
		
		int returnResult;
		try {
			// keyBits is passed through unchecked; any limit on it is up to the native side, and
			// its refusal shows up as a nonzero returnResult.
			returnResult = jnisdf.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
			throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed", e);
		}
		// A nonzero status is logged but not thrown; execution continues to the timing log and the
		// code is returned as is.
		if (returnResult != 0) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed, sessionHandle={},returnResult={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
		}

		// The cost covers argument checks, logging and the native call, because strTime is taken
		// before the first log line.
		long costTime = System.currentTimeMillis() - strTime;
		// Unlike the operation methods below, this warn call has no isWarnEnabled guard, so both
		// hex dumps are built even when warnings are off.
		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoNativeImpRSA generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={},publicKeyData={},privateKeyData={}",
					new Object[] { NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, dumpKeyData(publicKeyData), dumpPrivateKeyData(privateKeyData) });
		} else {
			LoggerManager.systemLogger.info(
					"CryptoNativeImpRSA generateKeyPairRSA accomplished, sessionHandle={},returnResult={},costTime={},publicKeyData={},privateKeyData={}",
					new Object[] { NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, dumpKeyData(publicKeyData), dumpPrivateKeyData(privateKeyData) });
		}
		return returnResult;
	}

	/**
	 * Reads the public key stored at keyIndex on the device into the caller's buffer; keyIndex and
	 * algType go to the native call unchanged.
	 */
	public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpRSA exportPublicKeyRSA Running: sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle), keyIndex,
				algType);
		// Only the output buffer is checked here; keyIndex and algType are not range-checked in
		// Java.
		if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed: param publicKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpRSA exportPublicKeyRSA failed: param publicKeyData is null/invalid");
		}

		int returnResult;
		try {
			returnResult = jnisdf.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed, sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle),
					keyIndex, algType, e);
			throw new CryptoException("CryptoNativeImpRSA exportPublicKeyRSA failed", e);
		}
		// Same rule as key generation: a nonzero status is logged and returned, never thrown.
		if (returnResult != 0) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed, sessionHandle={},keyIndex={},algType={},returnResult={}", sessionHandle,
					keyIndex, algType, NumberHelper.hex(returnResult));
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoNativeImpRSA exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}", new Object[] {
							NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, algType, dumpKeyData(publicKeyData) });
		} else {
			LoggerManager.systemLogger.info(
					"CryptoNativeImpRSA exportPublicKeyRSA accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}", new Object[] {
							NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, algType, dumpKeyData(publicKeyData) });
		}
		return returnResult;
	}

	/**
	 * Applies a caller-supplied public key to dataInput; the result goes into dataOutput and its
	 * length into dataOutputSize[0], both filled by the native call.
	 */
	public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPublicKeyOperationRSA Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
		
		if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param publicKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param publicKeyData is null/invalid");
		}
		
		// Safe to read bytes 2 and 3 here, because the length check above guarantees at least 1028
		// bytes.
		int modulusLength = modulusLength(publicKeyData);
		// The input must be at least as long as the modulus, so a 2048-bit key (header bytes 0x08
		// 0x00) needs 256 input bytes; longer arrays pass, and dataOutput and dataOutputSize are
		// not checked in Java.
		if (dataInput == null || dataInput.length < modulusLength) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param dataInput is null/invalid");
			throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param dataInput is null/invalid");
		}
		
		int returnResult;
		try {
			returnResult = jnisdf.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed, sessionHandle={},publicKeyData={},dataInput={}",
					NumberHelper.hex(sessionHandle), dumpKeyData(publicKeyData), DataHelper.dump4KPartData(dataInput), e);
			throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed", e);
		}
		// On failure the log carries the key and input dumps so the failing operands can be
		// traced.
		if (returnResult != 0) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed, sessionHandle={},returnResult={},publicKeyData={},dataInput={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), dumpKeyData(publicKeyData), DataHelper.dump4KPartData(dataInput));
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold) {
			// The guard skips building the key and input hex dumps when warn logging is disabled.
			if (LoggerManager.timeoutLogger.isWarnEnabled()) {
				LoggerManager.timeoutLogger.warn(
						"CryptoNativeImpRSA externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, publicKeyData={},dataInput={}",
						new Object[] { NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, dumpKeyData(publicKeyData), DataHelper.dump4KPartData(dataInput) });
			}
		} else {
			// The normal-speed path logs only the handle, status and cost, leaving operand data
			// out.
			LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPublicKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}",
					new Object[] { NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime });
		}
		return returnResult;
	}

	/**
	 * Uses a key held on the device at keyIndex, so there is no key buffer to check, and none of
	 * the three buffers is checked in Java; null or short arrays are left to the native call.
	 */
	public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPublicKeyOperationRSA Running: sessionHandle={},keyIndex={}", NumberHelper.hex(sessionHandle), keyIndex);
		
		int returnResult;
		try {
			// Whatever the native side throws for bad buffers is wrapped into a CryptoException by
			// the catch below.
			returnResult = jnisdf.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPublicKeyOperationRSA failed, sessionHandle={},keyIndex={},dataInput={}", NumberHelper.hex(sessionHandle), keyIndex,
					DataHelper.dump4KPartData(dataInput), e);
			throw new CryptoException("CryptoNativeImpRSA internalPublicKeyOperationRSA failed", e);
		}
		if (returnResult != 0) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPublicKeyOperationRSA failed, sessionHandle={},returnResult={},keyIndex={},dataInput={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, DataHelper.dump4KPartData(dataInput));
		}
		
		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold) {
			if (LoggerManager.timeoutLogger.isWarnEnabled()) {
				LoggerManager.timeoutLogger.warn(
						"CryptoNativeImpRSA internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}", new Object[] {
								NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, DataHelper.dump4KPartData(dataInput) });
			}
		} else {
			LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPublicKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}",
					new Object[] { NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime });
		}

		return returnResult;
	}

	/**
	 * Same flow as internalPublicKeyOperationRSA, but the native call uses the private key at
	 * keyIndex; its buffers are likewise not checked here.
	 */
	public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPrivateKeyOperationRSA Running: sessionHandle={},keyIndex={}", NumberHelper.hex(sessionHandle), keyIndex);
		
		int returnResult;
		try {
			returnResult = jnisdf.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed, sessionHandle={},keyIndex={},dataInput={}",
					NumberHelper.hex(sessionHandle), keyIndex, DataHelper.dump4KPartData(dataInput), e);
			throw new CryptoException("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed", e);
		}
		if (returnResult != 0) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed, sessionHandle={},returnResult={},keyIndex={},dataInput={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, DataHelper.dump4KPartData(dataInput));
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold) {
			if (LoggerManager.timeoutLogger.isWarnEnabled()) {
				LoggerManager.timeoutLogger.warn(
						"CryptoNativeImpRSA internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}", new Object[] {
								NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, DataHelper.dump4KPartData(dataInput) });
			}
		} else {
			LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPrivateKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}",
					new Object[] { NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime });
		}

		return returnResult;
	}

	/**
	 * Applies a caller-supplied private key to dataInput; the output buffers are filled by the
	 * native call as in the public-key variant.
	 */
	public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPrivateKeyOperationRSA Running: sessionHandle={}", NumberHelper.hex(sessionHandle));

		// The private-key buffer must be at least 2820 bytes; this also guarantees the header
		// bytes that modulusLength reads.
		if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param privateKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param privateKeyData is null/invalid");
		}
		
		// The modulus size is read from bytes 2 and 3 of the private-key buffer, the same offsets
		// used for public keys.
		int modulusLength = modulusLength(privateKeyData);
		
		// Same input rule as the external public-key path: dataInput must hold at least
		// modulusLength bytes.
		if (dataInput == null || dataInput.length < modulusLength) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param dataInput is null/invalid");
			throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param dataInput is null/invalid");
		}

		int returnResult;
		try {
			returnResult = jnisdf.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed, sessionHandle={},privateKeyData={},dataInput={}",
					NumberHelper.hex(sessionHandle), dumpPrivateKeyData(privateKeyData), DataHelper.dump4KPartData(dataInput), e);
			throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed", e);
		}
		if (returnResult != 0) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed, sessionHandle={},returnResult={},privateKeyData={},dataInput={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), dumpPrivateKeyData(privateKeyData), DataHelper.dump4KPartData(dataInput));
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold) {
			if (LoggerManager.timeoutLogger.isWarnEnabled()) {
				LoggerManager.timeoutLogger.warn(
						"CryptoNativeImpRSA externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={},dataInput={}", new Object[] {
								NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, DataHelper.dump4KPartData(dataInput) });
			}
		} else {
			LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPrivateKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}",
					new Object[] { NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime });
		}
		return returnResult;
	}
	
	/**
	 * Renders the first 1028 bytes of a private-key buffer as hex for logging; a null buffer, or
	 * one shorter than 1028 bytes, gives an empty string.
	 */
	private String dumpPrivateKeyData(byte[] privateKeyData) {
		String keyInfo = "";
		if (privateKeyData != null) {
			// The cap reuses the public-key length, so a buffer that meets the 2820-byte minimum
			// is dumped only up to byte 1027.
			if (privateKeyData.length >= PUBLICKEYDATA_LENGTH) {
				keyInfo = DataHelper.toHexString(privateKeyData, 0, PUBLICKEYDATA_LENGTH);
			}
		}
		return keyInfo;
	}

	/**
	 * Renders up to the first 1028 bytes of any buffer as hex; shorter buffers are dumped whole,
	 * and null gives an empty string.
	 */
	private String dumpKeyData(byte[] keyData) {
		String keyInfo = "";
		if (keyData != null) {
			// For a 500-byte array this dumps bytes 0 to 499; for a 1500-byte array it stops at
			// 1028 bytes.
			keyInfo = DataHelper.toHexString(keyData, 0, keyData.length < PUBLICKEYDATA_LENGTH ? keyData.length : PUBLICKEYDATA_LENGTH);
		}
		return keyInfo;
	}
	
	// Key bit length from bytes 2..3 of the key header, returned in bytes
	private int modulusLength(byte[] publicKeyData) {
		// Big-endian 16-bit read: header bytes 0x04 0x00 give 1024 bits; the masks keep sign
		// extension from turning high bytes negative. Callers must ensure at least 4 bytes.
		int bitLength = ((publicKeyData[2] & 0xFF) << 8) | (publicKeyData[3] & 0xFF);  
		// Shifting right by 3 divides by 8 and rounds down, so 1024 bits gives 128 bytes; a bit
		// count not divisible by 8 gives one byte fewer than the modulus occupies.
		return bitLength >> 3;
	}

}
