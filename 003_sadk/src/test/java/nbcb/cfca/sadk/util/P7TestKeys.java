package nbcb.cfca.sadk.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.x509.certificate.X509Cert;
import nbcb.cfca.sadk.x509.certificate.X509CertGenerator;

/**
 * A software session and self-signed SM2 and RSA signers, made the way a caller makes them.
 */
final class P7TestKeys {

	/**
	 * One software session is shared by every test class that uses these keys, and it is opened
	 * once.
	 */
	static final Session session;

	final String signAlg;
	final KeyPair keyPair;
	final X509Cert cert;

	static {
		try {
			// The library must be initialized before a session can be opened on it.
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			session = JCrypto.getInstance().openSession("JSOFT_LIB");
		} catch (Exception e) {
			// A failed start surfaces as a class-initialization error, so every test that touches
			// this class fails.
			throw new ExceptionInInitializerError(e);
		}
	}

	P7TestKeys(String keyType, int keyLength, String signAlg, String cn) throws Exception {
		this.signAlg = signAlg;
		this.keyPair = session.generateKeyPair(new Mechanism(keyType), keyLength);
		X509CertGenerator generator = new X509CertGenerator();
		// The nanosecond clock gives each certificate made in one run its own serial number.
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setIssuer("CN=" + cn + ",O=Test,C=CN");
		generator.setSubject("CN=" + cn + ",O=Test,C=CN");
		// Validity starts one minute back and ends one day (86400000 ms) ahead, so the certificate
		// is valid when checked right after it is made.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(keyPair.getPublic());
		generator.setSignatureAlg(signAlg);
		this.cert = new X509Cert(generator.generateX509Cert(keyPair.getPrivate(), session));
	}

	static P7TestKeys sm2(String cn) throws Exception {
		return new P7TestKeys("SM2", 256, "sm3WithSM2Encryption", cn);
	}

	static P7TestKeys rsa(String cn) throws Exception {
		return new P7TestKeys("RSA", 2048, "sha256WithRSAEncryption", cn);
	}
}
