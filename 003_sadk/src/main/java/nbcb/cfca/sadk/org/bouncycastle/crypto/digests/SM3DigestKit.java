/*
 * Adds nothing to SM3Digest; the second constructor copies another instance's running state.
 */
package nbcb.cfca.sadk.org.bouncycastle.crypto.digests;

/**
 * SM3杂凑算法(GB/T 32905), 由SM3Digest计算.
 */
public class SM3DigestKit extends SM3Digest {

    public SM3DigestKit() {
        super();
    }

    public SM3DigestKit(SM3DigestKit src) {
        super(src);
    }
}
