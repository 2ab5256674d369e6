/*
 * Computes SM3 digests over a byte array or an input stream for the SM2 code in this package. When
 * a key is given, its 32-byte default Z value goes into the digest before the data, so the result
 * is SM3 of Z||data; with a null key the data is hashed alone. Both methods wrap every failure,
 * including their own checks on Z, in a CryptoException with the message "sm3 Failure".
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.io.BufferedInputStream;
import java.io.InputStream;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

final class SM2CardHashHelper {
    private SM2CardHashHelper() {
        // Nothing to do
    }

    /**
     * Reads the stream to its end in 64 KiB chunks; the stream is wrapped but never closed, so the
     * caller keeps ownership of it.
     */
    static byte[] sm3(GMTKey cardKey, InputStream stream) throws CryptoException {
        if (stream == null) {
            throw new CryptoException("sm3 missing stream");
        }
        byte[] hashValue = new byte[32];
        InputStream sourceData = null;
        try {
            SM3Digest digest = new SM3Digest();
            if (cardKey != null) {
                byte[] zvalue = cardKey.getDefaultZ();
                // A key without a Z value, or with one that is not exactly 32 bytes, is refused
                // instead of being hashed without Z.
                if (zvalue == null) {
                    throw new CryptoException("sm3 cardKey without tDefaultZ");
                }
                if (zvalue.length != 32) {
                    throw new CryptoException("sm3 cardKey with invalid DefaultZ");
                }
                digest.update(zvalue, 0, 32);
            }
            // The result array is sized from the digest itself, 32 bytes for SM3.
            hashValue = new byte[digest.getDigestSize()];
            byte[] buffer = new byte[65536];
            sourceData = new BufferedInputStream(stream);
            int rLength = 0;
            // The loop stops at the first read that returns 0 or -1.
            while ((rLength = sourceData.read(buffer)) > 0) {
                digest.update(buffer, 0, rLength);
            }

            digest.doFinal(hashValue, 0);
            return hashValue;
        } catch (Exception e) {
            throw new CryptoException("sm3 Failure", e);
        } catch (Throwable e) {
            throw new CryptoException("sm3 Failure", e);
        }
    }

    static byte[] sm3(GMTKey cardKey, byte[] sourceData) throws CryptoException {
        // A null array is rejected, but an empty one is hashed, giving the digest of Z alone or of
        // no input at all.
        if (sourceData == null) {
            throw new CryptoException("sm3 missing sourceData");
        }
        byte[] hashValue = new byte[32];
        try {
            SM3Digest digest = new SM3Digest();
            if (cardKey != null) {
                byte[] zvalue = cardKey.getDefaultZ();
                if (zvalue == null) {
                    throw new CryptoException("sm3 cardKey without tDefaultZ");
                }
                if (zvalue.length != 32) {
                    throw new CryptoException("sm3 cardKey with invalid DefaultZ");
                }
                digest.update(zvalue, 0, 32);
            }
            digest.update(sourceData, 0, sourceData.length);
            digest.doFinal(hashValue, 0);
            return hashValue;
        } catch (Exception e) {
            throw new CryptoException("sm3 Failure", e);
        } catch (Throwable e) {
            throw new CryptoException("sm3 Failure", e);
        }
    }
}
