package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.OpenBCRSAPublicKey;

/**
 * RSA Public Key
 */
public final class RSACardPublicKey extends OpenBCRSAPublicKey implements RSACardKey {

     /**
     * For serialization
     */
    private static final long serialVersionUID = 1980104964921838735L;

    /**
     * The valid bit length of key for RSA
     */
    private final int bitLength;

    /**
     * the index of this key definition, which can use for instance internal operations
     */
    private final int keyIndex;

    /**
     * the key usage,  which can use for instance internal operations
     */
    private final int keyUsage;

    /**
     * External key data
     */
    private final byte[] keyData;

    /**
     * Private Constructor for RSACardPublicKey
     *
     * @param keyIndex
     *            the index of key
     * @param keyUsage
     *            the key usage
     * @param pubKeyData
     *            Specified pubKey data
     * @throws CryptoException
     *             While any error
     */
    private RSACardPublicKey(final int keyIndex, final int keyUsage, final byte[] pubKeyData) throws CryptoException {
        // The key data is parsed into RSA parameters before the fields are set; a parse error
        // leaves no object.
        super(new RSACardRefPublicKeyParams(pubKeyData).params);

        // The bit length comes from the key data itself, not from the parsed modulus.
        this.bitLength = RSACardBigIntegers.parseBitLength(pubKeyData);

        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        this.keyData = pubKeyData;
    }

    /**
     * build RSA Card public key with external data
     *
     * @param pubKeyData
     *            Specified pubKey data
     * @return the RSA card public key
     * @throws CryptoException
     *             While any error
     */
    static RSACardPublicKey buildExternalSoftKey(final byte[] pubKeyData) throws CryptoException {
        // Index and usage of -1 mark an external soft key; isInternalKey is false for it.
        return new RSACardPublicKey(-1, -1, pubKeyData);
    }

    /**
     * build RSA Card public key for internal key index
     *
     * @param keyIndex
     *            the index of key
     * @param keyUsage
     *            the key usage
     * @param pubKeyData
     *            Specified pubKey data
     * @return the RSA card public key
     * @throws CryptoException
     *             While any error
     */
    static RSACardPublicKey buildInternalHardKey(final int keyIndex, final int keyUsage, final byte[] pubKeyData)
            throws CryptoException {
        // This repeats the helper's check so the factory cannot build an internal key with a
        // non-positive index from other callers.
        if (keyIndex <= 0) {
            throw new CryptoException("RSACard buildInternalHardKey failure with keyIndex=" + keyIndex);
        }

        return new RSACardPublicKey(keyIndex, keyUsage, pubKeyData);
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
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RSACardPublicKey [bitLength=").append(bitLength);
        builder.append(",keyIndex=").append(keyIndex);
        builder.append(",keyUsage=").append(keyUsage);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",pubKeyData=").append(DataHelper.toHexString(keyData));
        builder.append("]");

        return builder.toString();
    }

    @Override
    public byte[] getEncoded() {
        return super.getEncoded();
    }

    @Override
    public boolean isInternalKey() {
        // Any positive index means the key lives on the card; -1 from buildExternalSoftKey always
        // reads as external.
        return keyIndex > 0;
    }

    @Override
    public int getKeyIndex() {
        return keyIndex;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public int modulusBitsLength() {
        return bitLength;
    }

    public int modulusByteLength() {
        // The length is truncated to whole bytes, so it is exact only when the bit length is a
        // multiple of 8.
        return bitLength >> 3;
    }

    public byte[] keyData() throws CryptoException {
        // A copy is returned so callers cannot alter the stored key data.
        return keyData.clone();
    }

    @Override
    public String dumpPublicKey() {
        // The dump is capped at 1028 bytes of key data to keep log lines bounded.
        return "pubKeyData=" + DataHelper.toHexString(keyData, 0, 1028);
    }
}
