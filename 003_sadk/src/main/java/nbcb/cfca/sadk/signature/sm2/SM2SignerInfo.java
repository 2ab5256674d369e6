/*
 * Reads and writes a PKCS#7 SignerInfo whose signature is an SM2 r and s pair. getInstance hands a
 * sequence to the private constructor, which walks the elements in order and unpacks r and s from
 * the encryptedDigest; the public constructor takes the parts as given. toASN1Primitive rebuilds
 * the same layout and always puts r and s back inside an OCTET STRING, so a bare SEQUENCE on input
 * comes out in the wrapped form. The optional attribute sets use implicit tags [0] and [1] in both
 * directions.
 */
package nbcb.cfca.sadk.signature.sm2;

import java.io.IOException;
import java.util.Enumeration;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1TaggedObject;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * SignerInfo of an SM2 PKCS#7 signature (GM/T 0010). The layout is that of PKCS#7; the
 * encryptedDigest OCTET STRING holds the SM2 signature as SM2Signature ::= SEQUENCE { r INTEGER,
 * s INTEGER } (GM/T 0009), kept here as its two integers.
 *
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *     version                   INTEGER,
 *     issuerAndSerialNumber     IssuerAndSerialNumber,
 *     digestAlgorithm           AlgorithmIdentifier,
 *     authenticatedAttributes   [0] IMPLICIT Attributes OPTIONAL,
 *     digestEncryptionAlgorithm AlgorithmIdentifier,
 *     encryptedDigest           OCTET STRING,
 *     unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }
 * </pre>
 */
public final class SM2SignerInfo extends ASN1Object {

	private final ASN1Integer version;
	private final IssuerAndSerialNumber issuerAndSerialNumber;
	private final AlgorithmIdentifier digAlgorithm;
	/**
	 * Null when absent; toASN1Primitive then leaves out the [0] element.
	 */
	private final ASN1Set authenticatedAttributes;
	private final AlgorithmIdentifier digEncryptionAlgorithm;
	/**
	 * The signature is kept as its two integers, not as the octet string it arrived in.
	 */
	private final ASN1Integer encryptedDigestR;
	private final ASN1Integer encryptedDigestS;
	private final ASN1Set unauthenticatedAttributes;

	/**
	 * An existing instance is returned as it is, null gives null, and anything else is converted
	 * to a sequence and parsed.
	 */
	public static SM2SignerInfo getInstance(Object o) {
		if (o instanceof SM2SignerInfo) {
			return (SM2SignerInfo) o;
		} else if (o != null) {
			return new SM2SignerInfo(ASN1Sequence.getInstance(o));
		}
		return null;
	}

	public SM2SignerInfo(ASN1Integer version, IssuerAndSerialNumber issuerAndSerialNumber,
			AlgorithmIdentifier digAlgorithm, ASN1Set authenticatedAttributes,
			AlgorithmIdentifier digEncryptionAlgorithm, ASN1Integer encryptedDigestR,
			ASN1Integer encryptedDigestS, ASN1Set unauthenticatedAttributes) {
		this.version = version;
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.digAlgorithm = digAlgorithm;
		this.authenticatedAttributes = authenticatedAttributes;
		this.digEncryptionAlgorithm = digEncryptionAlgorithm;
		this.encryptedDigestR = encryptedDigestR;
		this.encryptedDigestS = encryptedDigestS;
		this.unauthenticatedAttributes = unauthenticatedAttributes;
	}

	/**
	 * Elements are read by position, so a missing required one makes nextElement throw
	 * NoSuchElementException.
	 */
	private SM2SignerInfo(ASN1Sequence seq) {
		final Enumeration<?> e = seq.getObjects();
		version = ASN1Integer.getInstance(e.nextElement());
		issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(e.nextElement());
		digAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());

		Object obj = e.nextElement();
		// A tagged fourth element is taken as the authenticated attributes, read implicitly, and
		// the algorithm follows it; otherwise the fourth element is the algorithm itself. The tag
		// number is not checked.
		if (obj instanceof ASN1TaggedObject) {
			authenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) obj, false);
			obj = e.nextElement();
		} else {
			authenticatedAttributes = null;
		}
		digEncryptionAlgorithm = AlgorithmIdentifier.getInstance(obj);

		// The SM2Signature inside the OCTET STRING; a bare SEQUENCE is read the same way.
		obj = e.nextElement();
		final ASN1Sequence rs = (obj instanceof ASN1OctetString)
				? ASN1Sequence.getInstance(((ASN1OctetString) obj).getOctets())
				: ASN1Sequence.getInstance(obj);
		// r is element 0 and s is element 1; any further elements of the pair are ignored.
		encryptedDigestR = ASN1Integer.getInstance(rs.getObjectAt(0));
		encryptedDigestS = ASN1Integer.getInstance(rs.getObjectAt(1));

		// The element after encryptedDigest, if there is one, is read as the implicit [1]
		// attributes; anything after it is ignored.
		if (e.hasMoreElements()) {
			unauthenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) e.nextElement(), false);
		} else {
			unauthenticatedAttributes = null;
		}
	}

	public ASN1Set getAuthenticatedAttributes() {
		return authenticatedAttributes;
	}

	public ASN1Integer getEncryptedDigestR() {
		return encryptedDigestR;
	}

	public ASN1Integer getEncryptedDigestS() {
		return encryptedDigestS;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector rs = new ASN1EncodableVector();
		rs.add(encryptedDigestR);
		rs.add(encryptedDigestS);
		final ASN1OctetString encryptedDigest;
		try {
			// The IOException is wrapped in an unchecked exception because toASN1Primitive cannot
			// throw checked ones.
			encryptedDigest = new DEROctetString(new DERSequence(rs));
		} catch (IOException ex) {
			throw new IllegalStateException("SM2SignerInfo@encode SM2Signature failed", ex);
		}

		final ASN1EncodableVector v = new ASN1EncodableVector();
		// Order follows the SignerInfo layout, which the parsing constructor relies on because it
		// reads by position.
		v.add(version);
		v.add(issuerAndSerialNumber);
		v.add(digAlgorithm);
		if (authenticatedAttributes != null) {
			// Implicit tagging (false) matches the parse, which reads the set with explicit set to
			// false.
			v.add(new DERTaggedObject(false, 0, authenticatedAttributes));
		}
		v.add(digEncryptionAlgorithm);
		v.add(encryptedDigest);
		if (unauthenticatedAttributes != null) {
			v.add(new DERTaggedObject(false, 1, unauthenticatedAttributes));
		}
		return new DERSequence(v);
	}
}
