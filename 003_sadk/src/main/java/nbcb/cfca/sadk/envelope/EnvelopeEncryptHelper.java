/*
 * Builds CMS enveloped data for one recipient certificate, in either an SM2/SM4 mode or an RSA
 * mode fixed at construction. The in-memory path and the file path both first check the
 * certificate and cipher pairing with checkAlgorithm. Each then generates a fresh symmetric key,
 * wraps it for the recipient through toRecipientInfo and encrypts the content under that key. The
 * in-memory path returns the DER encoding in Base64, while the file path writes DER straight to
 * the target file and encrypts the source as it is written. A Session whose useJniNativeOperation
 * is true does both the key wrapping and the content encryption; otherwise the software library
 * does.
 */
package nbcb.cfca.sadk.envelope;

import java.io.File;
import java.io.FileOutputStream;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.util.SymmetricHelper;
import nbcb.cfca.sadk.algorithm.util.SymmetricParams;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROutputStream;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSet;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import nbcb.cfca.sadk.org.bouncycastle.gmt.GMTObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.gmt.GMTPKCSObjectIdentifiers;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

public final class EnvelopeEncryptHelper {

	/**
	 * OID for the key-encryption algorithm of SM2 recipients; RSA recipients take their
	 * certificate's own public key OID instead, as toRecipientInfo shows.
	 */
	private final ASN1ObjectIdentifier oid_publicKeyEncrypt;

	/**
	 * Content type placed in EncryptedContentInfo, while oid_envelopedData labels the outer
	 * ContentInfo.
	 */
	private final ASN1ObjectIdentifier oid_data;

	private final ASN1ObjectIdentifier oid_envelopedData;

	/**
	 * Compared with the first receiver certificate in checkAlgorithm, so an SM2 helper rejects an
	 * RSA certificate and an RSA helper rejects an SM2 one.
	 */
	private final boolean isSM2Envelope;

	/**
	 * Recipient-identifier policy for the overloads that take none; it is passed through to
	 * X509Cert.generateRecipientIdentifier.
	 */
	private static final int policy = 0;
	
	/**
	 * Largest source file in bytes accepted by envelopeFile. Even with one block of padding, the
	 * encrypted length stays below Integer.MAX_VALUE (2147483647), which matters because
	 * FileEncryptedInputStream casts lengths to int.
	 */
	public final static int MAX_ENVELOPE_SOURCE_FILE_LENGTH = 2097152000;

	
	/**
	 * All three OIDs are chosen together so the output is labelled consistently: the GM/T
	 * identifiers in SM2 mode, the PKCS identifiers otherwise.
	 */
	public EnvelopeEncryptHelper(final boolean isSM2Envelope) {
		if (isSM2Envelope) {
			this.oid_publicKeyEncrypt = GMTPKCSObjectIdentifiers.SM2_pubKey_encrypt;
			this.oid_data = GMTObjectIdentifiers.sm2Data;
			this.oid_envelopedData = GMTObjectIdentifiers.sm2EnvelopedData;
		} else {
			this.oid_publicKeyEncrypt = PKCSObjectIdentifiers.rsaEncryption;
			this.oid_data = PKCSObjectIdentifiers.data;
			this.oid_envelopedData = PKCSObjectIdentifiers.envelopedData;

		}
		this.isSM2Envelope = isSM2Envelope;
	}


