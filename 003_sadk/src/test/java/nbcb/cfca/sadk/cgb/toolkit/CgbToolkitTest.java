/*
 * Writes one SM2 key file and one RSA PFX to a temporary folder, each holding a self-signed
 * certificate with a subject key identifier, and keeps their paths in static fields for both
 * tests. The first test drives the SM2, SM3, SM4 and Base64 toolkits with keys read back from the
 * SM2 file. It checks signatures, an encryption round trip and fixed expected hash and cipher
 * outputs. The second test sets up Castle with both files and runs attached and detached
 * signatures on text and on files, plus envelopes addressed to each certificate. keyFiles must run
 * before either test because both read the files and the Base64 copy it writes.
 */
package nbcb.cfca.sadk.cgb.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.CertUtil;
import nbcb.cfca.sadk.util.KeyUtil;
import nbcb.cfca.sadk.util.P12FileKit;
import nbcb.cfca.sadk.x509.certificate.X509Cert;
import nbcb.cfca.sadk.x509.certificate.X509CertGenerator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cgb toolkit as a caller uses it: SM2Toolkit with keys from an SM2 file, SM3Toolkit,
 * SM4Toolkit and BASE64Toolkit, and Castle set up with a PFX and an SM2 file.
 */
public class CgbToolkitTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One password protects both key files and is passed again wherever they are opened.
     */
    private static final String PWD = "123456";
    /**
     * Contains non-ASCII characters, so it is turned into bytes as UTF-8 and must come back
     * unchanged from the signature and envelope round trips.
     */
    private static final String text = "Castle 消息";
    /**
     * The SM2 file bytes in Base64; they are loaded as a key with SM2BuildKeyPairByText, and their
     * decoded form also serves as the content of the signed file.
     */
    private static String sm2Base64;
    private static String pfxPath;
    private static String sm2Path;

    /**
     * Castle finds an envelope's recipient by the certificate's subject key identifier, so the key
     * files hold certificates with one, packed by P12FileKit's combine methods.
     */
    @BeforeClass
    public static void keyFiles() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        KeyPair sm2Keys = KeyUtil.generateKeyPair(new Mechanism("SM2"), 256, session);
        sm2Path = new File(tmp.getRoot(), "castle.sm2").getAbsolutePath();
        P12FileKit.SM2CombineP12File(certificate(sm2Keys, "sm3WithSM2Encryption", session), sm2Keys.getPrivate(), PWD, sm2Path);
        // Read back after the combine step, so this is exactly the file content that
        // SM2BuildKeyPairByFile will also read.
        sm2Base64 = Base64.toBase64String(FileHelper.read(sm2Path));
        KeyPair rsaKeys = KeyUtil.generateKeyPair(new Mechanism("RSA"), 1024, session);
        pfxPath = new File(tmp.getRoot(), "castle.pfx").getAbsolutePath();
        P12FileKit.RSACombineP12File(certificate(rsaKeys, "sha256WithRSAEncryption", session), rsaKeys.getPrivate(), PWD, pfxPath);
    }

    /**
     * Builds a self-signed certificate: issuer equals subject, and the pair's own private key
     * signs it. It is valid from one minute ago until one hour ahead, so a small clock difference
     * can't make it not yet valid. The serial comes from nanoTime, so the two certificates built
     * in keyFiles differ.
     */
    private static X509Cert certificate(KeyPair keyPair, String signAlg, Session session) throws Exception {
        X509CertGenerator generator = new X509CertGenerator();
        generator.setIssuer("CN=Castle " + signAlg + ",O=CFCA TEST,C=CN");
        generator.setSubject("CN=Castle " + signAlg + ",O=CFCA TEST,C=CN");
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlg(signAlg);
        // The SM3 hash of the encoded public key becomes the key identifier for both the SM2 and
        // the RSA certificate.
        byte[] keyId = SM3Toolkit.SM3HashData(keyPair.getPublic().getEncoded());
        // Added as a non-critical extension, the false flag.
        generator.addExtension(new Extension(Extension.subjectKeyIdentifier, false,
                new SubjectKeyIdentifier(keyId).getEncoded()));
        return new X509Cert(generator.generateX509Cert(keyPair.getPrivate(), session));
    }

    @Test
    public void sm2WithSM3SM4AndBase64Toolkits() throws Exception {
        SM2Toolkit sm2 = new SM2Toolkit();
        // The text loader and the file loader must give the same pair; they are compared by the
        // encoded public key.
        KeyPair keyPair = sm2.SM2BuildKeyPairByText(sm2Base64, PWD);
        assertArrayEquals(keyPair.getPublic().getEncoded(),
                sm2.SM2BuildKeyPairByFile(sm2Path, PWD).getPublic().getEncoded());
        byte[] data = text.getBytes("UTF-8");

        byte[] signature = sm2.SM2Sign(keyPair.getPrivate(), data);
        assertTrue(sm2.SM2Verify(keyPair.getPublic(), data, signature));
        // The same signature over different data must be refused by returning false, not by
        // throwing.
        assertFalse(sm2.SM2Verify(keyPair.getPublic(), "other".getBytes(), signature));
        // The hash is taken with the public key as input, and the next line shows that SM2SignHash
        // over it gives a signature that the message-level SM2Verify accepts.
        byte[] hash = SM3Toolkit.SM3HashData(keyPair.getPublic(), data);
        assertTrue(sm2.SM2Verify(keyPair.getPublic(), data, sm2.SM2SignHash(keyPair.getPrivate(), hash)));
        assertArrayEquals(data, sm2.SM2DecryptData(keyPair.getPrivate(), sm2.SM2EncryptData(keyPair.getPublic(), data)));

        // A fixed expected digest of "abc", checking SM3Toolkit against a known answer.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(SM3Toolkit.SM3HashData("abc".getBytes())));
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        SM4Toolkit sm4 = new SM4Toolkit();
        // The 16-byte key with an all-zero 16-byte IV.
        sm4.SM4Init(key, new byte[16]);
        // The key itself serves as the 16-byte plaintext; only the first 16-byte block of the
        // output, 32 hex characters, is compared with the fixed expected value.
        byte[] encrypted = sm4.SM4EncryptData(key);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(encrypted).substring(0, 32));
        assertArrayEquals(key, sm4.SM4DecryptData(encrypted));
        assertArrayEquals(data, BASE64Toolkit.decode(BASE64Toolkit.encode(data)));
    }

    @Test
    public void castleSignsVerifiesAndEnvelopes() throws Exception {
        Castle castle = new Castle();
        // The PFX and its password come first, then the SM2 file and its password.
        castle.initCertAppContext(pfxPath, PWD, sm2Path, PWD);

        String attached = castle.signData(text);
        assertEquals(text, castle.verifySignedData(attached));
        // The certificate embedded in the attached signature equals the PFX certificate, which
        // shows that signData signed with the RSA key.
        assertArrayEquals(CertUtil.getCertFromPFX(pfxPath, PWD).getEncoding(), castle.getCertificate(attached));
        // Here the algorithm name asks for SM3 with SM2; the changed text on the line after must
        // be refused with false.
        String detached = castle.signDataDetached("sm3WithSM2Encryption", text);
        assertTrue(castle.verifyDetachedSignedData(detached, text));
        assertFalse(castle.verifyDetachedSignedData(detached, text + "!"));

        File source = tmp.newFile("source.txt");
        // The file holds binary bytes, the decoded SM2 file, so file signing is tested on non-text
        // content.
        FileHelper.write(source.getAbsolutePath(), Base64.decode(sm2Base64));
        String p7s = castle.signFile("sm3WithSM2Encryption", source.getAbsolutePath());
        String copy = new File(tmp.getRoot(), "copy.txt").getAbsolutePath();
        // verifySignedFile writes the signed content out to the copy path; the next line compares
        // it byte for byte with the source.
        assertTrue(castle.verifySignedFile(p7s, copy));
        assertArrayEquals(Base64.decode(sm2Base64), FileHelper.read(copy));
        assertTrue(castle.verifyDetachedSignedFile(castle.signFileDetached(source.getAbsolutePath()), source.getAbsolutePath()));

        byte[] sm2Cert = CertUtil.getCertFromSM2(sm2Path).getEncoding();
        // One envelope goes to the SM2 certificate using SM4 and one to the RSA certificate using
        // triple DES; decodeEnvelope must open each with the matching private key loaded by
        // initCertAppContext.
        assertEquals(text, castle.decodeEnvelope(castle.generateEnvelope(text, "SM4/CBC/PKCS7Padding", sm2Cert)));
        byte[] rsaCert = CertUtil.getCertFromPFX(pfxPath, PWD).getEncoding();
        assertEquals(text, castle.decodeEnvelope(castle.generateEnvelope(text, "DESede/CBC/PKCS7Padding", rsaCert)));
    }
}
