package nbcb.cfca.sadk.algorithm.common;

import java.io.InputStream;

import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.signature.PKCS7PackageFacade;
import nbcb.cfca.sadk.signature.decoder.PKCS7DecodeFacade;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * PKCS#7 SignedData in memory (RFC 2315; GM/T 0010 for SM2 certificates): packages a signature
 * made by a session, and loads a SignedData to read its signer and verify it.
 */
public class PKCS7SignedData {

	private final Session session;

	private PKCS7DecodeFacade decoder = null;

	/**
	 * The session is used only to load and verify, not to package.
	 */
	public PKCS7SignedData(Session session) {
		this.session = session;
	}

	/**
	 * @param ifAttach    true to embed sourceData as the content
	 * @param contentType dotted OID of the content, or null for data (sm2Data for SM2)
	 * @param sourceData  the content, used only when attached
	 * @param signature   the signature value from the session (64-byte r||s for SM2)
	 * @param mechanism   the signature mechanism, which names the digest
	 * @param certs       certificates to carry; the first is the signer's
	 * @return DER ContentInfo
	 */
	public byte[] packageSignedData(boolean ifAttach, String contentType, byte[] sourceData,
			byte[] signature, Mechanism mechanism, X509Cert[] certs) throws PKIException {
		// Packaging is static and does not use this object's session or loaded state.
		return PKCS7PackageFacade.packageSignedData(ifAttach, contentType, sourceData, signature,
				mechanism, certs);
	}

	/**
	 * @param p7SignedData DER, or its Base64 text
	 */
	public void loadBase64(byte[] p7SignedData) throws PKIException {
		// Replaces any earlier load; if decoding throws, the earlier decoder stays.
		this.decoder = new PKCS7DecodeFacade(session, p7SignedData);
	}

	public X509Cert getSignerX509Cert() throws PKIException {
		return loaded().getSignerX509Cert();
	}

	/**
	 * @return the attached content
	 */
	public byte[] getSourceData() throws PKIException {
		return loaded().getSourceData();
	}

	public String getDigestAlgorithm() throws PKIException {
		return loaded().getDigestAlgorithm();
	}

	public byte[] getSignature() throws PKIException {
		return loaded().getSignature();
	}

	/**
	 * @return the signingTime attribute as yyyy-MM-dd HH:mm:ss, or null when there is none
	 */
	public String getSignTime() throws PKIException {
		return loaded().getSignTime();
	}

	public boolean verifyP7SignedDataAttach() throws PKIException {
		return loaded().verifyP7SignedDataAttach();
	}

	public boolean verifyP7SignedData(byte[] sourceData) throws PKIException {
		return loaded().verifyP7SignedData(sourceData);
	}

	public boolean verifyP7SignedData(InputStream sourceData) throws PKIException {
		return loaded().verifyP7SignedData(sourceData);
	}

	public boolean verifyP7SignedDataByHash(byte[] hashValue) throws PKIException {
		return loaded().verifyP7SignedDataByHash(hashValue);
	}

	/**
	 * Every reader and verifier goes through here, so use before loadBase64 throws PKIException
	 * instead of a NullPointerException.
	 */
	private PKCS7DecodeFacade loaded() throws PKIException {
		if (decoder == null) {
			throw new PKIException("PKCS7SignedData not loaded");
		}
		return decoder;
	}
}
