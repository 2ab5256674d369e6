/*
 * Supplies the RSA-specific parts of the PKCS#7 build. The digest algorithm comes from the
 * Mechanism, while the signature algorithm is always rsaEncryption with NULL parameters, and the
 * content types are data and signedData.
 */
package nbcb.cfca.sadk.signature;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignerInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.system.Mechanisms;

final class PKCS7RSAPackageUtil extends AbstractPKCS7Package
{
	/**
	 * Only the digest identifier depends on mechanism. The signature bytes are placed unchanged in
	 * an OCTET STRING, and both attribute sets are null.
	 */
	@Override
	public ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism) throws PKIException
	{
		AlgorithmIdentifier digestAlgIdentifier = this.getDigestAlgIdentifier(mechanism);
		
		DEROctetString encryptedData = new DEROctetString(signature);
		AlgorithmIdentifier digestEncryptAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,DERNull.INSTANCE);	
		
		SignerInfo signerInfo = new SignerInfo(signInfoVersion,issuerAndSn, digestAlgIdentifier, null, digestEncryptAlgIdentifier, encryptedData, null);
		
		return signerInfo;
	}

	@Override
	public AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism)
			throws PKIException
	{
		// A mechanism that Mechanisms cannot map to a digest yields null, which is turned into a
		// PKIException.
		AlgorithmIdentifier digestAlgIdentifier = Mechanisms.getDigestAlgIdentifier(mechanism);
		if(digestAlgIdentifier == null)
			throw new PKIException("Invalid DigestAlgIdentifier: "+mechanism);
		return digestAlgIdentifier;
	}

	@Override
	public ASN1ObjectIdentifier getContentIdentifier() throws PKIException
	{
		return PKCSObjectIdentifiers.data;
	}

	@Override
	public ASN1ObjectIdentifier getSignDataIdentifier() throws PKIException
	{
		return PKCSObjectIdentifiers.signedData;
	}
}
