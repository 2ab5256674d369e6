/*
 * Checks X509CertVerifier.verifyCertByLDAP against an in-memory LDAP directory. Setup makes a
 * self-signed SM2 root, registers it as trusted and publishes two CRLs: one signed by the root
 * that lists serial 0x5001, and one signed by an unrelated key. Each test certificate is issued by
 * the root and carries an LDAP URL to one of these entries, or no distribution point at all. The
 * result must be false for a revoked serial, true for an unlisted one, or else a PKIException.
 */
package nbcb.cfca.sadk.x509.certificate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.CRLDistPoint;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.DistributionPoint;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.DistributionPointName;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.GeneralName;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.GeneralNames;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * X509CertVerifier.verifyCertByLDAP: the CRL is fetched from the directory named by the certificate's
 * CRL distribution point, here an in-memory LDAP server (UnboundID) on 127.0.0.1.
 */
public class X509CertLDAPTest {

	private static final String ROOT = "CN=LDAP Root,O=Test,C=CN";

	static InMemoryDirectoryServer server;
	static Session session;
	static KeyPair rootKey;

	@BeforeClass
	public static void directoryWithCRL() throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
		rootKey = session.generateKeyPair(new Mechanism("SM2"), 256);

		X509CertGenerator root = new X509CertGenerator();
		root.setSerialNumber(BigInteger.ONE);
		root.setSubject(ROOT);
		root.setIssuer(ROOT);
		// Validity spans 86400000 ms, one day, on either side of now, so the certificate is
		// current when the tests run.
		root.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		root.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		root.setPublicKey(rootKey.getPublic());
		root.setSignatureAlg("sm3WithSM2Encryption");
		X509CertVerifier.updateTrustCertsMap(new X509Cert(root.generateX509Cert(rootKey.getPrivate(), session)));

		X509CRLGenerator generator = new X509CRLGenerator();
		generator.setIssuer(ROOT);
		generator.setThisUpdate(new Date());
		generator.setSignatureAlg("sm3WithSM2Encryption");
		// The forged CRL is generated before the revocation is added, so it lists no serials and
		// differs from the real CRL in its signer as well.
		byte[] forgedDER = generator.generateCRL(session.generateKeyPair(new Mechanism("SM2"), 256).getPrivate(), session);
		generator.addRevokeCert(BigInteger.valueOf(0x5001), new Date());
		byte[] crlDER = generator.generateCRL(rootKey.getPrivate(), session);

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("O=Test,C=CN");
		// Port 0 asks the system for a free port, which is read back later with getListenPort to
		// build the URL.
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		server = new InMemoryDirectoryServer(config);
		// The base entry is added first because the directory accepts a child entry only under an
		// existing parent.
		server.add(new Entry("O=Test,C=CN", new Attribute("objectClass", "top", "organization"),
				new Attribute("o", "Test")));
		server.add(new Entry("CN=crl1,O=Test,C=CN", new Attribute("objectClass", "top", "cRLDistributionPoint"),
				new Attribute("cn", "crl1"), new Attribute("certificateRevocationList;binary", crlDER)));
		server.add(new Entry("CN=crl2,O=Test,C=CN", new Attribute("objectClass", "top", "cRLDistributionPoint"),
				new Attribute("cn", "crl2"), new Attribute("certificateRevocationList;binary", forgedDER)));
		server.startListening();
	}

	@AfterClass
	public static void shutDown() {
		// The null check covers setup failing before the server was created.
		if (server != null) {
			server.shutDown(true);
		}
	}

	static X509Cert issue(BigInteger serialNumber, String crlURL) throws Exception {
		X509CertGenerator generator = new X509CertGenerator();
		generator.setSerialNumber(serialNumber);
		generator.setSubject("CN=LDAP User " + serialNumber + ",O=Test,C=CN");
		generator.setIssuer(ROOT);
		generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(session.generateKeyPair(new Mechanism("SM2"), 256).getPublic());
		generator.setSignatureAlg("sm3WithSM2Encryption");
		// With a null URL no CRL distribution point extension is added. Otherwise the certificate
		// gets one non-critical distribution point that holds the URL as a URI general name.
		if (crlURL != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlURL));
			DistributionPoint point = new DistributionPoint(new DistributionPointName(names), null, null);
			generator.addExtension(new Extension(Extension.cRLDistributionPoints, false,
					new DEROctetString(new CRLDistPoint(new DistributionPoint[] { point }))));
		}
		return new X509Cert(generator.generateX509Cert(rootKey.getPrivate(), session));
	}

	@Test
	public void revocationFromDistributionPoint() throws Exception {
		// The URL follows the LDAP URL form host:port/DN?attribute?scope?filter. It names the crl1
		// entry, its CRL attribute, a base search and an objectclass filter.
		String url = "ldap://127.0.0.1:" + server.getListenPort()
				+ "/CN=crl1,O=Test,C=CN?certificateRevocationList?base?objectclass=cRLDistributionPoint";
		assertFalse(X509CertVerifier.verifyCertByLDAP(issue(BigInteger.valueOf(0x5001), url)));
		assertTrue(X509CertVerifier.verifyCertByLDAP(issue(BigInteger.valueOf(0x5002), url)));
		try {
			// crl2 holds the CRL signed by the unrelated key, so a PKIException mentioning the
			// trusted issuer is expected rather than a true or false result.
			X509CertVerifier.verifyCertByLDAP(issue(BigInteger.valueOf(0x5001), url.replace("crl1", "crl2")));
			fail("CRL not signed by the trusted issuer");
		} catch (PKIException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("trusted issuer"));
		}
		try {
			// A certificate with no distribution point must raise a PKIException whose message
			// starts with the code checked below.
			X509CertVerifier.verifyCertByLDAP(issue(BigInteger.valueOf(0x5003), null));
			fail("no CRL distribution point");
		} catch (PKIException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("850904"));
		}
	}
}
