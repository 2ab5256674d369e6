/*
 * Static helpers for the C200 key byte arrays. They read and write the modulus bit length in a
 * four-byte header, and they move unsigned big-endian numbers into and out of fixed-width fields.
 * copyBitLength writes two zero bytes, then the length's high byte and low byte, which is the
 * header the byte-array parseModulusBitLength reads at the start of an array. The parsers and
 * copyBigInteger throw CardParameterException on missing data or out-of-range lengths.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import java.math.BigInteger;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;

final class BigIntegers {

    private BigIntegers(){}

    /**
     * Rounds up before checking, so a 2047-bit modulus gives (7+2047)>>3<<3 = 2048.
     */
    static int parseModulusBitLength(BigInteger modulus) throws CardException {

        if( modulus == null){
            throw new CardParameterException("parseModulusBitLength failure with missing param#modulus");
        }
        // 向上取整到8的倍数
        int bitLength = (7+modulus.bitLength() >>3 ) <<3;

        // Accepts only MODULUS_BITLENGTH_MIN..MODULUS_BITLENGTH_MAX after rounding. A 1017-bit modulus rounds to
        // 1024 and passes, while 1016 bits is rejected.
        if( bitLength < C200RSACardConstval.MODULUS_BITLENGTH_MIN || bitLength > C200RSACardConstval.MODULUS_BITLENGTH_MAX){
            throw new CardParameterException("parseModulusBitLength failure with invalid bitLength: "+bitLength);
        }
        return bitLength;
    }

    static int parseModulusBitLength(byte[] c200RKeyData) throws CardException {
        if( c200RKeyData == null){
            throw new CardParameterException("parseModulusBitLength failure with missing param#c200RKeyData");
        }

        if(c200RKeyData.length < 4){
            throw new CardParameterException("parseModulusBitLength failure with invalid length param#c200RKeyData");
        }

        // Masking with 0xFF stops sign extension, so a low byte of 0x80 adds 128, not -128. This
        // value is not rounded, and bytes 0 and 1 are not read.
        int bitLength = ( (c200RKeyData[2]&0x00FF) <<8)  | (c200RKeyData[3]&0x00FF);

        if( bitLength < C200RSACardConstval.MODULUS_BITLENGTH_MIN || bitLength > C200RSACardConstval.MODULUS_BITLENGTH_MAX){
            throw new CardParameterException("parseModulusBitLength failure with invalid bitLength: "+bitLength);
        }
        return bitLength;
    }

    static BigInteger parseBigInteger(byte[] c200RKeyData, int offset, int length, int bitLengthLimited) throws CardException {
        if( c200RKeyData == null){
            throw new CardParameterException("parseBigInteger failure with missing param#c200RKeyData");
        }

        if(c200RKeyData.length < offset + length){
            throw new CardParameterException("parseModulusBitLength failure with less param#c200RKeyData");
        }

        byte[] bytes = new byte[length];
        System.arraycopy(c200RKeyData,offset,bytes,0,bytes.length);

        BigInteger value = new BigInteger(1,bytes);

        // The limit is in bits, so with a limit of 17 the 4-byte field 00 02 00 00 (18 bits) is
        // rejected.
        if( value.bitLength() > bitLengthLimited ){
            throw new CardParameterException("invalid bitLength:  "+value.bitLength()+", limitedBitLength="+bitLengthLimited);
        }

        return value;
    }

    static void copyBigInteger(String paramName, BigInteger m, int limitedLength, byte[] output, int offset) throws CardException {

        if( m == null || m.bitLength() == 0 ){
            throw new CardParameterException("invalid params: " +paramName+ " == null or bitsLength ==0");
        }

        int limitedBitsLength = limitedLength<<3;

        if( m.bitLength() >  limitedBitsLength ){
            throw new CardParameterException("invalid params: " +paramName+ " bitsLength > " + limitedBitsLength);
        }

        // Left-pads with zero bytes to exactly limitedLength bytes, so 65537 with limitedLength 4
        // becomes 00 01 00 01. The check above guarantees the value fits.
        byte[] data = nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers.asUnsignedByteArray(limitedLength,m);

        System.arraycopy(data,0,output,offset,data.length);
    }

    static int copyBitLength(int bitLength, byte[] output, int offset) throws CardException {

        // offset is a local copy, so the caller advances its own offset by the returned 4. Only
        // the low 16 bits of bitLength are stored, which is enough for 1024..4096.
        output[offset++] = 0;
        output[offset++] = 0;
        output[offset++] = ((byte)(bitLength >>8 & 0x00FF) );
        output[offset++] = ((byte)(bitLength & 0x00FF) );

        return 4;
    }

}
