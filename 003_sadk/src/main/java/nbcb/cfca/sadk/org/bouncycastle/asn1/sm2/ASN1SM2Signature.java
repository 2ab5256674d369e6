/*
 * Holds an SM2 signature as the two ASN1Integer values r and s, read from either the 64-byte raw
 * form or the DER SEQUENCE, and writes either form back. The length test comes first, so any
 * 64-byte input is read as raw r||s and never parsed as DER. parseSequence serves both the
 * constructor and isASN1SignType.
 */
package nbcb.cfca.sadk.org.bouncycastle.asn1.sm2;

import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * SM2签名值: SM2Signature ::= SEQUENCE { r INTEGER, s INTEGER }, 或其裸格式 r(32) || s(32).
 * 数据不合法时抛出SecurityException.
 */
public final class ASN1SM2Signature {

    private static final int N = 32;

    /**
     * Stored as INTEGER objects, so getEncoded re-encodes a DER input from the same objects it was
     * parsed into.
     */
    private final ASN1Integer r;
    private final ASN1Integer s;

    /**
     * @param signValue 64字节的 r||s, 或SM2Signature的DER编码
     */
    public ASN1SM2Signature(byte[] signValue) {
        if (signValue == null) {
            throw new SecurityException("SM2Signature missing signValue");
        }
        if (signValue.length == 2 * N) {
            this.r = new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signValue, 0, N)));
            this.s = new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signValue, N, 2 * N)));
        } else {
            ASN1Sequence seq = parseSequence(signValue);
            if (seq == null) {
                throw new SecurityException("SM2Signature invalid signValue");
            }
            // These casts cannot fail, because parseSequence returned the sequence only after
            // checking that both elements are ASN1Integer.
            this.r = (ASN1Integer) seq.getObjectAt(0);
            this.s = (ASN1Integer) seq.getObjectAt(1);
        }
    }

    /**
     * Unlike the constructor, this rejects every length but 64, so DER input never gets through
     * it.
     */
    public static ASN1SM2Signature convertFrom64SignBytes(byte[] signValue) {
        if (signValue == null || signValue.length != 2 * N) {
            throw new SecurityException("SM2Signature required 64-bytes signValue");
        }
        return new ASN1SM2Signature(signValue);
    }

    /**
     * @return signValue是SEQUENCE { INTEGER, INTEGER }的DER编码时返回true
     */
    public static boolean isASN1SignType(byte[] signValue) {
        return parseSequence(signValue) != null;
    }

    public ASN1Integer getR() {
        return r;
    }

    public ASN1Integer getS() {
        return s;
    }

    /**
     * @return r||s, 各32字节
     */
    public byte[] getRSRaw64Bytes() {
        // Each value is left-padded to 32 bytes; a value needing more throws
        // IllegalArgumentException from BigIntegers.
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(N, r.getPositiveValue()),
                BigIntegers.asUnsignedByteArray(N, s.getPositiveValue()));
    }

    /**
     * @return SM2Signature的DER编码
     */
    public byte[] getEncoded() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(r);
        v.add(s);
        try {
            return new DERSequence(v).getEncoded("DER");
        } catch (IOException e) {
            throw new SecurityException("SM2Signature encoding failure", e);
        }
    }

    /**
     * Returns null rather than throwing for unparsable input, a wrong element count or wrong
     * element types, so callers decide which exception to raise.
     */
    private static ASN1Sequence parseSequence(byte[] data) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(data);
            if (seq.size() == 2 && seq.getObjectAt(0) instanceof ASN1Integer
                    && seq.getObjectAt(1) instanceof ASN1Integer) {
                return seq;
            }
        } catch (Exception e) {
            // not an SM2Signature
        }
        return null;
    }
}
