package nbcb.cfca.sadk.system;

import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * Converts SM2 (and ECC) signature values between the raw form r||s, each half big-endian and
 * of fixed width, and the ASN.1 form SEQUENCE { INTEGER r, INTEGER s } (GM/T 0009).
 * Bad input fails with IllegalArgumentException.
 */
public final class SM2OutputFormat {

    /**
     * Raw SM2 signature size: 32-byte r followed by 32-byte s.
     */
    private static final int SM2_SIGNED_RAW_LENGTH = 64;

    private SM2OutputFormat() {
    }

    /**
     * Raw r||s to the DER SEQUENCE of r and s. The input is split in two equal halves, so a
     * 64-byte SM2 value gives 32-byte r and s.
     */
    public static byte[] sm2FormatSignedASN1Bytes(byte[] signedBytes) {
        // Empty and odd lengths are rejected because r and s must be the same width.
        if (signedBytes == null || signedBytes.length == 0 || (signedBytes.length & 1) != 0) {
            throw new IllegalArgumentException("sm2FormatSignedASN1Bytes failure: required raw r||s signature");
        }
        int half = signedBytes.length >> 1;
        byte[] r = new byte[half];
        byte[] s = new byte[half];
        System.arraycopy(signedBytes, 0, r, 0, half);
        System.arraycopy(signedBytes, half, s, 0, half);

        ASN1EncodableVector v = new ASN1EncodableVector();
        // Signum 1 reads each half as unsigned, so a half starting with a byte of 0x80 or more
        // stays positive. DER then adds a leading 0x00, giving a 33-byte INTEGER body.
        v.add(new ASN1Integer(new BigInteger(1, r)));
        v.add(new ASN1Integer(new BigInteger(1, s)));
        try {
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException("sm2FormatSignedASN1Bytes failure: encoding failed", e);
        }
    }

    /**
     * Any SM2 signature to the raw 64-byte r||s. A 64-byte value is already raw and comes back
     * as a copy; anything else must be the ASN.1 SEQUENCE of r and s, each at most 32 bytes.
     */
    public static byte[] sm2FormatSigned64Bytes(byte[] signedBytes) {
        if (signedBytes == null) {
            throw new IllegalArgumentException("sm2FormatSigned64Bytes failure: missing signature");
        }
        // Any 64-byte input is taken as raw and never parsed as ASN.1.
        if (signedBytes.length == SM2_SIGNED_RAW_LENGTH) {
            return signedBytes.clone();
        }
        final BigInteger r;
        final BigInteger s;
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(signedBytes);
            if (seq.size() != 2) {
                throw new IllegalArgumentException("sm2FormatSigned64Bytes failure: required SEQUENCE of r and s");
            }
            r = integerOf(seq.getObjectAt(0));
            s = integerOf(seq.getObjectAt(1));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("sm2FormatSigned64Bytes failure: invalid ASN.1 signature", e);
        }
        final int half = SM2_SIGNED_RAW_LENGTH >> 1;
        // r and s are non-negative here, so at most 256 bits means each fits in 32 bytes.
        if (r.bitLength() > half * 8 || s.bitLength() > half * 8) {
            throw new IllegalArgumentException("sm2FormatSigned64Bytes failure: r or s out of range");
        }
        byte[] raw = new byte[SM2_SIGNED_RAW_LENGTH];
        // Shorter values are left-padded with zeros: a 31-byte r becomes 0x00 followed by its 31
        // bytes.
        System.arraycopy(BigIntegers.asUnsignedByteArray(half, r), 0, raw, 0, half);
        System.arraycopy(BigIntegers.asUnsignedByteArray(half, s), 0, raw, half, half);
        return raw;
    }

    private static BigInteger integerOf(ASN1Encodable obj) {
        // getPositiveValue reads the content as unsigned, so an INTEGER with a high first bit
        // still gives a non-negative value.
        return ASN1Integer.getInstance(obj).getPositiveValue();
    }
}
