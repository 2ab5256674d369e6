/*
 * Builds and strips PKCS#1 v1.5 padding blocks that are exactly mLength bytes long. Type 1 blocks
 * (0x00 0x01, 0xFF filler, 0x00, data) serve signing, and type 2 blocks (0x00 0x02, nonzero random
 * filler, 0x00, data) serve encryption. The encoders put the data at the end of the block and
 * accept at most mLength - 11 bytes. The decoders check the two header bytes, find the first zero
 * after them, and return the bytes that follow it. All methods are static and share no state, and
 * each encoder pairs with the decoder of the same block type.
 */
package nbcb.cfca.sadk.lib.crypto.card.dummy;

import java.security.SecureRandom;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.system.SecureRandoms;

/**
 * <p>Description: PKCS#1 v1.5 补位与去位</p>
 * 
 */
public final class PKCS1V15Encoding {
    /**
     * Package-private and empty: the class is used only through its static methods.
     */
    PKCS1V15Encoding() {
    }

    public static byte[] encodeForPrivatekeySign(byte[] digestInfoBytes, int mLength) throws CardException {
        if (digestInfoBytes == null || digestInfoBytes.length == 0) {
            throw new CardException("encodeForPrivatekeySign missing digestInfoBytes");
        }
        // The 11 reserved bytes cover the two header bytes, the zero separator and at least eight
        // 0xFF bytes; for example, mLength 128 allows up to 117 data bytes.
        if (digestInfoBytes.length > mLength - 11) {
            throw new CardException("encodeForPrivatekeySign digestInfoLength required less then " + (mLength - 11));
        }
        byte[] block = new byte[mLength];
        // 首字节: 0x00
        // 次字节: 0x01
        block[0] = 0x00;
        block[1] = 0x01;
        int datLength = digestInfoBytes.length;// 数据的长度
        // The index of the zero separator. For mLength 128 and 35 data bytes it is 92, so 0xFF
        // fills 2..91 and the data takes 93..127.
        int lastPadding = block.length - datLength - 1;// 填充结束位
        // 填充: 0xFF
        for (int i = 2; i < lastPadding; i++) {
            block[i] = (byte)0xFF;
        }
        // 填充尾: 0x00
        block[lastPadding] = 0x00;
        // 数据
        System.arraycopy(digestInfoBytes, 0, block, block.length - datLength, datLength);
        return block;
    }

    public static byte[] decodeForPublicKeyVerify(byte[] decryptBytes, int mLength) throws CardException {
        if (decryptBytes == null || decryptBytes.length == 0) {
            throw new CardException("missing decryptBytes");
        }
        // The block must be exactly mLength bytes long, including the leading zero byte.
        if (decryptBytes.length != mLength) {
            throw new CardException("decodeForPublicKeyVerify decryptLength required equal  " + mLength);
        }
        if (decryptBytes[0] != 0x00) {
            throw new CardException("decodeForPublicKeyVerify decryptBytes[0] required pad value 0x00, but has value: "
                + decryptBytes[0]);
        }
        if (decryptBytes[1] != 0x01) {
            throw new CardException("decodeForPublicKeyVerify decryptBytes[1] required pad value 0x01, but has value: "
                + decryptBytes[1]);
        }
        // 验证填充
        int index = 2;
        // Every byte from index 2 up to the first zero must be 0xFF; the loop stops at that zero
        // or at the end of the array.
        while (index < decryptBytes.length) {
            if (decryptBytes[index] == 0x00) {
                break;
            }
            if (decryptBytes[index] != (byte)0xff) {
                throw new CardException("decodeForPublicKeyVerify decryptBytes[" + index
                    + "] required pad value 0xff, but has value: " + decryptBytes[index]);
            }
            index++;
        }
        // Steps past the separator, so index now marks where the message starts.
        index++;
        // The separator must sit at index 9 or later. If no zero was found, index is length + 1
        // and the next check rejects the block.
        if (index < 10) {
            throw new CardException("decodeForPublicKeyVerify decryptBytes has small padding: " + (index - 2));
        }
        if (index > decryptBytes.length) {
            throw new CardException("decodeForPublicKeyVerify decryptBytes has large padding: " + (index - 2));
        }

        byte[] message = new byte[decryptBytes.length - index];
        System.arraycopy(decryptBytes, index, message, 0, message.length);
        return message;
    }

    public static byte[] encodeForPublicKeyEncrypt(byte[] sourceData, int mLength) throws CardException {
        if (sourceData == null || sourceData.length == 0) {
            throw new CardException("encodeForPublicKeyEncrypt missing sourceData");
        }
        if (sourceData.length > mLength - 11) {
            throw new CardException("encodeForPublicKeyEncrypt sourceData required less then " + (mLength - 11));
        }
        int datLength = sourceData.length;

        // Holds the header, random filler and separator: mLength - datLength bytes. For example,
        // 128 and 20 give 108, with random filler at 2..106 and the zero at 107.
        byte[] paddings = new byte[mLength - datLength];
        SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
        random.nextBytes(paddings);
        int last = paddings.length - 1;
        // Filler bytes must be nonzero so that the decoder finds the right separator; any zero is
        // redrawn until it is not. Index 0, index 1 and the last index are skipped because they
        // are overwritten below.
        for (int index = 2; index < last; index++) {
            while (paddings[index] == 0) {
                paddings[index] = (byte)random.nextInt();
            }
        }

        // The random buffer is copied first, then the header and separator bytes are overwritten
        // and the data is placed at the end.
        byte[] block = new byte[mLength];
        System.arraycopy(paddings, 0, block, 0, paddings.length);
        // 首字节: 0x00
        // 次字节: 0x02
        block[0] = 0x00;
        block[1] = 0x02;
        // 填充尾: 0x00
        block[paddings.length - 1] = 0x00;
        // 数据
        System.arraycopy(sourceData, 0, block, block.length - datLength, datLength);
        return block;
    }

    public static byte[] decodeForPrivateKeyDecrypt(byte[] decryptBytes, int mLength) throws CardException {
        if (decryptBytes == null || decryptBytes.length == 0) {
            throw new CardException("decodeForPrivateKeyDecrypt missing decryptBytes");
        }
        if (decryptBytes.length != mLength) {
            throw new CardException("decodeForPrivateKeyDecrypt decryptLength required equal  " + mLength);
        }

        if (decryptBytes[0] != 0x00) {
            throw new CardException(
                "decodeForPrivateKeyDecrypt decryptBytes[0] required pad value 0x00, but has value: "
                    + decryptBytes[0]);
        }
        if (decryptBytes[1] != 0x02) {
            throw new CardException(
                "decodeForPrivateKeyDecrypt decryptBytes[1] required pad value 0x02, but has value: "
                    + decryptBytes[1]);
        }

        // 验证填充
        int index = 2;
        // The random filler is not checked byte by byte; it is only scanned for the first zero,
        // which ends the padding.
        while (index < decryptBytes.length) {
            if (decryptBytes[index] == 0x00) {
                break;
            }
            index++;
        }
        index++;
        // The same limits as in decodeForPublicKeyVerify apply: the separator must be at index 9
        // or later, and a block with no zero fails the second check.
        if (index < 10) {
            throw new CardException("decodeForPrivateKeyDecrypt decryptBytes has small padding: " + (index - 2));
        }
        if (index > decryptBytes.length) {
            throw new CardException("decodeForPrivateKeyDecrypt decryptBytes has large padding: " + (index - 2));
        }

        byte[] message = new byte[decryptBytes.length - index];
        System.arraycopy(decryptBytes, index, message, 0, message.length);
        return message;
    }
}
