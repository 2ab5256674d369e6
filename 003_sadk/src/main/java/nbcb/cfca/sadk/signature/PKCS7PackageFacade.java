/*
 * Chooses the PKCS#7 builder from the first certificate's key type and forwards the call
 * unchanged, except that SM2 receives a null mechanism. SM2 is tested first, then ECC, and
 * anything else goes to RSA. The three builders are shared static instances; the subclasses shown
 * declare no fields, so sharing them keeps no per-call state.
 */
package nbcb.cfca.sadk.signature;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * 外观类，用于屏蔽SM2与ECC（RSA）之间PKCS7结构差异。
 *
 */
public class PKCS7PackageFacade
{
	private static final AbstractPKCS7Package sm2Package = new PKCS7SM2PackageUtil();
	private static final AbstractPKCS7Package rsaPackage = new PKCS7RSAPackageUtil();
	private static final AbstractPKCS7Package eccPackage = new PKCS7ECCPackageUtil();
	
	public static final byte[] packageSignedData(boolean ifAttach, String contentType,
			byte[] sourceData, byte[] encryptData, Mechanism digestAlgorithm, X509Cert[] receiverCerts) throws PKIException
	{
		// Rejects a null array, an empty array or a null first element here, before any builder
		// reads certs[0].
		if(receiverCerts == null || receiverCerts.length < 1 || receiverCerts[0] == null)
			throw new PKIException("required receiverCerts!");
		
		byte[] signResult = null;
		if(receiverCerts[0].isSM2Cert()){
			// The SM2 builder ignores the mechanism and always uses SM3, so null is passed.
			signResult = sm2Package.packageSignedData(ifAttach, contentType, sourceData, encryptData, null, receiverCerts);
		}else if(receiverCerts[0].isECCCert()){
			signResult = eccPackage.packageSignedData(ifAttach, contentType, sourceData, encryptData, digestAlgorithm, receiverCerts);
		}else{
			signResult = rsaPackage.packageSignedData(ifAttach, contentType, sourceData, encryptData, digestAlgorithm, receiverCerts);
		}
		
		return signResult;
	}
	
	/**
	 * Same routing as packageSignedData, but the result is written to signFile with the source
	 * file attached.
	 */
	public static final void packageSignedFile(String sourceFilePath, String signFile, byte[] signture, Mechanism mechanism, X509Cert[] receiverCerts) throws PKIException
	{
		if(receiverCerts == null || receiverCerts.length < 1 || receiverCerts[0] == null)
			throw new PKIException("required receiverCerts!");
		
		if(receiverCerts[0].isSM2Cert()){
			sm2Package.packageSignedFile(sourceFilePath, signFile, signture,null,receiverCerts);
		}else if(receiverCerts[0].isECCCert()){
			eccPackage.packageSignedFile(sourceFilePath, signFile, signture,mechanism, receiverCerts);
		}else{
			rsaPackage.packageSignedFile(sourceFilePath, signFile, signture, mechanism,receiverCerts);
		}
	}
}
