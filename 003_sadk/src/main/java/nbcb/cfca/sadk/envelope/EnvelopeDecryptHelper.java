/*
 * Decrypts CMS enveloped data for a recipient who holds a private key and its certificate, either
 * from an enveloped file whose plaintext is written to an output path, or from a Base64 message
 * whose plaintext is returned as bytes. Both public entry points follow the same order: check
 * arguments, parse the container, find the recipient's key-transport entry and decrypt the content
 * key through the session, turn the content-encryption AlgorithmIdentifier into SymmetricParams
 * with an optional IV, then decrypt the content. The file path works on ASN1Node trees from
 * EnvelopFileParser, and its node overloads decode node bytes into ASN.1 objects before delegating
 * to the object overloads. Failures are rethrown as PKIException, some after being logged.
 */
package nbcb.cfca.sadk.envelope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.PrivateKey;
import java.util.ArrayList;

import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.common.ext.MechanismExt;
import nbcb.cfca.sadk.algorithm.util.SymmetricHelper;
import nbcb.cfca.sadk.algorithm.util.SymmetricParams;
import nbcb.cfca.sadk.asn1.parser.ASN1Node;
import nbcb.cfca.sadk.asn1.parser.EnvelopFileParser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.Assert;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * Opens digital envelopes, both enveloped files and Base64 enveloped messages.
 */

public final class EnvelopeDecryptHelper {

	/**
	 * 
	 * @param inEnvelopedFilePath
	 * @param outSourceFilePath
	 * @param recipientPrivateKey
	 * @param recipientCert
	 * @param session
	 * @throws PKIException PKIException
	 */
	public static boolean openEnvelopedFile(String inEnvelopedFilePath,
			String outSourceFilePath, PrivateKey recipientPrivateKey,
			X509Cert recipientCert, Session session) throws PKIException {
		// All five arguments are checked before the parser touches the input file, so a missing
		// argument never leaves a partly written output file.
		if (inEnvelopedFilePath == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing inEnvelopedFilePath");
		}
		if (outSourceFilePath == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing outSourceFilePath");
		}
		if (recipientPrivateKey == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing recipientPrivateKey");
		}
		if (recipientCert == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing recipientCert");
		}
		if (session == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing session");
		}

		// The receiver and encrypted nodes are read only after parser() has run; any parse
		// failure, including an unreadable file, becomes a PKIException.
		EnvelopFileParser parser = null;
		try {
			parser = new EnvelopFileParser(new File(inEnvelopedFilePath));
			parser.parser();
		} catch (Exception e) {
			throw new PKIException(
					"openEnvelopedFile failed: @parsed EnvelopFile failed", e);
		}

		// This node holds the encoded RecipientInfos set, which the ASN1Node overload of
		// decryptRecipientKey decodes.
		ASN1Node recipientNode = parser.getReceiver_node();
		if (recipientNode == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing recipientNode");
		}

		ASN1Node encryptedNode = parser.getEncrypted_node();
		if (encryptedNode == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing encryptedNode");
		}

		// The encrypted content node must have at least three children: index 1 is read as the
		// content-encryption algorithm and index 2 as the encrypted content, while index 0 is not
		// used here.
		ArrayList encryptedChildNodes = encryptedNode.childNodes;
		if (encryptedChildNodes == null) {
			throw new PKIException(
					"openEnvelopedFile failed: missing encryptedChildNodes");
		}
		if (encryptedChildNodes.size() < 3) {
			throw new PKIException(
					"openEnvelopedFile failed: encryptedChildNodes less 3-node");
		}

		try {
			ASN1Node symmetricEncryptedAlgorithmNode = encryptedNode.childNodes
					.get(1);
			ASN1Node symmetricEncryptedContextNode = encryptedNode.childNodes
					.get(2);

			// The content key is recovered first because buildSymmetricEncryptedType needs it to
			// form the SymmetricParams used for decryption.
			byte[] symmetricKey = decryptRecipientKey(recipientPrivateKey,
					recipientCert, recipientNode, session); 
			SymmetricParams mechanismKey = buildSymmetricEncryptedType(
					symmetricEncryptedAlgorithmNode, symmetricKey);

			// The result is true when decryption finishes; every failure surfaces as an exception
			// rather than a false return.
			return decryptedContext(mechanismKey,
					symmetricEncryptedContextNode, outSourceFilePath,
					session);
		} catch (PKIException e) {
			// PKIExceptions from the helpers pass through unchanged so their detailed messages
			// survive; other exceptions and errors are wrapped with their message.
			throw e;
		} catch (Exception e) {
			throw new PKIException("openEnvelopedFile failed: " + e.getMessage(),
					e);
		} catch (Throwable e) {
			throw new PKIException("openEnvelopedFile failed: " + e.getMessage(),
					e);
		}

	}

