/*
 * Holds a software RSA private key in the card's fixed key-data layout and also exposes it as a
 * standard CRT key. The superclass gets parameters parsed from the same bytes by
 * RSACardRefPrivateKeyParams, and the raw array is kept for keyData. It always reports itself as
 * external with key index 0.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.OpenBCRSAPrivateCrtKey;

/**
 * RSACard外部私钥: 完整的软件私钥, 以2820字节密钥数据交给卡运算
 */
public final class RSACardExternalPrivateKey extends OpenBCRSAPrivateCrtKey implements RSACardKey {

    private static final long serialVersionUID = 5205921580331519306L;

    private final int bitLength;

    private final byte[] priKeyData;

    /**
     * priKeyData: 4字节模长头 + n, e, d(各512字节) + p, q, dP, dQ, qInv(各256字节)
     */
    RSACardExternalPrivateKey(byte[] priKeyData) throws CryptoException {
        super(new RSACardRefPrivateKeyParams(priKeyData).params);
        // Read from the 4-byte header. The layout is 4 + 3 × 512 + 5 × 256 = 2820 bytes.
        this.bitLength = RSACardBigIntegers.parseBitLength(priKeyData);
        // Kept by reference; keyData hands out clones so callers cannot change this key's bytes.
        this.priKeyData = priKeyData;
    }

    public boolean isInternalKey() {
        return false;
    }

    public int getKeyIndex() {
        return 0;
    }

    public int modulusBitsLength() {
        return bitLength;
    }

    public int modulusByteLength() {
        // Integer shift: 2048 bits gives 256 bytes, while a length that is not a multiple of 8,
        // such as 1020, truncates to 127.
        return bitLength >> 3;
    }

    public byte[] keyData() throws CryptoException {
        return priKeyData.clone();
    }

    public String dumpPublicKey() {
        // The first 1028 bytes are the header, modulus and public exponent: no private part.
        return "pubKeyData=" + DataHelper.toHexString(priKeyData, 0, RSACardConstant.RSA_PUB_KEY_DATA_LENGTH);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RSACardExternalPrivateKey [bitLength=").append(bitLength);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",").append(dumpPublicKey());
        builder.append("]");
        return builder.toString();
    }
}
