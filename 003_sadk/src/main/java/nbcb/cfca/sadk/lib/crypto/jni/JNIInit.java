/*
 * Static pass-throughs to the native library's OpenSSL init and uninit calls.
 */
package nbcb.cfca.sadk.lib.crypto.jni;

public class JNIInit {
	public static void initOpenSSL() {
		cryptokit.jni.JNIInit.initOpenSSL();
	}

	public static void unInitOpenSSL() {
		cryptokit.jni.JNIInit.unInitOpenSSL();
	}
}
