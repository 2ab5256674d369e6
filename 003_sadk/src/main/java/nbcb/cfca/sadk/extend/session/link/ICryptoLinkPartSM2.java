package nbcb.cfca.sadk.extend.session.link;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * 设备通信规范，接口函数类型及返回值参见《密码设备应用接口规范--GM∕T0018-2012.PDF》chs.7.x
 */
public interface ICryptoLinkPartSM2 {
    /**
     *  上传SM2 内部密钥，并转加密存储到密码设备中
     * @param sessionHandle              会话句柄
     * @param encryptedKey               密文SM2 加密私钥对数据 byte[84]
     * @return                   返回错误代码
     */
    int exportProtectSM2Key(long sessionHandle, byte [ ] encryptedKey) throws CryptoException;

    /**
     * 导入加密 SM2密钥对
     * @param sessionHandle        会话句柄
     * @param keyIndex             密钥索引
     * @param encryptedKeyPairs    加密格式密钥对 byte[148]
     * @return                   返回错误代码
     */
    int importEncryptedSM2KeyPairs(long sessionHandle, int keyIndex, byte [ ] encryptedKeyPairs) throws CryptoException;

    /**
     * 产生 SM2 签名和SM2 加密密钥对
     * @param sessionHandle           会话句柄
     * @param algorithmId             算法标识
     * @param bits                    密钥长度
     * @param publicKey               encECCCipher 512 byte[104]
     * @param privateKey              byte[32]
     * @return                   返回错误代码
     */
    int generateKeyPairSM2(long sessionHandle, int algorithmId, int bits,
                           byte [ ] publicKey, byte [ ] privateKey) throws CryptoException;

    /**
     * 导出 SM2签名公钥和加密公钥
     * @param sessionHandle    会话句柄
     * @param kType            密钥类型
     * @param index            密钥索引
     * @param publicKeyBytes   encECCCipher 512 byte[104]
     * @return                 返回错误代码
     */
    int exportPublicKeySM2(long sessionHandle, int kType, int index, byte [ ] publicKeyBytes) throws CryptoException;

    /**
     * 使用内部 SM2 签名密钥对数据进行签名运算
     * @param sessionHandle      会话句柄
     * @param index              密钥索引
     * @param data               待签名数据 byte[data.length]
     * @param dataLen            data长度
     * @param signResult         签名结果ECCSignature 固定长度768 byte[72]
     * @return                 返回错误代码
     */
    int internalSignSM2(long sessionHandle, int index, byte [ ] data, int dataLen, byte [ ] signResult) throws CryptoException;

    /**
     * 使用外部提供的 SM2 公钥对数据进行签名运算
     * @param sessionHandle             会话句柄
     * @param algo                      算法标识
     * @param publicKey                 ECCrefPublicKey byte[104]
     * @param data                      C10 byte[data.length]
     * @param dataLen                   data长度 C10.length
     * @param signResult                ECCSignature byte[72]
     * @return                 返回错误代码
     */
    int externalSignSM2(long sessionHandle, int algo, byte [ ] publicKey, byte [ ] data, int dataLen, byte [ ] signResult)
            throws CryptoException;

    /**
     * 使用内部 SM2 验证密钥对数据进行验证运算
     * @param sessionHandle                 会话句柄
     * @param index                         密钥索引
     * @param data                          C10 byte[data.length]
     * @param dataLen                       C10 data.length
     * @param signResult                    SM2 签名结构体指针 ECCSignature byte[72]
     * @return                 返回错误代码
     */
    int internalVerifySM2(long sessionHandle, int index, byte [ ] data, int dataLen, byte [ ] signResult) throws CryptoException;

    /**
     * 使用外部提供的 SM2 公钥进行验证运算
     * @param sessionHandle               会话句柄
     * @param algo                        算法标识
     * @param publicKey                   ECCrefPublicKey byte[104]
     * @param data                        C10 待验证数据 byte[data.length]
     * @param dataLen                     data长度 C10.length
     * @param signResult                  ECCSignature 固定长度768 byte[72]
     * @return                 返回错误代码
     */
    int externalVerifySM2(long sessionHandle, int algo, byte [ ] publicKey, byte [ ] data, int dataLen, byte [ ] signResult)
            throws CryptoException;

    /**
     * 使用内部 SM2 加密密钥对数据进行加密运算
     * @param sessionHandle               会话句柄
     * @param index                       密钥索引
     * @param kType                       密钥类型
     * @param data                        C10 待加密数据 byte[data.length]
     * @param dataLen                     data长度
     * @param encryptResult               密文数据 cryptData 加密数据结构
     * @return                 返回错误代码
     */
    int internalEncryptSM2(long sessionHandle, int index, int kType, byte [ ] data, int dataLen, byte [ ] encryptResult)
            throws CryptoException;

    /**
     * 使用外部提供的 SM2 公钥进行加密运算
     * @param sessionHandle                会话句柄
     * @param algorithmFlag                算法标识
     * @param publicKey                    ECCrefPublicKey byte[104]
     * @param data                         C10 待加密数据 byte[data.length]
     * @param dataLen                      data长度
     * @param encryptResult                密文数据 cryptData 加密数据结构
     * @return                 返回错误代码
     */
    int externalEncryptSM2(long sessionHandle, int algorithmFlag, byte [ ] publicKey,
                           byte [ ] data, int dataLen, byte [ ] encryptResult) throws CryptoException;

    /**
     * 使用内部 SM2 加解密密钥对数据进行解密运算
     * @param sessionHandle                  会话句柄
     * @param bAlgorithmFlag                 算法标识
     * @param index                          密钥索引
     * @param data                           cryptData byte[data.length] 加密数据结构
     * @param resultOut                      C10 解 密数据
     * @param dataLen                        cryptData data.length
     * @return                 返回错误代码
     */
    int internalDecryptSM2(long sessionHandle, int bAlgorithmFlag, int index, byte [ ] data, byte [ ] resultOut, int [ ] dataLen)
            throws CryptoException;

    /**
     * 使用外部提供的 SM2 加解密密钥对数据进行解密运算
     * @param sessionHandle               会话句柄
     * @param algo                        算法标识
     * @param privateKey                  ECCrefPrivateKey byte[32]
     * @param data                        cryptData byte[data.length] 加密数据结构
     * @param resultOut                   C10 解 密数据
     * @param dataLen                     cryptData data.length
     * @return                 返回错误代码
     */
    int externalDecryptSM2(long sessionHandle, int algo, byte [ ] privateKey, byte [ ] data, byte [ ] resultOut, int [ ] dataLen)
            throws CryptoException;

}
