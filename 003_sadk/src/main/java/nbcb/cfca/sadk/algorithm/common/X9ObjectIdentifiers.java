package nbcb.cfca.sadk.algorithm.common;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * ANSI X9.62 OIDs as BouncyCastle names them, and the SM2 named curve that goes with
 * id_ecPublicKey as the parameters of an SM2 public key.
 */
public interface X9ObjectIdentifiers extends nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers {

    /** 1.2.156.10197.1.301: the SM2 curve */
    ASN1ObjectIdentifier sm2PubKey = GMObjectIdentifiers.sm2;

    /** 1.2.156.197.1.301: the SM2 curve under the early arc */
    ASN1ObjectIdentifier sm2PubKey_OLD = GMObjectIdentifiers.sm2_old;
}
