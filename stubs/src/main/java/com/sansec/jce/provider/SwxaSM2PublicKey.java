/*
 * Part of the stand-in for the HSM's JCE provider (see SwxaProvider): the provider's SM2 public
 * key, computed in software on the relocated BouncyCastle.
 */
package com.sansec.jce.provider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;

/**
 * An SM2 public key (curve sm2p256v1), algorithm "SM2", X.509 encoded as SubjectPublicKeyInfo
 * { id-ecPublicKey with sm2p256v1, 04||x||y }.
 */
public final class SwxaSM2PublicKey implements ECPublicKey {

    private static final long serialVersionUID = 1L;

    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(),
            SM2.getH());
    static final ECParameterSpec SPEC = new ECParameterSpec(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
    static final AlgorithmIdentifier ALGORITHM = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
            GMObjectIdentifiers.sm2p256v1);

    private final ECPoint q;

    SwxaSM2PublicKey(ECPoint q) {
        this.q = q.normalize();
    }

    /**
     * The key itself, or any other SM2 public key re-read from its X.509 encoding.
     */
    static SwxaSM2PublicKey from(Key key) throws InvalidKeyException {
        if (key instanceof SwxaSM2PublicKey) {
            return (SwxaSM2PublicKey) key;
        }
        if (!(key instanceof PublicKey)) {
            throw new InvalidKeyException("SM2 public key required: " + (key == null ? null : key.getClass()));
        }
        return decode(key.getEncoded());
    }

    static SwxaSM2PublicKey decode(byte[] encoded) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
            return new SwxaSM2PublicKey(SM2.getCurve().decodePoint(info.getPublicKeyData().getBytes()));
        } catch (RuntimeException e) {
            throw new InvalidKeyException("invalid SM2 public key encoding", e);
        }
    }

    public ECPoint getQ() {
        return q;
    }

    public ECParameterSpec getParameters() {
        return SPEC;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            return new SubjectPublicKeyInfo(ALGORITHM, q.getEncoded(false)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }
}
