package nbcb.cfca.sadk.org.bouncycastle.gmt;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * GM/T 0010 SM2密码算法加密签名消息语法的内容类型.
 */
public interface GMTObjectIdentifiers {

    /** 数据类型 */
    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    /** 数字信封类型 */
    ASN1ObjectIdentifier sm2EnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
}
