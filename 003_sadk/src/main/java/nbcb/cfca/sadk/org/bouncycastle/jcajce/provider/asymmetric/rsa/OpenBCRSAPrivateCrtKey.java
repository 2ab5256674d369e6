package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa;

import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * A BCRSAPrivateCrtKey built from RSAPrivateCrtKeyParameters: opens BouncyCastle's package-private
 * constructor to the project's RSA key classes outside this package.
 */
public class OpenBCRSAPrivateCrtKey extends BCRSAPrivateCrtKey {

    /**
     * Fixed, so keys serialized by one build stay readable by another.
     */
    private static final long serialVersionUID = 3306011447436285117L;

    public OpenBCRSAPrivateCrtKey(RSAPrivateCrtKeyParameters key) {
        super(key);
    }
}
