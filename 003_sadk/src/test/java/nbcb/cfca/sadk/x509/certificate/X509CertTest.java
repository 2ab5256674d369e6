/*
 * Issues SM2 and RSA certificates with X509CertGenerator in a software JCrypto session and checks
 * that X509Cert and CertUtil read them back as written. openSession fills the static session once
 * per class, and both tests and issue use it for key generation and signing. X509CertVerifierTest
 * imports the static helpers issue and days. The PEM and P7B files go into a class-wide temporary
 * folder.
 */
package nbcb.cfca.sadk.x509.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.BasicConstraints;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.CertUtil;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Issuing with X509CertGenerator and reading back with X509Cert and CertUtil: an SM2 root and user
 * certificate, and an RSA pair; DER, Base64, PEM, file and stream input; P7B chains.
 */
public class X509CertTest {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	static Session session;

	@BeforeClass
	public static void openSession() throws Exception {
		// Initializes JSOFT_LIB first and then opens the session on that same name.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	/**
	 * A certificate of subjectKey issued under issuerKey; the root (issuer == subject) is a CA.
	 */
	static byte[] issue(String subject, String issuer, BigInteger serialNumber, PublicKey subjectKey, KeyPair issuerKey,
			String signAlg, Date notBefore, Date notAfter) throws Exception {
		X509CertGenerator generator = new X509CertGenerator();
		generator.setSerialNumber(serialNumber);
		generator.setSubject(subject);
		generator.setIssuer(issuer);
		generator.setNotBefore(notBefore);
		generator.setNotAfter(notAfter);
		generator.setPublicKey(subjectKey);
		generator.setSignatureAlg(signAlg);
		// The subject key id is keyId of the certified key, and the authority key id is keyId of
		// the signer's key, so for a user issued under the root the two are equal, which the SM2
		// test compares.
		generator.addExtension(new Extension(Extension.subjectKeyIdentifier, false,
				new DEROctetString(new SubjectKeyIdentifier(keyId(subjectKey)))));
		generator.addExtension(new Extension(Extension.authorityKeyIdentifier, false,
				new DEROctetString(new AuthorityKeyIdentifier(keyId(issuerKey.getPublic())))));
		// Critical, and marks a CA only when the subject and issuer strings are exactly equal, so
		// only a self-issued root gets the CA flag that CertUtil.isCACert reads back.
		generator.addExtension(new Extension(Extension.basicConstraints, true,
				new DEROctetString(new BasicConstraints(subject.equals(issuer)))));
		return generator.generateX509Cert(issuerKey.getPrivate(), session);
	}

	static byte[] keyId(PublicKey key) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(key.getEncoded());
	}

	static Date days(int days) {
		// Truncates the current time to whole seconds before adding days, because certificate
		// times carry whole seconds and the date asserts compare exactly: 1700000000123 ms becomes
		// 1700000000000. The long literal matters: days(365) adds 31536000000 ms, far above the
		// int maximum.
		return new Date(System.currentTimeMillis() / 1000 * 1000 + days * 86400000L);
	}

