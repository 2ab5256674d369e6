/*
 * Validates X.509 certificates against a process-wide table of trusted issuer public keys, checks
 * their validity period, and checks revocation against a CRL file. updateTrustCertsMap fills the
 * table, storing each loaded certificate's public key under both its subject name and the hex of
 * its subject key identifier. validateCertSignature looks up an issuer by authority key identifier
 * hex first and by issuer name second. Trusted certificates must therefore be loaded before any
 * signature can be checked.
 */
package nbcb.cfca.sadk.cgb.toolkit;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.x509.certificate.X509CRLFile;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * 证书校验功能实现类。
 */
public final class X509CertValidator {

	/** 验证标志：有效 */
	public static final int VERIFY_CERT_RESULT_VALID = 1;

	/** 验证标志：证书尚未生效 */
	public static final int VERIFY_CERT_RESULT_NOT_YET_VALID = -1;

	/** 验证标志：证书已过期 */
	public static final int VERIFY_CERT_RESULT_HAS_EXPIRED = -2;

	/**
	 * 信任证书链存放Map。
	 */
	private static final Map trustCerts = new HashMap();

	/**
	 * 更新信任证书链存放Map。
	 * 
	 * @param trustCertPaths
	 *            信任证书路径集合。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static void updateTrustCertsMap(ArrayList trustCertPaths)
			throws PKIException {
		if (trustCertPaths == null) {
			throw new IllegalArgumentException(
					"null not allowed for trustCertPaths");
		}

		// Paths are loaded one by one, so the first unreadable file stops the loop with earlier
		// entries already added; each element is cast to String.
		for (final Iterator iterator = trustCertPaths.iterator(); iterator
				.hasNext();) {
			X509CertValidator.updateTrustCertsMap((String) iterator.next());
		}
	}

	/**
	 * 更新信任证书链存放Map。
	 * 
	 * @param trustCerPath
	 *            信任证书路径。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static void updateTrustCertsMap(String trustCerPath)
			throws PKIException {
		if (trustCerPath == null) {
			throw new IllegalArgumentException(
					"null not allowed for trustCerPath");
		}

		X509Cert cert = loadTrustCert(trustCerPath);

		// Both keys for one certificate are put under the lock that clearTrustCertsMap also takes.
		// A later certificate with the same subject or key identifier replaces the earlier key.
		synchronized (trustCerts) {
			trustCerts.put(cert.getSubject(), cert.getPublicKey());

			if (cert.getSubjectKeyIdentifier() != null) {
				// If the identifier cannot be hex-encoded, the failure is only logged and the
				// subject-name entry stays in place.
				try {
					String id = Hex.toHexString(cert.getSubjectKeyIdentifier()
							.getKeyIdentifier());
					trustCerts.put(id, cert.getPublicKey());
				} catch (Exception e) {
					LoggerManager.exceptionLogger.error("updateTrustCertsMap stream close failure", e);
				}
			}
		}
	}

	/**
	 * 加载信任证书。
	 * 
	 * @param trustCerPath
	 *            信任证书路径。
	 * @return 加载成功后的信任证书对象。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	private static X509Cert loadTrustCert(String trustCerPath)
			throws PKIException {
		if (trustCerPath == null) {
			throw new IllegalArgumentException(
					"null not allowed for trustCerPath");
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(trustCerPath);
			return new X509Cert(fis);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("update trust certificate failure", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					LoggerManager.exceptionLogger.error("loadTrustCert stream close failure", e);
				}
			}
		}
	}

	/**
	 * 清空信任证书链存放Map。
	 */
	public static void clearTrustCertsMap() {
		synchronized (trustCerts) {
			trustCerts.clear();
		}
	}

