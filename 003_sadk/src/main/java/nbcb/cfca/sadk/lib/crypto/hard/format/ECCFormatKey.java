/*
 * Re-imports elliptic-curve keys into a given JCA provider, and checks a public key's field size
 * against an expected curve. Both converters take the key's standard encoding (X.509 for a public
 * key, PKCS#8 for a private key), pass it to that provider's ECDSA KeyFactory, and return the
 * provider's own key object. A null key passes through as null. Any failure, including errors that
 * are not exceptions, is logged and rethrown wrapped in a plain Exception.
 */
package nbcb.cfca.sadk.lib.crypto.hard.format;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class ECCFormatKey {

    /**
     * Algorithm name passed to KeyFactory.getInstance in both conversions.
     */
    public static final String ECC_KEY = "ECDSA";

    private ECCFormatKey() {
        // nop
    }

    /**
     * Returns a key object owned by provider that encodes the same public key, so later operations
     * on that provider get a key type it accepts.
     */
    public static PublicKey convertToProviderECCPublicKey(Provider provider, PublicKey pubKey) throws Exception {
        PublicKey returnKey = pubKey;

        try {
            if (pubKey != null) {
                LoggerManager.debugLogger.debug("ECCHardPublicKey::::::::X509EncodedKeySpec: Running");
                KeyFactory kf = KeyFactory.getInstance(ECC_KEY, provider);
                X509EncodedKeySpec x509spec = new X509EncodedKeySpec(pubKey.getEncoded());
                returnKey = kf.generatePublic(x509spec);
                LoggerManager.debugLogger.debug("ECCHardPublicKey::::::::X509EncodedKeySpec: Finished");
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCHardPublicKey failure", e);
            throw new Exception("ECCHardPublicKey failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("ECCHardPublicKey failure", e);
            throw new Exception("ECCHardPublicKey failure", e);
        }

        return returnKey;
    }


    public static PrivateKey convertToProviderECCPrivateKey(Provider provider, PrivateKey privKey) throws Exception {
        PrivateKey returnKey = privKey;

        try {
            if (privKey != null) {
                LoggerManager.debugLogger.debug("ECCHardPrivateKey::::::::PKCS8EncodedKeySpec: Running");
                KeyFactory kf = KeyFactory.getInstance(ECC_KEY, provider);
                // Needs the PKCS#8 encoding of the private key. If getEncoded returns null, the
                // spec constructor throws, and that ends in the wrapped Exception.
                PKCS8EncodedKeySpec x509spec = new PKCS8EncodedKeySpec(privKey.getEncoded());
                returnKey = kf.generatePrivate(x509spec);
                LoggerManager.debugLogger.debug("ECCHardPrivateKey::::::::PKCS8EncodedKeySpec: Finished");
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCHardPrivateKey failure", e);
            throw new Exception("ECCHardPrivateKey failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("ECCHardPrivateKey failure", e);
            throw new Exception("ECCHardPrivateKey failure", e);
        }
        return returnKey;
    }

    /**
     * Throws IllegalArgumentException when the key's field size in bits differs from the curve's
     * bit length; for example, a key on a 384-bit field checked against a 256-bit curve id fails.
     * keyIndex only appears in the message. Null arguments and keys that are not java.security
     * ECPublicKey are accepted without any check.
     */
    public static void checkECCKey(PublicKey pubKey, int keyIndex, ECCCurveId curveId) throws Exception {
        if ((pubKey == null) || (curveId == null) || !(pubKey instanceof ECPublicKey)) {
            return;
        }
        ECPublicKey ecKey = (ECPublicKey) pubKey;

        int curveFieldLength = ecKey.getParams().getCurve().getField().getFieldSize();
        if (curveFieldLength != curveId.getCurveBitLength()) {
            throw new IllegalArgumentException(String.format("ECC keyIndex=%d, theFieldSize=%d not match %s", keyIndex, curveFieldLength, curveId));
        }
    }
}
