package nbcb.cfca.sadk.x509.certificate;

import java.io.EOFException;
import java.io.IOException;

/**
 * Lengths of one DER TLV, taken from its header. asn1Length always equals headLength +
 * valueLength.
 */
final class CRLLengths {
	final int asn1Length;//total, example: 1024
	final int headLength;//including tag+lengthsInfo, example: 4 --> 30 82 04 00
	final int valueLength;//without head, example: 1024-4 --> 1020

	/**
	 * 
	 * @param asn1Length total encoded length including the head
	 * @param headLength length of the tag and length fields
	 * @param valueLength Length value not including the length field
	 */
	CRLLengths(int asn1Length, int headLength, int valueLength) {
		super();
		this.asn1Length = asn1Length;
		this.headLength = headLength;
		this.valueLength = valueLength;
	}//end-constructor

	/**
	 * 
	 * @param encoding byte[]
	 * @param startOffset int
	 * @param asn1Tag int
	 * @return CRLLengths
	 * @throws IOException IOException
	 */
	static CRLLengths buildLengthsFrom(byte[] encoding, int startOffset, int asn1Tag) throws IOException {
		// asn1Tag 0 accepts any tag. Only single-byte tags are handled.
		int asn1Length;
		//.::::check
		if (encoding == null || encoding.length < 2) {
			throw new EOFException("asn1Tag - encoding is null or too small");
		}//end-if

		//------------------------------------------------
		//ASN1 header info: tag byte and length bytes
		int tag;
		int headLength;
		int tagLength = 0;
		int valueLength;

		tag = encoding[startOffset++] & 0xff; //next byte;
		if (asn1Tag != 0 && tag != asn1Tag) {
			throw new EOFException("asn1Tag - unexpected tag value");
		}//end-if

		//length fields
		headLength = 1;//tag
		valueLength = encoding[startOffset++] & 0xff;
		headLength++;//length-first-byte

		//values
		if (valueLength == 0x80) {//BER indefinite length, 80 --> 10000000
			throw new EOFException("asn1Tag - BER tag found");
		}//end-if

		//two conditions
		if (valueLength > 127) {//bigger than 127
			//long form
			tagLength = valueLength & 0x7f; //0x7f --> 01111111
			// More than 4 length bytes cannot fit in an int.
			if (tagLength > 4) {
				throw new IOException("asn1Tag - DER tagLength more than 4 bytes: " + tagLength);
			}//end-if

			if (encoding.length < startOffset + tagLength) {
				throw new EOFException("asn1Tag - EOF found encodingLength");
			}//end-if

			headLength += tagLength;

			//calculate value's lengths
			int lengthData = 0;
			valueLength = 0;
			for (int i = 0; i < tagLength; i++) {
				lengthData = encoding[startOffset++] & 0xff;
				valueLength = (valueLength << 8) + lengthData;
			}//end-for

			// With 4 length bytes, a first byte of 0x80 or more shifts into the sign bit and gives
			// a negative length.
			if (valueLength < 0) {
				throw new IOException("asn1Tag - negative valueLength found"); //-2^31 <= length <= 2^31 - 1
			}//end-if
		}//end-if

		//calculate all lengths
		asn1Length = headLength + valueLength;
		// The sum can still overflow when valueLength is positive, for example 0x7FFFFFFF + 6.
		if (asn1Length < 0) {
			throw new IOException("asn1Tag - negative asn1Length found"); //-2^31 <= length <= 2^31 - 1
		}//end-if

		//build result
		return new CRLLengths(asn1Length, headLength, valueLength);
	}//end-method

	/** 
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("CRLDerLengths [asn1Length=");
		b.append(this.asn1Length);
		b.append(", headLength=");
		b.append(this.headLength);
		b.append(", valueLength=");
		b.append(this.valueLength);
		b.append("]");
		return b.toString();
	}//end-method

	/**
	 * 
	 * @param encoding byte[]
	 * @param startOffset int
	 * @return byte[]
	 * @throws IOException IOException
	 */
	byte[] valueFrom(byte[] encoding, int startOffset) throws IOException {
		// Copies asn1Length bytes, so the result holds the head as well as the value.
		byte[] tmp = new byte[this.asn1Length];
		System.arraycopy(encoding, startOffset, tmp, 0, tmp.length);
		return tmp;
	}//end-method

}//end-class
