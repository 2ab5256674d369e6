package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * SM2Card密钥KeyPair
 */
public interface SM2CardKey {
    /**
     * @return 是内部密钥返回 true
     */
    boolean isInternalKey();

    /**
     * @return isInternalKey() == true 时，索引值有效
     */
    int getKeyIndex();

    /**
     * @return isInternalKey() == true 时，存储用途有效
     */
    int getKeyUsage();

    /**
     * @return 按照位计算长度
     */
    int modulusBitsLength();

    /**
     * @return 按照字节计算长度
     */
    int modulusByteLength();

    /**
     * 获取密钥数据
     */
    byte[] keyData() throws CryptoException;

    /**
     * @return 转储密钥信息
     */
    String dumpPublicKey();

    /**
     * @return 公钥X坐标
     */
    byte[] getPubX();

    /**
     * @return 公钥Y坐标
     */
    byte[] getPubY();

    /**
     * @return 默认Z值
     */
    byte[] getDefaultZ();
}
