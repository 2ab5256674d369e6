/*
 * Routes RSA, SM2 and ECC key generation, key export and import, sign, verify, encrypt, decrypt
 * and raw key operations to an ICryptoLink, with no changes to the arguments. Each operation takes
 * a session handle from a CryptoLinkManager, passes it with the caller's arguments to the link,
 * and hands the handle back in a finally block, so the handle returns even if the link throws.
 * Each operation measures its own wall-clock time. A run slower than the session timeout taken
 * from CryptoInfo goes to the timeout logger, and any other run goes to the system logger.
 * Device-information and idle queries skip the handle and the timing and go straight to the
 * manager.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoInfo;
import nbcb.cfca.sadk.extend.session.bridge.ICryptoBridge;
import nbcb.cfca.sadk.extend.session.link.ICryptoLink;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Keeps no state of its own between calls, only three final fields fixed in the constructor, so
 * handle ownership, pooling and the link's behaviour belong to CryptoLinkManager and ICryptoLink.
 */
public final class CryptoBridgeImpl implements ICryptoBridge
{

	/**
	 * Limit in the same units as System.currentTimeMillis differences, since costTime is compared
	 * with it directly. It only chooses which logger records the finished line and never cancels
	 * or fails a call.
	 */
	private final long warningTimeThreshold;
	/**
	 * Source of session handles and of the device and idle queries; every operation borrows a
	 * handle from it and returns that handle to it.
	 */
	private final CryptoLinkManager cryptoManager;

	/**
	 * Link that runs the actual cryptographic calls; taken from the manager once at construction
	 * and reused for every operation.
	 */
	private final ICryptoLink cryptoLink;

	/**
	 * Checks the input, then wires the manager, its link and the warning threshold. A null
	 * CryptoInfo fails with CryptoException before any manager lookup happens.
	 */
	public CryptoBridgeImpl(CryptoInfo cryptoInfo) throws CryptoException
	{
        // Checked first because getSingleton and getSessionTimeout both need a non-null
        // cryptoInfo.
        if (cryptoInfo == null)
            throw new CryptoException("CryptoEngine construct failed: cryptoInfo is NULL");

        // The manager has to be assigned before the next line, which reads the link from it.
        this.cryptoManager = CryptoLinkManager.getSingleton(cryptoInfo);
        this.cryptoLink = cryptoManager.getCryptoAPI();
        // The session timeout is reused only as the slow-call threshold. For example, with a value
        // of 3000 a call taking 3000 ms logs at info level, while one taking 3001 ms goes to the
        // timeout logger, because the test is strictly greater.
        this.warningTimeThreshold = cryptoInfo.getSessionTimeout();
	}

	/**
	 * Plain delegation to the manager, with no session handle, timing or logging.
	 */
	@Override
	public String getDeviceInfo() throws CryptoException {
		return cryptoManager.getDeviceInfo();
	}

	/**
	 * Passes the manager's idle check through unchanged; no handle is polled, so this call does
	 * not take part in the borrow and release cycle used by the operations below.
	 */
	@Override
	public boolean idleTest() throws CryptoException {
		return cryptoManager.idleTest();
	}

