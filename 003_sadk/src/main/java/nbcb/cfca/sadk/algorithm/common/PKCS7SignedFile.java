package nbcb.cfca.sadk.algorithm.common;

import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.signature.PKCS7PackageFacade;
import nbcb.cfca.sadk.signature.decoder.PKCS7DecodeFacade;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * PKCS#7 SignedData with the source file attached, written and verified as files: the content is
 * streamed in and out and never held in memory.
 */
public class PKCS7SignedFile {

	private final Session session;

	private PKCS7DecodeFacade decoder = null;

	public PKCS7SignedFile(Session session) {
		this.session = session;
	}

	/**
	 * Writes signedFilePath: a SignedData holding the whole source file as its content.
	 *
	 * @param signature the session's signature over the source file (64-byte r||s for SM2)
	 * @param certs     certificates to carry; the first is the signer's
	 */
	public void packageSignedFile(String sourceFilePath, String signedFilePath, byte[] signature,
			Mechanism mechanism, X509Cert[] certs) throws PKIException {
		// Packaging is static and does not use this object's session or any verified state.
		PKCS7PackageFacade.packageSignedFile(sourceFilePath, signedFilePath, signature, mechanism,
				certs);
	}

	/**
	 * Verifies a signed file and writes its content to outSourceFilePath while hashing it.
	 */
	public boolean verifyP7SignedFile(String signedFilePath, String outSourceFilePath)
			throws PKIException {
		// Set before verifying, so the getters read this file even when verification returns false
		// or throws.
		this.decoder = new PKCS7DecodeFacade(session, signedFilePath);
		return decoder.verifyP7SignedFileAttach(outSourceFilePath);
	}

	public X509Cert getSignerX509Cert() throws PKIException {
		return loaded().getSignerX509Cert();
	}

	public String getDigestAlgorithm() throws PKIException {
		return loaded().getDigestAlgorithm();
	}

	public byte[] getSignature() throws PKIException {
		return loaded().getSignature();
	}

	/**
	 * Getters need a verifyP7SignedFile call first.
	 */
	private PKCS7DecodeFacade loaded() throws PKIException {
		if (decoder == null) {
			throw new PKIException("PKCS7SignedFile not verified");
		}
		return decoder;
	}
}
