package nbcb.cfca.sadk.algorithm.common;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * OIDs of the Chinese commercial algorithms (GM/T 0006), under the names this SDK uses, next to
 * BouncyCastle's own names that it inherits.
 *
 * <p>Early SM2 data was written under the arc 1.2.156.197 instead of 1.2.156.10197; the
 * <code>_old</code> OIDs name that arc.
 */
public interface GMObjectIdentifiers extends nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMObjectIdentifiers {

    /** 1.2.156.10197.1.301: SM2 public key (algorithm or named curve) */
    ASN1ObjectIdentifier sm2 = sm2p256v1;

    /** 1.2.156.197.1.301: SM2 public key under the early arc */
    ASN1ObjectIdentifier sm2_old = new ASN1ObjectIdentifier("1.2.156.197.1.301");

    /** 1.2.156.10197.1.501: SM2 signature with SM3 */
    ASN1ObjectIdentifier SM3WithSM2Encryption = sm2sign_with_sm3;
}
