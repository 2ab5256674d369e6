/*
 * Re-imports SM2 keys into a given JCA provider through its "SM2" KeyFactory, using the X.509
 * encoding for public keys and PKCS#8 for private keys. Only keys that implement the library's own
 * EC key interfaces are converted; null or other key types are returned unchanged. Failures,
 * including errors that are not exceptions, are logged and rethrown as a plain Exception. A key of
 * the right type that the provider rejects therefore never falls back to the input.
 */
package nbcb.cfca.sadk.lib.crypto.hard.format;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class SM2FormatKey  {


    private SM2FormatKey() {
        // nop
    }


    /**
     * Returns a provider-owned SM2 public key with the same encoding, or pubKey itself when it is
     * null or does not implement the library's ECPublicKey.
     */
    public static PublicKey convertToProviderSM2PublicKey(Provider provider, PublicKey pubKey) throws Exception {
        PublicKey returnKey = null;

        try {
            // The type test uses the library's ECPublicKey interface, not
            // java.security.interfaces.ECPublicKey. A key that implements only the standard
            // interface is passed through unconverted.
            if (pubKey != null && (pubKey instanceof ECPublicKey)) {
                LoggerManager.debugLogger.debug("SM2HardPublicKey::::::::X509EncodedKeySpec: Running");
                KeyFactory kf = KeyFactory.getInstance("SM2", provider);
                X509EncodedKeySpec x509spec = new X509EncodedKeySpec(pubKey.getEncoded());
                returnKey = kf.generatePublic(x509spec);
                LoggerManager.debugLogger.debug("SM2HardPublicKey::::::::X509EncodedKeySpec: Finished");
            } else {
                LoggerManager.debugLogger.debug("SM2HardPublicKey::::::::X509EncodedKeySpec: Not ECPublicKey");
                returnKey = pubKey;
            }
        } catch (Exception e) {
            // Both catch blocks keep the cause, so the provider's own error stays reachable
            // through getCause.
            LoggerManager.exceptionLogger.error("SM2HardPublicKey failure", e);
            throw new Exception("SM2HardPublicKey failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2HardPublicKey failure", e);
            throw new Exception("SM2HardPublicKey failure", e);
        }

        return returnKey;
    }


    /**
     * Does the same conversion for private keys through PKCS#8. A null key, or one that does not
     * implement the library's ECPrivateKey, comes back as given.
     */
    public static PrivateKey convertToProviderSM2PrivateKey(Provider provider, PrivateKey privKey) throws Exception {
        PrivateKey returnKey = null;

        try {
            if (privKey != null && (privKey instanceof ECPrivateKey)) {
                LoggerManager.debugLogger.debug("SM2HardPublicKey::::::::PKCS8EncodedKeySpec: Running");
                KeyFactory kf = KeyFactory.getInstance("SM2", provider);
                PKCS8EncodedKeySpec x509spec = new PKCS8EncodedKeySpec(privKey.getEncoded());
                returnKey = kf.generatePrivate(x509spec);
                LoggerManager.debugLogger.debug("SM2HardPublicKey::::::::PKCS8EncodedKeySpec: Finished");
            } else {
                LoggerManager.debugLogger.debug("SM2HardPublicKey::::::::PKCS8EncodedKeySpec: Not ECPrivateKey");
                returnKey = privKey;
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2HardPrivateKey failure", e);
            throw new Exception("SM2HardPrivateKey failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2HardPrivateKey failure", e);
            throw new Exception("SM2HardPrivateKey failure", e);
        }
        return returnKey;
    }
}
