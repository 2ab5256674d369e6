/*
 * Part of the stand-in for the HSM's JCE provider (see SwxaProvider): the SM2 key factory,
 * decoding in software with the relocated BouncyCastle.
 */
package com.sansec.jce.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * KeyFactory "SM2": turns X.509 and PKCS#8 encodings of SM2 keys into the provider's keys.
 */
public final class SM2KeyFactorySpi extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof X509EncodedKeySpec)) {
            throw new InvalidKeySpecException("X509EncodedKeySpec required: " + keySpec);
        }
        try {
            return SwxaSM2PublicKey.decode(((X509EncodedKeySpec) keySpec).getEncoded());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
            throw new InvalidKeySpecException("PKCS8EncodedKeySpec required: " + keySpec);
        }
        try {
            return SwxaSM2PrivateKey.decode(((PKCS8EncodedKeySpec) keySpec).getEncoded());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("SM2 getKeySpec not supported");
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        throw new InvalidKeyException("SM2 translateKey not supported");
    }
}
