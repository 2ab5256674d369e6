/*
 * Finds and decodes the three top-level parts of a DER-encoded CRL: the tbsCertList SEQUENCE, the
 * signatureAlgorithm SEQUENCE and the signatureValue BIT STRING. The bytes come from an in-memory
 * array, or from a RandomAccessFile by seeking when the array is null. The constructor locates the
 * parts first, each starting where the previous one ends, and then decodes each part. The
 * tbsCertList is decoded field by field up to nextUpdate. For revokedCertificates only a
 * position-and-length tag is kept, so the entries can be read later without parsing them here. The
 * accessors expose the decoded values.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1GeneralizedTime;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1UTCTime;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.Time;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500NameStyle;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 * Immutable once built. Every field is set in the constructor, and the constructor fails with
 * PKIException rather than leaving a part undecoded.
 */
final class CRLStructure {
	/**
	 * Absolute start and full TLV size of tbsCertList, measured in the file or in the encoding
	 * array.
	 */
	final CRLTag contextTag;
	final CRLTag algorithmTag;
	final CRLTag signatureTag;
	/**
	 * Decoded tbsCertList header fields, plus the location of the revokedCertificates sequence if
	 * there is one.
	 */
	final CRLCertTag context;
	final AlgorithmIdentifier signatureAlgorithm;
	/**
	 * BIT STRING content, with a leading zero byte removed or kept according to deleteFirstZero.
	 */
	final byte[] signatureValue;

	/**
	 * When encoding is null, every read seeks in randomFile and fileLength bounds the tags.
	 * Otherwise position is an index into encoding.
	 */
	CRLStructure(RandomAccessFile randomFile, int position, long fileLength,
			byte[] encoding) throws PKIException {
		int index = position;
		// 48 = constructed SEQUENCE, 3 = BIT STRING
		contextTag = lengthsFrom(randomFile, 48, fileLength, index,
				"tbsCertList", encoding);
		// Each part starts right after the previous one. For example, tbsCertList at 4 with a
		// 500-byte TLV puts signatureAlgorithm at 504.
		index += contextTag.length;
		algorithmTag = lengthsFrom(randomFile, 48, fileLength, index,
				"signatureAlgorithm", encoding);
		index += algorithmTag.length;
		signatureTag = lengthsFrom(randomFile, 3, fileLength,
				index, "signatureValue", encoding);

		// Decoding runs only after all three tags are located and bounds-checked. The signature
		// value needs the decoded algorithm, so it comes last.
		context = decodeCRLTBSCertList(randomFile, contextTag, fileLength,
				encoding);
		signatureAlgorithm = decodeSignatureAlgorithm(randomFile,
				algorithmTag, encoding);
		signatureValue = decodeSignatureValue(randomFile, signatureTag,
				encoding, signatureAlgorithm);
	}

	/**
	 * Rebuilds the issuer with the caller's X500NameStyle, so toString renders RDNs in that style.
	 * Returns null when no issuer was decoded.
	 */
	String getIssuer(X500NameStyle style) {
		String value = null;

		if ((context != null) && (context.issuer != null)) {
			X500Name x500IssuerName = context.issuer;
			X500Name cfca_issuer = new X500Name(style, x500IssuerName);
			value = cfca_issuer.toString();
		} else {
			value = null;
		}

		return value;
	}

	Date getThisUpdate() {
		Date value = null;

		if ((context != null) && (context.thisUpdate != null)) {
			value = context.thisUpdate.getDate();
		} else {
			value = null;
		}

		return value;
	}

	Date getNextUpdate() {
		Date value = null;

		if ((context != null) && (context.nextUpdate != null)) {
			value = context.nextUpdate.getDate();
		} else {
			value = null;
		}

		return value;
	}

	/**
	 * Returns a copy, so callers cannot change the stored signature.
	 */
	byte[] getSignature() {
		return ((signatureValue == null) ? null : signatureValue.clone());
	}

