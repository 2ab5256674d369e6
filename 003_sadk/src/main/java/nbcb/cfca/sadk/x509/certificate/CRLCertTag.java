/*
 * Holds the header fields of a certificate revocation list as already parsed ASN.1 values,
 * together with the nested tag for its entries, and renders them as indented text. Each field is
 * set once by the constructor and any of them may be null.
 */
package nbcb.cfca.sadk.x509.certificate;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.Time;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * X509 certificate revoke list object (part)
 *
 */
final class CRLCertTag{ 
	final ASN1Integer version; //INTEGER  only v2(1) or null (0)
	final AlgorithmIdentifier signature;
	final X500Name issuer;
	final Time thisUpdate;
	final Time nextUpdate;
	/**
	 * Nested tag for the revocation entries; it is printed through its own toString.
	 */
	final CRLTag certsTag;
	/**
	 * 
	 * @param version ASN1Integer
	 * @param signature AlgorithmIdentifier
	 * @param issuer X500Name
	 * @param thisUpdate Time
	 * @param nextUpdate Time
	 * @param certsTag CRLTag
	 */
	public CRLCertTag(
			ASN1Integer version
			,AlgorithmIdentifier signature
			,X500Name issuer
			,Time thisUpdate
			,Time nextUpdate
			,CRLTag certsTag
			) {
		super();
		this.version = version;
		this.signature = signature;
		this.issuer = issuer;
		this.thisUpdate = thisUpdate;
		this.nextUpdate = nextUpdate;
		this.certsTag = certsTag;
	}//end-constructor

	/** 
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		StringBuffer b = new StringBuffer();
		b.append("\n\t\t version=");b.append(this.version);
		b.append("\n\t\t signature=");
		// When signature is null only the label is printed; otherwise the OID is followed by its
		// readable name in parentheses.
		if(this.signature!=null){
			b.append("\n\t\t oid=");b.append(this.signature.getAlgorithm());
			b.append("(");b.append(Mechanism.getSignatureAlgName(this.signature));b.append(")");
		}
		b.append("\n\t\t issuer=");b.append(this.issuer);
		// Null times print nothing after their label, whereas a null version or issuer prints the
		// text null.
		b.append("\n\t\t thisUpdate=");if(this.thisUpdate!=null){b.append(this.thisUpdate.getTime());}
		b.append("\n\t\t nextUpdate=");if(this.nextUpdate!=null){b.append(this.nextUpdate.getTime());}
		b.append("\n\t\t certsTag=");if(this.certsTag!=null){b.append(this.certsTag);}
		return b.toString();
	}//end-toString

}//end-class
