/*
 * Marks a key the card cannot use. One shared, stateless instance reports not internal, index 0
 * and zero lengths, and throws from keyData().
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * 无效RSACard密钥: 卡不能使用的密钥以此标记, 调用者据此改走软件运算
 */
final class RSACardInvalidKey implements RSACardKey {

    static final RSACardInvalidKey INSTANCE = new RSACardInvalidKey();

    /**
     * The private constructor leaves INSTANCE as the only value, so it can be compared by
     * reference.
     */
    private RSACardInvalidKey() {
    }

    public boolean isInternalKey() {
        return false;
    }

    public int getKeyIndex() {
        return 0;
    }

    public int modulusBitsLength() {
        return 0;
    }

    public int modulusByteLength() {
        return 0;
    }

    public byte[] keyData() throws CryptoException {
        throw new CryptoException("RSACardInvalidKey not support keyData()");
    }

    public String dumpPublicKey() {
        return "RSACardInvalidKey";
    }
}
