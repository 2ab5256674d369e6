package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * RSACard密钥: 卡内密钥按索引使用, 外部密钥以密钥数据交给卡运算
 */
public interface RSACardKey {

    /**
     * @return 是内部密钥(卡内按索引存储)返回 true
     */
    boolean isInternalKey();

    /**
     * @return isInternalKey() == true 时，索引值有效
     */
    int getKeyIndex();

    /**
     * @return 模的比特长度(8的倍数)
     */
    int modulusBitsLength();

    /**
     * @return 模的字节长度
     */
    int modulusByteLength();

    /**
     * 获取交给卡运算的密钥数据(公钥1028字节, 私钥2820字节)
     */
    byte[] keyData() throws CryptoException;

    /**
     * @return 转储公钥信息
     */
    String dumpPublicKey();
}