	/**
	 * 
	 * @param base64EnvelopeMessage
	 * @param recipientPrivateKey
	 * @param recipientCert
	 * @param session
	 * @throws PKIException PKIException
	 */
	public static byte[] openEnvelopedMessage(byte[] base64EnvelopeMessage,
			PrivateKey recipientPrivateKey, X509Cert recipientCert,
			Session session) throws PKIException {

		Assert.notEmpty(base64EnvelopeMessage,
				"openEnvelopedMessage failed: missing base64EnvelopeMessage");
		if (recipientPrivateKey == null) {
			throw new PKIException(
					"openEnvelopedMessage failed: missing recipientPrivateKey");
		}
		if (recipientCert == null) {
			throw new PKIException(
					"openEnvelopedMessage failed: missing recipientCert");
		}
		if (session == null) {
			throw new PKIException("openEnvelopedMessage failed: missing session");
		}

		// Base64 decoding and CMS parsing are wrapped separately, so the exception message tells
		// whether the text or the ASN.1 structure was bad.
		byte[] bEnvelop = null;
		try {
			bEnvelop = Base64.decode(base64EnvelopeMessage);
		} catch (Exception e) {
			throw new PKIException(
					"openEnvelopedMessage failed: @Base64EnvelopedMessage decode failed!",
					e);
		}

		EnvelopedData enData = null;
		try {
			// CMSEnvelopedData parses the bytes, and the ContentInfo content is read again as
			// EnvelopedData to reach the recipient infos and the encrypted content info.
			CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);
			ContentInfo info = cmsEnData.toASN1Structure();
			enData = EnvelopedData.getInstance(info.getContent());
		} catch (Exception e) {
			throw new PKIException(
					"openEnvelopedMessage failed: @EnvelopedData decode failed!",
					e);
		}