	String getSignatureAlgName() {
		String value = null;

		if (signatureAlgorithm != null) {
			value = Mechanism.getSignatureAlgName(signatureAlgorithm);
		}

		return value;
	}

	String getSignatureAlgOID() {
		String value = null;

		if (signatureAlgorithm != null) {
			value = signatureAlgorithm.getAlgorithm().getId();
		}

		return value;
	}

	/**
	 * Copies the complete tbsCertList TLV (header included), which is the byte range the CRL
	 * signature covers. It needs the same array the object was built from. A null array, or a
	 * range outside it, is reported as PKIException TBSCRL_BYTES.
	 */
	byte[] getTBSEncoded(byte[] encoding)
			throws PKIException {
		byte[] tbsEncodedData = null;

		try {
			tbsEncodedData = new byte[contextTag.length];
			System.arraycopy(encoding, contextTag.begin, tbsEncodedData, 0,
					tbsEncodedData.length);
		} catch (Exception e) {
			throw new PKIException(PKIException.TBSCRL_BYTES,
					PKIException.TBSCRL_BYTES_DES, e);
		} catch (Throwable e) {
			throw new PKIException(PKIException.TBSCRL_BYTES,
					PKIException.TBSCRL_BYTES_DES + "-->" + e.getMessage());
		}

		return tbsEncodedData;
	}

	/**
	 * True when tbsCertList had no revokedCertificates SEQUENCE before its end.
	 */
	boolean isNoneCertTag() {
		return ((this.context == null) || (this.context.certsTag == null));
	}

	/**
	 * Appends a multi-line debug description to builder and returns the same builder for chaining.
	 */
	StringBuffer dump(StringBuffer builder) {
		builder.append("\n\t contextTag=");
		builder.append(contextTag);
		builder.append(this.context);

		builder.append("\n\t algorithmTag=");
		builder.append(algorithmTag);
		if (signatureAlgorithm != null) {
			builder.append("\n\t\t oid=");
			builder.append(signatureAlgorithm.getAlgorithm());
			builder.append("(");
			builder.append(Mechanism.getSignatureAlgName(signatureAlgorithm));
			builder.append(")");
		}

		builder.append("\n\t signatureTag=");
		builder.append(signatureTag);
		if (signatureValue != null) {
			builder.append("\n\t\t value=0x");
			builder.append(Hex.toHexString(signatureValue));
		}

		return builder;
	}

	/**
	 * In file mode the read is capped at 1024 bytes, so a longer AlgorithmIdentifier TLV fails.
	 * Any failure is wrapped as PKIException.
	 */
	AlgorithmIdentifier decodeSignatureAlgorithm(
			RandomAccessFile randomFile, CRLTag algorithmTag,
			byte[] encoding) throws PKIException {
		try {
			byte[] signatureAlgorithmBytes = null;
			if (encoding != null) {
				signatureAlgorithmBytes = algorithmTag.valueFrom(encoding);
			} else {
				signatureAlgorithmBytes = algorithmTag.valueFrom(randomFile,
						algorithmTag.begin, 1024);
			}

			AlgorithmIdentifier signatureAlgorithm = AlgorithmIdentifier
					.getInstance(signatureAlgorithmBytes);

			return signatureAlgorithm;
		} catch (Exception e) {
			throw new PKIException("Failure when decodeAlgorithm", e);
		}
	}

