package nbcb.cfca.sadk.algorithm.common;

/**
 * Key generation on a device: exportable (made in software) or kept in the device under a key
 * index, and the key's usage as the device numbers it.
 */
public final class GenKeyAttribute {

    /**
     * Stored as given: keyNum and keyUsage are not checked here, and keyNum matters only when the
     * key is kept in the device.
     */
    public final boolean isExport;
    public final int keyNum;
    public final int keyUsage;

    public GenKeyAttribute(boolean isExport, int keyNum, int keyUsage) {
        this.isExport = isExport;
        this.keyNum = keyNum;
        this.keyUsage = keyUsage;
    }

    @Override
    public String toString() {
        return "GenKeyAttribute[isExport=" + this.isExport + ", keyNum=" + this.keyNum + ", keyUsage=" + this.keyUsage + "]";
    }
}
