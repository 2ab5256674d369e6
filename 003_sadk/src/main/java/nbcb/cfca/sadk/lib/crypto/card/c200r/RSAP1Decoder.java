/*
 * Implements PKCS#1 v1.5 block padding for RSA on blocks exactly one modulus long. addPKCS1Padding
 * builds a type 01 block (FF fill, for signing) or a type 02 block (nonzero random fill, for
 * encryption), with the message right-aligned after a 00 separator. delPKCS1Padding reverses this:
 * formatData first forces the input to the modulus length, then the header and fill are checked
 * and the trailing data is returned. Every rejected block goes through warningAndThrowsException,
 * which logs the block in hex and throws.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import java.security.SecureRandom;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * pkcs#1 v1.5
 */
final class RSAP1Decoder {
    /**
     * 加密数据的最小填充数据
     */
    static final int MIN_PADDING_LENGTH = 11;
    /**
     * 头
     */
    private static final int HEADER_LENGTH = 10;
    /**
     * padding starter
     */
    private static final byte PADDING_STARTER = 0x00;
    /**
     * private key sign data padding
     */
    private static final byte PADDING_PRIVATEKEY_SIGN = 0x01;
    /**
     * public key encrypt data padding
     */
    private static final byte PADDING_PUBLICKEY_ENCRYPT = 0x02;
    /**
     * sign data padding
     */
    private static final byte PADDING_SIGN = (byte) 0xFF;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private RSAP1Decoder() {
    }

    /**
     * pkcs#1 v1.5 填充
     *
     * @param message       输入的原始数据
     * @param modulusLength 模长（字节），填充前数据不能超过 modulusLength-11 字节
     * @param isSigning     是否是签名数据
     * @return the data
     */
    static byte[] addPKCS1Padding(final byte[] message, final int modulusLength, final boolean isSigning) throws CardException {
        // Empty or null messages and non-positive modulus lengths are rejected before any buffer
        // is allocated.
        if (message == null || message.length == 0) {
            throw new CardException("RSA/ECB/PKCS1Padding addPKCS1Padding failed: param#message = null || length = 0");
        }
        if (modulusLength <= 0) {
            throw new CardException("RSA/ECB/PKCS1Padding addPKCS1Padding failed: param#modulusLength <=0 , modulusLength=" + modulusLength);
        }
        //计算padding补齐数
        int maxAllowedLength = modulusLength - MIN_PADDING_LENGTH;
        // At least 11 bytes are reserved for 00, the type byte, 8 fill bytes and the 00 separator;
        // with modulusLength 256 the message may be up to 245 bytes.
        if (message.length > maxAllowedLength) {
            throw new CardParameterException("RSA/ECB/PKCS1Padding addPKCS1Padding failed: too more data, messageLength=" + message.length + ",maxAllowedLength=" + maxAllowedLength);
        }
        byte[] blockData = new byte[modulusLength];
        int inLen = message.length;
        // inLast is the index of the 00 separator; for modulusLength 256 and a 20-byte message it
        // is 235, so fill runs over 2..234 and the message over 236..255.
        int inLast = blockData.length - inLen - 1;

        if (isSigning) {
            //sign data填充：00 01 FF……FF 00 + origin data
            blockData[0] = PADDING_STARTER;
            blockData[1] = PADDING_PRIVATEKEY_SIGN;
            for (int i = 0x02; i < inLast; i++) {
                blockData[i] = PADDING_SIGN;
            }
        } else {
            //encrypt data填充：00 02 随机数……随机数00 + origin data, 保证随机数不出现0x00
            byte[] paddingData = new byte[inLast];
            // The random fill is drawn fresh on each call, so encrypting the same message twice
            // yields different blocks.
            SecureRandom random = new SecureRandom();
            random.nextBytes(paddingData);
            // Only indexes 2..inLast-1 are re-drawn until nonzero, because a zero in the fill
            // would be read back as the separator when the padding is removed; indexes 0 and 1 are
            // overwritten below.
            for (int i = 2; i < inLast; i++) {
                while (paddingData[i] == 0) {
                    paddingData[i] = (byte) random.nextInt();
                }
            }
            // The copy also writes indexes 0 and 1, so the header bytes must be set after it, not
            // before.
            System.arraycopy(paddingData, 0, blockData, 0, paddingData.length);

            blockData[0] = PADDING_STARTER;
            blockData[1] = PADDING_PUBLICKEY_ENCRYPT;
        }
        // The separator is written in both branches and marks where the message begins.
        blockData[inLast] = 0x00;
        System.arraycopy(message, 0, blockData, blockData.length - inLen, inLen);
        return blockData;
    }

