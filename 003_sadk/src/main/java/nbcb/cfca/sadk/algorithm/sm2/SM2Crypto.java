/*
 * Exposes the inherited Crypto behaviour under this package's name, adding nothing.
 */
package nbcb.cfca.sadk.algorithm.sm2;

import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.Crypto;

public final class SM2Crypto extends Crypto {

}
