/*
 * Holds one SM2 ciphertext as its parts (the point coordinates x and y, the hash C3 and the
 * encrypted body C2), so it can be read in one layout and written in another. The constructor
 * splits the input by the format code. getEncryptedBytes rebuilds any of the three layouts from
 * the same four fields. isASN1EncryptType lets callers test for the DER layout before choosing a
 * code. The object does not change once built.
 */
package nbcb.cfca.sadk.org.bouncycastle.asn1.sm2;

import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * SM2密文 C1(x, y), C3(杂凑值), C2(密文) 在三种格式之间的转换:
 * <ul>
 * <li>1 = C1_C3_C2_WITH_ASN1: SM2Cipher ::= SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING, cipherText OCTET STRING }</li>
 * <li>4 = C1_C3_C2_WITHOUT_0x04: x(32) || y(32) || C3(32) || C2</li>
 * <li>16 = C1_C2_C3_WITHOUT_0x04: x(32) || y(32) || C2 || C3(32)</li>
 * </ul>
 * 格式不识别或数据不合法时抛出SecurityException.
 */
public final class ASN1SM2Cipher {

    private static final int C1_C3_C2_WITH_ASN1 = 1;
    private static final int C1_C3_C2_WITHOUT_0x04 = 4;
    private static final int C1_C2_C3_WITHOUT_0x04 = 16;

    /**
     * Byte length of each coordinate and of C3 in the raw layouts; raw output pads x and y back to
     * this length.
     */
    private static final int N = 32;

    private final BigInteger x;
    private final BigInteger y;
    private final byte[] c3;
    private final byte[] c2;

    /**
     * @param encryptedData 密文
     * @param encryptedType 密文格式: 1, 4 或 16
     */
    public ASN1SM2Cipher(byte[] encryptedData, int encryptedType) {
        if (encryptedData == null) {
            throw new SecurityException("SM2Cipher missing encryptedData");
        }
        if (encryptedType == C1_C3_C2_WITH_ASN1) {
            if (!isASN1EncryptType(encryptedData)) {
                throw new SecurityException("SM2Cipher invalid ASN1 encryptedData");
            }
            ASN1Sequence seq = ASN1Sequence.getInstance(encryptedData);
            // getPositiveValue reads the INTEGER as unsigned, so a leading 0x00 sign byte in the
            // DER adds nothing to the value.
            this.x = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
            this.y = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
            // In the DER layout C3 and C2 keep whatever lengths their OCTET STRINGs carry; only
            // the raw layouts fix C3 at 32 bytes.
            this.c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
            this.c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        } else if (encryptedType == C1_C3_C2_WITHOUT_0x04 || encryptedType == C1_C2_C3_WITHOUT_0x04) {
            // Raw input needs x, y and C3 at 32 bytes each, so exactly 96 bytes gives an empty C2.
            if (encryptedData.length < 3 * N) {
                throw new SecurityException("SM2Cipher encryptedData shortage: " + encryptedData.length);
            }
            // Example: a 100-byte input gives c2Length 4, so in the C1C2C3 layout C2 is bytes
            // 64–67 and C3 is bytes 68–99.
            int c2Length = encryptedData.length - 3 * N;
            this.x = new BigInteger(1, Arrays.copyOfRange(encryptedData, 0, N));
            this.y = new BigInteger(1, Arrays.copyOfRange(encryptedData, N, 2 * N));
            if (encryptedType == C1_C3_C2_WITHOUT_0x04) {
                this.c3 = Arrays.copyOfRange(encryptedData, 2 * N, 3 * N);
                this.c2 = Arrays.copyOfRange(encryptedData, 3 * N, encryptedData.length);
            } else {
                this.c2 = Arrays.copyOfRange(encryptedData, 2 * N, 2 * N + c2Length);
                this.c3 = Arrays.copyOfRange(encryptedData, 2 * N + c2Length, encryptedData.length);
            }
        } else {
            throw new SecurityException("SM2Cipher unsupported encryptedType: " + encryptedType);
        }
    }

    /**
     * @param encryptedType 输出格式: 1, 4 或 16
     * @return 该格式的密文
     */
    public byte[] getEncryptedBytes(int encryptedType) {
        if (encryptedType == C1_C3_C2_WITH_ASN1) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // DER INTEGERs are minimal, so x and y lose leading zero bytes here and gain a 0x00
            // byte when their top bit is set.
            v.add(new ASN1Integer(x));
            v.add(new ASN1Integer(y));
            v.add(new DEROctetString(c3));
            v.add(new DEROctetString(c2));
            try {
                return new DERSequence(v).getEncoded("DER");
            } catch (IOException e) {
                throw new SecurityException("SM2Cipher encoding failure", e);
            }
        } else if (encryptedType == C1_C3_C2_WITHOUT_0x04) {
            // asUnsignedByteArray left-pads x and y to 32 bytes and throws
            // IllegalArgumentException if either needs more.
            return Arrays.concatenate(Arrays.concatenate(BigIntegers.asUnsignedByteArray(N, x),
                    BigIntegers.asUnsignedByteArray(N, y)), c3, c2);
        } else if (encryptedType == C1_C2_C3_WITHOUT_0x04) {
            return Arrays.concatenate(Arrays.concatenate(BigIntegers.asUnsignedByteArray(N, x),
                    BigIntegers.asUnsignedByteArray(N, y)), c2, c3);
        } else {
            throw new SecurityException("SM2Cipher unsupported encryptedType: " + encryptedType);
        }
    }

    /**
     * @return encryptedData是完整的SM2Cipher SEQUENCE(四个元素)时返回true
     */
    public static boolean isASN1EncryptType(byte[] encryptedData) {
        try {
            // The whole input must be this one SEQUENCE: trailing bytes fail to parse.
            ASN1Sequence seq = ASN1Sequence.getInstance(encryptedData);
            // Only the element types are checked here, not the lengths of the hash or the
            // coordinates.
            return seq.size() == 4 && seq.getObjectAt(0) instanceof ASN1Integer
                    && seq.getObjectAt(1) instanceof ASN1Integer
                    && seq.getObjectAt(2) instanceof ASN1OctetString
                    && seq.getObjectAt(3) instanceof ASN1OctetString;
        } catch (Exception e) {
            return false;
        }
    }
}
