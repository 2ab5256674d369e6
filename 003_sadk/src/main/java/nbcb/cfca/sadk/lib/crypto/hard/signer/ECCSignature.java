/*
 * Parses a DER-encoded ECDSA signature, a SEQUENCE of two INTEGERs R and S, and checks tags and
 * lengths against the curve's byte length. It keeps copies of the raw R and S bytes. asn1Encoded
 * then re-encodes them as a fresh DER SEQUENCE of unsigned integers. The byte length can change
 * when the input had missing or extra leading zero bytes.
 */
package nbcb.cfca.sadk.lib.crypto.hard.signer;

import java.math.BigInteger;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

public final class ECCSignature 
{
    private final int    eccByteLength;
    private final byte[] dataRInt;
    private final byte[] dataSInt;

    public ECCSignature(byte[] signData, int eccByteLength) throws Exception
    {
        // For eccByteLength 32 this accepts 8 to 74 bytes.
        int minLength = 8, maxLength = 10 + (eccByteLength << 1);
        if (signData == null || signData.length < minLength || signData.length > maxLength)
        {
            throw new IllegalArgumentException(
                String.format("eccSignData==null/signDataLength not in [%s,%s]", minLength, maxLength));
        }
        
        // 1. tag and len
        if (signData[0] != (byte) 0x30)
        {
            throw new IllegalArgumentException(String.format("eccSignData is not valid: signData[0]==0x%X", signData[0])); 
        }
        
        int tagL = (signData[1] & 0xFF);
        // Only the short length form (0 to 127) or the one-byte long form 0x81 is accepted; longer
        // length forms are rejected.
        if (tagL > 127 && tagL != 0x81)
        {
            throw new IllegalArgumentException(String.format("eccSignData is not valid: signData[1]==0x%X", signData[1])); 
        }

        //2. signData.length <=127 is short-length('[0-127]') or long-length('0x80-0xff')
        boolean isLength  = (tagL <= 127);
        // Example: 0x30 0x44 needs 2 + 68 = 70 bytes in all; 0x30 0x81 0x88 needs 3 + 136 = 139
        // bytes.
        int     tlvLength = isLength ? (2 + tagL) : (3 + (signData[2] & 0xFF));
        if (signData.length != tlvLength)
        {
            throw new IllegalArgumentException(String.format("eccSignData is not valid: dataLength=%s, tlvLength=%s",
                signData.length, tlvLength));
        }
        
        //3. RInt
        int indexRS = 2;
        if (!isLength)
        {
            indexRS++;
        }
        
        // Bytes are read signed, so a length of 0x80 or more comes out negative and fails the <= 0
        // check; the limit eccByteLength + 1 allows one leading zero, e.g. 33 bytes on a 32-byte
        // curve.
        int tagRInt = signData[indexRS++];
        int lenRInt = signData[indexRS++];
        if (tagRInt != (byte) 0x02 || lenRInt <= 0 || lenRInt > (eccByteLength + 1))
        {
            throw new IllegalArgumentException(String.format("eccSignData is not valid: tagR=%s, lenR=%s", 
                tagRInt, lenRInt));
        }
 
        dataRInt = new byte[lenRInt];
        System.arraycopy(signData, indexRS, dataRInt, 0, dataRInt.length);
        indexRS += lenRInt;

        //4. SInt
        int tagSInt = signData[indexRS++];
        int lenSInt = signData[indexRS++];
        if (tagSInt != (byte) 0x02 || lenSInt <= 0 || lenSInt > (eccByteLength + 1))
        {
            throw new IllegalArgumentException(String.format("eccSignData is not valid: tagS=%s, lenS=%s", 
                tagSInt, lenSInt));
        }
        // S is not copied yet; its bytes are taken only after the total length is confirmed.
        indexRS += lenSInt;
        
        //5. check
        if (indexRS != signData.length)
        {
            throw new IllegalArgumentException(String.format("eccSignData is not valid: indexRS=%s, dataLength=%s",
                indexRS, signData.length));
        }
        dataSInt = new byte[lenSInt];
        // Since indexRS equals the data length, S is the last lenSInt bytes.
        System.arraycopy(signData, (signData.length - dataSInt.length), dataSInt, 0, dataSInt.length);

        this.eccByteLength = eccByteLength;
    }

    public byte[] asn1Encoded() throws Exception
    {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // R and S are read as unsigned integers.
            v.add(new ASN1Integer(new BigInteger(1, dataRInt)));
            v.add(new ASN1Integer(new BigInteger(1, dataSInt)));
            // DER drops surplus leading zero bytes and adds one where the top bit is set, e.g. 32
            // bytes starting with 0x80 become a 33-byte INTEGER.
            return new DERSequence(v).getEncoded("DER");
        } catch (Exception e) {
            throw new Exception("ECCSignature  asn1Encoded failed", e);
        } 
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ECCSignature [eccByteLength=");
        builder.append(eccByteLength);
        builder.append(", dataRInt=");
        builder.append((dataRInt == null) ? null : Hex.toHexString(dataRInt));
        builder.append(", dataSInt=");
        builder.append((dataSInt == null) ? null : Hex.toHexString(dataSInt));
        builder.append("]");
        return builder.toString();
    }
}
