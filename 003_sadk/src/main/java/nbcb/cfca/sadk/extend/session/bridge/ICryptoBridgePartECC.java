/*
 * Declares ECC device operations: key generation, public-key export, signing and verification.
 * Signing and verification come in internal forms that pick a device key by keyIdx and external
 * forms that take key material or a public key as bytes; each call returns an int.
 */
package nbcb.cfca.sadk.extend.session.bridge;

import nbcb.cfca.sadk.extend.session.CryptoException;

public interface ICryptoBridgePartECC {

    /**
     * 生成密钥对函数
     */
    int  generateKeyPairECC(int keyBits, int encAlg, byte[] publicKey, byte[] privateKey) throws CryptoException;

    /**
     * Takes a key index and an encAlg selector plus an output array, like exportPublicKeySM2.
     */
    int  exportPublicKeyECC(int keyIdx, int encAlg, byte[] publicKey) throws CryptoException;

    /**
     * 内部私钥签名函数
     */
    int  internalSignECC(int keyIdx, byte[] plainData, int dataLen, byte[] retSign) throws CryptoException;

    /**
     * 外部私钥签名函数
     */
    int  externalSignECC(int digAlgId, byte[] signEccInData, byte[] plainData, int dataLen, byte[] retSign) throws CryptoException;

    /**
     * 内部公钥验证签名函数
     */
    int  internalVerifyECC(int keyIdx, byte[] plainData, int dataLen, byte[] sign) throws CryptoException;

    /**
     * 外部公钥验证签名函数
     */

    int  externalVerifyECC(int signAlg, byte[] pubKey, byte[] plainData, int nDataLen, byte[] signature) throws CryptoException;

    /**
     * 空闲检查
     */
    boolean idleTest() throws CryptoException;


}
