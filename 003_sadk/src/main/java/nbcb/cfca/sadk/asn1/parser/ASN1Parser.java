package nbcb.cfca.sadk.asn1.parser;

import java.io.IOException;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;

/**
 * Static helpers for telling DER data from text and for moving between ASN.1 objects and their
 * DER bytes.
 */
public final class ASN1Parser {

    private static final int SEQUENCE_TAG = 0x30;

    private ASN1Parser() {
    }

    /**
     * True when the bytes are exactly one DER SEQUENCE: the constructed SEQUENCE tag 0x30, a
     * definite length in short or long form, and a length that covers the rest of the data to
     * the last byte. Text (Base64 or PEM) fails this test even when its first character is '0'
     * (0x30), since its length bytes do not match.
     */
    public static boolean isDERSequence(byte[] data) {
        if (data == null || data.length < 2 || (data[0] & 0xFF) != SEQUENCE_TAG) {
            return false;
        }
        int first = data[1] & 0xFF;
        // A long holds four length octets, up to 0xFFFFFFFF, without overflow.
        long contentLength;
        int headerLength;
        if (first < 0x80) {
            contentLength = first;
            headerLength = 2;
        } else {
            int lengthBytes = first & 0x7F;
            // 0x80 is the indefinite length of BER; more than four length bytes cannot describe
            // an array.
            if (lengthBytes == 0 || lengthBytes > 4 || data.length < 2 + lengthBytes) {
                return false;
            }
            contentLength = 0;
            for (int i = 0; i < lengthBytes; i++) {
                contentLength = (contentLength << 8) | (data[2 + i] & 0xFF);
            }
            headerLength = 2 + lengthBytes;
        }
        // Example: 30 82 01 00 followed by 256 bytes has a 4-byte header and 256 bytes of content,
        // 260 in total. One byte more or less fails the test.
        return headerLength + contentLength == data.length;
    }

    /**
     * The SEQUENCE held in the octets of an OCTET STRING.
     */
    public static ASN1Sequence parseOCT2SEQ(ASN1OctetString octetString) throws PKIException {
        if (octetString == null) {
            throw new PKIException("parseOCT2SEQ failure: missing octetString");
        }
        try {
            // A non-SEQUENCE content raises IllegalArgumentException, which is reported as
            // PKIException.
            return ASN1Sequence.getInstance(octetString.getOctets());
        } catch (IllegalArgumentException e) {
            throw new PKIException("parseOCT2SEQ failure: octets do not hold a SEQUENCE", e);
        }
    }

    /**
     * The DER encoding of the object. Sets are written sorted and every length definite, so the
     * bytes are the ones a signature over the structure must cover.
     */
    public static byte[] parseDERObj2Bytes(ASN1Encodable obj) throws PKIException {
        if (obj == null) {
            throw new PKIException("parseDERObj2Bytes failure: missing ASN1 object");
        }
        try {
            // The object is reduced to its primitive first, so any ASN1Encodable is accepted.
            return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKIException("parseDERObj2Bytes failure: DER encoding failed", e);
        }
    }
}