	/**
	 * The OID must be known before reading, because it decides whether a leading zero byte of the
	 * bit string is kept.
	 */
	byte[] decodeSignatureValue(RandomAccessFile randomFile,
			CRLTag signatureTag, byte[] encoding,
			AlgorithmIdentifier signatureAlgorithm) throws PKIException {
		if ((signatureAlgorithm == null)
				|| (signatureAlgorithm.getAlgorithm() == null)) {
			throw new PKIException(
					"crlSignatureAlgorithm==null");
		}

		String signatureAlgorithmOID = signatureAlgorithm.getAlgorithm()
				.getId();
		if (signatureAlgorithmOID == null)
			throw new PKIException("crlSignatureAlgorithmOID==null");
		try {
			byte[] signatureValueBytes = null;
			if (encoding != null) {
				signatureValueBytes = signatureTag.valueFrom(encoding);
			} else {
				signatureValueBytes = signatureTag.valueFrom(randomFile,
						signatureTag.begin, 1024);
			}
			// Re-parses the BIT STRING header from the copied TLV, expecting tag 3, to get its
			// header and content lengths.
			CRLLengths lengths = CRLLengths.buildLengthsFrom(
					signatureValueBytes, 0, 3);
			byte[] signatureValue = deleteFirstZero(signatureValueBytes,
					lengths, signatureAlgorithmOID);

			return signatureValue;
		} catch (Exception e) {
			throw new PKIException("Failure when decodeSignatureValue", e);
		}
	}

