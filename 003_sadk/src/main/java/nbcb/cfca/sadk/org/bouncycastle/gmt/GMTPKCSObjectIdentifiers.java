package nbcb.cfca.sadk.org.bouncycastle.gmt;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * GM/T 0006 SM2公钥密码算法标识.
 */
public interface GMTPKCSObjectIdentifiers {

    /** SM2-3 公钥加密算法 1.2.156.10197.1.301.3 */
    ASN1ObjectIdentifier SM2_pubKey_encrypt = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
}
