package nbcb.cfca.sadk.system;

import java.security.SecureRandom;

/**
 * The SDK's source of random bytes for keys, IVs, paddings and random names.
 */
public final class SecureRandoms {

    private static final SecureRandoms INSTANCE = new SecureRandoms();

    /** Shared generator for genBytes; SecureRandom is safe to use from several threads. */
    private final SecureRandom random = new SecureRandom();

    private SecureRandoms() {
    }

    public static SecureRandoms getInstance() {
        return INSTANCE;
    }

    /**
     * A new generator, seeded by the platform, for a caller that draws from it on its own.
     */
    public SecureRandom newSecureRandom() {
        // A fresh instance, so the caller's draws are not interleaved with those of the shared
        // generator behind genBytes.
        return new SecureRandom();
    }

    /**
     * Returns length fresh random bytes.
     */
    public byte[] genBytes(int length) {
        // Zero gives an empty array; a negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
