package nbcb.cfca.sadk.util.p12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.pkcs.PKCS10;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.CertUtil;
import nbcb.cfca.sadk.util.KeyUtil;
import nbcb.cfca.sadk.util.P12FileKit;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Key files made by P12FileKit (PFX for RSA, .sm2 for SM2) and a JDK-made JKS, read back by
 * KeyUtil and CertUtil; the private key matches the certificate, a wrong password is refused,
 * and the P10 made from a key file verifies.
 */
public class P12FileKitTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final String PWD = "p@ssw0rd";
    private static final byte[] message = "key file message".getBytes();

    /**
     * The key and certificate belong together when a signature made with the key verifies with the
     * certificate's public key.
     */
    private static void assertPair(PrivateKey key, X509Cert cert, String signAlg) throws Exception {
        Session session = P12FileUtil.session();
        Mechanism mechanism = new Mechanism(signAlg);
        byte[] signature = session.sign(mechanism, key, message);
        assertTrue(session.verify(mechanism, cert.getPublicKey(), message, signature));
    }

    /**
     * fail throws an AssertionError, which the PKIException catch around each call does not
     * swallow.
     */
    private static void assertRefused(String what) {
        fail(what + " opened with a wrong password");
    }

    @Test
    public void rsaPfxFile() throws Exception {
        // The generator returns Base64 text, so it is decoded before being written as a PFX file.
        byte[] pfx = Base64.decode(P12FileKit.RSAGenerateKeyPair(1024, PWD));
        String path = tmp.newFile("rsa.pfx").getAbsolutePath();
        FileHelper.write(path, pfx);
        assertPair(KeyUtil.getPrivateKeyFromPFX(path, PWD), CertUtil.getCertFromPFX(path, PWD), "sha256WithRSAEncryption");
        try {
            // The byte-array overload is tried here; the file-path overload was used above.
            KeyUtil.getPrivateKeyFromPFX(pfx, "wrong");
            assertRefused("PFX");
        } catch (PKIException expected) {
        }
        // The P10 generator takes the key file back as Base64 text.
        String p10 = P12FileKit.RSAGenerateP10(Base64.toBase64String(pfx), PWD);
        assertTrue(PKCS10.isP10RequestSignatureValid(p10.getBytes()));
    }

    @Test
    public void sm2File() throws Exception {
        byte[] sm2 = Base64.decode(P12FileKit.SM2GenerateKeyPair(256, PWD));
        String path = tmp.newFile("key.sm2").getAbsolutePath();
        FileHelper.write(path, sm2);
        // The certificate is read from the SM2 file without a password; the private key needs one.
        X509Cert cert = CertUtil.getCertFromSM2(path);
        assertPair(KeyUtil.getPrivateKeyFromSM2(path, PWD), cert, "sm3WithSM2Encryption");
        try {
            KeyUtil.getPrivateKeyFromSM2(sm2, "wrong");
            assertRefused("SM2 file");
        } catch (PKIException expected) {
        }
        String p10 = P12FileKit.SM2GenerateP10(Base64.toBase64String(sm2), PWD);
        assertTrue(PKCS10.isP10RequestSignatureValid(p10.getBytes()));
    }

    @Test
    public void jdkJksKeyStore() throws Exception {
        String pfx = P12FileKit.RSAGenerateKeyPair(1024, PWD);
        PrivateKey key = KeyUtil.getPrivateKeyFromPFX(Base64.decode(pfx), PWD);
        X509Cert cert = CertUtil.getCertFromPFX(Base64.decode(pfx), PWD);
        Certificate jdkCert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoding()));
        KeyStore jks = KeyStore.getInstance("JKS");
        // Loading with null input creates an empty keystore.
        jks.load(null, null);
        // The key password equals the store password, since the JKS readers here are given one
        // password.
        jks.setKeyEntry("signer", key, PWD.toCharArray(), new Certificate[] { jdkCert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jks.store(out, PWD.toCharArray());
        File file = tmp.newFile("keys.jks");
        FileHelper.write(file.getAbsolutePath(), out.toByteArray());

        // The key is read from a stream and the certificate from the file, so both overloads read
        // the same store.
        PrivateKey jksKey = KeyUtil.getPrivateKeyFromJKS(new ByteArrayInputStream(out.toByteArray()), PWD, "signer");
        X509Cert jksCert = CertUtil.getCertFromJKS(file.getAbsolutePath(), PWD, "signer");
        assertArrayEquals(cert.getEncoding(), jksCert.getEncoding());
        assertPair(jksKey, jksCert, "sha256WithRSAEncryption");
        try {
            // A wrong store password must raise PKIException.
            KeyUtil.getPrivateKeyFromJKS(file.getAbsolutePath(), "wrong", "signer");
            assertRefused("JKS");
        } catch (PKIException expected) {
        }
    }
}
