/*
 * Builds PKCS#7 SignedData structures from a signature that already exists and a certificate
 * array, wrapped in an outer ContentInfo and either returned as bytes or written to a file. The
 * shared assembly lives here: issuer and serial of the first certificate, a one-element digest
 * algorithm set, the content info, every certificate, no CRLs and a single signer info. Subclasses
 * supply the algorithm-specific parts through four hooks: the signer info, the digest algorithm
 * identifier, the inner content type and the outer SignedData type. Nothing is signed here.
 */
package nbcb.cfca.sadk.signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCS7AttachSourceFile;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.FastEncoding;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.BERSet;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROutputStream;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSet;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

abstract class AbstractPKCS7Package
{
	
	/**
	 * Version value 1 that the subclasses put into each SignerInfo they build.
	 */
	public static final ASN1Integer signInfoVersion = new ASN1Integer(1);
	/**
	 * Version value 1 for the SignedData built by both package methods.
	 */
	public static final ASN1Integer signedDataVersion = new ASN1Integer(1);
	
	/**
	 * Writes a SignedData whose content is the whole source file, always attached and always typed
	 * with getContentIdentifier, to signFile. A PKIException passes through unchanged; any other
	 * failure, including I/O errors, is wrapped in a PKIException with the cause kept.
	 */
	public void packageSignedFile(String sourceFile, String signFile, byte[] signature, Mechanism mechanism, X509Cert[] certs) throws PKIException
	{
		DEROutputStream dos = null;
		try
		{
			// Only the first certificate is checked for null, because its issuer and serial number
			// identify the signer; every element is still encoded into the certificate set later.
			if(certs==null || certs[0]==null)
					throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR,PKIException.NULL_ENCRYPT_CERTS_ERR_DES);
			BigInteger sn = certs[0].getSerialNumber();
			X500Name issuer = certs[0].getIssuerX500Name();
			IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(issuer, sn);
			//解析摘要算法
			AlgorithmIdentifier digestAlgIdentifier = this.getDigestAlgIdentifier(mechanism);
			//id-signedData
			ASN1ObjectIdentifier signDataIdentifier = this.getSignDataIdentifier();
			ASN1Object signerInfo = this.getSignerInfo(signature, issuerAndSn, mechanism);
			// The null content type makes getContentInfo fall back to the subclass content
			// identifier.
			ContentInfo contentInfo = this.getContentInfo(null, sourceFile);
			/**
			 * <li>digestAlgorithms（摘要算法）</li>
			 *		<li>contentInfo（包封的内容信息）</li>
			 *		<li>certificates（证书集合）</li>
			 *		<li>signerInfos（签名者信息）</li>
			 */
			ASN1EncodableVector derV = new ASN1EncodableVector();
			/**摘要算法**/
			derV.add(digestAlgIdentifier);
			
			// This path puts the digest algorithms in a BERSet, while packageSignedData uses a
			// DERSet; the certificate set is a BERSet in both.
			ASN1Set digestAlgorithmSets = new BERSet(derV);
			/**签名者信息**/
			derV = new ASN1EncodableVector();
			derV.add(signerInfo);
			ASN1Set signerInfos = new DERSet(derV);
			ASN1EncodableVector v = new ASN1EncodableVector();
			// All certificates, including the first, go into the set in array order through
			// FastEncoding.
			for (int i=0;i<certs.length;i++)
			{
				v.add(new FastEncoding(certs[i]));
			}
			ASN1Set setCert = new BERSet(v);
			// No CRLs are supplied, so that argument is null; signerInfos holds exactly one entry.
			SignedData signedData = new SignedData(
					signedDataVersion,
					digestAlgorithmSets, 
					contentInfo,
					setCert, 
					null,
					signerInfos);
			/**构造初始结构**/
			ContentInfo contentInfoTemp = new ContentInfo(signDataIdentifier,signedData);
			// The whole structure is assembled before signFile is created or opened, so a failure
			// in any hook leaves an existing signFile untouched.
			File sign_file = new File(signFile);
			if(!sign_file.exists())
			{
			    boolean createResult = sign_file.createNewFile();
                // A false result is only logged; the FileOutputStream below is still attempted and
                // throws on its own if the path cannot be opened.
                if (!createResult)
                {
                    LoggerManager.exceptionLogger.error("createNewFile failed: " + sign_file.getAbsoluteFile());
                }
			}
			// Opening the stream truncates any existing signFile before the new encoding is
			// written.
			FileOutputStream fos = new FileOutputStream(signFile);
			dos = new DEROutputStream(fos);
			dos.writeObject(contentInfoTemp);
		}catch (PKIException e)
		{
			throw e;
		}catch (Exception e)
		{
			throw new PKIException("build signedFile failure",e);
		}finally
		{
			// A close failure also becomes a PKIException, which replaces any exception already
			// propagating from the try block.
			if(dos != null)
			{
				try {
					dos.close();
				} catch (IOException e) {
					throw new PKIException("build signedFile failure",e);
				}
			}
		}
	}
	/**
	 * Returns the encoded outer ContentInfo in memory. With ifAttach false the source bytes are
	 * left out and only the content type is recorded, which gives a detached signature. A non-null
	 * contentType overrides the subclass content identifier.
	 */
	public final byte[] packageSignedData(boolean ifAttach, String contentType,
			byte[] sourceData, byte[] signature, Mechanism mechanism,
			X509Cert[] certs) throws PKIException
	{
		// Callers that go through PKCS7PackageFacade have already made sure the array holds at
		// least one certificate.
		if(certs==null || certs[0]==null)
			throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR,PKIException.NULL_ENCRYPT_CERTS_ERR_DES);
		
		BigInteger sn = certs[0].getSerialNumber();
		X500Name issuer = certs[0].getIssuerX500Name();
		
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(issuer, sn);
		// In the subclasses shown, getSignerInfo calls the same getDigestAlgIdentifier(mechanism)
		// used for the digest set below, so the two identifiers always match.
		ASN1Object signerInfo = this.getSignerInfo(signature, issuerAndSn, mechanism);
		//id-signedData
		ASN1ObjectIdentifier signDataIdentifier = this.getSignDataIdentifier();
		ContentInfo contentInfo = this.getContentInfo(ifAttach, contentType, sourceData);
		/**
		 * <li>digestAlgorithms（摘要算法）</li>
		 *		<li>contentInfo（包封的内容信息）</li>
		 *		<li>certificates（证书集合）</li>
		 *		<li>signerInfos（签名者信息）</li>
		 */
		ASN1EncodableVector derV = new ASN1EncodableVector();
		/**摘要算法**/
		AlgorithmIdentifier digestAlgIdentifier = this.getDigestAlgIdentifier(mechanism);
		derV.add(digestAlgIdentifier);
		
		ASN1Set digestAlgorithmSets = new DERSet(derV);
		/**签名者信息**/
		derV = new ASN1EncodableVector();
		derV.add(signerInfo);
		ASN1Set signerInfos = new DERSet(derV);
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i=0;i<certs.length;i++)
		{
			v.add(new FastEncoding(certs[i]));
		}
		ASN1Set setCert = new BERSet(v);
		SignedData signedData = new SignedData(
				signedDataVersion,
				digestAlgorithmSets, 
				contentInfo,
				setCert, 
				null,
				signerInfos);
		ContentInfo contentInfoTemp = new ContentInfo(signDataIdentifier,
				signedData);
		return ASN1Parser.parseDERObj2Bytes(contentInfoTemp);
	}
	
	/**
	 * Builds the inner ContentInfo for byte input. contentType is parsed as a dotted OID string,
	 * so a malformed value fails in the ASN1ObjectIdentifier constructor. When ifAttach is true
	 * the bytes are wrapped in an OCTET STRING; otherwise the content is null.
	 */
	private ContentInfo getContentInfo(boolean ifAttach, String contentType, byte[] sourceData) throws PKIException
	{
		ContentInfo contentInfo = null;
		ASN1ObjectIdentifier contentIdentifier = this.getContentIdentifier();
		
		if(ifAttach)
		{
			DEROctetString derSourceData = new DEROctetString(sourceData);
			if(contentType == null)
				contentInfo = new ContentInfo(contentIdentifier, derSourceData);
			else
				contentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentType), derSourceData);
		}
		else
		{
			if(contentType == null)
				contentInfo = new ContentInfo(contentIdentifier, null);
			else
				contentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentType), null);
		}
			
		return contentInfo;
	}
	
	/**
	 * Used only by packageSignedFile, which passes a null contentType, so the subclass content
	 * identifier applies there and the file is always attached through PKCS7AttachSourceFile.
	 */
	private ContentInfo getContentInfo(String contentType, String sourceFile) throws PKIException
	{
		ContentInfo contentInfo = null;
		ASN1ObjectIdentifier contentIdentifier = this.getContentIdentifier();
		
		PKCS7AttachSourceFile derSourceData = new PKCS7AttachSourceFile(new File(sourceFile));
		
		if(contentType == null)
			contentInfo = new ContentInfo(contentIdentifier, derSourceData);
		else
			contentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentType), derSourceData);
			
		return contentInfo;
	}
	
	/**
	 * 获取签名数据
	 * @param signature - 签名值
	 * @param issuerAndSn - 颁发者和SN号
	 * @param mechanism - 摘要加密机制
	 * @return 拼装好的签名数据
	 * @throws PKIException - 签名数据拼装异常
	 */
	protected abstract ASN1Object getSignerInfo(byte[] signature, IssuerAndSerialNumber issuerAndSn, Mechanism mechanism) throws PKIException;
	/**
	 * 获取摘要算法标识
	 * @param mechanism - 摘要加密机制
	 * @return 摘要算法标识
	 * @throws PKIException - 摘要算法标识error
	 */
	protected abstract AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism) throws PKIException;
	
	/**
	 * 签名数据构造时的内容数据标识
	 */
	protected abstract ASN1ObjectIdentifier getContentIdentifier() throws PKIException;
	
	/**
	 * SignedData 头标识
	 */
	protected abstract ASN1ObjectIdentifier getSignDataIdentifier()throws PKIException;
}
