package nbcb.cfca.sadk.asn1.pkcs;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1TaggedObject;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A CertificationRequestInfo that keeps its attributes as they are given. BouncyCastle 1.60 reads
 * every attribute as SEQUENCE { type, SET OF value } when it builds or parses the info, while the
 * challenge password and temporary public key attributes of CSRPublicKeyHelper hold their value
 * without the SET; this class carries them through encoding and decoding unchanged.
 */
final class CSRRequestInfo extends CertificationRequestInfo
{
    private final ASN1Set attributes;

    CSRRequestInfo(X500Name subject, SubjectPublicKeyInfo subjectPublicKeyInfo, ASN1Set attributes)
    {
        // Null is passed so the superclass never reads the attributes. They are kept here as
        // given.
        super(subject, subjectPublicKeyInfo, null);
        this.attributes = attributes;
    }

    /**
     * Reads CertificationRequestInfo ::= SEQUENCE { version, subject, subjectPKInfo, [0] IMPLICIT attributes OPTIONAL }.
     */
    static CSRRequestInfo read(Object obj)
    {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        ASN1Set attributes = null;
        // Attributes are optional. Index 3 must be a tagged object, or the cast throws, and it is
        // read as [0] IMPLICIT.
        if (seq.size() > 3)
        {
            attributes = ASN1Set.getInstance((ASN1TaggedObject) seq.getObjectAt(3), false);
        }
        // The version at index 0 is not read; encoding writes the version held by the superclass.
        return new CSRRequestInfo(X500Name.getInstance(seq.getObjectAt(1)), SubjectPublicKeyInfo.getInstance(seq.getObjectAt(2)), attributes);
    }

    /**
     * The attributes are returned as read, with no per-attribute parsing.
     */
    public ASN1Set getAttributes()
    {
        return this.attributes;
    }

    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(getVersion());
        v.add(getSubject());
        v.add(getSubjectPublicKeyInfo());
        if (this.attributes != null)
        {
            // The tag is [0] IMPLICIT, as read() expects, so a decoded request encodes back to the
            // same structure.
            v.add(new DERTaggedObject(false, 0, this.attributes));
        }
        return new DERSequence(v);
    }
}
