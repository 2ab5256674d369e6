/*
 * Converts SM2 cipher text between a raw form and a card form that differ only by a 4-byte
 * big-endian length inserted after the first 96 bytes. convertToCardEncryptData adds that length
 * field and convertToC1C3C2RAWEncryptData checks and removes it, so the two methods undo each
 * other.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import nbcb.cfca.sadk.extend.session.CryptoException;

public final class SM2CardDataFormat {

    private SM2CardDataFormat() {
    }

    public static byte[] convertToCardEncryptData(byte[] c1c3c2RawEncryptData) throws CryptoException {
        if (c1c3c2RawEncryptData == null || c1c3c2RawEncryptData.length < SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH) {
            throw new CryptoException("convertCardEncryptData failed: param encryptData is null/not enough length");
        }

        // Everything after the 96 fixed bytes counts as cipher data. A 100-byte input gives 4,
        // which yields a 104-byte output with length 00 00 00 04, and a 96-byte input yields an
        // empty tail with length 0.
        int cipherDataLength = c1c3c2RawEncryptData.length - SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH;
        byte[] cardEncryptData = new byte[SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH + 4 + cipherDataLength];

        int offset = 0;
        System.arraycopy(c1c3c2RawEncryptData, 0, cardEncryptData, 0, SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH);
        offset += SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH;

        int length = SM2CardBigIntegers.copyLength(cipherDataLength, cardEncryptData, offset);

        offset += length;

        System.arraycopy(c1c3c2RawEncryptData, SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH,
                cardEncryptData, offset, cipherDataLength);

        return cardEncryptData;
    }

    public static byte[] convertToC1C3C2RAWEncryptData(byte[] cardEncryptData) throws CryptoException {
        if (cardEncryptData == null || cardEncryptData.length < SM2CardConstant.SM2_CIPHER_CARD_FIXED_LENGTH) {
            throw new CryptoException("convertRAWC1C3C2EncryptData failed: "
                    + "param cardEncryptData is null/not enough length");
        }

        // The card form must hold at least 100 bytes, and the stored length must equal the bytes
        // after offset 100, so a 104-byte input must carry 4.
        int cipherDataLength = cardEncryptData.length - SM2CardConstant.SM2_CIPHER_CARD_FIXED_LENGTH;
        int length = SM2CardBigIntegers.parseInt(cardEncryptData, SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH);

        if (length != cipherDataLength) {
            throw new CryptoException("convertRAWC1C3C2EncryptData failed: "
                    + "param cardEncryptData invalid/not match");
        }

        // The result drops only the 4-byte length field.
        byte[] rawEncryptData = new byte[cardEncryptData.length - 4];

        int offset = 0;
        System.arraycopy(cardEncryptData, 0, rawEncryptData, 0, SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH);
        offset += SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH;
        // Skips the length field, so the tail is copied from offset 100 in the card form to offset
        // 96 in the raw form.
        offset += 4;

        System.arraycopy(cardEncryptData, offset, rawEncryptData, SM2CardConstant.SM2_CIPHER_RAW_FIXED_LENGTH,
                cipherDataLength);

        return rawEncryptData;
    }
}
