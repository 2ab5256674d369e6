package nbcb.cfca.sadk.envelope;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.BERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.BERTaggedObject;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * EncryptedContentInfo of an enveloped file; the encrypted content is the source file, encrypted
 * while the envelope is written.
 *
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType                ContentType,
 *     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent           [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 */
final class FileEncryptedContentInfo extends ASN1Object {

	private final ASN1ObjectIdentifier contentType;

	private final AlgorithmIdentifier contentEncryptionAlgorithm;

	private final FileEncryptedInputStream encryptedContent;

	/**
	 * All three values are required: toASN1Primitive adds each one unconditionally, so the
	 * optional encryptedContent is always written.
	 */
	FileEncryptedContentInfo(ASN1ObjectIdentifier contentType,
			AlgorithmIdentifier contentEncryptionAlgorithm,
			FileEncryptedInputStream encryptedContent) {
		this.contentType = contentType;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
		this.encryptedContent = encryptedContent;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(contentType);
		v.add(contentEncryptionAlgorithm);
		// The tag is implicit [0] as in the schema. The BER tag and sequence permit
		// indefinite-length encoding, so no length of the encrypted file is needed in advance.
		v.add(new BERTaggedObject(false, 0, encryptedContent));
		return new BERSequence(v);
	}
}
