/*
 * Registers JCA services by mapping service names to class names in the relocated BouncyCastle
 * asymmetric package. Classes load by name only when a service is requested, so a wrong name fails
 * at getInstance time. The single instance from INSTANCE() is what BCSoftLib uses for RSA and EC
 * key generation.
 */
package nbcb.cfca.sadk.jcajce.provider;

import java.security.Provider;

/**
 * SADK的JCE Provider: RSA与EC密钥对生成、EC密钥工厂, 由(重定位的)BouncyCastle的SPI实现。
 */
public final class SADKProvider extends Provider {

    private static final long serialVersionUID = -2926331306384451353L;

    private static final String PROVIDER_NAME = "SADK";

    private static final String BC_ASYMMETRIC = "nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.";

    private static final SADKProvider INSTANCE = new SADKProvider();

    public static SADKProvider INSTANCE() {
        return INSTANCE;
    }

    private SADKProvider() {
        super(PROVIDER_NAME, 1.0, "SADK Provider (RSA and EC keys)");
        put("KeyPairGenerator.RSA", BC_ASYMMETRIC + "rsa.KeyPairGeneratorSpi");
        put("KeyPairGenerator.EC", BC_ASYMMETRIC + "ec.KeyPairGeneratorSpi$EC");
        put("KeyFactory.EC", BC_ASYMMETRIC + "ec.KeyFactorySpi$EC");
        put("KeyFactory.ECDSA", BC_ASYMMETRIC + "ec.KeyFactorySpi$ECDSA");
    }
}
