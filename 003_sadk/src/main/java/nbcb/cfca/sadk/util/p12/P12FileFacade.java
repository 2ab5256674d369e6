/*
 * Declares the five operations an algorithm-specific PFX helper provides: generating a key pair as
 * a Base64 PFX, making a PKCS#10 request from one, and combining a certificate with a private key
 * into Base64 text, a file or raw bytes.
 */
package nbcb.cfca.sadk.util.p12;

import java.security.PrivateKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

public interface P12FileFacade {
    String generateKeyPair(Mechanism algorithm, int bitLength, String password) throws PKIException;
    String generateP10(String base64EncryptedKeyData, String password) throws PKIException;
    String combineP12(String base64EncryptedKeyData, String base64CertData, String password) throws PKIException;
    String combineP12File(X509Cert x509Cert, PrivateKey priKey, String password, String p12FileName) throws PKIException;
    byte[] combineP12Data(X509Cert x509Cert, PrivateKey priKey, String password) throws PKIException;
}
