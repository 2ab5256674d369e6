package nbcb.cfca.sadk.extend.session.util;

import java.io.IOException;
import java.io.InputStream;

import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 * Byte data helpers for the extend session's logs and fixed test vectors.
 */
public final class DataHelper {

    /** Largest part of a byte array that dump4KPartData prints. */
    private static final int DUMP_LIMITED_LENGTH = 4096;

    private DataHelper() {
    }

    /**
     * Length of the data for the audit log; -1 for null.
     */
    public static int dataLength(byte[] data) {
        return data == null ? -1 : data.length;
    }

    /**
     * Bytes the stream can give without blocking (InputStream.available()), taken without
     * reading anything; -1 for null or when the stream cannot tell.
     */
    public static int dataLength(InputStream stream) {
        if (stream == null) {
            return -1;
        }
        try {
            // This counts only what can be read without blocking. It may be less than what
            // remains, and 0 does not mean end of stream.
            return stream.available();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Lower-case hex of at most the first 4096 bytes; longer data is marked with its total
     * length. "null" for null.
     */
    public static String dump4KPartData(byte[] data) {
        if (data == null) {
            return "null";
        }
        if (data.length <= DUMP_LIMITED_LENGTH) {
            return Hex.toHexString(data);
        }
        // 5000 bytes print as 8192 hex characters followed by "...(5000 bytes)".
        return Hex.toHexString(data, 0, DUMP_LIMITED_LENGTH) + "...(" + data.length + " bytes)";
    }

    /**
     * Decodes a hex string (upper or lower case) to bytes; bad input fails with the decoder's
     * runtime exception.
     */
    public static byte[] decodeHexString(String hexString) {
        return Hex.decode(hexString);
    }

    /**
     * Lower-case hex of the data; "null" for null.
     */
    public static String toHexString(byte[] data) {
        return data == null ? "null" : Hex.toHexString(data);
    }

    /**
     * Lower-case hex of length bytes from offset, cut short at the end of the data; "null" for
     * null.
     */
    public static String toHexString(byte[] data, int offset, int length) {
        if (data == null) {
            return "null";
        }
        // Offset and length are clamped instead of throwing. For 10 bytes, offset 8 and length 5
        // give 2 bytes. A negative offset starts at 0, and a negative length gives an empty
        // string.
        int from = Math.max(0, Math.min(offset, data.length));
        int count = Math.max(0, Math.min(length, data.length - from));
        return Hex.toHexString(data, from, count);
    }
}
