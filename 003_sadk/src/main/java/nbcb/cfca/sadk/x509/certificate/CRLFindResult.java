package nbcb.cfca.sadk.x509.certificate;

import java.io.IOException;
import java.util.HashSet;

/**
 * Result of scanning a run of DER entries: the offset where the scan stopped and whether the
 * wanted serial was found there.
 */
final class CRLFindResult {
	final int offset;
	final boolean isRevoke;

	/**
	 * 
	 * @param offset int
	 * @param isRevoke boolean
	 */
	CRLFindResult(int offset, boolean isRevoke) {
		super();
		this.offset = offset;
		this.isRevoke = isRevoke;
	}//end-constructor

	/**
	 * 
	 * @param encoding byte[]
	 * @param startOffset int
	 * @param endOffset int
	 * @param certsn byte[]
	 * @return CRLFindResult
	 * @throws IOException IOException
	 */
	static CRLFindResult findBlock(byte[] encoding, int startOffset, int endOffset, byte[] certsn) throws IOException {
		boolean isRevoke = false;
		CRLLengths r = null;

		// Stops once 10 or fewer bytes remain, so an entry starting in that tail is never
		// examined. A header needs at most 6 bytes (tag, first length byte, up to 4 more).
		while (startOffset < encoding.length - 10) {
			r = CRLLengths.buildLengthsFrom(encoding, startOffset, 0);
			//::::::不考虑越界跳出
			if (r.asn1Length > endOffset - startOffset) {
				break;
			}

			// An entry can only hold the serial if it is longer than the serial plus two 2-byte
			// heads (outer SEQUENCE and INTEGER). For example, an 8-byte serial needs more than 12
			// bytes.
			if (r.asn1Length > 4 + certsn.length) {
				if (CRLFindResult.contains(encoding, startOffset, r, certsn)) {
					isRevoke = true;
					break;
				}//end-if
			}//end-if

			// asn1Length is at least 2 (tag plus one length byte), so the loop always moves
			// forward.
			startOffset += r.asn1Length;
		}//end-while

		// On a hit, offset is the start of the matching entry.
		return new CRLFindResult(startOffset, isRevoke);
	}//end-method

	/**
	 * 
	 * @param encoding byte[]
	 * @param startOffset int
	 * @param endOffset int
	 * @param values HashSet
	 * @return int
	 * @throws IOException IOException
	 */
	static int loadBlock(byte[] encoding, int startOffset, int endOffset, HashSet values) throws IOException {
		CRLLengths r = null;
		byte[] value = null;

		while (startOffset < encoding.length - 10) {
			r = CRLLengths.buildLengthsFrom(encoding, startOffset, 0);
			//::::::不考虑越界跳出
			if (r.asn1Length > endOffset - startOffset) {
				break;
			}

			// Entries of 4 bytes or less are skipped because they cannot hold both heads and a
			// serial.
			if (r.asn1Length > 4) {
				value = CRLFindResult.certsnFrom(encoding, startOffset, r);
				if (value != null) {
					values.add(new CRLRecord(value));
				}//end-if
			}//end-if

			startOffset += r.asn1Length;
		}//end-while

		return startOffset;
	}//end-method

	/**
	 * 
	 * @param encoding byte[]
	 * @param startOffset int
	 * @param l CRLLengths
	 * @return byte[]
	 */
	static byte[] certsnFrom(byte[] encoding, int startOffset, CRLLengths l) {
		// Reads the first element inside the entry's SEQUENCE as the serial. Its tag is not
		// checked, since asn1Tag is 0.
		byte[] value = null;

		try {
			//1,head sequence tag and length
			startOffset = startOffset + l.headLength;

			//2,head tag and length
			l = CRLLengths.buildLengthsFrom(encoding, startOffset, 0);

			//3,head value, INTEGER
			startOffset = startOffset + l.headLength;

			value = new byte[l.valueLength];
			System.arraycopy(encoding, startOffset, value, 0, value.length);
		} catch (Exception e) {
			// Any failure, such as a truncated entry, yields null, so loadBlock skips that entry.
			value = null;
		}

		return value;
	}//end-

	/**
	 * 
	 * @param encoding byte[]
	 * @param startOffset int
	 * @param l CRLLengths
	 * @param certsn byte[]
	 * @return boolean
	 */
	static boolean contains(byte[] encoding, int startOffset, CRLLengths l, byte[] certsn) {
		boolean r = false;

		try {
			//1,head sequence tag and length
			startOffset = startOffset + l.headLength;

			//2,head tag and length
			l = CRLLengths.buildLengthsFrom(encoding, startOffset, 0);

			//3,head value, INTEGER
			startOffset = startOffset + l.headLength;

			//4,sn length match
			if (certsn.length == l.valueLength) {
				r = true;
				for (int i = 0; i < certsn.length; i++) {
					if (certsn[i] != encoding[startOffset++]) {
						r = false;
						break;
					}//end-if
				}//end-for
			}//end-if
		} catch (Exception e) {
			// A malformed or truncated entry counts as no match instead of failing the whole scan.
			r = false;
		}

		return r;
	}//end-method
}
