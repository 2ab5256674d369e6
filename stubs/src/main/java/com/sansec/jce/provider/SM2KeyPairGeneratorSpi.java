/*
 * Part of the stand-in for the HSM's JCE provider (see SwxaProvider): SM2 key pair generation,
 * computed in software with the relocated BouncyCastle's EC key generator on sm2p256v1.
 */
package com.sansec.jce.provider;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

import nbcb.cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import nbcb.cfca.sadk.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * KeyPairGenerator "SM2": only the key size 256 is taken.
 */
public final class SM2KeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    private SecureRandom random;

    public void initialize(int keysize, SecureRandom random) {
        if (keysize != 256) {
            throw new InvalidParameterException("SM2 key size must be 256: " + keysize);
        }
        this.random = random;
    }

    public KeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SwxaSM2PublicKey.DOMAIN,
                random != null ? random : new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return new KeyPair(new SwxaSM2PublicKey(((ECPublicKeyParameters) pair.getPublic()).getQ()),
                new SwxaSM2PrivateKey(((ECPrivateKeyParameters) pair.getPrivate()).getD()));
    }
}
