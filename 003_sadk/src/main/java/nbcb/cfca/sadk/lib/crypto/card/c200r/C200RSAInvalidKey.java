/*
 * Marker C200RSAKey that C200RSAKeyUtil returns for RSA private keys it cannot convert. It reports
 * no hardware key, index 0 and zero lengths, and keyData throws.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import nbcb.cfca.sadk.lib.crypto.card.CardException;

/**
 * C200RSACard 不支持的密钥
 * */
final class C200RSAInvalidKey implements C200RSAKey {

    /**
     * The constructor is private, so this is the only instance and callers can compare against it
     * with ==.
     */
    static final C200RSAInvalidKey INSTANCE = new C200RSAInvalidKey();

    private C200RSAInvalidKey(){}

    @Override
    public boolean isHardKey() {
        return  false;
    }

    @Override
    public int getKeyIndex() {
        return 0;
    }

    @Override
    public int modulusBitsLength() {
        return 0;
    }

    @Override
    public int modulusByteLength() {
        return 0;
    }

    @Override
    public String dumpPublicKey() {
        return "InvalidExternalC200RSAKey";
    }

    @Override
    public byte[] keyData() throws CardException {
        throw new CardException("InvalidExternalC200RSAKey not support keyData()");
    }
}
