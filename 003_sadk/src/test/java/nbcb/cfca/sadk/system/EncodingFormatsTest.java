package nbcb.cfca.sadk.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;

/**
 * The rules by which key, signature and CRL inputs are told apart (binary DER or text) and SM2
 * signature values are moved between raw r||s and ASN.1.
 */
public class EncodingFormatsTest {

    @Test
    public void isDERSequenceTellsBinaryDERFromText() throws Exception {
        byte[] shortForm = new DERSequence(new ASN1Integer(5)).getEncoded();
        byte[] longForm = new DERSequence(new DEROctetString(new byte[300])).getEncoded();
        assertTrue(ASN1Parser.isDERSequence(shortForm));
        assertTrue(ASN1Parser.isDERSequence(longForm));

        // Base64 text starting with '0' (0x30), PEM text, a cut-off sequence, trailing bytes
        // and BER's indefinite length are not a DER SEQUENCE.
        assertFalse(ASN1Parser.isDERSequence(Strings.toByteArray("0wEAAQ==")));
        assertFalse(ASN1Parser.isDERSequence(Strings.toByteArray("-----BEGIN PRIVATE KEY-----")));
        assertFalse(ASN1Parser.isDERSequence(Arrays.copyOf(longForm, longForm.length - 1)));
        assertFalse(ASN1Parser.isDERSequence(Arrays.copyOf(shortForm, shortForm.length + 1)));
        assertFalse(ASN1Parser.isDERSequence(new byte[] { 0x30, (byte) 0x80, 0x02, 0x01, 0x05, 0x00, 0x00 }));
    }

    @Test
    public void sm2SignatureRoundTripsBetweenRawAndASN1() {
        byte[] raw = new byte[64];
        raw[0] = (byte) 0x80; // r with its top bit set needs a leading zero in the INTEGER
        raw[31] = 0x01;
        raw[63] = 0x02;       // s = 2: short INTEGER, padded back to 32 bytes
        byte[] asn1 = SM2OutputFormat.sm2FormatSignedASN1Bytes(raw);
        ASN1Sequence seq = ASN1Sequence.getInstance(asn1);
        assertEquals(2, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue().intValue());
        assertTrue(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().signum() > 0);

        assertArrayEquals(raw, SM2OutputFormat.sm2FormatSigned64Bytes(asn1));
        // A value that is already raw comes back unchanged.
        assertArrayEquals(raw, SM2OutputFormat.sm2FormatSigned64Bytes(raw));
    }
}