	/**
	 * Shows the pattern shared by the operation methods: start the timer, log the start, poll a
	 * handle, call the link, release the handle in finally, then log the result and the elapsed
	 * time. The caller's publicKeyDataOutput array goes to the link as the same reference, so
	 * whatever the link writes into it is visible to the caller afterwards.
	 */
	@Override
	public int exportProtectSM2Key(byte[] publicKeyDataOutput)
			throws CryptoException {
		// The start time is taken before pollSessionHandle, so costTime also counts any wait for a
		// free handle, not only the time spent in the link.
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine exportProtectSM2Key Running...");

        // Boxed Long as returned by the manager; the same object is passed to the link, to
        // releaseSessionHandle and to the log line.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        // The try covers only the link call. If the link throws, the finally block still returns
        // the handle and the exception goes to the caller, with no finished line or timing logged.
        try {
            returnResult = cryptoLink.exportProtectSM2Key(sessionHandle, publicKeyDataOutput);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        // Elapsed milliseconds for the whole call, handle wait included. For example, a start of
        // 1000 and an end of 4500 give 3500, which goes to the timeout logger if the threshold is
        // 3000.
        long costTime = (System.currentTimeMillis() - strTime);
        // Slow and normal calls write the same message with the same fields and differ only in
        // logger and level, so a search on the message text finds both.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine exportProtectSM2Key finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            // Handle and result code are both formatted through NumberHelper.hex, so status codes
            // in the log appear in that form, not as decimals.
            LoggerManager.systemLogger.info(
            		"CryptoEngine exportProtectSM2Key finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }

        // The link's int status is returned unchanged; this class does not turn non-zero codes
        // into exceptions, so callers must check the value themselves.
        return returnResult;
	}

	/**
	 * Same handle and timing cycle; keyIndex and the encrypted key bytes go to the link untouched,
	 * and the index is not range-checked here.
	 */
	@Override
	public int importEncryptedSM2KeyPairs(int keyIndex,
			byte[] encryptedKeyCipherData) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine importEncryptedSM2KeyPairs Running...");

        // A handle is held only for the one link call, so repeated imports each borrow and return
        // their own.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.importEncryptedSM2KeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine importEncryptedSM2KeyPairs finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine importEncryptedSM2KeyPairs finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
	}

	/**
	 * Passes keyBits and both output arrays straight through, and the generated key material
	 * reaches the caller only through those arrays; the return value is just the status code.
	 */
	@Override
	public int generateKeyPairRSA(int keyBits, byte[] publicKeyData,
			byte[] privateKeyData) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine generateKeyPairRSA Running...");

        // The handle is polled after the start log line, so a slow handle wait shows up between
        // the Running and finished messages.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
	}

