/*
 * RSA public key built from card-format public key data, covering both keys read from hardware and
 * external software keys. The private constructor passes the decoded modulus and exponent to the
 * parent key class and reads the bit length from the data header. The two factories choose
 * keyIndex: positive for hardware keys and -1 for software keys. isHardKey is derived from that
 * sign.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.OpenBCRSAPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/** 本类可以同时表示如下类型的RSA公钥 :
 *   1.在硬件中的密钥; 2.外部的软RSA公钥<br>
 */
public final class C200RSAPublicKey extends OpenBCRSAPublicKey implements C200RSAKey {

    private static final long serialVersionUID = -3958659078118796232L;

    final int bitLength;
    /** 公钥数据 */
    final byte[] keyData;

    /** 外来的密钥 keyIndex = -1 ,正常的密钥 keyIndex>0
     *
     * @see C200RSAKeyUtil#buildC200RSAPublicKey
     * */
    final int keyIndex;

    private C200RSAPublicKey(int keyIndex, byte[] pubKeyData) throws CardException {
        super(new RSARefPublicKeyParams(pubKeyData).params);
        // Throws CardParameterException unless header bytes 2-3 give 1024 to 4096 bits. The array
        // is stored as passed.
        this.bitLength = BigIntegers.parseModulusBitLength(pubKeyData);
        this.keyData = pubKeyData;
        this.keyIndex = keyIndex;
    }

    /** 由其它来源的RSA公钥, 扩展成自己本身的使用模式 */
    static C200RSAPublicKey buildExtervalSoftKey(byte[] pubKeyData) throws CardException {
        return new C200RSAPublicKey(-1,pubKeyData);
    }

    static C200RSAPublicKey buildIntervalHardKey(int keyIndex, byte[] pubKeyData) throws CardException {
        // A non-positive index would make isHardKey report false, so hardware keys must carry an
        // index of 1 or more.
        if( keyIndex <=0 ){
            throw new CardException("C200RSACard buildIntervalHardKey failure with keyIndex="+keyIndex);
        }
        return new C200RSAPublicKey(keyIndex,pubKeyData);
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public String toString(){

        StringBuilder builder = new StringBuilder();
        builder.append("C200RSAPublicKey [bitLength=");
        builder.append(bitLength);
        builder.append(",pubKeyData=");
        builder.append(Hex.toHexString(keyData));
        builder.append(",keyIndex=");
        builder.append(keyIndex);
        builder.append("(#isHardKey=").append(isHardKey());
        builder.append("]");

        return builder.toString();
    }

    @Override
    public byte[] getEncoded() {
        return super.getEncoded();
    }

    @Override
    public boolean isHardKey() {
        return keyIndex > 0;
    }

    @Override
    public int getKeyIndex() {
        return keyIndex;
    }

    @Override
    public int modulusBitsLength() {
        return bitLength;
    }

    @Override
    public int modulusByteLength() {
        // Integer shift, so 2048 gives 256 bytes and any leftover bits are dropped.
        return bitLength>>3;
    }

    @Override
    public byte[] keyData() throws CardException {
        // Returns a clone, so callers cannot change the stored key data.
        return keyData.clone();
    }

    @Override
    public String dumpPublicKey() {
        // keyData must hold at least PUB_KEY_DATA_LENGTH bytes, or the hex encoding fails.
        return "pubKeyData="+Hex.toHexString(keyData,0,C200RSACardConstval.PUB_KEY_DATA_LENGTH);
    }
}
