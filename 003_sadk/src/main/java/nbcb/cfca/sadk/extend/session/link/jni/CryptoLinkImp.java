/*
 * Exposes one synchronous interface to a cryptographic device by forwarding every call, unchanged,
 * to one of four helper objects built around the same JNISDF instance. Library loading, device and
 * session handles, login status, device information, idle tests and the serial and hardware
 * version go to the common part. Key generation, key export, signing, verification, encryption,
 * decryption and raw key operations go to the RSA, SM2 or ECC part according to the algorithm. No
 * method adds checks, state or translation of its own, so each return code and each
 * CryptoException comes straight from the part that handled it. The device handle from openDevice
 * feeds openSession and closeDevice, and the session handle from openSession feeds the
 * session-based calls.
 */
package nbcb.cfca.sadk.extend.session.link.jni;

import cryptokit.jni.JNISDF;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.link.ICryptoLink;

/**
 * 
 * sadk密码设备操作接口定义实现类（同步方式，仅供内部使用）
 * 说明
 * （内部使用，无API文档）
 *
 */
public final class CryptoLinkImp implements ICryptoLink {

	/**
	 * Handles library, device, session and status calls, and is the only part given the idle-test
	 * flag.
	 */
	private final CryptoLinkCommonImp nativeMGR;
	/**
	 * The three algorithm parts get the same JNISDF and warning threshold as nativeMGR, but none
	 * is built with a reference to another.
	 */
	private final CryptoLinkPartRSAImp nativeRSA;
	private final CryptoLinkPartSM2Imp nativeSM2;
	private final CryptoLinkPartECCImp nativeECC;
	/**
	 * Builds the four parts in a fixed order from the same arguments. If any constructor throws
	 * CryptoException, no CryptoLinkImp is returned and the parts already built are left
	 * unreferenced. warningTimeThreshold reaches all four parts, while supportIdleTest reaches
	 * only the common one.
	 */
	public CryptoLinkImp(JNISDF jnisdf,long warningTimeThreshold,boolean supportIdleTest) throws CryptoException {
    	this.nativeMGR = new CryptoLinkCommonImp(jnisdf,warningTimeThreshold,supportIdleTest);
    	this.nativeRSA = new CryptoLinkPartRSAImp(jnisdf,warningTimeThreshold);
    	this.nativeSM2 = new CryptoLinkPartSM2Imp(jnisdf,warningTimeThreshold);
    	this.nativeECC = new CryptoLinkPartECCImp(jnisdf,warningTimeThreshold);
    }
    /**
     * Only the common part receives the library path; the RSA, SM2 and ECC parts are not called
     * here.
     */
    public void loadSDFLib(final String sdfLibPath) throws CryptoException {
    	nativeMGR.loadSDFLib(sdfLibPath);
    }

    public void unloadLib() throws CryptoException {
    	nativeMGR.unloadLib();
    }

    /**
     * Returns the long device handle that closeDevice and openSession expect.
     */
    public long openDevice() throws CryptoException {
    	return nativeMGR.openDevice();
    }

    public int closeDevice(long deviceHandle) throws CryptoException {
    	return nativeMGR.closeDevice(deviceHandle);
    }

    /**
     * The returned session handle is the first argument of the status, device-info and idle-test
     * calls and of every algorithm call below.
     */
    public long openSession(long deviceHandle) throws CryptoException {
    	return nativeMGR.openSession(deviceHandle);
    }

    public int closeSession(long sessionHandle) throws CryptoException {
    	return nativeMGR.closeSession(sessionHandle);
    }

    /**
     * pucStatus is passed through as the same array object, so any size it needs is set by the
     * common part, not checked here.
     */
    public int getLoginStatus(long sessionHandle, byte[] pucStatus) throws CryptoException {
    	return nativeMGR.getLoginStatus(sessionHandle, pucStatus);
    }

    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException {
    	return nativeMGR.getDeviceInfo(sessionHandle, deviceInfo);
    }

    /**
     * This layer calls through whatever supportIdleTest was given; how the flag affects the test
     * is decided inside the common part.
     */
    public int idleTest(long sessionHandle) throws CryptoException {
    	return nativeMGR.idleTest(sessionHandle);
    }

