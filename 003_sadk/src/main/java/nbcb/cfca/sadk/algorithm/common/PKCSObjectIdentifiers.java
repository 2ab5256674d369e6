package nbcb.cfca.sadk.algorithm.common;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

/**
 * PKCS OIDs as BouncyCastle names them, plus the names this SDK uses for symmetric algorithms,
 * ECDSA signatures and the SM2 PKCS#7 types (GM/T 0010).
 */
public interface PKCSObjectIdentifiers extends nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    // 对称算法
    /** 1.2.840.113549.3.7: DESede CBC */
    ASN1ObjectIdentifier des3CBCEncryption = des_EDE3_CBC;
    /** 1.3.14.3.2.17: DESede ECB (OIW desEDE) */
    ASN1ObjectIdentifier des3Encryption = OIWObjectIdentifiers.desEDE;
    /** 1.2.840.113549.3.4: RC4 */
    ASN1ObjectIdentifier rc4Encryption = rc4;
    /** 1.2.840.113549.1.12.1.4 */
    ASN1ObjectIdentifier pbeWithSHAAnd2DESCBC = pbeWithSHAAnd2_KeyTripleDES_CBC;
    /** 1.2.840.113549.1.12.1.3 */
    ASN1ObjectIdentifier pbeWithSHAAnd3DESCBC = pbeWithSHAAnd3_KeyTripleDES_CBC;

    /** 1.2.156.10197.1.104.1: SM4 ECB */
    ASN1ObjectIdentifier SM4_ECB = GMObjectIdentifiers.sms4_ecb;
    /** 1.2.156.10197.1.104.2: SM4 CBC */
    ASN1ObjectIdentifier SM4_CBC = GMObjectIdentifiers.sms4_cbc;
    /** 1.2.156.10197.1.104.3: SM4 OFB */
    ASN1ObjectIdentifier SM4_OFB = GMObjectIdentifiers.sms4_ofb128;
    /** 1.2.156.10197.1.104: SM4 without a mode, read as SM4 CBC */
    ASN1ObjectIdentifier SMS_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

    // ECDSA签名算法
    /** 1.2.840.10045.4.1 */
    ASN1ObjectIdentifier sha1WithECEncryption = X9ObjectIdentifiers.ecdsa_with_SHA1;
    /** 1.2.840.10045.4.3.2 */
    ASN1ObjectIdentifier sha256WithECEncryption = X9ObjectIdentifiers.ecdsa_with_SHA256;
    /** 1.2.840.10045.4.3.3 */
    ASN1ObjectIdentifier sha384WithECEncryption = X9ObjectIdentifiers.ecdsa_with_SHA384;
    /** 1.2.840.10045.4.3.4 */
    ASN1ObjectIdentifier sha512WithECEncryption = X9ObjectIdentifiers.ecdsa_with_SHA512;

    // SM2/SM3
    /** 1.2.156.10197.1.301.1: SM2 signature */
    ASN1ObjectIdentifier SM2_sign = GMObjectIdentifiers.sm2sign;
    /** 1.2.156.10197.1.301.3: SM2 encryption */
    ASN1ObjectIdentifier sm2Encryption = GMObjectIdentifiers.sm2encrypt;
    /** 1.2.156.10197.1.401: SM3 */
    ASN1ObjectIdentifier sm3 = GMObjectIdentifiers.sm3;

    // GM/T 0010 SM2密码消息
    /** 1.2.156.10197.6.1.4.2.1: data */
    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    /** 1.2.156.10197.6.1.4.2.2: signedData */
    ASN1ObjectIdentifier sm2SignedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    /** 1.2.840.113549.1.9.63: the temporary public key attribute of a double-certificate request */
    ASN1ObjectIdentifier pkcs_9_at_tempPublicKey = pkcs_9.branch("63");
}