	@Test
	public void sm2RootAndUserCertificates() throws Exception {
		KeyPair rootKey = session.generateKeyPair(new Mechanism("SM2"), 256);
		KeyPair userKey = session.generateKeyPair(new Mechanism("SM2"), 256);
		Date notBefore = days(-1);
		Date notAfter = days(365);
		// A self-issued root with the same name as subject and issuer and signed with its own key,
		// so issue marks it as a CA.
		byte[] rootDER = issue("CN=SM2 Root,O=Test,C=CN", "CN=SM2 Root,O=Test,C=CN", BigInteger.valueOf(0x1001),
				rootKey.getPublic(), rootKey, "sm3WithSM2Encryption", notBefore, notAfter);
		// The serial's first byte 0x80 has its top bit set, so DER stores it with a leading zero
		// byte to keep it positive; the asserts below expect lower-case 80a1b2c3d4, without that
		// byte.
		byte[] userDER = issue("CN=SM2 User,O=Test,C=CN", "CN=SM2 Root,O=Test,C=CN", new BigInteger("80a1b2c3d4", 16),
				userKey.getPublic(), rootKey, "sm3WithSM2Encryption", notBefore, notAfter);

		X509Cert root = new X509Cert(rootDER);
		X509Cert user = new X509Cert(Base64.encode(userDER));
		// The pattern inserts CRLF after each full run of 64 Base64 characters, and the last
		// shorter run ends with the CRLF before the END line.
		String pem = "-----BEGIN CERTIFICATE-----\r\n" + Base64.toBase64String(rootDER).replaceAll("(.{64})", "$1\r\n")
				+ "\r\n-----END CERTIFICATE-----\r\n";
		File pemFile = tmp.newFile("root.pem");
		FileHelper.write(pemFile.getAbsolutePath(), Strings.toByteArray(pem));
		// Here the String argument is read as a file path; the PEM file and the DER stream must
		// both decode to the original bytes.
		assertArrayEquals(rootDER, new X509Cert(pemFile.getAbsolutePath()).getEncoding());
		assertArrayEquals(userDER, new X509Cert(new ByteArrayInputStream(userDER)).getEncoding());
		assertArrayEquals(userDER, user.getEncoding());

		assertEquals(new BigInteger("80a1b2c3d4", 16), user.getSerialNumber());
		assertEquals("80a1b2c3d4", user.getStringSerialNumber());
		assertEquals(root.getSubject(), user.getIssuer());
		assertTrue(user.getSubject().contains("CN=SM2 User"));
		assertEquals(notBefore, user.getNotBefore());
		assertEquals(notAfter, user.getNotAfter());
		// SM2 keys carry the general EC public key OID, so the OID alone does not mark a key as
		// SM2, yet isSM2Cert and isECCCert tell it apart.
		assertEquals("1.2.840.10045.2.1", user.getPublicKeyAlgorithmOID());
		assertTrue(user.isSM2Cert() && !user.isECCCert() && !user.isRSACert() && CertUtil.isSM2Cert(user));
		assertTrue(user.getPublicKey() instanceof SM2PublicKey);
		assertArrayEquals(userKey.getPublic().getEncoded(), user.getPublicKey().getEncoded());
		assertTrue(CertUtil.isCACert(root));
		assertFalse(CertUtil.isCACert(user));
		assertArrayEquals(root.getSubjectKeyIdentifier().getKeyIdentifier(),
				user.getAuthorityKeyIdentifier().getKeyIdentifier());
		// CertUtil returns the extension's value, without the OCTET STRING header
		assertArrayEquals(new BasicConstraints(false).getEncoded(),
				CertUtil.getCertExtensionData(user, Extension.basicConstraints.getId()));

		// The user is signed by the root key and the root by itself; the user's own key did not
		// sign it, so the third check fails.
		assertTrue(user.verify(root.getPublicKey()));
		assertTrue(root.verify(root.getPublicKey()));
		assertFalse(user.verify(user.getPublicKey()));

		// recipient identifiers of an envelope: issuer and serial number (0), subject key id (1)
		AlgorithmIdentifier keyEncryption = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		// Policy 0 gives issuer and serial, 1 the subject key id. The root matches neither: it
		// shares the user's issuer name, but its serial is 0x1001, not 0x80a1b2c3d4, and its
		// subject key id hashes the root key, not the user key.
		for (int policy = 0; policy < 2; policy++) {
			KeyTransRecipientInfo info = new KeyTransRecipientInfo(user.generateRecipientIdentifier(policy), keyEncryption,
					new DEROctetString(new byte[16]));
			assertTrue(user.isRecipent(info));
			assertFalse(root.isRecipent(info));
		}
	}

	@Test
	public void rsaPairAndP7BChain() throws Exception {
		KeyPair rootKey = session.generateKeyPair(new Mechanism("RSA"), 1024);
		KeyPair userKey = session.generateKeyPair(new Mechanism("RSA"), 1024);
		X509Cert root = new X509Cert(issue("CN=RSA Root,C=CN", "CN=RSA Root,C=CN", BigInteger.ONE, rootKey.getPublic(),
				rootKey, "sha256WithRSAEncryption", days(-1), days(30)));
		X509Cert user = new X509Cert(issue("CN=RSA User,C=CN", "CN=RSA Root,C=CN", BigInteger.valueOf(2),
				userKey.getPublic(), rootKey, "sha1WithRSAEncryption", days(-1), days(30)));

		assertTrue(user.isRSACert() && !user.isSM2Cert() && !CertUtil.isSM2Cert(user));
		assertEquals("1.2.840.113549.1.1.1", user.getPublicKeyAlgorithmOID());
		assertArrayEquals(userKey.getPublic().getEncoded(), user.getPublicKey().getEncoded());
		assertTrue(user.verify(root.getPublicKey()));
		assertFalse(user.verify(userKey.getPublic()));

		byte[] tampered = user.getEncoding().clone();
		// Strings.fromByteArray maps each byte to one char, so the index is also the byte offset.
		// The first match lies in the subject, because the issuer reads RSA Root. Turning R into X
		// keeps the length, so the certificate still parses while its signed content no longer
		// matches.
		int index = Strings.fromByteArray(tampered).indexOf("RSA User");
		tampered[index] = 'X';
		assertFalse(new X509Cert(tampered).verify(root.getPublicKey()));

		X509Cert[] chain = { root, user };
		// Round trips the chain through P7B bytes and through a P7B file. Both parses must give
		// two certificates in the same order, each verifying under the root key: the root as
		// self-signed and the user as issued by it.
		X509Cert[] fromData = CertUtil.parseP7B(CertUtil.generateP7BData(chain));
		String p7bPath = new File(tmp.getRoot(), "chain.p7b").getAbsolutePath();
		CertUtil.generateP7BFile(chain, p7bPath);
		X509Cert[] fromFile = CertUtil.parseP7B(p7bPath);
		assertEquals(2, fromData.length);
		assertEquals(2, fromFile.length);
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(fromData[i].getEncoding(), fromFile[i].getEncoding());
			assertTrue(fromData[i].verify(root.getPublicKey()));
		}
	}
}
