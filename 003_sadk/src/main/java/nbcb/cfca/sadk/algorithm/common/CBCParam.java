package nbcb.cfca.sadk.algorithm.common;

import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 * The IV of a symmetric cipher in a mode that needs one (CBC, OFB).
 */
public final class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        // Copied in and out so neither the caller nor a reader can change the held IV; null stays
        // null.
        this.iv = (iv == null) ? null : iv.clone();
    }

    public byte[] getIv() {
        return (this.iv == null) ? null : this.iv.clone();
    }

    @Override
    public String toString() {
        return "iv=" + ((this.iv == null) ? "null" : Hex.toHexString(this.iv));
    }
}
