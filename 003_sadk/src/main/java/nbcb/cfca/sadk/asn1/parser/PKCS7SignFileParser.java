package nbcb.cfca.sadk.asn1.parser;

import java.io.File;
import java.io.IOException;

/**
 * Locates the parts of a PKCS#7 SignedData file (ContentInfo with SignedData) without loading the
 * file: the signed content, the certificates and the signer infos.
 */
public final class PKCS7SignFileParser {

	private final File file;

	private ASN1Node sourceData_node;

	private ASN1Node certificate_node;

	private ASN1Node singerinfo_node;

	/**
	 * All getters return null until parser() has run. getCertificate_node stays null when the file
	 * has no certificates.
	 */
	public PKCS7SignFileParser(File file) {
		this.file = file;
	}

	/**
	 * SignedData ::= SEQUENCE { version, digestAlgorithms SET, contentInfo SEQUENCE,
	 * certificates [0] IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }
	 */
	public void parser() throws IOException {
		final ASN1Node signedData = ASN1Node.parseContentInfo(file);
		final int size = signedData.childNodes.size();
		// At least version, digestAlgorithms, contentInfo and signerInfos must be present, and
		// index 2 must be the contentInfo SEQUENCE.
		if (size < 4 || signedData.childNodes.get(2).tag != 0x30) {
			throw new IOException("not a PKCS#7 SignedData: " + file);
		}
		sourceData_node = signedData.childNodes.get(2);
		// The last [0] and the last SET found win. crls ([1], 0xA1) is not kept.
		for (int i = 3; i < size; i++) {
			final ASN1Node node = signedData.childNodes.get(i);
			if (node.tag == 0xA0) {
				certificate_node = node;
			} else if (node.tag == 0x31) {
				singerinfo_node = node;
			}
		}
		// certificates is optional, so only signerInfos is required.
		if (singerinfo_node == null) {
			throw new IOException("PKCS#7 SignedData without signerInfos: " + file);
		}
	}

	/** The ContentInfo that carries the signed content. */
	public ASN1Node getSourceData_node() {
		return sourceData_node;
	}

	/** The certificates field, [0] IMPLICIT SET OF Certificate; null when absent. */
	public ASN1Node getCertificate_node() {
		return certificate_node;
	}

	/** The signerInfos SET. */
	public ASN1Node getSingerinfo_node() {
		return singerinfo_node;
	}
}
