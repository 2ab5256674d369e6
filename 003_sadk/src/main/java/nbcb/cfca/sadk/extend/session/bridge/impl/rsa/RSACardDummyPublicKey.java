/*
 * Wraps a Java RSA public key, delegating the RSAPublicKey getters to it. At construction it also
 * computes the modulus length in bytes and a DER PKCS#1 RSAPublicKey encoding for use by the
 * package's RSA code. A null key is rejected with CryptoParameterException, and an encoding
 * failure is wrapped in CryptoException.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;

/**
 * RSACardDummy软件公钥: 包装一个RSA公钥, 附带本地RSA运算所需的PKCS#1 RSAPublicKey编码
 */
public final class RSACardDummyPublicKey implements RSAPublicKey {

    private static final long serialVersionUID = 2960270744155062123L;

    private final RSAPublicKey publicKey;

    /** 模的字节长度 */
    final int moduleBytesLength;

    /** DER SEQUENCE { modulus, publicExponent } */
    final byte[] jniEncodedBytes;

    RSACardDummyPublicKey(RSAPublicKey publicKey) throws CryptoException {
        if (publicKey == null) {
            throw new CryptoParameterException("RSACardDummyPublicKey missing publicKey");
        }
        this.publicKey = publicKey;
        // Rounds the bit length up to whole bytes; for example, a 1024-bit modulus gives (1024 +
        // 7) >> 3 = 128.
        this.moduleBytesLength = (publicKey.getModulus().bitLength() + 7) >> 3;
        try {
            this.jniEncodedBytes = new nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey(publicKey.getModulus(),
                    publicKey.getPublicExponent()).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new CryptoException("RSACardDummyPublicKey encoding failure", e);
        }
    }

    String dumpPublicKey() {
        return "modulus=" + publicKey.getModulus().toString(16) + ",publicExponent="
                + publicKey.getPublicExponent().toString(16);
    }

    public BigInteger getModulus() {
        return publicKey.getModulus();
    }

    public BigInteger getPublicExponent() {
        return publicKey.getPublicExponent();
    }

    public String getAlgorithm() {
        return publicKey.getAlgorithm();
    }

    public String getFormat() {
        return publicKey.getFormat();
    }

    /**
     * This is the wrapped key's own encoding, distinct from the bare PKCS#1 modulus-and-exponent
     * sequence in jniEncodedBytes.
     */
    public byte[] getEncoded() {
        return publicKey.getEncoded();
    }

    @Override
    public String toString() {
        return "RSACardDummyPublicKey [" + dumpPublicKey() + "]";
    }
}
