/*
 * Stands in for the native library cryptokit.jni (OpenSSL behind JNI), which can't be had; the
 * digests are computed in Java with the relocated BouncyCastle.
 */
package cryptokit.jni;

import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA256Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA384Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA512Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;

/**
 * A hash context chosen by OpenSSL NID: 4 MD5, 64 SHA-1, 672 SHA-256, 673 SHA-384, 674 SHA-512,
 * 922 SM3. init starts (or restarts) a context; an unknown NID throws IllegalArgumentException.
 */
public final class JNIHash {

    private Digest digest;

    public void init(int hashID) {
        switch (hashID) {
        case 4:
            digest = new MD5Digest();
            break;
        case 64:
            digest = new SHA1Digest();
            break;
        case 672:
            digest = new SHA256Digest();
            break;
        case 673:
            digest = new SHA384Digest();
            break;
        case 674:
            digest = new SHA512Digest();
            break;
        case 922:
            digest = new SM3Digest();
            break;
        default:
            throw new IllegalArgumentException("JNIHash unsupported hashID=" + hashID);
        }
    }

    public void update(byte[] data) {
        checkInitialized();
        digest.update(data, 0, data.length);
    }

    /**
     * Writes the digest at the start of hash, which must hold at least the digest size.
     */
    public void doFinal(byte[] hash) {
        checkInitialized();
        digest.doFinal(hash, 0);
    }

    private void checkInitialized() {
        if (digest == null) {
            throw new IllegalStateException("JNIHash not initialized");
        }
    }
}
