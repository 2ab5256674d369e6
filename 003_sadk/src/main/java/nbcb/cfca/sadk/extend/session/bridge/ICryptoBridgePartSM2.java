/*
 * Declares SM2 device operations: protect-key export, import of encrypted key pairs into a key
 * index, key generation, public-key export, signing, verification, encryption and decryption. Each
 * call returns an int and writes its output into arrays the caller supplies; the decrypt methods
 * take an int[] so the implementation can hand a length back, since Java passes int by value.
 */
package nbcb.cfca.sadk.extend.session.bridge;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * Methods named internal address a device key by keyIdx; their external twins take the key or key
 * data as a byte array instead.
 */
public interface ICryptoBridgePartSM2 {


    /**
     * 导出SM2保护密钥函数
     */
    int  exportProtectSM2Key(byte[] oProtectKeyData) throws CryptoException;


    /**
     * 导入密钥对函数
     */
    int  importEncryptedSM2KeyPairs(int keyIdx, byte[] cipherKeyData) throws CryptoException;

    /**
     * 生成密钥对函数
     */
    int  generateKeyPairSM2(int keyBits, int encAlg, byte[] oKeyEncSymmKey, byte[] oKeyEncPriKey) throws CryptoException;

    /**
     * Same parameter shape as exportPublicKeyRSA and exportPublicKeyECC: a key index, an encAlg
     * selector and an output array.
     */
    int  exportPublicKeySM2(int keyIdx, int encAlg, byte[] oKeyEncKeyData) throws CryptoException;

    /**
     * 内部私钥签名函数
     */
    int  internalSignSM2(int keyIdx, byte[] plainData, int dataLen, byte[] retSign) throws CryptoException;

    /**
     * 外部私钥签名函数
     */
    int  externalSignSM2(int digAlgId, byte[] signEccInData, byte[] plainData, int dataLen, byte[] retSign) throws CryptoException;

    /**
     * 内部公钥验证签名函数
     */
    int  internalVerifySM2(int keyIdx, byte[] plainData, int dataLen, byte[] sign) throws CryptoException;

    /**
     * 外部公钥验证签名函数
     */
    int  externalVerifySM2(int encAlg, byte[] pubKey, byte[] plainData, int nDataLen, byte[] signature) throws CryptoException;

    /**
     * 内部SM2算法加密函数
     */
    int  internalEncryptSM2(int keyIdx, int processed, byte[] iPlainData, int len, byte[] oPlainDataEnc) throws CryptoException;

    /**
     * 外部SM2算法加密函数
     */
    int  externalEncryptSM2(int keyBits, byte[] oKeyEncKeyData, byte[] iPlainData, int len, byte[] oPlainDataEnc) throws CryptoException;

    /**
     * 内部SM2算法解密函数
     */
    int  internalDecryptSM2(int keyIdx, int keyBits, byte[] iPlainData, byte[] oPlainDataDec, int[] oPlainDataDecLen) throws CryptoException;

    /**
     * 外部SM2算法解密函数
     */
    int  externalDecryptSM2(int encAlg, byte[] oKeyEncKeyData, byte[] iPlainData, byte[] oPlainDataDec, int[] oPlainDataDecLen) throws CryptoException;

    /**
     * 空闲检查
     */
    boolean idleTest() throws CryptoException;


}