    /**
     * The caller supplies both key arrays. This layer neither allocates nor sizes them, and it
     * returns the RSA part's int result as is.
     */
    public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
    	return nativeRSA.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
    }

    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
    	return nativeRSA.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
    }

    public int generateKeyPairSM2(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
    	return nativeSM2.generateKeyPairSM2(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
    }

    public int exportPublicKeySM2(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
    	return nativeSM2.exportPublicKeySM2(sessionHandle, keyIndex, algType, publicKeyData);
    }

    /**
     * Unlike the other SM2 calls, this one takes no key index or algorithm id, only the session
     * and the caller's array.
     */
    public int exportProtectSM2Key(long sessionHandle, byte[] publicKeyData) throws CryptoException {
    	return nativeSM2.exportProtectSM2Key(sessionHandle, publicKeyData);
    }

    /**
     * keyIndex and the cipher array are forwarded without any validation at this layer.
     */
    public int importEncryptedSM2KeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException {
    	return nativeSM2.importEncryptedSM2KeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
    }

    /**
     * The output length travels in the int[] dataOutputSize, the usual Java way to pass a value
     * back by reference. The RSA part sees the same array object the caller gave.
     */
    public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
    	return nativeRSA.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
    }

    public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
    	return nativeRSA.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
    }

    public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
    	return nativeRSA.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
    }

    public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
    	return nativeRSA.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
    }

    /**
     * The SM2 sign, verify and encrypt calls take dataLength as a separate int next to dataInput,
     * and this layer never compares it with dataInput.length.
     */
    public int internalSignSM2(long sessionHandle, int keyIndex, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
    	return nativeSM2.internalSignSM2(sessionHandle, keyIndex, dataInput, dataLength, dataOutput);
    }

    public int externalSignSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
    	return nativeSM2.externalSignSM2(sessionHandle, algID, privateKeyData, dataInput, dataLength, dataOutput);
    }

    public int internalVerifySM2(long sessionHandle, int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException {
    	return nativeSM2.internalVerifySM2(sessionHandle, keyIndex, dataInput, dataLength, signature);
    }

    public int externalVerifySM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException {
    	return nativeSM2.externalVerifySM2(sessionHandle, algID, publicKeyData, dataInput, dataLength, signature);
    }

    public int internalEncryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
    	return nativeSM2.internalEncryptSM2(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
    }

    public int externalEncryptSM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
    	return nativeSM2.externalEncryptSM2(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
    }

    /**
     * Decryption has the opposite shape to encryption: the length is passed as an int[]
     * dataLength, so it can come back to the caller, rather than going in as a plain int.
     */
    public int internalDecryptSM2(long sessionHandle, int keyIndex, int algID, byte[] encData, byte[] data, int[] dataLength) throws CryptoException {
    	return nativeSM2.internalDecryptSM2(sessionHandle, keyIndex, algID, encData, data, dataLength);
    }

    public int externalDecryptSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] encData, byte[] data, int[] dataLength) throws CryptoException {
    	return nativeSM2.externalDecryptSM2(sessionHandle, algID, privateKeyData, encData, data, dataLength);
    }

    /**
     * The ECC methods have the same parameter lists as their SM2 counterparts but go to nativeECC,
     * so the choice between the two rests only on which method the caller picks.
     */
    public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
    	return nativeECC.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
    }

    public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
    	return nativeECC.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
    }

    public int internalSignECC(long sessionHandle, int keyIndex, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
    	return nativeECC.internalSignECC(sessionHandle, keyIndex, dataInput, dataLength, dataOutput);
    }

    public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
    	return nativeECC.externalSignECC(sessionHandle, algID, privateKeyData, dataInput, dataLength, dataOutput);
    }
    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException {
    	return nativeECC.internalVerifyECC(sessionHandle, keyIndex, dataInput, dataLength, signature);
    }

    public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException {
    	return nativeECC.externalVerifyECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, signature);
    }
    /**
     * This is the only method that takes a boxed Long handle, and it hands that value to the
     * common part as is.
     */
    public int getSNAndHwVersion(Long sessionHandle,byte[] devicesInfoOutput)throws CryptoException{
    	return nativeMGR.getSNAndHwVersion(sessionHandle, devicesInfoOutput);
    }
    
}
