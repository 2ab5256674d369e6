/*
 * Checks certificates against a trust list, their validity dates and CRLs. certificates() builds a
 * self-issued root and four certificates under its name once per class, and writes the root to
 * root.cer. X509CertVerifier and X509CertValidator each keep a static trust list, which the first
 * test clears and then loads from that file. The second test signs CRLs with the root key, writes
 * them to files and looks up serials through X509CRL, X509CRLFile and the path-based checks.
 */
package nbcb.cfca.sadk.x509.certificate;

import static nbcb.cfca.sadk.x509.certificate.X509CertTest.days;
import static nbcb.cfca.sadk.x509.certificate.X509CertTest.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.cgb.toolkit.X509CertValidator;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.system.FileHelper;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checking certificates against a trust list, their dates and a CRL: X509CertVerifier,
 * X509CertValidator, and CRLs made by X509CRLGenerator, read by X509CRL and X509CRLFile.
 */
public class X509CertVerifierTest {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Subject and issuer of the root, and issuer of every other certificate and of the first two
	 * CRLs, so the root is found as their issuer.
	 */
	private static final String ROOT = "CN=Verifier Root,O=Test,C=CN";

	static Session session;
	static KeyPair rootKey;
	static String rootPath;
	static X509Cert root;
	static X509Cert revoked;
	static X509Cert valid;
	static X509Cert expired;
	static X509Cert impostor;

