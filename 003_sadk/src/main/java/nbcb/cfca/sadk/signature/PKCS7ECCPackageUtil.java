/*
 * Supplies the ECC-specific parts of the PKCS#7 build. Both the digest and the signature algorithm
 * identifiers are resolved from the given Mechanism, the content types are the standard data and
 * signedData OIDs, and the signer info holds the signature bytes unchanged in an OCTET STRING.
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

final class PKCS7ECCPackageUtil extends AbstractPKCS7Package
{
	/**
	 * The digest is resolved first, so an unknown digest fails before the signature algorithm
	 * lookup. The signature OID comes from the mechanism type and gets NULL parameters, and both
	 * attribute sets are null.
	 */
	@Override
	public ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism) throws PKIException
	{
		AlgorithmIdentifier digestAlgIdentifier = this.getDigestAlgIdentifier(mechanism);
		
		DEROctetString encryptedData = new DEROctetString(signature);
		ASN1ObjectIdentifier signAlgOID = Mechanism.getObjectIdentifier(mechanism.getMechanismType());
		if(signAlgOID == null)
		{
			throw new PKIException("do not support mechanism for ecc: " + mechanism.getMechanismType());
		}
		AlgorithmIdentifier digestEncryptAlgIdentifier = new AlgorithmIdentifier(signAlgOID,DERNull.INSTANCE);	
		
		SignerInfo signerInfo = new SignerInfo(signInfoVersion,issuerAndSn, digestAlgIdentifier, null, digestEncryptAlgIdentifier, encryptedData, null);
		
		return signerInfo;
	}

	@Override
	public AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism)
			throws PKIException
	{
		// Resolution is delegated to Mechanisms, and a null result becomes a PKIException naming
		// the mechanism, so callers never receive a null identifier.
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
