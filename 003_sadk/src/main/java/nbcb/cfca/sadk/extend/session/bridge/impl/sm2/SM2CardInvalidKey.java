/*
 * Supplies a single placeholder SM2CardKey that reports no usable key: index, usage and lengths
 * are 0, coordinates are null, isInternalKey is false and keyData throws.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import nbcb.cfca.sadk.extend.session.CryptoException;

/**
 * 无效SM2Card密钥
 *
 */
final class SM2CardInvalidKey implements SM2CardKey {
    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    static final SM2CardInvalidKey INSTANCE = new SM2CardInvalidKey();

    private SM2CardInvalidKey() {
    }

    public String dumpPublicKey() { return "SM2CardInvalidKey"; }

    public byte[] keyData() throws CryptoException {
        throw new CryptoException("SM2CardInvalidKey not support keyData()");
    }

    public boolean isInternalKey() { return false; }

    public int getKeyIndex() { return 0; }

    public int getKeyUsage() { return 0; }

    public int modulusBitsLength() {
        return 0;
    }

    public int modulusByteLength() {
        return 0;
    }

    public byte[] getPubX() {
        return null;
    }

    public byte[] getPubY() {
        return null;
    }

    public byte[] getDefaultZ() {
        return null;
    }

}