	@BeforeClass
	public static void certificates() throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
		// One user key serves all four end certificates; they differ only in name, serial, dates
		// and signer.
		rootKey = session.generateKeyPair(new Mechanism("SM2"), 256);
		KeyPair userKey = session.generateKeyPair(new Mechanism("SM2"), 256);
		KeyPair otherKey = session.generateKeyPair(new Mechanism("SM2"), 256);
		String sm3sm2 = "sm3WithSM2Encryption";
		byte[] rootDER = issue(ROOT, ROOT, BigInteger.ONE, rootKey.getPublic(), rootKey, sm3sm2, days(-1), days(30));
		rootPath = new File(tmp.getRoot(), "root.cer").getAbsolutePath();
		FileHelper.write(rootPath, rootDER);
		root = new X509Cert(rootDER);
		// Serials 0x7f0102 and 0x7f0103 differ only in the last byte, and only the first goes on
		// the CRL.
		revoked = new X509Cert(issue("CN=Revoked", ROOT, new BigInteger("7f0102", 16), userKey.getPublic(), rootKey,
				sm3sm2, days(-1), days(30)));
		valid = new X509Cert(issue("CN=Valid", ROOT, new BigInteger("7f0103", 16), userKey.getPublic(), rootKey, sm3sm2,
				days(-1), days(30)));
		// Valid from 30 days ago until yesterday. It shares serial 10 with the impostor, and
		// neither is put on the CRL.
		expired = new X509Cert(issue("CN=Expired", ROOT, BigInteger.TEN, userKey.getPublic(), rootKey, sm3sm2,
				days(-30), days(-1)));
		// names the root as issuer, but is signed by another key
		impostor = new X509Cert(issue("CN=Impostor", ROOT, BigInteger.TEN, userKey.getPublic(), otherKey, sm3sm2,
				days(-1), days(30)));
	}

	@Test
	public void trustListSignatureAndDates() throws Exception {
		// Clears the static trust list, so with no trusted issuer validateCertSign throws
		// PKIException instead of returning false.
		X509CertVerifier.clearTrustCertsMap();
		try {
			X509CertVerifier.validateCertSign(valid);
			fail("no trusted issuer");
		} catch (PKIException e) {
			// expected
		}
		X509CertVerifier.updateTrustCertsMap(rootPath);
		assertTrue(X509CertVerifier.validateCertSign(valid));
		// The impostor's issuer name finds the root, but another key made its signature, so the
		// result is false rather than an exception.
		assertFalse(X509CertVerifier.validateCertSign(impostor));
		assertTrue(X509CertVerifier.verifyCertDate(valid));
		assertFalse(X509CertVerifier.verifyCertDate(expired));

		// X509CertValidator keeps a trust list of its own, loaded separately from the same file.
		X509CertValidator.clearTrustCertsMap();
		X509CertValidator.updateTrustCertsMap(rootPath);
		assertEquals(X509CertValidator.VERIFY_CERT_RESULT_VALID, X509CertValidator.verifyCertificate(valid.getEncoding()));
		assertEquals(X509CertValidator.VERIFY_CERT_RESULT_HAS_EXPIRED,
				X509CertValidator.verifyCertificate(expired.getEncoding()));
		assertFalse(X509CertValidator.validateCertSignature(impostor.getEncoding()));
	}

	@Test
	public void crlGeneratedReadAndLookedUp() throws Exception {
		X509CRLGenerator generator = new X509CRLGenerator();
		generator.setIssuer(ROOT);
		generator.setThisUpdate(new Date());
		generator.setNextUpdate(days(7));
		generator.setSignatureAlg("sm3WithSM2Encryption");
		// One entry is given by BigInteger with reason KEY_COMPROMISE, the other by hex string
		// with no reason.
		generator.addRevokeCert(revoked.getSerialNumber(), new Date(), X509CRLGenerator.KEY_COMPROMISE);
		generator.addRevokeCert("0abc", new Date());
		byte[] crlDER = generator.generateCRL(rootKey.getPrivate(), session);
		String crlPath = new File(tmp.getRoot(), "root.crl").getAbsolutePath();
		FileHelper.write(crlPath, crlDER);

		X509CRL crl = new X509CRL(crlDER);
		assertEquals(root.getSubject(), crl.getIssuer());
		assertTrue(crl.verify(root.getPublicKey()));
		assertFalse(crl.verify(revoked.getPublicKey()));
		assertTrue(X509CRL.verify(crlPath, rootPath));
		// The string lookup ignores letter case here: the entry added as 0abc is found as 0ABC.
		assertTrue(crl.isRevoke(revoked.getSerialNumber()) && crl.isRevoke("0ABC"));
		assertFalse(crl.isRevoke(valid.getSerialNumber()));
		// After loading all records into memory, the lookups must give the same answers as before.
		assertTrue(crl.loadAllRecordsToMemory());
		assertTrue(crl.isRevoke(revoked.getSerialNumber()));
		assertFalse(crl.isRevoke(valid.getSerialNumber()));

		X509CRLFile cached = new X509CRLFile(crlPath, true);
		assertTrue(cached.isRevoke(revoked.getSerialNumber()));
		assertFalse(cached.isRevoke(valid.getSerialNumber()));
		// False means the certificate is on the CRL; the valid certificate gives true.
		assertFalse(X509CertVerifier.verifyCertByCRLOutLine(revoked, crlPath));
		assertTrue(X509CertVerifier.verifyCertByCRLOutLine(valid, crlPath));
		assertFalse(X509CertValidator.verifyCertByCRL(revoked.getEncoding(), crlPath));

		// A CRL with neither revoked entries nor extensions ends right after nextUpdate.
		X509CRLGenerator emptyGenerator = new X509CRLGenerator();
		emptyGenerator.setIssuer(ROOT);
		emptyGenerator.setThisUpdate(new Date());
		emptyGenerator.setNextUpdate(days(7));
		emptyGenerator.setSignatureAlg("sm3WithSM2Encryption");
		String emptyPath = new File(tmp.getRoot(), "empty.crl").getAbsolutePath();
		FileHelper.write(emptyPath, emptyGenerator.generateCRL(rootKey.getPrivate(), session));
		// An empty CRL revokes nothing, so even the revoked certificate passes.
		assertTrue(X509CertVerifier.verifyCertByCRLOutLine(revoked, emptyPath));

		KeyPair rsaKey = session.generateKeyPair(new Mechanism("RSA"), 1024);
		X509CRLGenerator rsaGenerator = new X509CRLGenerator();
		rsaGenerator.setIssuer("CN=RSA Root,C=CN");
		rsaGenerator.setThisUpdate(new Date());
		// No nextUpdate is set for this CRL, yet it still signs, verifies with the RSA key and
		// finds serial 1.
		rsaGenerator.setSignatureAlg("sha256WithRSAEncryption");
		rsaGenerator.addRevokeCert(BigInteger.ONE, new Date());
		X509CRL rsaCRL = new X509CRL(rsaGenerator.generateCRL(rsaKey.getPrivate(), session));
		assertTrue(rsaCRL.verify(rsaKey.getPublic()));
		assertTrue(rsaCRL.isRevoke(BigInteger.ONE));
	}
}
