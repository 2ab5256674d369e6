/*
 * Shared placeholder ECCCardKey with no key material. It reports zero for index, usage and
 * lengths, null for the curve and coordinates, and throws on keyData. Use INSTANCE, since the
 * private constructor prevents any other instance.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;

/**
 * ECC卡无效密钥（占位实现，不含任何密钥数据）
 */
final class ECCCardInvalidKey implements ECCCardKey {

    static final ECCCardInvalidKey INSTANCE = new ECCCardInvalidKey();

    private ECCCardInvalidKey(){}

    public String dumpPublicKey() {
        return "ECCCardInvalidKey";
    }

    public byte[] keyData() throws CryptoException {
        throw new CryptoException("ECCCardInvalidKey not support keyData()");
    }

    /**
     * Returns false, so message builders treat the placeholder like any non-internal key.
     */
    public boolean isInternalKey(){
        return false;
    }

    public int getKeyIndex() {
        return 0;
    }

    public int getKeyUsage() {
        return 0;
    }

    public ECCCurveId getCurveId() {
        return null;
    }

    public int getCurveBitLength() {
        return 0;
    }

    public int getCurveByteLength(){
        return 0;
    }

    public byte[] getPubX() {
        return null;
    }

    public byte[] getPubY() {
        return null;
    }

    public byte[] getPubH() {
        return null;
    }


}
