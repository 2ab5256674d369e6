/*
 * Part of the stand-in for the HSM's JCE provider (see SwxaProvider): the provider's SM2 private
 * key, computed in software on the relocated BouncyCastle.
 */
package com.sansec.jce.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERBitString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * An SM2 private key (curve sm2p256v1), algorithm "SM2", PKCS#8 encoded with id-ecPublicKey and
 * sm2p256v1 around the SEC1 ECPrivateKey { 1, d, [1] 04||x||y }.
 */
public final class SwxaSM2PrivateKey implements ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;

    SwxaSM2PrivateKey(BigInteger d) {
        this.d = d;
    }

    /**
     * The key itself, or any other SM2 private key re-read from its PKCS#8 encoding.
     */
    static SwxaSM2PrivateKey from(Key key) throws InvalidKeyException {
        if (key instanceof SwxaSM2PrivateKey) {
            return (SwxaSM2PrivateKey) key;
        }
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("SM2 private key required: " + (key == null ? null : key.getClass()));
        }
        return decode(key.getEncoded());
    }

    static SwxaSM2PrivateKey decode(byte[] encoded) throws InvalidKeyException {
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(encoded);
            return new SwxaSM2PrivateKey(
                    nbcb.cfca.sadk.org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(info.parsePrivateKey()).getKey());
        } catch (IOException e) {
            throw new InvalidKeyException("invalid SM2 private key encoding", e);
        } catch (RuntimeException e) {
            throw new InvalidKeyException("invalid SM2 private key encoding", e);
        }
    }

    public BigInteger getD() {
        return d;
    }

    public ECParameterSpec getParameters() {
        return SwxaSM2PublicKey.SPEC;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            DERBitString publicKey = new DERBitString(
                    SwxaSM2PublicKey.SM2.getG().multiply(d).normalize().getEncoded(false));
            return new PrivateKeyInfo(SwxaSM2PublicKey.ALGORITHM,
                    new nbcb.cfca.sadk.org.bouncycastle.asn1.sec.ECPrivateKey(256, d, publicKey, null))
                            .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }
}
