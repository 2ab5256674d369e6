/*
 * Package-private helpers for the SM2 bundle code: a lazily opened crypto session shared by all
 * callers, a self-signed certificate maker and a short random token. session() must be the only
 * way the session is obtained, because it initializes the software library once before opening it.
 * signedMyselfCert signs with the key pair's own private key on that session and stamps a random
 * token into the DN.
 */
package nbcb.cfca.sadk.util.p12;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.util.Random;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.SecureRandoms;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;
import nbcb.cfca.sadk.x509.certificate.X509CertGenerator;

class P12FileUtil {
	private P12FileUtil() {
	}

	/**
	 * Volatile so a thread that skips the lock still sees a fully assigned session reference under
	 * the double-checked locking in session().
	 */
	static volatile Session session = null;

	/* return the shared software-library Session */
	static final Session session() throws PKIException {
		// The unlocked first check avoids taking the lock once the session exists. The second
		// check inside the lock ensures only one thread initializes and opens it. If opening
		// fails, the field stays null and the next call tries again.
		if (session == null) {
			// Double-Check the multi-Threads of the Factory
			synchronized (Session.class) {
				if (session == null) {
					// only one instance
					try {
						String deviceName = "JSOFT_LIB";
						
						JCrypto.getInstance().initialize(deviceName, null);
						session = JCrypto.getInstance().openSession(deviceName);
					} catch (PKIException ex) {
						// Only the original message is carried into the new exception.
						throw new PKIException("Open session failure: " + ex.getMessage());
					}
				}
			}
		}
		return session;
	}

	/*
	 * 生成临时自签名证书
	 */
	static X509Cert signedMyselfCert(Session session, KeyPair keypair,
			String keyType) throws Exception {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SignedMyselfCert::>>>>>>Running");
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			buffer.append("\n keyType: ");
			buffer.append(SADKDebugger.dump(keyType));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		try {
			X509CertGenerator gen = new X509CertGenerator();
			/* 确定算法 */
			final String algorithm;
			// Key types must match exactly, case included. "SM2" maps to SM3 with SM2, and any
			// unlisted value such as "sm2" is rejected.
			if ("SM2".equals(keyType)) {
				algorithm = "sm3WithSM2Encryption";
			} else if ("RSA".equals(keyType)) {
				algorithm = "sha256WithRSAEncryption";
			} else if ("ECC".equals(keyType)) {
				algorithm = "sha256WithECDSAEncryption";
			} else {
				throw new PKIException(
						"SignedMyselfCert failure: do not support keyType="
								+ keyType);
			}
			String testDN = String.format(
					"CN=%s P10 AGENT %s,OU=CFCA SADK P10 ,O=CFCA TEST,C=CN",
					keyType, generateRandom());
			// Issuer and subject are the same DN, and the certificate is signed with the pair's
			// own private key below, making it self-signed.
			gen.setIssuer(testDN);
			gen.setSubject(testDN);
			// The serial is 2063597568 plus a value from 0 to 9999999, so it falls between
			// 2063597568 and 2073597567.
			gen.setSerialNumber(BigInteger
					.valueOf(2063597568 + new Random().nextInt(10000000)));
			// Both validity bounds are set to the current time by separate Date calls.
			gen.setNotAfter(new Date());
			gen.setNotBefore(new Date());
			gen.setPublicKey(keypair.getPublic());
			gen.setSignatureAlg(algorithm);
			byte[] encoding = gen.generateX509Cert(keypair.getPrivate(),
					session);
			// The encoded certificate is parsed back into an X509Cert, which is what callers pack
			// into the bundle.
			X509Cert x509Cert = new X509Cert(encoding);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("SignedMyselfCert<<<<<<Finished: X509Cert="
								+ SADKDebugger.dump(x509Cert));
			}
			return x509Cert;
		} catch (PKIException ex) {
			LoggerManager.exceptionLogger.error(
					"SignedMyselfCert::<<<<<<Failure", ex);
			throw ex;
		} catch (Throwable ex) {
			LoggerManager.exceptionLogger.error(
					"SignedMyselfCert::<<<<<<Failure", ex);
			throw new PKIException("SignedMyselfCert Failure"
					,ex);
		}
	}

	static String generateRandom() {
		// Six random bytes encode to 8 base64 characters with no padding. Replacing '+' with '-'
		// and '/' with '_' leaves only letters, digits, '-' and '_' in the token.
		return Base64.toBase64String(SecureRandoms.getInstance().genBytes(6))
				.replace("+", "-").replace("/", "_");
	}

}
