/*
 * Scans a signer's authenticated attributes in order for the messageDigest attribute and returns
 * the octets of its first value. The first matching attribute wins and any later ones are ignored.
 */
package nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.Attribute;

/**
 * PKCS#7签名者信息的认证属性(authenticatedAttributes).
 */
public final class AuthenticatedAttributesUtil {

    private AuthenticatedAttributesUtil() {
    }

    /**
     * @param authAttributes 认证属性集合
     * @return messageDigest属性(1.2.840.113549.1.9.4)的摘要值; 没有该属性时抛出IllegalArgumentException
     */
    public static byte[] getMessageDigest(ASN1Set authAttributes) {
        for (int i = 0; i < authAttributes.size(); i++) {
            Attribute attribute = Attribute.getInstance(authAttributes.getObjectAt(i));
            if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals(attribute.getAttrType())) {
                // The value must be an OCTET STRING, since getInstance throws
                // IllegalArgumentException on any other type.
                return ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
            }
        }
        throw new IllegalArgumentException("authenticatedAttributes without messageDigest");
    }
}
