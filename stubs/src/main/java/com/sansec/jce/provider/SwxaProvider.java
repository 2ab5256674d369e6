/*
 * Stands in for the HSM's JCE provider that HardLib loads by default (com.sansec.jce.provider.
 * SwxaProvider), which can't be had; every service is computed in software, handing on to the
 * relocated BouncyCastle.
 */
package com.sansec.jce.provider;

import java.security.Provider;

/**
 * Registers only the services that HardLib and lib/crypto/hard ask for: key pair generation, key
 * factories, signatures and ciphers for SM2, RSA and ECDSA. SM2 keys are the sm2p256v1 keys of
 * {@link SwxaSM2PublicKey} and {@link SwxaSM2PrivateKey}; SM2 signatures are DER SEQUENCE
 * { r, s }; SM2 ciphertext is the ASN.1 C1C3C2 form.
 */
public final class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String BC_RSA = "nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.";
    private static final String BC_EC = "nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.";
    private static final String SELF = "com.sansec.jce.provider.";

    public SwxaProvider() {
        super("SwxaJCE", 1.0, "HSM JCE provider stand-in (software, relocated BouncyCastle)");

        // SM2: SM2Generator, SM2FormatKey, SM2Decide/SM2Signer (signByHash), SM2Signer, SM2Encryptor
        put("KeyPairGenerator.SM2", SELF + "SM2KeyPairGeneratorSpi");
        put("KeyFactory.SM2", SELF + "SM2KeyFactorySpi");
        put("Signature.SM2", SELF + "SM2SignatureSpi");
        put("Signature.sm3WithSM2Encryption", SELF + "SM3WithSM2SignatureSpi");
        put("Cipher.SM2", SELF + "SM2CipherSpi");

        // RSA: RSAGenerator, RSASigner (the mechanism names), RSASigner.signByHash and RSAEncryptor
        put("KeyPairGenerator.RSA", BC_RSA + "KeyPairGeneratorSpi");
        put("Signature.md5WithRSAEncryption", BC_RSA + "DigestSignatureSpi$MD5");
        put("Signature.sha1WithRSAEncryption", BC_RSA + "DigestSignatureSpi$SHA1");
        put("Signature.sha256WithRSAEncryption", BC_RSA + "DigestSignatureSpi$SHA256");
        put("Signature.sha384WithRSAEncryption", BC_RSA + "DigestSignatureSpi$SHA384");
        put("Signature.sha512WithRSAEncryption", BC_RSA + "DigestSignatureSpi$SHA512");
        put("Cipher.RSA/ECB/PKCS1Padding", BC_RSA + "CipherSpi$PKCS1v1_5Padding");

        // ECDSA: ECCGenerator, ECCFormatKey, ECCSigner (names without "Encryption") and its
        // signByHash
        put("KeyPairGenerator.ECDSA", BC_EC + "KeyPairGeneratorSpi$ECDSA");
        put("KeyFactory.ECDSA", BC_EC + "KeyFactorySpi$ECDSA");
        put("Signature.SHA1withECDSA", BC_EC + "SignatureSpi$ecDSA");
        put("Signature.SHA256withECDSA", BC_EC + "SignatureSpi$ecDSA256");
        put("Signature.SHA384withECDSA", BC_EC + "SignatureSpi$ecDSA384");
        put("Signature.SHA512withECDSA", BC_EC + "SignatureSpi$ecDSA512");
        put("Signature.NONEwithECDSA", BC_EC + "SignatureSpi$ecDSAnone");
    }
}
