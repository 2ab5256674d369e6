package nbcb.cfca.sadk.util;

/**
 * Base64 (RFC 4648, with padding) for the SDK, handing on to BouncyCastle's encoder.
 * Decoding skips line breaks, spaces and tabs, so PEM-style bodies split over lines decode as
 * one; any other character outside the alphabet fails with BouncyCastle's DecoderException
 * (a RuntimeException).
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Returns the ASCII bytes of the padded text: 3 input bytes give 4 characters, and 1 byte
     * gives 4 with "==".
     */
    public static byte[] encode(byte[] data) {
        return nbcb.cfca.sadk.org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static String toBase64String(byte[] data) {
        return nbcb.cfca.sadk.org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    public static byte[] decode(byte[] base64Data) {
        return nbcb.cfca.sadk.org.bouncycastle.util.encoders.Base64.decode(base64Data);
    }

    /**
     * Same rules as the byte[] form: whitespace is skipped and other foreign characters throw.
     */
    public static byte[] decode(String base64Text) {
        return nbcb.cfca.sadk.org.bouncycastle.util.encoders.Base64.decode(base64Text);
    }
}
