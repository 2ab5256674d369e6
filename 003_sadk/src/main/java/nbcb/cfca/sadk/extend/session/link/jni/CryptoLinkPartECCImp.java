/*
 * Wraps the native JNISDF ECC calls for key-pair generation, public-key export, and signing and
 * verification with either a key index or caller-supplied key bytes. Each of the six public
 * methods follows the same path: record a start time, log the request, reject null or undersized
 * array arguments with a CryptoException, call the native method, turn any Throwable it raises
 * into a CryptoException, log a non-zero status, then log the elapsed time and return the native
 * status unchanged. The only shared state is the JNISDF instance and the warning threshold, both
 * final and set once in the constructor, so the methods need no call order among themselves.
 */
package nbcb.cfca.sadk.extend.session.link.jni;

import cryptokit.jni.JNISDF;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.link.ICryptoLinkPartECC;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * 桥接对象，桥接ECC相关操作
 */
final class CryptoLinkPartECCImp implements ICryptoLinkPartECC {
	// 存储公钥参数数据区域的定长
	private final static int PUBLICKEYDATA_LENGTH = 72;
	// 存储私钥参数数据区域的定长
	private final static int PRIVATEKEYDATA_LENGTH = 40;
	// ECC签名的长度
	private final static int SIGN_LENGTH = 132;
	/**
	 * Minimum size of the hashInput array, not of hashLength: a 19-byte array is refused even if
	 * hashLength is 19, while a 32-byte array with hashLength 20 passes.
	 */
	private final static int HASH_LENGTH_MIN = 20;
	
	//JNISDF对象
	private final JNISDF jnisdf;
	//工作时间提醒阀值
	private final long warningTimeThreshold;
	
	/**
	 * 唯一构造函数
	 * @param jnisdf 桥接密码功能的类对象
	 * @param warningTimeThreshold 工作时间提醒阀值
	 */
	CryptoLinkPartECCImp(final JNISDF jnisdf,final long warningTimeThreshold) {
		// Both values are kept for the life of the object; warningTimeThreshold is compared
		// against differences of System.currentTimeMillis, so it is read as milliseconds.
		this.jnisdf = jnisdf;
		this.warningTimeThreshold = warningTimeThreshold;
	}
	

