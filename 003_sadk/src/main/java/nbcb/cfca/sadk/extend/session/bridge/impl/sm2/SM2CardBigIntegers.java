/*
 * Reads and writes the fixed-width big-endian integers and byte fields used in SM2 card key and
 * cipher records. The parse methods check the length before reading and throw
 * CryptoParameterException on null or short input. The copy methods check the output space before
 * writing and return the number of bytes written, so callers can advance an offset. copyLength and
 * parseInt are inverses for 4-byte lengths, as copyBitLength and parseBitLength are for the
 * header.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;

final class SM2CardBigIntegers {

    private SM2CardBigIntegers() {
    }

    static int parseInt(byte[] data, int offset) throws CryptoException {
        // At least four bytes must remain after offset.
        if (data == null || (data.length - offset) < 4) {
            throw new CryptoParameterException("parseInt failure with data is null/not enough length");
        }

        int starter = offset;
        // Bytes are combined most significant first, so 00 00 01 04 yields 260.
        int length = (data[starter++] & 0xFF) << 24 |
                (data[starter++] & 0xFF) << 16 |
                (data[starter++] & 0xFF) << 8 |
                (data[starter++] & 0xFF);
        return length;
    }

    static int parseBitLength(byte[] sm2KeyData) throws CryptoException {
        if (sm2KeyData == null || (sm2KeyData.length < 4)) {
            throw new CryptoParameterException("parseBitLength failure with sm2KeyData is null/not enough length");
        }

        // The header is four bytes: the first two must be zero and the last two hold a big-endian
        // bit length that must equal 256. The only accepted header is therefore 00 00 01 00.
        if (sm2KeyData[0] != (byte) 0 || sm2KeyData[1] != (byte) 0) {
            throw new CryptoParameterException("parseBitLength failure with sm2KeyData[0/1] invalid");
        }

        int bitLength = (sm2KeyData[2] & 0xFF) << 8 | (sm2KeyData[3] & 0xFF);

        if (bitLength != SM2CardConstant.SM2_STRENGTH_BITS) {
            throw new CryptoParameterException("parseBitLength failure with sm2KeyData[2/3] invalid");
        }

        return bitLength;
    }

    static byte[] parseBytes(byte[] sm2KeyData, int offset, int length) throws CryptoException {
        // offset + length must fit inside the array, and the result is a fresh copy of that range.
        if (sm2KeyData == null || (sm2KeyData.length < (offset + length))) {
            throw new CryptoParameterException("parseBytes failure with sm2KeyData is null/not enough length");
        }

        byte[] bytes = new byte[length];
        System.arraycopy(sm2KeyData, offset, bytes, 0, bytes.length);
        return bytes;
    }

    static int copyBytes(String paramName, byte[] input, byte[] output, int offset) throws CryptoException {
        if (input == null) {
            throw new CryptoParameterException(String.format("copyBytes[%s] failure with input is null", paramName));
        }

        // Every field copied this way must be exactly 32 bytes, the SM2 byte strength; shorter
        // values are rejected, not padded.
        if (input.length != SM2CardConstant.SM2_STRENGTH_BYTES) {
            throw new CryptoParameterException(String.format("copyBytes[%s] failure with input length invalid", paramName));
        }

        if (output == null || output.length < (input.length + offset)) {
            throw new CryptoParameterException(String.format("copyBytes[%s] failure with output is null/not enough space", paramName));
        }

        System.arraycopy(input, 0, output, offset, input.length);
        return input.length;
    }

    static int copyBitLength(int bitLength, byte[] output, int offset) throws CryptoException {
        if (output == null || output.length < (offset + 4)) {
            throw new CryptoParameterException("copyBitLength failure with output is null/not enough length");
        }

        int starter = offset;
        output[starter++] = (byte) 0;
        output[starter++] = (byte) 0;
        // Only the low 16 bits of bitLength are kept, matching the two bytes parseBitLength reads,
        // so 256 is written as 00 00 01 00.
        output[starter++] = (byte) ((bitLength >> 8) & 0xFF);
        output[starter++] = (byte) (bitLength & 0xFF);

        // Returns the header size so the caller can add it to its running offset.
        return 4;
    }

    static int copyLength(int length, byte[] output, int offset) throws CryptoException {
        if (output == null || output.length < (offset + 4)) {
            throw new CryptoParameterException("copyLength failure with output is null/not enough length");
        }

        int starter = offset;
        // Writes all 32 bits most significant first, the layout parseInt reads back.
        output[starter++] = (byte) ((length >> 24) & 0xFF);
        output[starter++] = (byte) ((length >> 16) & 0xFF);
        output[starter++] = (byte) ((length >> 8) & 0xFF);
        output[starter++] = (byte) (length & 0xFF);

        return 4;
    }

}
