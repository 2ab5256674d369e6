/*
 * Signs and verifies an already computed hash with RSA through the provider's PKCS#1 cipher, as
 * the AbsSigner hooks require. Signing DER-encodes the hash together with its mType algorithm and
 * encrypts that with the private key. Verifying decrypts the signature with the public key and
 * compares the result with the same encoding rebuilt from the given hash. The key and signature
 * format hooks pass values through unchanged, except that an InternalPrivateKey is unwrapped to
 * its inner key.
 */
package nbcb.cfca.sadk.lib.crypto.hard.signer;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.Cipher;

import nbcb.cfca.sadk.algorithm.util.HashEncoderUtil;
import nbcb.cfca.sadk.lib.crypto.hard.format.HashLengths;
import nbcb.cfca.sadk.lib.crypto.hard.generator.InternalPrivateKey;
import nbcb.cfca.sadk.signature.rsa.RSAPackageUtil;

/**
 * RSA签名实现
 *
 */
public final class RSASigner extends AbsSigner {

    /**
     * 构造RSASigner实例
     * 
     * @param provider  JCE Provider
     * @param jceHashName 摘要算法类型
     * @param asn1Format    此项无意义, 可写false
     * @throws Exception 构造异常
     */
    public RSASigner(Provider provider, String jceHashName, boolean asn1Format) throws Exception {
        super(provider, jceHashName, asn1Format);
    }

    /**
     * 将 InternalPrivateKey 转换为 JCE privateKey
     */
    @Override
    PrivateKey formatPrivateKey(PrivateKey privateKey) throws Exception {
        PrivateKey jceKey = null;
        // An InternalPrivateKey is a wrapper, so Cipher.init must get the key it holds; any other
        // key is used as given.
        if (privateKey instanceof InternalPrivateKey) {
            jceKey = ((InternalPrivateKey) privateKey).getInternalPrivateKey();
        } else {
            jceKey = privateKey;
        }
        return jceKey;
    }

    /**
     * 公钥原样返回
     */
    @Override
    PublicKey formatPublicKey(PublicKey publicKey) throws Exception {
        return publicKey;
    }

    /**
     * 传入的签名值原样返回
     */
    @Override
    byte[] formatInputSignValue(byte[] input) throws Exception {
        return input;
    }

    /**
     * 传出的签名值原样返回
     */
    @Override
    byte[] formatOutputSignValue(byte[] output) throws Exception {
        return output;
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws Exception {
        // The length check runs before any cipher work, so a hash whose size does not fit mType
        // fails early.
        HashLengths.checkHashLength(mType, hashValue);

        // A new Cipher is obtained from the signer's provider on every call, so calls share no
        // cipher state.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING", provider);
        cipher.init(Cipher.ENCRYPT_MODE, formatPrivateKey(privateKey));
        // The cipher input is the encoded hash with its algorithm, not the bare hash bytes.
        byte[] hashWithAlgorithm = HashEncoderUtil.derEncoder(mType, hashValue);
        return cipher.doFinal(hashWithAlgorithm);
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signData) throws Exception {
        HashLengths.checkHashLength(mType, hashValue);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING", provider);
        cipher.init(Cipher.DECRYPT_MODE, formatPublicKey(publicKey));
        // PKCS#1 decryption removes the padding and returns the encoded hash that was encrypted at
        // signing.
        byte[] decryptHash = cipher.doFinal(signData);

        byte[] hashWithAlgorithm = HashEncoderUtil.derEncoder(mType, hashValue);
        // The recovered bytes are checked against the encoding rebuilt from the given hash, not
        // against the bare hash.
        return RSAPackageUtil.isRSAHashEqual(decryptHash, hashWithAlgorithm);
    }

    @Override
    public int setEccLength(PrivateKey privateKey) throws Exception {
        // RSA has no ECC length, so this returns 0; SM2Signer returns 32.
        return 0;
    }
}
