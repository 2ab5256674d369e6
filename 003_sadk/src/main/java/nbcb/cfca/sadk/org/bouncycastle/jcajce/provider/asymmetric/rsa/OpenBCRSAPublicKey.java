package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa;

import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * A BCRSAPublicKey built from RSAKeyParameters: opens BouncyCastle's package-private constructor
 * to the project's RSA key classes outside this package.
 */
public class OpenBCRSAPublicKey extends BCRSAPublicKey {

    /**
     * Fixed, so keys serialized by one build stay readable by another.
     */
    private static final long serialVersionUID = -2640377738733569447L;

    public OpenBCRSAPublicKey(RSAKeyParameters key) {
        super(key);
    }
}
