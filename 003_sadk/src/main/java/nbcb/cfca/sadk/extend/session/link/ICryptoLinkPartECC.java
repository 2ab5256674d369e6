package nbcb.cfca.sadk.extend.session.link;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * 设备通信规范，接口函数类型及返回值参见《密码设备应用接口规范--GM∕T0018-2012.PDF》chs.7.x
 */
public interface ICryptoLinkPartECC {
    /**
     * 产生ECC 密钥对
     *  @param sessionHandle           会话句柄
     * @param bAlgID                  算法标识
     * @param keyLength               密钥长度
     * @param pucPublicKey            ECC 公钥结构体指针 byte[104]
     * @param pucPrivateKey           ECC 私钥结构体指针 byte[32]
     * @return                 返回错误代码
     */
    int generateKeyPairECC(long sessionHandle, int bAlgID, int keyLength, byte[] pucPublicKey, byte [ ] pucPrivateKey)
            throws CryptoException;

    /**
     * 导出 ECC 加密公钥或签名公钥
     * @param sessionHandle           会话句柄
     * @param bKeyType                密钥类型
     * @param bKeyIndex               密钥索引
     * @param pucPublicKey            ECC 公钥结构体指针 byte[104]
     * @return                  返回错误代码
     */
    int exportPublicKeyECC(long sessionHandle, int bKeyType, int bKeyIndex, byte [ ] pucPublicKey)
            throws CryptoException;



    /**
     * 使用内部 ECC 签名密钥对数据进行运算
     * @param sessionHandle           会话句柄
     * @param bIPKI                  密钥索引
     * @param pucData                byte[256]
     * @param uiDataLength           uiDataLength
     * @param pucSignature           ECC 签名结构体指针 byte[72]
     * @return                   返回错误代码
     */
    int internalSignECC(long sessionHandle, int bIPKI, byte [ ] pucData, int uiDataLength, byte [ ] pucSignature)
            throws CryptoException;

    /**
     * 使用外部提供的 ECC 公钥对数据进行签名运算
     * @param sessionHandle          会话句柄
     * @param bIPKI                  密钥索引
     * @param pucPublicKey           ECC 公钥结构体指针 byte[104]
     * @param pucData                byte[256]
     * @param uiDataLength           uiDataLength
     * @param pucSignature           ECC 签名结构体指针 byte[72]
     * @return                   返回错误代码
     */
    int externalSignECC(long sessionHandle, int bIPKI, byte [ ] pucPublicKey, byte [ ] pucData,
                        int uiDataLength, byte [ ] pucSignature) throws CryptoException;

    /**
     * 使用内部 ECC 验证密钥对数据进行验证运算
     * @param sessionHandle         会话句柄
     * @param bIPKI                 密钥索引
     * @param pucData               byte[256]
     * @param uiDataLength          uiDataLength
     * @param pucSignature          ECC 签名结构体指针 byte[72]
     * @return                  返回错误代码
     */
    int internalVerifyECC(long sessionHandle, int bIPKI, byte [ ] pucData, int uiDataLength, byte [ ] pucSignature)
            throws CryptoException;


    /**
     * 使用外部提供的 ECC 公钥进行验证运算
     * @param sessionHandle           会话句柄
     * @param bIPKI                  密钥索引
     * @param pucPublicKey           ECC 公钥结构体指针 byte[104]
     * @param pucData                byte[256]
     * @param uiDataLength           uiDataLength
     * @param pucSignature           ECC 签名结构体指针 byte[72]
     * @return                   返回错误代码
     */
    int externalVerifyECC(long sessionHandle, int bIPKI, byte [ ] pucPublicKey, byte [ ] pucData,
                          int uiDataLength, byte [ ] pucSignature) throws CryptoException;

}
