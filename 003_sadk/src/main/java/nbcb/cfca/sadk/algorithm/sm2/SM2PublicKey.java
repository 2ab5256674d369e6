/*
 * An SM2 public key that forwards each of its four constructors (parameter object, X/Y byte
 * arrays, one encoding, X/Y integers) to GMTPublicKey and marks itself an SM2Key, adding no state.
 */
package nbcb.cfca.sadk.algorithm.sm2;

import java.math.BigInteger;

import nbcb.cfca.sadk.lib.crypto.card.SM2Key;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

public final class SM2PublicKey extends GMTPublicKey implements SM2Key {

    private static final long serialVersionUID = -1021906469137695321L;

    public SM2PublicKey(ECPublicKeyParameters ecParams) {
        super(ecParams);
    }

    public SM2PublicKey(byte[] bPubX, byte[] bPubY) {
        super(bPubX, bPubY);
    }

    public SM2PublicKey(byte[] encoded) {
        super(encoded);
    }

    public SM2PublicKey(BigInteger bigPubx, BigInteger bigPuby) {
        super(bigPubx, bigPuby);
    }
}
