/*
 * Builds the ASN.1 of a CMS EnvelopedData whose encrypted part is the enveloped file's
 * FileEncryptedContentInfo. The version is computed once at construction from the optional parts
 * and the recipients. toASN1Primitive emits the fields in schema order, leaves out absent optional
 * parts, and wraps them in a BER sequence.
 */
package nbcb.cfca.sadk.envelope;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.BERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * EnvelopedData of an enveloped file: the layout of CMS EnvelopedData, with the file's
 * EncryptedContentInfo.
 *
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version          CMSVersion,
 *     originatorInfo   [0] IMPLICIT OriginatorInfo OPTIONAL,
 *     recipientInfos   RecipientInfos,
 *     encryptedContentInfo EncryptedContentInfo,
 *     unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 */
final class FileEnvelopedData extends ASN1Object {

	private final ASN1Integer version;

	private final OriginatorInfo originatorInfo;

	private final ASN1Set recipientInfos;

	private final FileEncryptedContentInfo encryptedContentInfo;

	private final ASN1Set unprotectedAttrs;

	FileEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
			FileEncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
		// calculateVersion depends on originatorInfo, the recipient kinds and unprotectedAttrs, so
		// all of these are fixed at construction and the version cannot drift from them.
		this.version = new ASN1Integer(EnvelopedData.calculateVersion(originatorInfo,
				recipientInfos, unprotectedAttrs));
		this.originatorInfo = originatorInfo;
		this.recipientInfos = recipientInfos;
		this.encryptedContentInfo = encryptedContentInfo;
		this.unprotectedAttrs = unprotectedAttrs;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		if (originatorInfo != null) {
			// The false flag makes the [0] tag implicit, matching the IMPLICIT in the schema;
			// unprotectedAttrs gets [1] the same way.
			v.add(new DERTaggedObject(false, 0, originatorInfo));
		}
		// recipientInfos and encryptedContentInfo are required fields and are added without a null
		// check.
		v.add(recipientInfos);
		v.add(encryptedContentInfo);
		if (unprotectedAttrs != null) {
			v.add(new DERTaggedObject(false, 1, unprotectedAttrs));
		}
		return new BERSequence(v);
	}
}
