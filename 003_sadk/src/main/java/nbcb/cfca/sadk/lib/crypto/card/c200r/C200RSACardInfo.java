/*
 * Groups the native library path with the bounds of the allowed keyIndex range.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

public final class C200RSACardInfo {

    /** C200R.so的完整路径  **/
    final String sdfLibPath;

    /** keyIndex 的取值范围 */
    final int minKeyIndex;

    final int maxKeyIndex;

    /**
     * No checks are made, so a null path or a minimum above the maximum is stored as given.
     */
    public C200RSACardInfo(String sdfLibPath, int minKeyIndex, int maxKeyIndex) {
        this.sdfLibPath = sdfLibPath;
        this.minKeyIndex = minKeyIndex;
        this.maxKeyIndex = maxKeyIndex;
    }

}