	/**
	 * Exports an RSA public key by index into publicKeyData; algType is forwarded without
	 * checking, so the link decides which values it accepts.
	 */
	@Override
	public int exportPublicKeyRSA(int keyIndex, int algType,
			byte[] publicKeyData) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyRSA Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
	}

	/**
	 * Like generateKeyPairRSA but with an extra algID passed first; argument order is kept exactly
	 * as in the link call, so a change to the ICryptoLink signature must be mirrored here.
	 */
	@Override
	public int generateKeyPairSM2(int algID, int keyBits, byte[] publicKeyData,
			byte[] privateKeyData) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine generateKeyPairSM2 Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.generateKeyPairSM2(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine generateKeyPairSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine generateKeyPairSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Exports an SM2 public key by index and type into the caller's buffer, using the same poll,
	 * call, release and log sequence.
	 */
	@Override
	public int exportPublicKeySM2(int keyIndex, int algType,
			byte[] publicKeyData) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine exportPublicKeySM2 Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.exportPublicKeySM2(sessionHandle, keyIndex, algType, publicKeyData);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine exportPublicKeySM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine exportPublicKeySM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Works on caller-supplied RSA public key bytes, not a stored key index. dataOutputSize is a
	 * one-element-style int array passed by reference, which lets the link report an output length
	 * back to the caller.
	 */
	@Override
	public int externalPublicKeyOperationRSA(byte[] publicKeyData,
			byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalPublicKeyOperationRSA Running...");

        // Every external operation still borrows a session handle, even though the key comes from
        // the caller.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalPublicKeyOperationRSA(sessionHandle, publicKeyData,
            		dataInput, dataOutput, dataOutputSize);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Uses a stored RSA key chosen by keyIndex. dataOutput and dataOutputSize are shared with the
	 * link by reference, and any length the link writes is not read or checked here.
	 */
	@Override
	public int internalPublicKeyOperationRSA(int keyIndex, byte[] dataInput,
			byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalPublicKeyOperationRSA Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalPublicKeyOperationRSA(sessionHandle, 
            		keyIndex, dataInput, dataOutput, dataOutputSize);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Private-key counterpart of internalPublicKeyOperationRSA with the same argument order; a
	 * mix-up between the two would not be caught here, since both pass identical parameter types.
	 */
	@Override
	public int internalPrivateKeyOperationRSA(int keyIndex, byte[] dataInput,
			byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalPrivateKeyOperationRSA Running...");

        // Handle borrowed from the same manager as every other operation, so private and public
        // key calls compete for the same handles.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalPrivateKeyOperationRSA(sessionHandle, 
            		keyIndex, dataInput, dataOutput, dataOutputSize);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Takes the RSA private key bytes from the caller and forwards them with the handle. The key
	 * array is neither copied nor cleared by this method.
	 */
	@Override
	public int externalPrivateKeyOperationRSA(byte[] privateKeyData,
			byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalPrivateKeyOperationRSA Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalPrivateKeyOperationRSA(sessionHandle, 
            		privateKeyData, dataInput, dataOutput, dataOutputSize);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Signs with a stored SM2 key. dataLength travels as its own argument beside dataInput, and
	 * this method does not check it against the array length.
	 */
	@Override
	public int internalSignSM2(int keyIndex, byte[] dataInput, int dataLength,
			byte[] dataOutput) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalSignSM2 Running...");

        // A failed poll happens before the try, so nothing is released in that case, and no handle
        // is yet held when the exception leaves.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalSignSM2(sessionHandle, keyIndex, dataInput, dataLength, dataOutput);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalSignSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalSignSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * External SM2 signing: algID, private key bytes, input and its length, and the signature
	 * buffer are forwarded in that order after the handle.
	 */
	@Override
	public int externalSignSM2(int algID, byte[] privateKeyData,
			byte[] dataInput, int dataLength, byte[] dataOutput)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalSignSM2 Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalSignSM2(sessionHandle, 
            		algID, privateKeyData, dataInput, dataLength, dataOutput);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalSignSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalSignSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Verifies against a stored SM2 key. The outcome of the check is carried only in the returned
	 * status code, which is logged in hex like any other result.
	 */
	@Override
	public int internalVerifySM2(int keyIndex, byte[] dataInput,
			int dataLength, byte[] signature) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalVerifySM2 Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalVerifySM2(sessionHandle, keyIndex, dataInput, dataLength, signature);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * External SM2 verification with caller-supplied public key bytes; the signature array is
	 * passed through as given.
	 */
	@Override
	public int externalVerifySM2(int algID, byte[] publicKeyData,
			byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalVerifySM2 Running...");

        // The timer and handle cycle are identical to the signing path, so sign and verify timings
        // appear side by side in the logs.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalVerifySM2(sessionHandle, algID, 
            		publicKeyData, dataInput, dataLength, signature);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Encrypts with a stored SM2 key chosen by keyIndex and algID; the ciphertext reaches the
	 * caller only through dataOutput.
	 */
	@Override
	public int internalEncryptSM2(int keyIndex, int algID, byte[] dataInput,
			int dataLength, byte[] dataOutput) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalEncryptSM2 Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalEncryptSM2(sessionHandle, 
            		keyIndex, algID, dataInput, dataLength, dataOutput);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Encrypts under caller-supplied SM2 public key bytes, with dataLength forwarded separately
	 * from dataInput.
	 */
	@Override
	public int externalEncryptSM2(int algID, byte[] publicKeyData,
			byte[] dataInput, int dataLength, byte[] dataOutput)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalEncryptSM2 Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalEncryptSM2(sessionHandle, algID, 
            		publicKeyData, dataInput, dataLength, dataOutput);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Decrypts with a stored SM2 key. encData is the input, data receives plaintext and dataLength
	 * is an array so the link can hand back the plaintext length.
	 */
	@Override
	public int internalDecryptSM2(int keyIndex, int algID, byte[] encData,
			byte[] data, int[] dataLength) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalDecryptSM2 Running...");

        // Handle released in finally like the others, so a decrypt failure inside the link does
        // not keep the handle out of the manager.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalDecryptSM2(sessionHandle, 
            		keyIndex, algID, encData, data, dataLength);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Decrypts with caller-supplied SM2 private key bytes; the parameter order matches
	 * internalDecryptSM2 except that algID and the key data replace keyIndex and algID.
	 */
	@Override
	public int externalDecryptSM2(int algID, byte[] privateKeyData,
			byte[] encData, byte[] data, int[] dataLength)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalDecryptSM2 Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalDecryptSM2(sessionHandle, algID, 
            		privateKeyData, encData, data, dataLength);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * ECC key-pair generation mirroring generateKeyPairSM2 in its parameters and in its result
	 * handling through the output arrays.
	 */
	@Override
	public int generateKeyPairECC(int algID, int keyBits, byte[] publicKeyData,
			byte[] privateKeyData) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine generateKeyPairECC Running...");

        // The handle is taken only after the start message, so the Running line is logged even
        // when polling fails.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.generateKeyPairECC(sessionHandle, algID, keyBits,
            		publicKeyData, privateKeyData);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Exports an ECC public key by index into publicKeyData, timed and logged the same way as the
	 * RSA and SM2 exports.
	 */
	@Override
	public int exportPublicKeyECC(int keyIndex, int algType, byte[] publicKeyData)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyECC Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.exportPublicKeyECC(sessionHandle, keyIndex,
            		algType, publicKeyData);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Signs with a stored ECC key, following the same argument layout as internalSignSM2.
	 */
	@Override
	public int internalSignECC(int keyIndex, byte[] dataInput, int dataLength,
			byte[] dataOutput) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalSignECC Running...");

        // Each signing call borrows its own handle, so concurrent calls need as many handles as
        // are running at once.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalSignECC(sessionHandle, 
            		keyIndex, dataInput, dataLength, dataOutput);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Signs with caller-supplied ECC private key bytes; the status code is the only indicator of
	 * success returned here.
	 */
	@Override
	public int externalSignECC(int algID, byte[] privateKeyData,
			byte[] dataInput, int dataLength, byte[] dataOutput)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalSignECC Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalSignECC(sessionHandle, algID, 
            		privateKeyData, dataInput, dataLength, dataOutput);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Verifies with a stored ECC key; a rejected signature is told apart only through the returned
	 * int, not through an exception.
	 */
	@Override
	public int internalVerifyECC(int keyIndex, byte[] dataInput,
			int dataLength, byte[] signature) throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine internalVerifyECC Running...");

        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.internalVerifyECC(sessionHandle, 
            		keyIndex, dataInput, dataLength, signature);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * External ECC verification with public key bytes from the caller, forwarded after algID in
	 * the same order as externalVerifySM2.
	 */
	@Override
	public int externalVerifyECC(int algID, byte[] publicKeyData,
			byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoEngine externalVerifyECC Running...");

        // Last of the timed operations; a change to the shared pattern above has to be repeated
        // here and in every operation method, since none share a helper.
        Long sessionHandle = cryptoManager.pollSessionHandle();
        int returnResult;
        try {
            returnResult = cryptoLink.externalVerifyECC(sessionHandle, algID, 
            		publicKeyData, dataInput, dataLength, signature);
        }finally{
            cryptoManager.releaseSessionHandle(sessionHandle);
        }

        long costTime = (System.currentTimeMillis() - strTime);
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
            		"CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
            		"CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}", 
            		NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
	}

	/**
	 * Returns the manager's device array directly, with no session handle, timing or logging, like
	 * getDeviceInfo.
	 */
	@Override
	public DeviceInfo[] getDeviceInfos() throws CryptoException {
		return cryptoManager.getDeviceInfos();
	}

}