    /**
     * pkcs#1 v1.5 解填充
     *
     * @param message       the message
     * @param modulusLength 模长（字节）
     * @param isVerify      是否验签或者解密
     * @return the data
     * @throws CardException
     */
    static byte[] delPKCS1Padding(final byte[] message, final int modulusLength, final boolean isVerify) throws CardException {
        if (message == null) {
            throw new CardException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: param#message = null ");
        }
        if (modulusLength <= 0) {
            throw new CardException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: param#modulusLength <=0 , modulusLength=" + modulusLength);
        }
        // The rest of the method indexes a block of exactly modulusLength bytes, which formatData
        // guarantees.
        byte[] paddingData = formatData(message, modulusLength);
        if (paddingData[0] != PADDING_STARTER) {
            return warningAndThrowsException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: unknown block type #required data[0]=0x00", paddingData);
        }
        byte type = paddingData[1];
        int start;
        // isVerify true expects a type 01 block whose fill is all FF up to the first 00; false
        // expects type 02 and accepts any nonzero fill up to the first 00.
        if (isVerify) {
            if (type != PADDING_PRIVATEKEY_SIGN) {
                return warningAndThrowsException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: unknown block type #required data[1]=0x01 for PubKey", paddingData);
            }
            for (start = 2; start < paddingData.length; start++) {
                byte pad = paddingData[start];
                if (pad == PADDING_STARTER) {
                    break;
                }
                if (pad != PADDING_SIGN) {
                    return warningAndThrowsException("RSA/ECB/PKCS1Padding delPKCS1Padding failed:  block padding incorrect #required padding 0xFF for type=0x01", paddingData);
                }
            }
        } else {
            if (type != PADDING_PUBLICKEY_ENCRYPT) {
                return warningAndThrowsException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: unknown block type #required data[1]=0x02 for PriKey", paddingData);
            }
            for (start = 2; start < paddingData.length; start++) {
                if (paddingData[start] == PADDING_STARTER) {
                    break;
                }
            }
        }
        // This steps past the separator; if no 00 was found, start ends at length + 1 and the next
        // check rejects the block.
        start++;
        if (start > paddingData.length) {
            //no data in block
            return warningAndThrowsException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: no data in block #padding too more", paddingData);
        }
        // With HEADER_LENGTH 10 the separator must sit at index 9 or later, so at least 8 fill
        // bytes are required: 00 02 plus 8 random bytes plus 00 gives start 11 and passes, while a
        // separator at index 5 gives start 6 and fails.
        if (start < HEADER_LENGTH) {
            //no data in block
            return warningAndThrowsException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: no data in block #padding too less", paddingData);
        }
        // A separator in the last byte leaves start equal to the length and returns an empty
        // array.
        byte[] result = new byte[paddingData.length - start];
        System.arraycopy(paddingData, start, result, 0, result.length);
        return result;
    }

    /**
     * 格式化输入数据，变成与模长一致的length字节串,foramt&fix
     */
    private static byte[] formatData(final byte[] message, final int modulusLength) throws CardException {
        byte[] dataoutput;
        // An exact-length input is used as is, without a copy.
        if (message.length == modulusLength) {//just pre-check
            dataoutput = message;
        } else if (message.length < modulusLength) {//pre-fix
            // A shorter input is left-padded with zeros, which restores leading 00 bytes missing
            // from the input.
            dataoutput = new byte[modulusLength];
            int starter = dataoutput.length - message.length;
            System.arraycopy(message, 0, dataoutput, starter, message.length);
        } else {//pre-del cut
            // A longer input is cut to modulusLength bytes starting at index 1, so its first byte
            // is dropped.
            dataoutput = new byte[modulusLength];
            System.arraycopy(message, 1, dataoutput, 0, modulusLength);
        }
        return dataoutput;
    }

    /**
     * Declared to return byte[] so callers can write return, but it always throws; the log line
     * carries the whole block in hex while the exception text holds only the warning.
     */
    private static byte[] warningAndThrowsException(String warning, byte[] paddingData) throws CardException {
        String message = warning + ": " + Hex.toHexString(paddingData);
        LoggerManager.exceptionLogger.error(message);
        throw new CardException(warning);
    }
}
