package nbcb.cfca.sadk.extend.session.link;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * 设备通信规范，接口函数类型及返回值参见《密码设备应用接口规范--GM∕T0018-2012.PDF》chs.7.x
 */
public interface ICryptoLinkPartRSA {
    /**
     * 产生 RSA签名和加密密钥对
     * @param sessionHandle    会话句柄
     * @param keyLength        密钥长度
     * @param pucPublicKey     RSA公钥(长度+模+公钥指数) RSArefPublicKeyBuffer byte[276]
     * @param pucPrivateKey    RSA 私钥结构体指针 (保持权限) byte[2338]
     * @return                           返回错误代码
     */
    int generateKeyPairRSA(long sessionHandle, int keyLength, byte [ ] pucPublicKey
            , byte [ ] pucPrivateKey)
            throws CryptoException;

    /**
     * 导出 RSA签名公钥和加密公钥
     * @param sessionHandle      会话句柄
     * @param keyType            密钥类型
     * @param keyIndex           密钥索引
     * @param publicKey          RSA公钥 byte[276]
     * @return                    返回错误代码
     */
    int exportPublicKeyRSA(long sessionHandle, int keyType, int keyIndex, byte [ ] publicKey)
            throws CryptoException;

    /**
     * 外部公钥 RSA 运算
     * @param sessionHandle         会话句柄
     * @param pucPublicKey          RSA 公钥(长度+模+公钥指数) RSArefPublicKeyBuffer byte[276]
     * @param pucDataInput          输入数据 byte[256]
     * @param pucDataOutput         输出数据 byte[256]
     * @param outputLength          首先存放实际输入数据的长度，1<=iDataLen<=256.再存放实际输出数据的长度,1<=iDataLen<=256
     * @return                   返回错误代码
     */
    int externalPublicKeyOperationRSA(long sessionHandle, byte [ ] pucPublicKey, byte [ ] pucDataInput
            , byte [ ] pucDataOutput, int [ ] outputLength) throws CryptoException;

    /**
     * 内部公钥RSA 运算
     * @param sessionHandle         会话句柄
     * @param pucPublicKey          内部公钥索引
     * @param pucDataInput          输入数据 byte[256]
     * @param pucDataOutput         输出数据 byte[256]
     * @param outputLength          首先存放实际输入数据的长度，1<=iDataLen<=256.再存放实际输出数据的长度,1<=iDataLen<=256
     * @return                   返回错误代码
     */
    int internalPublicKeyOperationRSA(long sessionHandle, int pucPublicKey, byte [ ] pucDataInput
            , byte [ ] pucDataOutput, int [ ] outputLength) throws CryptoException;

    /**
     * 内部私钥 RSA运算
     * @param sessionHandle                    会话句柄
     * @param indexOfInnerPrivateKey           内部私钥索引
     * @param pucDataInput                     输入数据 byte[256]
     * @param pucDataOutput                    输出数据 byte[256]
     * @param outputLength                    首先存放实际输入数据的长度，1<=iDataLen<=256.再存放实际输出数据的长度,1<=iDataLen<=256
     * @return                    返回错误代码
     */
    int internalPrivateKeyOperationRSA(long sessionHandle, int indexOfInnerPrivateKey, byte [ ] pucDataInput
            , byte [ ] pucDataOutput, int [ ] outputLength) throws CryptoException;

    /**
     * 外部私钥 RSA运算
     * @param sessionHandle                    会话句柄
     * @param privateKey                       RSA 私钥结构体指针 byte[2338]
     * @param dataInput                        输入数据 byte[256]
     * @param dataOutput                       输出数据 byte[256]
     * @param outputLength                     首先存放实际输入数据的长度，1<=iDataLen<=256.再存放实际输出数据的长度,1<=iDataLen<=256
     * @return                    返回错误代码
     */
    int externalPrivateKeyOperationRSA(long sessionHandle, byte [ ] privateKey, byte [ ] dataInput,
                                       byte [ ] dataOutput, int [ ] outputLength) throws CryptoException;

}
