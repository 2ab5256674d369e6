/*
 * Stands in for the native library cryptokit.jni (OpenSSL behind JNI), which can't be had; the
 * work is done in Java with the relocated BouncyCastle, which needs no global set-up.
 */
package cryptokit.jni;

/**
 * Starts and stops the library's global state. The Java replacement holds none, so both calls
 * return at once.
 */
public final class JNIInit {

    private JNIInit() {
    }

    public static void initOpenSSL() {
        // nothing to start: the digests and RSA below need no global state
    }

    public static void unInitOpenSSL() {
        // nothing to stop
    }
}
