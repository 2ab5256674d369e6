package nbcb.cfca.sadk.lib.crypto.card.c200r;

import nbcb.cfca.sadk.lib.crypto.card.CardException;

public interface C200RSAKey {

    /** {@code this} RSAKey 是否来源于硬件中的 keyIndex?  */
    public boolean isHardKey();

    /** {@code this} RSAKey 的密钥索引, 非硬件密钥返回0或-1 */
    public int getKeyIndex();

    /** {@code this} RSAKey 的模的比特长度(8的倍数) */
    public int modulusBitsLength();

    /** {@code this} RSAKey 的模的字节长度 */
    public int modulusByteLength();

    /** {@code this} RSAKey 的原始字节数组表示 */
    public byte[] keyData() throws CardException;

    /** 导出公钥的dump信息 , 给开发人员看的*/
    public String dumpPublicKey();
}
