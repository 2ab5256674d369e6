/*
 * Declares RSA device operations: key generation, public-key export and public- and private-key
 * operations. Each returns an int, writes into caller-supplied arrays, and takes an int[] for a
 * length, since Java passes int by value and only an array lets the implementation hand it back.
 */
package nbcb.cfca.sadk.extend.session.bridge;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * Internal methods name a device key by keyIdx; external ones receive key data as a byte array
 * instead.
 */
public interface ICryptoBridgePartRSA {

    /**
     * 生成密钥对函数
     */
    int  generateKeyPairRSA(int keyBits, byte[] oKeyEncSymmKey, byte[] oKeyEncPriKey) throws CryptoException;

    /**
     * 导出签名公钥
     */
    int  exportPublicKeyRSA(int keyIdx, int encAlg, byte[] oKeyEncKeyData) throws CryptoException;

    /**
     * 外部公钥运算函数
     */
    int  externalPublicKeyOperationRSA(byte[] oKeyEncKeyData, byte[] iPlainData, byte[] oPlainDataEnc, int[] oPlainDataLen) throws CryptoException;

    /**
     * 内部公钥运算函数
     */
    int  internalPublicKeyOperationRSA(int keyIdx, byte[] iPlainData, byte[] oPlainDataEnc, int[] oPlainDataLen) throws CryptoException;

    /**
     * 内部私钥运算函数
     */
    int  internalPrivateKeyOperationRSA(int keyIdx, byte[] iPlainData, byte[] oPlainDataDec, int[] oPlainDataDecLen) throws CryptoException;

    /**
     * 外部私钥运算函数
     */
    int  externalPrivateKeyOperationRSA(byte[] oKeyEncKeyData, byte[] iPlainData, byte[] oPlainDataDec, int[] oPlainDataDecLen) throws CryptoException;

    /**
     * 空闲检查
     */
    boolean idleTest() throws CryptoException;
}
