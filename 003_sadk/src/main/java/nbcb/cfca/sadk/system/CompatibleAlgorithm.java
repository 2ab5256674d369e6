package nbcb.cfca.sadk.system;

/**
 * Switches for accepting data made by older or non-conforming signers.
 */
public final class CompatibleAlgorithm {

    /**
     * When true, an SM2 signature that fails to verify over the hash with the Z value (GM/T 0009)
     * is checked once more over the plain SM3 hash of the message. Off by default, so only
     * standard signatures verify.
     */
    private static volatile boolean compatibleSM2WithoutZ = false;

    private CompatibleAlgorithm() {
    }

    public static boolean isCompatibleSM2WithoutZ() {
        return compatibleSM2WithoutZ;
    }

    /**
     * Changes the setting for every caller in the JVM.
     */
    public static void setCompatibleSM2WithoutZ(boolean compatibleSM2WithoutZ) {
        // The field is volatile, so other threads see the new value on their next read without
        // locking.
        CompatibleAlgorithm.compatibleSM2WithoutZ = compatibleSM2WithoutZ;
    }
}