	/**
	 * In file mode the tbsCertList bytes are loaded into a new buffer that starts at 0. In array
	 * mode parsing happens in place from contextTag.begin. Fields are read in DER order, each by
	 * advancing offset past the whole TLV of the previous one.
	 */
	CRLCertTag decodeCRLTBSCertList(
			RandomAccessFile randomFile, CRLTag contextTag,
			long fileLength, byte[] encoding) throws PKIException {
		int textLength = contextTag.length;

		int offset = 0;

		boolean fileCRL;
		if (encoding == null) {
			encoding = contentPartFrom(randomFile, contextTag, fileLength);

			offset = 0;
			fileCRL = true;
		} else {
			offset = contextTag.begin;
			fileCRL = false;
		}
		// tbsCertList ends here; the optional fields after thisUpdate are read only before it.
		final int endOffset = offset + textLength;

		CRLLengths asn1Lentgs;
		try {
			asn1Lentgs = CRLLengths.buildLengthsFrom(encoding, offset, 48);
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readTBSCertList-Head", e);
		}

		// The length in the SEQUENCE header must match the size found by the constructor, or the
		// structure is rejected.
		if (asn1Lentgs.asn1Length != textLength) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  with invalid asn1Length --> "
							+ asn1Lentgs.asn1Length);
		}

		// Skips the SEQUENCE header, so offset points at the first field.
		offset += asn1Lentgs.headLength;

		byte[] value = null;

		ASN1Integer version = null;
		try {
			// optional version (INTEGER)
			if (encoding[offset] == 2) {
				value = valueFrom(encoding, offset);
				version = ASN1Integer.getInstance(value);

				// Advances past the whole version TLV. The value array holds tag, length and
				// content.
				offset += value.length;
			}
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readVersion", e);
		}

		AlgorithmIdentifier signature;

		try {
			value = valueFrom(encoding, offset);
			signature = AlgorithmIdentifier.getInstance(value);

			offset += value.length;
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readSignatureAlgorithm", e);
		}

		X500Name issuer;

		try {
			value = valueFrom(encoding, offset);
			issuer = X500Name.getInstance(value);

			offset += value.length;
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readIssuerDN", e);
		}

		Time thisUpdate = null;
		Time nextUpdate;

		// 24 = GeneralizedTime, 23 = UTCTime
		if ((encoding[offset] != 24)
				&& (encoding[offset] != 23))
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readThisUpdate with invalid thisUpdate --> "
							+ encoding[offset]);
		try {
			value = valueFrom(encoding, offset);

			if (encoding[offset] == 24) {
				thisUpdate = Time.getInstance(ASN1GeneralizedTime
						.getInstance(value));
			} else {
				thisUpdate = Time.getInstance(ASN1UTCTime.getInstance(value));
			}

			offset += value.length;
			// Stays null unless the optional block below finds a time value.
			nextUpdate = null;
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readThisUpdate", e);
		}

		// nextUpdate is optional. It is taken only if a time tag appears before the end of
		// tbsCertList.
		try {
			if ((offset < endOffset)
					&& ((encoding[offset] == 24) || (encoding[offset] == 23))) {
				value = valueFrom(encoding, offset);

				if (encoding[offset] == 24) {
					nextUpdate = Time.getInstance(ASN1GeneralizedTime
							.getInstance(value));
				} else {
					nextUpdate = Time.getInstance(ASN1UTCTime.getInstance(value));
				}

				offset += value.length;
			}
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readNextUpdate", e);
		}

		// A SEQUENCE at this point is revokedCertificates. Its entries are not decoded here; only
		// their location is recorded.
		CRLTag certsTag = null;
		try {
			if ((offset < endOffset)
					&& (encoding[offset] == 48)) {
				CRLLengths lengths = CRLLengths.buildLengthsFrom(encoding,
						offset, 0);

				// In file mode offset is relative to the loaded buffer, so adding contextTag.begin
				// turns it into a file position. For example, buffer offset 120 with tbsCertList
				// at file position 10 gives 130. In array mode the header is skipped, so begin
				// points at the first entry.
				if (fileCRL) {
					offset += contextTag.begin;
				} else {
					offset += lengths.headLength;
				}

				// In file mode certsTag spans the whole SEQUENCE; in array mode only its entries.
				certsTag = new CRLTag(offset, fileCRL ? lengths.asn1Length : lengths.valueLength, "CRLCertsTag");

				offset += lengths.asn1Length;
			}
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  when readRevokedCertificates",
					e);
		}

		return new CRLCertTag(version, signature, issuer, thisUpdate, nextUpdate,
				certsTag);
	}

	/**
	 * Reads from contextTag.begin into a buffer of at most 65536 bytes. For example, a 70000-byte
	 * tbsCertList gets a 65536-byte buffer. The loop ends when the buffer is full, at end of file,
	 * or when a read returns nothing.
	 */
	byte[] contentPartFrom(RandomAccessFile randomFile,
			CRLTag contextTag, long fileLength) throws PKIException {
		int textLength = contextTag.length;

		try {
			randomFile.seek(contextTag.begin);

			byte[] encoding = new byte[textLength < 65536 ? textLength : 65536];

			int remain = encoding.length;
			int offset = 0;
			int length = 0;
			while ((length = randomFile.read(encoding, offset, encoding.length
					- offset)) > 0) {
				offset += length;
				remain -= length;

				if ((offset != encoding.length) && (remain > 0))
					continue;
				break;
			}

			return encoding;
		} catch (Exception e) {
			throw new PKIException(
					"Failure on decodeCRLTBSCertList  readFile", e);
		}
	}

	/**
	 * With an array, expectLength is ignored and the full TLV at position is copied. With a file,
	 * up to expectLength bytes (capped at 65536) are read from position, without parsing a header.
	 */
	byte[] valueFrom(RandomAccessFile randomFile, int position,
			int expectLength, byte[] encodings) throws PKIException {
		byte[] value = null;

		try {
			if (encodings == null) {
				value = new byte[expectLength > 65536 ? 65536 : expectLength];
				randomFile.seek(position);

				int remain = value.length;
				int length = 0;
				while ((length = randomFile.read(value, length, value.length
						- length)) > 0) {
					remain -= length;

					if (remain <= 0)
						break;
				}
			} else {
				CRLLengths lengths = CRLLengths.buildLengthsFrom(
						encodings, position, 0);

				value = new byte[lengths.asn1Length];
				System.arraycopy(encodings, position, value, 0, value.length);
			}
		} catch (Exception e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + ",expectLength" + expectLength + "]", e);
		} catch (Throwable e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + "]: " + e.getMessage());
		}

		return value;
	}

	/**
	 * Returns a copy of the complete TLV at position, so callers advance offset by the returned
	 * length. Both Exception and other Throwable are wrapped as PKIException.
	 */
	byte[] valueFrom(byte[] encodings, int position)
			throws PKIException {
		byte[] value = null;
		try {
			CRLLengths lengths = CRLLengths.buildLengthsFrom(encodings,
					position, 0);

			value = new byte[lengths.asn1Length];
			System.arraycopy(encodings, position, value, 0, value.length);
		} catch (Exception e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + "]", e);
		} catch (Throwable e) {
			throw new PKIException("asn1CRLTag - read block failure[position="
					+ position + "]: " + e.getMessage());
		}

		return value;
	}

	/**
	 * Builds a tag from the header at position, checking that the tag matches asn1Tag, and bounds
	 * it by the file or array length.
	 */
	CRLTag lengthsFrom(RandomAccessFile randomFile, int asn1Tag,
			long fileLength, int position, String name, byte[] derCRL)
			throws PKIException {
		long maxLength = 0L;
		CRLLengths lens;
		try {
			if (derCRL == null) {
				maxLength = fileLength;

				// The header is parsed from a fixed 20-byte read, so in file mode only the tag and
				// length bytes are needed, not the content.
				byte[] header = new byte[20];
				randomFile.seek(position);

				int remain = header.length;
				int length = 0;
				while ((length = randomFile.read(header, length, header.length
						- length)) > 0) {
					remain -= length;

					if (remain <= 0) {
						break;
					}
				}
				lens = CRLLengths.buildLengthsFrom(header, 0, asn1Tag);
			} else {
				maxLength = derCRL.length;
				lens = CRLLengths.buildLengthsFrom(derCRL, position,
						asn1Tag);
			}
		} catch (IOException e) {
			throw new PKIException("asn1Tag - read" + name + "Lengths failure",
					e);
		} catch (Exception e) {
			throw new PKIException("asn1Tag - read" + name + "Lengths failure",
					e);
		}
		// The tag spans the full TLV, which is header plus content.
		CRLTag lengths = new CRLTag(position, lens.asn1Length, name);

		lengths.checkLengths(maxLength);

		return lengths;
	}

	/**
	 * The first content byte of a BIT STRING counts the unused bits. It is dropped when it is zero
	 * unless zeroAllow holds. SM2-type OIDs keep it only when the content is 64 bytes, and
	 * RSA-type OIDs keep it only when the content length is a multiple of 8. For example, RSA with
	 * 257 content bytes and a leading zero yields 256 bytes. Other OIDs always drop a leading
	 * zero.
	 */
	private byte[] deleteFirstZero(byte[] signatureValueBytes,
			CRLLengths lengths, String signatureAlgorithmOID) {
		boolean zeroAllow = false;
		if (isSM2Type(signatureAlgorithmOID))
			zeroAllow = lengths.valueLength == 64;
		else if (isRSAType(signatureAlgorithmOID)) {
			zeroAllow = lengths.valueLength % 8 == 0;
		}

		byte[] signatureValue = null;
		int startIndex = lengths.headLength;
		int signLength = lengths.valueLength;

		if (signatureValueBytes[lengths.headLength] == 0) {
			if (!zeroAllow) {
				startIndex++;
				signLength--;
			}
		}

		signatureValue = new byte[signLength];
		System.arraycopy(signatureValueBytes, startIndex, signatureValue, 0,
				signatureValue.length);

		return signatureValue;
	}

	private boolean isSM2Type(String signatureAlgorithmOID) {
		String oid = signatureAlgorithmOID.replace("1.2.156.197",
				"1.2.156.10197");
		if (oid.startsWith("1.2.156.10197.1.501")) {
			return true;
		}

		if (oid.startsWith("1.2.156.10197.1.301")) {
			return true;
		}

		return false;
	}

	/**
	 * Plain prefix test on the OID string.
	 */
	boolean isECCType(String signatureAlgorithmOID) {
		if (signatureAlgorithmOID.startsWith("1.2.840.10045.4.")) {
			return true;
		}

		return false;
	}

	/**
	 * Matches either of two OID prefixes by string comparison.
	 */
	private boolean isRSAType(String signatureAlgorithmOID) {
		if (signatureAlgorithmOID.startsWith("1.2.840.113549.1.1.")) {
			return true;
		}

		return signatureAlgorithmOID.startsWith("1.3.14.3.2");
	}
}
