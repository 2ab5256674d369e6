/*
 * Software RSA private key backed by a card-format key data array. The constructor decodes the
 * array into CRT parameters for the parent key class and reads the modulus bit length from its
 * header. The raw bytes are kept for keyData and the dumps, and the key reports no hardware index.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.OpenBCRSAPrivateCrtKey;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 *
 * 一个纯软的RSA密钥, 本类没有额外的字节格式, 直接就是字节序列
 */
public final class C200ExternalRSAPrivateKey extends OpenBCRSAPrivateCrtKey implements C200RSAKey {

    private static final long serialVersionUID = -1821426554423688246L;

    final int bitLength;

    final byte[] priKeyData ;

    C200ExternalRSAPrivateKey(byte[] priKeyData) throws CardException {
        super(new RSARefPrivateKeyParams(priKeyData).params);
        // Throws CardParameterException unless header bytes 2-3 give 1024 to 4096 bits. The
        // decoding in the super call has already run by this point.
        this.bitLength = BigIntegers.parseModulusBitLength(priKeyData);
        this.priKeyData = priKeyData;
    }

    @Override
    public String toString(){

        StringBuilder builder = new StringBuilder();
        builder.append("C200ExternalRSAPrivateKey [bitLength=");
        builder.append(bitLength);
        builder.append(",priKeyData=");
        // Only the first PUB_KEY_DATA_LENGTH bytes are printed, so priKeyData must be at least
        // that long.
        builder.append(Hex.toHexString(priKeyData,0,C200RSACardConstval.PUB_KEY_DATA_LENGTH));
        builder.append("]");

        return builder.toString();
    }

    @Override
    public boolean isHardKey() {
        return false;
    }

    @Override
    public int getKeyIndex() {
        return 0;
    }

    @Override
    public int modulusBitsLength() {
        return bitLength;
    }

    @Override
    public int modulusByteLength() {
        return bitLength>>3;
    }

    @Override
    public byte[] keyData() throws CardException {
        return priKeyData.clone();
    }

    @Override
    public String dumpPublicKey() {
        return "pubKeyData="+Hex.toHexString(priKeyData,0,C200RSACardConstval.PUB_KEY_DATA_LENGTH);
    }
}