	/**
	 * 核心验证方法。
	 * 
	 * @param certBytes
	 *            待验证的证书
	 * @return 合法：返回1。 签名验证不通过：返回-1。 不在有效期内：返回-2。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static int verifyCertificate(byte[] certBytes) throws PKIException {
		// The date is checked first. Any date code other than valid is reported as
		// VERIFY_CERT_RESULT_HAS_EXPIRED without checking the signature. A valid date with a
		// failed signature returns VERIFY_CERT_RESULT_NOT_YET_VALID (-1), as the doc comment
		// lists.
		int vrResult = verifyCertDate(certBytes);
		if (VERIFY_CERT_RESULT_VALID == vrResult) {
			boolean valid = validateCertSignature(certBytes);
			if (valid) {
				return VERIFY_CERT_RESULT_VALID;
			} else {
				return VERIFY_CERT_RESULT_NOT_YET_VALID;
			}
		} else {
			return VERIFY_CERT_RESULT_HAS_EXPIRED;
		}
	}

	/**
	 * 验证证书的签名信息。
	 * 
	 * @param certBytes
	 *            待验证的证书
	 * @return true 签名正确，否则返回false
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static boolean validateCertSignature(byte[] certBytes)
			throws PKIException {
		if (certBytes == null) {
			throw new IllegalArgumentException("null not allowed for certBytes");
		}

		X509Cert cert = new X509Cert(certBytes);
		java.security.PublicKey pubKey = null;

		// The hex string is built the same way as the key stored from a trusted certificate's
		// subject key identifier; both must stay encoded alike for the lookup to hit.
		if (cert.getAuthorityKeyIdentifier() != null) {
			try {
				String id = Hex.toHexString(cert.getAuthorityKeyIdentifier()
						.getKeyIdentifier());
				pubKey = (java.security.PublicKey) trustCerts.get(id);
			} catch (Exception e) {
				LoggerManager.exceptionLogger.error("validateCertSignature catch pubKey from  trustCerts failure", e);
			}
		}

		// Falls back to the issuer name, which matches a trusted certificate's subject entry. If
		// neither key is found, a PKIException is thrown instead of returning false.
		if (pubKey == null)
			pubKey = (java.security.PublicKey) trustCerts.get(cert.getIssuer());

		if (pubKey == null)
			throw new PKIException(
					"the ca trust certs is wrong,can not get the user cert's issuer");
		return cert.verify(pubKey);
	}

	/**
	 * 验证证书的有效期。
	 * 
	 * @param certBytes
	 *            待验证的证书
	 * @return -1 证书未生效，-2 证书已失效，1 有效
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	private static int verifyCertDate(byte[] certBytes) throws PKIException {
		if (certBytes == null) {
			throw new IllegalArgumentException("null not allowed for certBytes");
		}

		X509Cert cert = new X509Cert(certBytes);
		Date current = new Date();
		// Both bounds are inclusive: because before and after are strict, a current time exactly
		// equal to notBefore or notAfter counts as valid.
		if (current.before(cert.getNotBefore()))
			return VERIFY_CERT_RESULT_NOT_YET_VALID;
		if (current.after(cert.getNotAfter()))
			return VERIFY_CERT_RESULT_HAS_EXPIRED;
		else
			return VERIFY_CERT_RESULT_VALID;
	}

	/**
	 * 验证证书是否已吊销验证。
	 * 
	 * @param certBytes
	 *            待验证的证书
	 * @param crlPath
	 *            证书吊销列表文件路径
	 * @return true-未吊销；false-已吊销。
	 * @throws PKIException
	 *             PKI系统异常抛出。
	 */
	public static boolean verifyCertByCRL(byte[] certBytes, String crlPath)
			throws PKIException {
		if (certBytes == null) {
			throw new IllegalArgumentException("null not allowed for certBytes");
		}
		if (crlPath == null) {
			throw new IllegalArgumentException("null not allowed for crlPath");
		}

		X509Cert cert = new X509Cert(certBytes);
		// The CRL file is read again on every call; the result is just the negation of isRevoke
		// for this certificate's serial number.
		X509CRLFile crl = new X509CRLFile(crlPath, false);

		boolean valid = false;

		if (crl.isRevoke(cert.getSerialNumber())) {
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}
}
