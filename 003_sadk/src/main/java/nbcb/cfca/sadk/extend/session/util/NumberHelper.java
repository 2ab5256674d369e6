package nbcb.cfca.sadk.extend.session.util;

import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 * Number and fingerprint helpers for the extend session's logs: device handles and result codes
 * in hex, and MD5 fingerprints that name key data without showing it.
 */
public final class NumberHelper {

    private NumberHelper() {
    }

    /**
     * "0x" and the value's two's-complement hex, so a device error code such as 0x0100001d reads
     * as the SDF specification writes it.
     */
    public static String hex(int value) {
        // No padding and no sign: hex(29) is "0x1d" and hex(-1) is "0xffffffff".
        return "0x" + Integer.toHexString(value);
    }

    public static String hex(long value) {
        return "0x" + Long.toHexString(value);
    }

    /**
     * MD5 of the data in hex, for logging secret key data without revealing it; "null" for null.
     */
    public static String md5(byte[] data) {
        if (data == null) {
            return "null";
        }
        // Null gives "null" here, while md5(null, null) gives the MD5 of empty input.
        return Hex.toHexString(md5(data, null));
    }

    /**
     * MD5 over first followed by second (16 bytes); a null part adds nothing.
     */
    public static byte[] md5(byte[] first, byte[] second) {
        MD5Digest digest = new MD5Digest();
        if (first != null) {
            digest.update(first, 0, first.length);
        }
        if (second != null) {
            digest.update(second, 0, second.length);
        }
        // MD5 is 16 bytes, so the hex form above is 32 characters.
        byte[] md5 = new byte[digest.getDigestSize()];
        digest.doFinal(md5, 0);
        return md5;
    }
}
