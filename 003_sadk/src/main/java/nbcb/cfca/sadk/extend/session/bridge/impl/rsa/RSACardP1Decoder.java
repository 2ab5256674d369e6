package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.security.SecureRandom;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * RSA Card PKCS1 Decoder
 * RSA/ECB/PKCS1Padding
 */
final class RSACardP1Decoder {
    /**
     * The minimal padding length
     */
    static final int MIN_PADDING_LENGTH = 11;

    /**
     * Header Length
     */
    private static final int HEADER_LENGTH = 10;

    /**
     * The starter/block type of padding
     */
    private static final byte PADDING_STARTER = (byte) 0x0;

    /**
     * The block type of private key sign
     */
    private static final byte PADDING_PRIVATEKEY_SIGN = (byte) 0x01;

    /**
     * The block type of public key up encrypt
     */
    private static final byte PADDING_PUBLICKEY_ENCRYPT = (byte) 0x02;

    /**
     * The block padding of private key sign
     */
    private static final byte PADDING_SIGN = (byte) 0xFF;

    /**
     * Construction for RSA card p1 decoder
     */
    private RSACardP1Decoder() {
    }

    /**
     * RSA/ECB/PKCS1Padding addPKCS1Padding
     * <p>
     * block type 0x01 with 0xff padding for signing, 0x02 with random non-zero padding otherwise
     * <p>
     * block = 00 || BT || PS || 00 || data
     *
     * @param message
     *            the message data
     * @param modulusLength
     *            the bytes length of modulus(n)
     * @param isSigning
     *            is signing or not?
     * @return pkcs1 padding message
     * @throws CryptoException
     *             while any error
     */
    static byte[] addPKCS1Padding(final byte[] message, final int modulusLength, boolean isSigning)
            throws CryptoException {
        // parameter check (Required 1 <= input length <= (modulusLength - 11))
        if (message == null || message.length == 0) {
            // An empty message is refused because PKCS#1 padding needs at least one data byte
            // after the 00 delimiter.
            throw new CryptoException("RSA/ECB/PKCS1Padding addPKCS1Padding failed: "
                    +"param#message = null || length = 0");
        }

        if (modulusLength <= 0) {
            throw new CryptoException("RSA/ECB/PKCS1Padding addPKCS1Padding failed: "
                    +"param#modulusLength <=0 , modulusLength=" + modulusLength);
        }

        // 11 bytes cover 00, the block type, at least 8 padding bytes and the 00 delimiter; with a
        // 256-byte modulus at most 245 message bytes fit.
        final int maxAllowedLength = modulusLength - MIN_PADDING_LENGTH;
        if (message.length > maxAllowedLength) {
            throw new CryptoParameterException("RSA/ECB/PKCS1Padding addPKCS1Padding failed: "
                    + "too more data, messageLength=" + message.length
                    +",maxAllowedLength=" + maxAllowedLength);
        }

        // padding: build block: lengthModulus >= lengthInput
        byte blockData[] = new byte[modulusLength];
        final int inLen = message.length;
        // inLast is the delimiter position; for a 256-byte block and 32-byte message it is 223,
        // leaving padding bytes 2..222.
        final int inLast = blockData.length - inLen - 1;

        // padding
        if (isSigning) {
            // 1 first byte.
            blockData[0] = PADDING_STARTER;

            // 2 set block type.「signing」
            blockData[1] = PADDING_PRIVATEKEY_SIGN;

            // 3 padding.
            for (int i = 2; i < inLast; i++){
                blockData[i] = PADDING_SIGN;
            }
        } else {
            // Random bytes are drawn for the whole prefix, then bytes 0 and 1 are overwritten
            // below, so only bytes 2..inLast-1 must be non-zero.
            byte [] paddingData = new byte[inLast];

            SecureRandom random = new SecureRandom();

            // 1 nonce paddingData
            random.nextBytes(paddingData);

            // 2 nonce paddingData no 0.
            for (int i = 2; i < inLast; i++) {
                // A zero padding byte would be read as the delimiter on unpadding, so every zero
                // is redrawn until non-zero.
                while (paddingData[i] == 0) {
                    paddingData[i] = (byte) random.nextInt();
                }
            }

            // 3 packed to block
            System.arraycopy(paddingData, 0, blockData, 0, paddingData.length);

            // 1 first byte;2 Set block type[Encryption]
            blockData[0] = PADDING_STARTER;
            // The header is set after the copy because arraycopy overwrote positions 0 and 1 with
            // random bytes.
            blockData[1] = PADDING_PUBLICKEY_ENCRYPT;
        }

        // delimiter before message data
        blockData[inLast] = PADDING_STARTER;

        // message data at the end of block
        System.arraycopy(message, 0, blockData, blockData.length - inLen, inLen);

        return blockData;
    }

