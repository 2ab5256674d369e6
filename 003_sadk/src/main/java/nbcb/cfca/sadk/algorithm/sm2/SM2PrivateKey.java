/*
 * An SM2 private key built from parameter objects, raw byte arrays, one encoding or big integers,
 * each handed to GMTPrivateKey. After the superclass is built, every constructor calls
 * resetSM2PublicKey, which copies the superclass's public point coordinates into an SM2PublicKey.
 * As a result, getSM2PublicKey returns this package's public key type rather than the generic one.
 */
package nbcb.cfca.sadk.algorithm.sm2;

import java.math.BigInteger;

import nbcb.cfca.sadk.lib.crypto.card.SM2Key;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

public final class SM2PrivateKey extends GMTPrivateKey implements SM2Key {

    private static final long serialVersionUID = -1463950776387286774L;

    /**
     * Same as the encoding constructor, with no caching or checks added.
     */
    public static SM2PrivateKey getInstance(byte[] encoded){
        return new SM2PrivateKey(encoded);
    }

    public SM2PrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters,
                            ECPublicKeyParameters ecPublicKeyParameters) {
        super(ecPrivateKeyParameters, ecPublicKeyParameters);
        resetSM2PublicKey();
    }

    public SM2PrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters) {
        super(ecPrivateKeyParameters);
        resetSM2PublicKey();
    }

    public SM2PrivateKey(byte[] bD, byte[] bPubX, byte[] bPubY) {
        super(bD, bPubX, bPubY);
        resetSM2PublicKey();
    }

    public SM2PrivateKey(byte[] encoding) {
        super(encoding);
        resetSM2PublicKey();
    }

    public SM2PrivateKey(BigInteger bigD, BigInteger bigPubx, BigInteger bigPuby) {
        super(bigD, bigPubx, bigPuby);
        resetSM2PublicKey();
    }

    private void resetSM2PublicKey() {
        // Depends on the superclass already holding the public point; only its X and Y integers
        // are carried over.
        GMTPublicKey pubKey = super.getSM2PublicKey();
        sm2PubKey = new SM2PublicKey(pubKey.getPubX_Int(), pubKey.getPubY_Int());
    }

    private SM2PublicKey sm2PubKey;

    @Override
    public SM2PublicKey getSM2PublicKey() {
        return sm2PubKey;
    }
}
