/*
 * Supplies the SM2-specific parts of the PKCS#7 build: SM3 as the fixed digest, SM2 data and SM2
 * signedData as the content types, and an SM2SignerInfo that carries the signature as separate R
 * and S integers. The mechanism argument is ignored throughout.
 */
package nbcb.cfca.sadk.signature;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.signature.sm2.SM2SignerInfo;
import nbcb.cfca.sadk.system.global.SM2ContextConfig;

final class PKCS7SM2PackageUtil extends AbstractPKCS7Package
{
	@Override
	public ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism) throws PKIException
	{
		// Only a 64-byte raw signature is accepted, and convertFrom64SignBytes splits it into the
		// R and S integers stored in the signer info.
		if(signature == null || signature.length != 64)
			throw new PKIException("PKCS7SignedData@packageSM2SignedData required signature 64-bytes");
		
		ASN1SM2Signature signData = ASN1SM2Signature.convertFrom64SignBytes(signature);
		ASN1Integer derR = signData.getR();
		ASN1Integer derS = signData.getS();
		
		AlgorithmIdentifier digestEncryptAlgIdentifier = null;
		AlgorithmIdentifier digestAlgIdentifier = this.getDigestAlgIdentifier(mechanism);
		// The global SM2 sign format picks the signature algorithm OID: 3 selects SM2_sign, and
		// any other value selects sm2Encryption.
		if(SM2ContextConfig.getSignFormat() == 3)
		{
			/**SM2 签名特殊处理**/
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_sign, DERNull.INSTANCE);
		}
		else
		{
			/**SM2 签名与加密统一**/
			/**标识**/
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm2Encryption, DERNull.INSTANCE);	
		}
		
		ASN1Object signerInfo  = new SM2SignerInfo(signInfoVersion, issuerAndSn, digestAlgIdentifier, null, digestEncryptAlgIdentifier, derR, derS, null);
		
		return signerInfo;
	}

	@Override
	public AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism)
			throws PKIException
	{
		// Always SM3 with NULL parameters, whatever mechanism is passed, including null.
		return new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,DERNull.INSTANCE);
	}

	@Override
	public ASN1ObjectIdentifier getContentIdentifier() throws PKIException
	{
		return PKCSObjectIdentifiers.sm2Data;	
	}

	@Override
	public ASN1ObjectIdentifier getSignDataIdentifier() throws PKIException
	{
		return PKCSObjectIdentifiers.sm2SignedData;
	}
}