	/**
	 * Uses the software library as the session and policy 0.
	 */
	byte[] envelopeMessage(
		final byte[] sourceData,
		final String symmetricAlgorithm,
		final X509Cert[] receiverCerts

	) throws Exception {
		return this.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), policy);
	}


	/**
	 * Keeps the caller's session and uses policy 0.
	 */
	byte[] envelopeMessage(
		final byte[] sourceData,
		final String symmetricAlgorithm,
		final X509Cert[] receiverCerts,
		final Session session

	) throws Exception {
		return this.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, policy);
	}


	public byte[] envelopeMessage(
		final byte[] sourceData,
		final String symmetricAlgorithm,
		final X509Cert[] receiverCerts,
		final Session session,
		int recipientPolicy

	) throws Exception {

		// A null array fails here, and an empty one passes both checks but fails in
		// checkAlgorithm, so in practice exactly one certificate is accepted.
		if(receiverCerts == null){
			throw new PKIException("missing receiverCerts!");
		}
		if(receiverCerts.length > 1){
			throw new PKIException("receiverCerts more than one cert!");
		}
		this.checkAlgorithm(symmetricAlgorithm, receiverCerts);
		// Each call gets a new key, so no two envelopes share a content key.
		final SymmetricParams symmetricParams = SymmetricParams.generateSecretKey(symmetricAlgorithm);

		final ASN1EncodableVector recipientInfos = new ASN1EncodableVector();

		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(this.toRecipientInfo(
                    receiverCerts[i], symmetricParams.symmetricKey,
                    session, recipientPolicy));
		}

		final byte[] encryptedData;
		// A null session, or one without native operation, falls back to software encryption of
		// the content.
		final boolean useJNI = session != null && session.useJniNativeOperation();
		encryptedData = SymmetricHelper.dataEncrypt(useJNI, symmetricParams, sourceData);

		final ASN1OctetString encryptedOctet = new BEROctetString(encryptedData);

		final AlgorithmIdentifier algId = symmetricParams.algorithmId;
		final EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(this.oid_data,
				algId, encryptedOctet);
		// Originator info is left null, and the recipient set holds the RecipientInfo built in the
		// loop above.
		final EnvelopedData envData = new EnvelopedData(null, new DERSet(recipientInfos),
				encryptedContentInfo, ASN1Set.getInstance(null));
		final ContentInfo contentInfo = new ContentInfo(this.oid_envelopedData, envData);
		// The structure is re-encoded through CMSEnvelopedData and DER before Base64, so the
		// returned text is the DER form of the ContentInfo.
		final byte[] cmsEnvelopedData = ASN1Parser.parseDERObj2Bytes(
		    (new CMSEnvelopedData(contentInfo)).toASN1Structure());

		return Base64.encode(cmsEnvelopedData);
	}


	/**
	 * Uses the software library as the session and policy 0.
	 */
	final void envelopeFile(
		final String sourceFilePath,
		final String envelopedFilePath,
		final String symmetricAlgorithm,
		final X509Cert[] receiverCerts

	) throws Exception {
		this.envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), policy);
	}


	void envelopeFile(
		final String sourceFilePath,
		final String envelopedFilePath,
		final String symmetricAlgorithm,
		final X509Cert[] receiverCerts,
		final Session session
	)throws Exception {
		this.envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts,
                session, policy);
	}


	/**
	 * Checks made before the try (null source path, certificates, algorithm) surface as
	 * PKIException. Any failure inside the try, including a missing or oversized source file, is
	 * wrapped in a plain Exception with the message "envelopeFile failed:".
	 */
	public void envelopeFile(
		final String sourceFilePath,
		final String envelopedFilePath,
		final String symmetricAlgorithm,
		final X509Cert[] receiverCerts,
		final Session session,
		int recipientPolicy

	) throws Exception {
		if (sourceFilePath == null) {
			throw new PKIException("sourceFilePath is null");
		}

		if (receiverCerts == null) {
			throw new PKIException("missing receiverCerts!");
		}

		if (receiverCerts.length > 1) {
			throw new PKIException("receiverCerts more than one cert!");
		}

		this.checkAlgorithm(symmetricAlgorithm, receiverCerts);

		DEROutputStream dos = null;
		try {
			final File sourceFile = new File(sourceFilePath);
			if (!sourceFile.exists()) {
				throw new PKIException("sourceFile is not exists");
			}

			if (!sourceFile.isFile()) {
				throw new PKIException("sourceFile is not file");
			}

			int maxLength = MAX_ENVELOPE_SOURCE_FILE_LENGTH;
			// For example, a source file of 2097152001 bytes is rejected here, before any key is
			// generated.
			if (sourceFile.length() > maxLength) {
				throw new PKIException("MEncryptedInputStream@sourceFileLength more than 2097152000");
			}

			final SymmetricParams symmetricParams = SymmetricParams.generateSecretKey(symmetricAlgorithm);

			final ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
			for(int i = 0; i < receiverCerts.length; i++){
				recipientInfos.add(this.toRecipientInfo(
                        receiverCerts[i], symmetricParams.symmetricKey,
                        session, recipientPolicy));
			}
			final AlgorithmIdentifier algId = symmetricParams.algorithmId;

			final boolean useJNIFlag = session != null  && session.useJniNativeOperation();
			// Nothing is encrypted yet: the stream reads and encrypts the file only when
			// writeObject encodes it. The file's length is fixed now, so the file must still be
			// unchanged at that point.
			final FileEncryptedInputStream encryptStream = new FileEncryptedInputStream(
                    useJNIFlag, sourceFile, symmetricParams.symmetricKey,
                    symmetricParams.mechanism);
			final FileEncryptedContentInfo eci = new FileEncryptedContentInfo(this.oid_data,
					algId, encryptStream);

			final FileEnvelopedData enData = new FileEnvelopedData(null, new DERSet(recipientInfos), eci, null);
			final ContentInfo contentInfo = new ContentInfo(this.oid_envelopedData, enData);

			final File envelopedFile = new File(envelopedFilePath);
			if (!envelopedFile.exists()) {
				envelopedFile.createNewFile();
			}
			// FileOutputStream truncates an existing target, so any earlier content at this path
			// is overwritten.
			final FileOutputStream fos = new FileOutputStream(envelopedFile);
			dos = new DEROutputStream(fos);
			// Writing the ContentInfo makes FileEncryptedInputStream.encode stream the ciphertext
			// into fos.
			dos.writeObject(contentInfo);
		} catch (Exception e) {
			throw new Exception("envelopeFile failed:", e);
		} finally {
			if (dos != null) {
				try {
					// fos is closed only through dos.
					dos.close();
				} catch (Exception e) {
					throw new Exception("envelopeFile failed:", e);
				}
			}
		}
	}


	/**
	 * Wraps the symmetric key for one certificate, with NULL parameters in both cases. An SM2
	 * certificate uses the "SM2" mechanism and oid_publicKeyEncrypt, and any other uses RSA PKCS#1
	 * v1.5 with the certificate's own public key OID.
	 */
	private RecipientInfo toRecipientInfo(final X509Cert cert, final byte[] symmetricKey, final Session session, int recipientPolicy)
		throws Exception {

		byte[] encryptedKey = null;

		Mechanism mechanism;
		final AlgorithmIdentifier keyEncAlg;
		if (cert.isSM2Cert()) {
			mechanism = new Mechanism("SM2");
			keyEncAlg = new AlgorithmIdentifier(this.oid_publicKeyEncrypt, DERNull.INSTANCE);
		} else {
			mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
			keyEncAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(cert.getPublicKeyAlgorithmOID()),
					DERNull.INSTANCE);
		}

		// Same routing as content encryption: a native session if enabled, otherwise the software
		// library singleton, even when a non-native session was passed in.
		final boolean useJNI = session != null && session.useJniNativeOperation();
		if (useJNI) {
			encryptedKey = session.encrypt(mechanism, cert.getPublicKey(), symmetricKey);
		} else {
			encryptedKey = BCSoftLib.INSTANCE().encrypt(mechanism, cert.getPublicKey(),
                    symmetricKey);
		}

		final ASN1OctetString encKey = new DEROctetString(encryptedKey);

		// X509Cert decides how the recipient is identified for the given policy.
		final RecipientIdentifier recipientIdentifier = cert.generateRecipientIdentifier(recipientPolicy);

		final KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);

		return new RecipientInfo(ktr);
	}

	/**
	 *
	 * @param symmetricAlgorithm 对称加密算法
	 * @param receiverCerts 证书
	 * @return true
	 * @throws PKIException
	 */
	private boolean checkAlgorithm(final String symmetricAlgorithm, final X509Cert[] receiverCerts) throws PKIException {
		// For example, with isSM2Envelope true and an RSA first certificate, the call throws
		// "receiverCerts[0] required SM2!".
		if(receiverCerts == null || receiverCerts.length < 1){
			throw new PKIException("receiverCerts is null!");
		}

		final boolean isSM2Cert = receiverCerts[0].isSM2Cert();

		if((this.isSM2Envelope && (! isSM2Cert))){
			throw new PKIException("receiverCerts[0] required SM2!");
		}
		if((!this.isSM2Envelope && isSM2Cert)){
			throw new PKIException("receiverCerts[0] required RSA!");
		}

		final String certType = isSM2Cert ? "SM2" : "RSA";
		// Every later certificate must match the type of the first, and null entries are skipped.
		for(int i= 1; i < receiverCerts.length; i++){
			if(receiverCerts[i] == null){
				continue;
			}
			if(isSM2Cert != receiverCerts[i].isSM2Cert()){
				throw new PKIException("receiverCerts[" + i + "] required " + certType);
			}
		}

		return this.checkSymmetricAlgorithm(symmetricAlgorithm, isSM2Cert);
	}


	/**
	 * The match ignores case and looks for a substring: "sm4/cbc/pkcs7padding" counts as SM4, so
	 * an SM2 certificate accepts it and an RSA certificate rejects it, while
	 * "AES/CBC/PKCS7Padding" works the other way round.
	 */
	private boolean checkSymmetricAlgorithm(final String symmetricAlgorithm, final boolean isSM2Cert) throws PKIException {
		if(symmetricAlgorithm == null){
			throw new PKIException("symmetricAlgorithm is null!");
		}
		final String contentEncryptionAlg = symmetricAlgorithm.toUpperCase();
		final boolean isSM4 = contentEncryptionAlg.indexOf("SM4") >= 0;
		if(isSM2Cert && ! isSM4){
			throw new PKIException("symmetricAlgorithm required SM4!");
		} else if(!isSM2Cert && isSM4){
			throw new PKIException("symmetricAlgorithm required not SM4!");
		}

		return true;
	}


}
