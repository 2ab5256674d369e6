/*
 * Mutable holder of three public big integers r, s and R.
 */
package nbcb.cfca.sadk.algorithm.sm2;

import java.math.BigInteger;

public class SM2Result {

    public BigInteger r;
    public BigInteger s;
    public BigInteger R;
}
