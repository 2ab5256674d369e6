/*
 * SM4EngineKit under this package's name, with nothing added.
 */
package nbcb.cfca.sadk.algorithm.sm2;

import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.SM4EngineKit;

public final class SM4Engine extends SM4EngineKit {

}
