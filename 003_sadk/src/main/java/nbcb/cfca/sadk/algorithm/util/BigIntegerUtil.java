/*
 * GMTBigIntegerUtil made available from this package, declaring nothing itself.
 */
package nbcb.cfca.sadk.algorithm.util;

import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTBigIntegerUtil;

public class BigIntegerUtil extends GMTBigIntegerUtil {
}
