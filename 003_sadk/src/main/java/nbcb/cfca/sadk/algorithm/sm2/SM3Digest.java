/*
 * SM3DigestKit under this package's name; the second constructor builds from an existing
 * SM3DigestKit.
 */
package nbcb.cfca.sadk.algorithm.sm2;

import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3DigestKit;

public final class SM3Digest extends SM3DigestKit {
    public SM3Digest() {}

    public SM3Digest(SM3DigestKit src){
      super(src);
    }
}