	/**
	 * Asks the native layer for an ECC key pair written into the two caller arrays, which must be
	 * at least PUBLICKEYDATA_LENGTH and PRIVATEKEYDATA_LENGTH bytes; the returned int is the
	 * native status, and only non-zero values are logged as failures.
	 */
	public int generateKeyPairECC(
			final long sessionHandle,
			final int algID,
			final int keyBits,
			byte[] publicKeyData,
			byte[] privateKeyData) throws CryptoException {
		// The start time is taken before validation and logging, so costTime covers the whole
		// wrapper and not only the native call.
		final long strTime  = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpECC generateKeyPairECC Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
		// Checks run before the native call so an undersized buffer is refused in Java; longer
		// arrays are accepted and passed as they are, so an 80-byte publicKeyData passes.
		if(publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
			}
		if(privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
			}
		// Declaring this final still compiles because the catch block always throws, so the
		// variable is assigned on every path that reaches the status check.
		final int returnResult;
		try
			{
			// The caller's arrays are handed straight to the native call and nothing is copied
			// back here, so results reach the caller only through these arrays and the returned
			// status.
			returnResult = jnisdf.generateKeyPairECC(sessionHandle,algID,keyBits,publicKeyData,privateKeyData);
			}
		catch(Throwable e)
			{
			// Catching Throwable also wraps Errors, such as an UnsatisfiedLinkError from the
			// native binding, into a CryptoException that keeps the original as its cause.
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={}",NumberHelper.hex(sessionHandle),e);
			throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed",e);
			}
		// A non-zero status is only logged, never thrown; callers must check the returned value
		// themselves.
		if(returnResult != 0)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={},returnResult={}"
					, NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult));
			}
		final long costTime = System.currentTimeMillis()-strTime;
		// The comparison is strict: with a threshold of 500, a call taking 500 ms logs at info on
		// systemLogger and one taking 501 ms logs at warn on timeoutLogger, and exactly one of the
		// two lines is written per call.
		if(costTime > warningTimeThreshold)
			{
			LoggerManager.timeoutLogger.warn("CryptoNativeImpECC generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime);
			}
		else
			{
			LoggerManager.systemLogger.info("CryptoNativeImpECC generateKeyPairECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime);
			}
		return returnResult;
	}
	
	/**
	 * Reads the public key held at keyIndex into publicKeyData; only that buffer is size-checked,
	 * while keyIndex and algType go to the native call unchecked.
	 */
	public int exportPublicKeyECC(
			final long sessionHandle,
			final int keyIndex,
			final int algType,
			final byte[] publicKeyData) throws CryptoException {
		// Timing and logging follow the same pattern as generateKeyPairECC, with keyIndex and
		// algType added to the log lines.
		final long strTime  = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpECC exportPublicKeyECC Running: sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle),keyIndex,algType);
		if(publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
			}
		int returnResult;
		try
			{
			returnResult = jnisdf.exportPublicKeyECC(sessionHandle,keyIndex,algType,publicKeyData);
			}
		catch(Throwable e)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportPublicKeyECC failed, sessionHandle={},keyIndex={},algType={}",NumberHelper.hex(sessionHandle),keyIndex,algType,e);
			throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed",e);
			}
		if(returnResult != 0)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportPublicKeyECC failed, sessionHandle={},returnResult={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),keyIndex,algType);
			}
		final long costTime = System.currentTimeMillis()-strTime;
		if(costTime > warningTimeThreshold)
			{
			LoggerManager.timeoutLogger.warn("CryptoNativeImpECC exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,keyIndex,algType);
			}
		else
			{
			LoggerManager.systemLogger.info("CryptoNativeImpECC exportPublicKeyECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime);
			}
		return returnResult;
	}
	
	/**
	 * Signs with the key held at keyIndex into signOutput. The null and size test on hashInput
	 * comes before its length is compared to hashLength, so the second test never reads a null
	 * array.
	 */
	public int internalSignECC(
			final long sessionHandle,
			final int keyIndex,
			final byte[] hashInput,
			final int hashLength,
			byte[] signOutput) throws CryptoException {
		final long strTime  = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpECC internalSignECC Running: sessionHandle={},keyIndex={}，hashLength={}", NumberHelper.hex(sessionHandle),keyIndex,hashLength);
		if(hashInput == null || hashInput.length < HASH_LENGTH_MIN)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
			throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
			}
		// Only an upper bound is enforced: hashLength 33 with a 32-byte array is refused, while a
		// hashLength of zero or below passes and reaches the native call unchanged.
		if(hashInput.length < hashLength)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
			throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
			}
		// The output buffer must hold at least SIGN_LENGTH bytes; a longer buffer is accepted as
		// it is.
		if(signOutput == null || signOutput.length < SIGN_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
			throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
			}
		int returnResult;
		try
			{
			returnResult = jnisdf.internalSignECC(sessionHandle,keyIndex,hashInput,hashLength,signOutput);
			}
		catch(Throwable e)
			{
			// Failure logs carry the hash in hex so the input of a failed signature can be matched
			// to the error.
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed, sessionHandle={},keyIndex={},hashInput={},hashLength={}",NumberHelper.hex(sessionHandle),keyIndex,Hex.toHexString(hashInput),hashLength,e);
			throw new CryptoException("CryptoNativeImpECC internalSignECC failed",e);
			}
		if(returnResult != 0)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),keyIndex,Hex.toHexString(hashInput),hashLength);
			}
		final long costTime = System.currentTimeMillis()-strTime;
		if(costTime > warningTimeThreshold)
			{
			// Java evaluates the Hex.toHexString arguments before warn is entered, so this guard
			// skips that work when warn logging is off.
			if(LoggerManager.timeoutLogger.isWarnEnabled())
				{
				LoggerManager.timeoutLogger.warn("CryptoNativeImpECC internalSignECC finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={}"
						, NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,keyIndex,Hex.toHexString(hashInput),hashLength);
				}
			}
		else
			{
			LoggerManager.systemLogger.info("CryptoNativeImpECC internalSignECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime);
			}
		return returnResult;
	}
	
	/**
	 * Signs with caller-supplied private key bytes instead of a key index; the checks are those of
	 * internalSignECC plus a PRIVATEKEYDATA_LENGTH minimum on privateKeyData.
	 */
	public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException {
		final long strTime  = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpECC externalSignECC Running: sessionHandle={},algID={}",NumberHelper.hex(sessionHandle),algID);
		if(privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
			}
		if(hashInput == null || hashInput.length < HASH_LENGTH_MIN)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
			throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
			}
		// Same upper-bound rule on hashLength as in internalSignECC: a negative or zero value is
		// not refused here.
		if(hashInput.length < hashLength)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
			throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
			}
		if(dataOutput == null || dataOutput.length < SIGN_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed: param dataOutput is null/invalid");
			throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param dataOutput is null/invalid");
			}
		int returnResult;
		try
			{
			returnResult = jnisdf.externalSignECC(sessionHandle,privateKeyData,hashInput,hashLength,dataOutput);
			}
		catch(Throwable e)
			{
			// The private key is logged only through NumberHelper.md5, while the hash is logged in
			// full hex.
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed, sessionHandle={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",NumberHelper.hex(sessionHandle),algID,NumberHelper.md5(privateKeyData),Hex.toHexString(hashInput),hashLength,e);
			throw new CryptoException("CryptoNativeImpECC externalSignECC failed",e);
			}
		if(returnResult != 0)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed, sessionHandle={},returnResult={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),algID,NumberHelper.md5(privateKeyData),Hex.toHexString(hashInput),hashLength);
			}
		final long costTime = System.currentTimeMillis()-strTime;
		if(costTime > warningTimeThreshold)
			{
			// Same guard as in internalSignECC: it skips building the hex string of the hash when
			// warn logging is off.
			if(LoggerManager.timeoutLogger.isWarnEnabled())
				{
				LoggerManager.timeoutLogger.warn("CryptoNativeImpECC externalSignECC finished, sessionHandle={},returnResult={},costTime={}, algID={},hashInput={},hashLength={}"
						, NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,algID,Hex.toHexString(hashInput),hashLength);
				}
			}
		else
			{
			LoggerManager.systemLogger.info("CryptoNativeImpECC externalSignECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime);
			}
		return returnResult;
	}
	
	/**
	 * Verifies a signature against the key at keyIndex; the native status is the verdict, and any
	 * non-zero value is logged as a failure and returned.
	 */
	public int internalVerifyECC(
			final long sessionHandle,
			final int keyIndex,
			final byte[] hashInput,
			final int hashLength,
			final byte[] signature) throws CryptoException {
		final long strTime  = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpECC internalVerifyECC Running: sessionHandle={},keyIndex={}，hashLength={}", NumberHelper.hex(sessionHandle),keyIndex,hashLength);
		if(hashInput == null || hashInput.length < HASH_LENGTH_MIN)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
			throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
			}
		if(hashInput.length < hashLength)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed: param hashLength is invalid");
			throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param hashLength is invalid");
			}
		// Unlike the signing output buffers and externalVerifyECC, the signature here must be
		// exactly SIGN_LENGTH bytes: 132 passes, while 131 or 133 is refused.
		if(signature == null || signature.length != SIGN_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
			throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
			}
		int returnResult;
		try
			{
			returnResult = jnisdf.internalVerifyECC(sessionHandle,keyIndex,hashInput,hashLength,signature);
			}
		catch(Throwable e)
			{
			// Both the hash and the signature are logged in hex so a failed verification can be
			// reproduced from the log.
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed, sessionHandle={},keyIndex={},hashInput={},hashLength={},signature={}",NumberHelper.hex(sessionHandle),keyIndex,Hex.toHexString(hashInput),hashLength,Hex.toHexString(signature),e);
			throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed",e);
			}
		if(returnResult != 0)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={},signature={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),keyIndex,Hex.toHexString(hashInput),hashLength,Hex.toHexString(signature));
			}
		final long costTime = System.currentTimeMillis()-strTime;
		if(costTime > warningTimeThreshold)
			{
			if(LoggerManager.timeoutLogger.isWarnEnabled())
				{
				LoggerManager.timeoutLogger.warn("CryptoNativeImpECC internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={},signature={}"
						, NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,keyIndex,Hex.toHexString(hashInput),hashLength,Hex.toHexString(signature));
				}
			}
		else
			{
			LoggerManager.systemLogger.info("CryptoNativeImpECC internalVerifyECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime);
			}
		return returnResult;
	}
	
	/**
	 * Verifies with caller-supplied public key bytes, which are checked against the same
	 * PUBLICKEYDATA_LENGTH minimum as in generateKeyPairECC.
	 */
	public int externalVerifyECC(
			final long sessionHandle,
			final int algID,
			final byte[] publicKeyData,
			final byte[] hashInput,
			final int hashLength,
			final byte[] signature) throws CryptoException {
		final long strTime  = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpECC externalVerifyECC Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle),algID);
		if(publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
			throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
			}
		if(hashInput == null || hashInput.length < HASH_LENGTH_MIN)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
			throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
			}
		if(hashInput.length < hashLength)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
			throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
			}
		// Here the signature may be longer than SIGN_LENGTH; a 140-byte array passes and is handed
		// whole to the native call.
		if(signature == null || signature.length < SIGN_LENGTH)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed: param signature is null/invalid");
			throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param signature is null/invalid");
			}
		int returnResult;
		try
			{
			returnResult = jnisdf.externalVerifyECC(sessionHandle,publicKeyData,hashInput,hashLength,signature);
			}
		catch(Throwable e)
			{
			// The public key bytes are logged in full hex, unlike the private key in
			// externalSignECC, which is logged only through NumberHelper.md5.
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},algID={},publicKeyData={},hashInput={},hashLength={}",NumberHelper.hex(sessionHandle),algID,Hex.toHexString(publicKeyData),Hex.toHexString(hashInput),hashLength,e);
			throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed",e);
			}
		if(returnResult != 0)
			{
			LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},returnResult={},algID={},publicKeyData={},hashInput={},hashLength={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),algID,Hex.toHexString(publicKeyData),Hex.toHexString(hashInput),hashLength);
			}
		final long costTime = System.currentTimeMillis()-strTime;
		if(costTime > warningTimeThreshold)
			{
			// The guard keeps the hex encoding of the key and the hash from being built when warn
			// logging is off.
			if(LoggerManager.timeoutLogger.isWarnEnabled())
				{
				LoggerManager.timeoutLogger.warn("CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},returnResult={},costTime={},algID={},publicKeyData={},hashInput={},hashLength={}"
						, NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,algID,Hex.toHexString(publicKeyData),Hex.toHexString(hashInput),hashLength);
				}
			}
		else
			{
			LoggerManager.systemLogger.info("CryptoNativeImpECC externalVerifyECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime);
			}
		// The status is returned unchanged whichever log line was written, so a slow call with
		// status 0 still counts as success for the caller.
		return returnResult;
	}
}
