/*
 * Part of the stand-in for the HSM's JCE provider (see SwxaProvider): SM3withSM2 signatures,
 * handed on to the relocated BouncyCastle's GMSignatureSpi.
 */
package com.sansec.jce.provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi;

/**
 * Signature "sm3WithSM2Encryption": SM3 over Z (default user id 1234567812345678) and the
 * message, then SM2; the signature is DER SEQUENCE { r, s }. Keys are first turned into the
 * provider's SM2 keys.
 */
public final class SM3WithSM2SignatureSpi extends GMSignatureSpi.sm3WithSM2 {

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        super.engineInitSign(SwxaSM2PrivateKey.from(privateKey));
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        super.engineInitVerify(SwxaSM2PublicKey.from(publicKey));
    }
}