    /**
     * RSA/ECB/PKCS1Padding delPKCS1Padding
     *
     * @param message
     *            message data
     * @param modulusLength
     *            the bytes length of modulus(n)
     * @param isVerify
     *            is verify or not?
     * @return
     *            the decrypt data
     * @throws CryptoException
     *             while any error
     */
    static byte[] delPKCS1Padding(final byte[] message, final int modulusLength, boolean isVerify)
            throws CryptoException {
        // parameter check
        if (message == null) {
            throw new CryptoException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: "
                    +"param#message = null ");
        }

        if (modulusLength <= 0) {
            throw new CryptoException("RSA/ECB/PKCS1Padding delPKCS1Padding failed: "
                    +"param#modulusLength <=0 , modulusLength=" + modulusLength);
        }

        byte[] dataoutput;

        // 1. find the startPos of data
        // reformat the data if need
        dataoutput = formatData(message, modulusLength);

        // 2. data[0] check
        if (dataoutput[0] != PADDING_STARTER) {
            return warningAndThrowsException(
                    "RSA/ECB/PKCS1Padding delPKCS1Padding failed: unknown block type #required data[0]=0x00",
                    dataoutput);
        }

        // 3. data[1] and padding
        byte type = dataoutput[1];
        // stays at the end when no 0x00 delimiter is found
        int begin = dataoutput.length;
        if (isVerify) {
            // BT = 0x01
            if (type != PADDING_PRIVATEKEY_SIGN) {
                return warningAndThrowsException(
                        "RSA/ECB/PKCS1Padding delPKCS1Padding failed: unknown block type"
                        +" #required data[1]=0x01 for PubKey",
                        dataoutput);
            }

            // find the first 0x00 byte
            for (int i = 2; i < dataoutput.length; i++) {
                // For signatures every byte before the delimiter must be 0xFF; any other non-zero
                // byte fails immediately.
                if (dataoutput[i] != PADDING_SIGN) {
                    if (dataoutput[i] == PADDING_STARTER) {
                        begin = i;
                        break;
                    } else {
                        return warningAndThrowsException(
                                "RSA/ECB/PKCS1Padding delPKCS1Padding failed: "
                                        +" block padding incorrect #required padding 0xFF for type=0x01",
                                dataoutput);
                    }
                }
            }
        } else {
            // BT = 0x02
            if (type != PADDING_PUBLICKEY_ENCRYPT) {
                return warningAndThrowsException(
                        "RSA/ECB/PKCS1Padding delPKCS1Padding failed: unknown block type"
                        +" #required data[1]=0x02 for PriKey",
                        dataoutput);
            }

            // find the first 0x00 byte
            for (int i = 2; i < dataoutput.length; i++) {
                if (dataoutput[i] == PADDING_STARTER) {
                    begin = i;
                    break;
                }
            }
        }

        // begin after 0x00 byte
        begin++;

        if (begin > dataoutput.length) {
            return warningAndThrowsException(
                    "RSA/ECB/PKCS1Padding delPKCS1Padding failed: no data in block #padding too more", dataoutput);
        }

        // At least 8 padding bytes are required: the delimiter must sit at index 9 or later, so
        // begin is at least 10.
        if (begin < RSACardP1Decoder.HEADER_LENGTH) {
            return warningAndThrowsException(
                    "RSA/ECB/PKCS1Padding delPKCS1Padding failed: no data in block #padding too less", dataoutput);
        }

        // 4. return data
        byte data[] = new byte[dataoutput.length - begin];
        System.arraycopy(dataoutput, begin, data, 0, data.length);

        return data;
    }

    /**
     * Reformat the data to the length of modulusLength
     *
     * @param message
     *            the data to be formatted
     * @param modulusLength
     *            the bytes length of modulus(n)
     * @return the data which length = modulusLength
     * @throws CryptoException
     *             while any error
     */
    private static byte[] formatData(final byte[] message, final int modulusLength) throws CryptoException {
        byte[] dataoutput;
        if (message.length == modulusLength) {
            dataoutput = message;
        } else if (message.length < modulusLength) { // left-padded with zero bytes
            dataoutput = new byte[modulusLength];
            int starter = dataoutput.length - message.length;
            System.arraycopy(message, 0, dataoutput, starter, message.length);
        } else { // message.length > modulusLength: drop the first byte
            dataoutput = new byte[modulusLength];
            System.arraycopy(message, 1, dataoutput, 0, modulusLength);
        }

        return dataoutput;
    }

    /**
     * Log warning and throw crypto exception
     *
     * @param warning
     *            the string of warning
     * @param paddingData
     *            the padding data
     * @throws CryptoException
     *             Crypto exception of warning
     */
    private static byte[] warningAndThrowsException(String warning, final byte[] paddingData)
            throws CryptoException {
        String message = warning + ": " + DataHelper.dump4KPartData(paddingData);
        LoggerManager.exceptionLogger.error(message);

        // The exception carries only the warning, so the data dump goes to the log and not to the
        // caller.
        throw new CryptoException(warning);
    }
}
