package nbcb.cfca.sadk.asn1.parser;

import java.io.File;
import java.io.IOException;

/**
 * Locates the parts of a PKCS#7 EnvelopedData file (ContentInfo with EnvelopedData) without
 * loading the file: the recipient infos and the encrypted content info.
 */
public final class EnvelopFileParser {

	private final File file;

	private ASN1Node receiver_node;

	private ASN1Node encrypted_node;

	/**
	 * Both getters return null until parser() has succeeded.
	 */
	public EnvelopFileParser(File file) {
		this.file = file;
	}

	/**
	 * EnvelopedData ::= SEQUENCE { version, originatorInfo [0] IMPLICIT OPTIONAL,
	 * recipientInfos SET, encryptedContentInfo SEQUENCE, unprotectedAttrs [1] IMPLICIT OPTIONAL }
	 */
	public void parser() throws IOException {
		final ASN1Node envelopedData = ASN1Node.parseContentInfo(file);
		final int size = envelopedData.childNodes.size();
		// Index 0 is the version. originatorInfo ([0], 0xA0) is passed over, the first SET is
		// taken as recipientInfos, and the first SEQUENCE after it as encryptedContentInfo. The
		// loop stops once both are found.
		for (int i = 1; i < size && encrypted_node == null; i++) {
			final ASN1Node node = envelopedData.childNodes.get(i);
			if (receiver_node == null && node.tag == 0x31) {
				receiver_node = node;
			} else if (receiver_node != null && node.tag == 0x30) {
				encrypted_node = node;
			}
		}
		// Both nodes are required; unprotectedAttrs is never read.
		if (receiver_node == null || encrypted_node == null) {
			throw new IOException("not a PKCS#7 EnvelopedData: " + file);
		}
	}

	/** The recipientInfos SET. */
	public ASN1Node getReceiver_node() {
		return receiver_node;
	}

	/** The EncryptedContentInfo: contentType, contentEncryptionAlgorithm, [0] encryptedContent. */
	public ASN1Node getEncrypted_node() {
		return encrypted_node;
	}
}