		try {
			ASN1Set receivers = enData.getRecipientInfos();
			byte[] symmetricKey = decryptRecipientKey(recipientPrivateKey,
					recipientCert, receivers, session);

			EncryptedContentInfo data = enData.getEncryptedContentInfo();

			// When the EncryptedContentInfo carries no content, os is null, and the later
			// getOctets call ends in the generic catch as a wrapped PKIException.
			ASN1OctetString os = data.getEncryptedContent();

			AlgorithmIdentifier symmetricAlgId = data
					.getContentEncryptionAlgorithm();
			SymmetricParams mechanismKey = buildSymmetricEncryptedType(
					symmetricAlgId, symmetricKey);

			// The whole ciphertext is decrypted in memory, so the returned array is the complete
			// plaintext.
			byte[] symmetricEncryptedContextBytes = os.getOctets();
			byte[] sourceData = decryptedContext(mechanismKey,
					symmetricEncryptedContextBytes, session);
			return sourceData;
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("openEnvelopedMessage failed: " + e.getMessage(),
					e);
		} catch (Throwable e) {
			throw new PKIException("openEnvelopedMessage failed: " + e.getMessage(),
					e);
		}

	}

	/**
	 * Scans the RecipientInfos in order and takes the first KeyTransRecipientInfo that
	 * recipientCert.isRecipent accepts; other recipient info kinds are skipped. The matched
	 * encrypted key is decrypted through the session with a mechanism chosen from the certificate
	 * type.
	 */
	private static byte[] decryptRecipientKey(PrivateKey recipientPrivateKey,
			X509Cert recipientCert, ASN1Set receivers, Session session)
			throws PKIException {

		if (recipientPrivateKey == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey->required recipientPrivateKey not null");
		}

		if (recipientCert == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey->required recipientCert not null");
		}

		if (receivers == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey->required receivers not null");
		}

		if (session == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey->required session not null");
		}

		// The serial number is read before the search because it appears in every log entry and
		// error message below.
		String certSN = recipientCert.getStringSerialNumber();

		ASN1OctetString encryptedKey = null;
		AlgorithmIdentifier keyEncryptionAlgorithm = null;
		try {
			int size = receivers.size();
			for (int i = 0; i < size; i++) {
				RecipientInfo recip = RecipientInfo.getInstance(receivers
						.getObjectAt(i));
				if (recip.getInfo() instanceof KeyTransRecipientInfo) {
					KeyTransRecipientInfo inf = KeyTransRecipientInfo
							.getInstance(recip.getInfo());
					if (recipientCert.isRecipent(inf)) {
						encryptedKey = inf.getEncryptedKey();
						keyEncryptionAlgorithm = inf
								.getKeyEncryptionAlgorithm();
						// Stopping at the first match means that, if several entries match the
						// same certificate, the earliest one in the set is used.
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey->find the receiver failed for certSN="
							+ certSN, e);
		}

		// Both values are set together on a match, so either being null means no entry matched
		// this certificate.
		if (encryptedKey != null && keyEncryptionAlgorithm != null) {
			Mechanism contentEncryptionAlg = null;
			// The decryption mechanism follows the certificate: SM2 certificates use SM2, all
			// others RSA with PKCS#1 padding; keyEncryptionAlgorithm is only tested for null and
			// logged.
			if (recipientCert.isSM2Cert()) {
				contentEncryptionAlg = new Mechanism("SM2");
			} else {
				contentEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
			}

			try {
				byte[] symmetricKey = session.decrypt(contentEncryptionAlg,
						recipientPrivateKey, encryptedKey.getOctets());

				return symmetricKey;
			} catch (Exception e) {
				// The certificate serial, mechanism and a dump of the encrypted key are logged
				// before the exception is thrown.
				LoggerManager.exceptionLogger
						.error("openEnvelopedFailed@decryptRecipientKey->open(decrypt) failed for certSN={}, contentEncryptionAlg={},encryptedKey={}",
								new Object[] {
										certSN,
										contentEncryptionAlg,
										SADKDebugger
												.dump(encryptedKey.getOctets()) });
				throw new PKIException(
						"openEnvelopedFailed@decryptRecipientKey->open(decrypt) failed for certSN="
								+ certSN, e);
			}
		} else {
			LoggerManager.exceptionLogger
					.error("openEnvelopedFailed@decryptRecipientKey->not find the receiver for certSN={}, encryptedKey={},keyEncryptionAlgorithm={}",
							new Object[] { certSN, encryptedKey,
									keyEncryptionAlgorithm });
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey-> not find the receiver for certSN="
							+ certSN);
		}

	}

	/**
	 * Decodes the node's raw bytes as an ASN1Set and delegates; the remaining null checks happen
	 * in the delegate.
	 */
	private static byte[] decryptRecipientKey(PrivateKey recipientPrivateKey,
			X509Cert recipientCert, ASN1Node recipientNode, Session session)
			throws PKIException {

		if (recipientNode == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey->required recipientNode not null");
		}

		ASN1Set receivers = null;
		try {
			receivers = ASN1Set.getInstance(recipientNode.getData());
		} catch (Exception e) {
			throw new PKIException(
					"openEnvelopedFailed@decryptRecipientKey->decoded recipientNode failed!",
					e);
		}

		return decryptRecipientKey(recipientPrivateKey, recipientCert,
				receivers, session);

	}

	/**
	 * Maps the algorithm OID to a mechanism name and rejects OIDs without one. The IV is taken
	 * only when the parameters are an OCTET STRING; absent or other parameters leave iv null.
	 */
	private static SymmetricParams buildSymmetricEncryptedType(
			AlgorithmIdentifier symmetricEncryptedAlgorithm, byte[] symmetricKey)
			throws PKIException {

		if (symmetricEncryptedAlgorithm == null) {
			throw new PKIException(
					"openEnvelopedFailed@buildSymmetricEncryptedType->required symmetricEncryptedAlgorithm not null");
		}

		if (symmetricKey == null) {
			throw new PKIException(
					"openEnvelopedFailed@buildSymmetricEncryptedType->required symmetricKey not null");
		}
		String encryptionType = null;
		encryptionType = SymmetricParams
				.getSymmetricAlgorithmName(symmetricEncryptedAlgorithm
						.getAlgorithm());
		if (encryptionType == null) {
			throw new PKIException(
					"openEnvelopedFailed@buildSymmetricEncryptedType->do not support symmetricEncryptedAlgorithmOID="
							+ symmetricEncryptedAlgorithm.getAlgorithm());
		}
		byte[] iv = null;
		ASN1Encodable param = symmetricEncryptedAlgorithm.getParameters();
		// For example, CBC parameters encoded as a 16-byte OCTET STRING give a 16-byte iv, while
		// an identifier with no parameters gives null.
		if (param != null && (param instanceof DEROctetString)) {
			DEROctetString doct = (DEROctetString) param;
			iv = doct.getOctets();
		}

		return new SymmetricParams(encryptionType, symmetricKey, iv);

	}

	/**
	 * The node's bytes are decoded as a SEQUENCE and then as an AlgorithmIdentifier before the
	 * object overload builds the parameters.
	 */
	private static SymmetricParams buildSymmetricEncryptedType(
			ASN1Node symmetricEncryptedAlgorithmNode, byte[] symmetricKey)
			throws PKIException {

		if (symmetricEncryptedAlgorithmNode == null) {
			throw new PKIException(
					"openEnvelopedFailed@buildSymmetricEncryptedType->required symmetricEncryptedAlgorithmNode not null");
		}

		AlgorithmIdentifier symmetricEncryptedAlgorithm = null;
		try {
			byte[] symmetricAlgBytes = symmetricEncryptedAlgorithmNode
					.getData();

			symmetricEncryptedAlgorithm = AlgorithmIdentifier
					.getInstance(ASN1Sequence.getInstance(symmetricAlgBytes));
		} catch (Exception e) {
			throw new PKIException(
					"openEnvelopedFailed@buildSymmetricEncryptedType->decoded symmetricEncryptedAlgorithm failed!",
					e);
		}

		return buildSymmetricEncryptedType(symmetricEncryptedAlgorithm,
				symmetricKey);

	}

	/**
	 * Decrypts a ciphertext held in memory. The mechanism type and key must be present, but the IV
	 * may be null and is wrapped in a CBCParam whatever the mode.
	 */
	private static byte[] decryptedContext(SymmetricParams mechanismKey,
			byte[] symmetricEncryptedContextBytes, Session session)
			throws PKIException {
		if (mechanismKey == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->required mechanismKey not null!");
		} else if (mechanismKey.mechanismType == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->required mechanismType not null!");
		} else if (mechanismKey.symmetricKey == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->required symmetricKey not null!");
		}

		String mechanismType = mechanismKey.mechanismType;
		byte[] symmetricKey = mechanismKey.symmetricKey;
		byte[] iv = mechanismKey.iv;

		// A null session is accepted here and means the Java implementation is used.
		boolean forJNILib = session == null ? false : session.useJniNativeOperation();
		Mechanism mechanism = new Mechanism(mechanismType, new CBCParam(iv));

		byte[] sourceData = null;

		try {
			sourceData = SymmetricHelper.dataDecrypt(forJNILib, mechanism,
					symmetricKey, symmetricEncryptedContextBytes);
		} catch (Exception e) {
			// Both exceptions and errors are logged with a dump of the ciphertext before being
			// rethrown as PKIException.
			LoggerManager.exceptionLogger
					.error("openEnvelopedFailed@decryptedContext symmetricDecryptFailed: forJNILib={},mechanism={},symmetricEncryptedContextBytes={}",
							new Object[] {
									forJNILib,
									mechanism,
									SADKDebugger
											.dump(symmetricEncryptedContextBytes),
									e });
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext symmetricDecryptFailed",
					e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger
					.error("openEnvelopedFailed@decryptedContext symmetricDecryptFailed: forJNILib={},mechanism={},symmetricEncryptedContextBytes={}",
							new Object[] {
									forJNILib,
									mechanism,
									SADKDebugger
											.dump(symmetricEncryptedContextBytes),
									e });
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext symmetricDecryptFailed",
					e);
		}
		return sourceData;

	}

	/**
	 * Decrypts a node's content into a file and returns true once the output stream is closed.
	 * Content with fewer than two child nodes is handed to fileDecrypt directly; otherwise the
	 * node's backing file is opened read-only and passed along.
	 */
	private static boolean decryptedContext(SymmetricParams mechanismKey,
			ASN1Node symmetricEncryptedContextNode, String outPlainFilePath,
			Session session) throws PKIException {
		if (mechanismKey == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->required mechanismKey not null!");
		} else if (mechanismKey.mechanismType == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->required mechanismType not null!");
		} else if (mechanismKey.symmetricKey == null) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->required symmetricKey not null!");
		}

		String mechanismType = mechanismKey.mechanismType;
		int nidType = mechanismKey.nidType;
		boolean forJNILib = session == null ? false : session.useJniNativeOperation();

		File file = null;
		try {
			// A missing output file is created first; opening the FileOutputStream then truncates
			// any existing contents.
			file = new File(outPlainFilePath);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->createNewFile for outPlainFilePath failed!",
					e);
		}

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			// With exactly one child, that child is decrypted in place of the wrapper node; with
			// no children, the node itself is passed on.
			if (symmetricEncryptedContextNode.childNodes.size() < 2) {
				if (symmetricEncryptedContextNode.childNodes.size() == 1) {
					symmetricEncryptedContextNode = symmetricEncryptedContextNode.childNodes
							.get(0);
				}

				// Native decryption is kept only when the session asks for it and nidType is
				// nonzero. For example, with native requested, nidType 0 and "SM4", the first test
				// fails and the SM4 branch switches to Java. Names outside the listed RC4, SM4,
				// DESede and AES forms are rejected after the output file was already truncated.
				if (forJNILib && nidType!=0) {
					forJNILib = true;
				} else if ("RC4".equals(mechanismType)) {
					forJNILib = false;
				} else if (MechanismExt.SM4.equals(mechanismType)) {
					forJNILib = false;
				} else if ("DESede/CBC/PKCS7Padding".equals(mechanismType)
						|| "DESede/ECB/PKCS7Padding".equals(mechanismType)) {
					forJNILib = false;
				} else if ("AES/CBC/PKCS7Padding".equals(mechanismType)
						|| "AES/ECB/PKCS7Padding".equals(mechanismType)) {
					forJNILib = false;
				} else {
					throw new PKIException(
							"@decryptedContext->not supported mechanismType: "
									+ mechanismType);
				}

				SymmetricHelper.fileDecrypt(forJNILib, mechanismKey,
						symmetricEncryptedContextNode, outputStream);
			} else {
				// The random-access source is closed in its own finally, and a failure to close is
				// only logged.
				RandomAccessFile sourceEncryptFile = null;
				try {
					sourceEncryptFile = new RandomAccessFile(
							symmetricEncryptedContextNode.f, "r");
					// Like the branch above, this check keeps native decryption only with a nonzero
					// nid and forces the Java path for every listed algorithm.
					if (forJNILib && nidType!=0) {
						forJNILib = true;
					} else if ("RC4".equals(mechanismType)) {
						forJNILib = false;
					} else if (MechanismExt.SM4.equals(mechanismType)) {
						forJNILib = false;
					} else if ("DESede/CBC/PKCS7Padding".equals(mechanismType)
							|| "DESede/ECB/PKCS7Padding".equals(mechanismType)) {
						forJNILib = false;
					} else if ("AES/CBC/PKCS7Padding".equals(mechanismType)
							|| "AES/ECB/PKCS7Padding".equals(mechanismType)) {
						forJNILib = false;
					} else {
						throw new PKIException(
								"openEnvelopedFailed@decryptedContext->not supported mechanismType: "
										+ mechanismType);
					}
					SymmetricHelper.fileDecrypt(forJNILib, mechanismKey,
							symmetricEncryptedContextNode, outputStream,
							sourceEncryptFile);
				} finally {
					if (sourceEncryptFile != null) {
						try {
							sourceEncryptFile.close();
						} catch (IOException e) {
							LoggerManager
									.exceptionLogger
									.error("openEnvelopedMessage stream close failed",
											e);
						}
					}
				}
			}

		} catch (FileNotFoundException e) {
			// Every failure, including PKIExceptions from deeper calls, is wrapped again with this
			// method's prefix so the message shows where it failed.
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->" + e.getMessage(), e);
		} catch (PKIException e) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->" + e.getMessage(), e);
		} catch (Exception e) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->" + e.getMessage(), e);
		} catch (Throwable e) {
			throw new PKIException(
					"openEnvelopedFailed@decryptedContext->" + e.getMessage(), e);
		} finally {
			// The output stream is closed even on failure; a close error is logged and does not
			// replace an exception already thrown.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LoggerManager
							.exceptionLogger
							.error("openEnvelopedMessage stream close failed", e);
				}
			}
		}

		return true;

	}

}
