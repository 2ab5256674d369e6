/*
 * Opens a hard session on a JCE provider class once for the class, together with a software
 * session, and checks that the two work with each other. SM2 signatures and ciphertexts made by
 * one are accepted by the other, and RSA and ECC signatures work both by message and by
 * precomputed hash. SM4 keys from the hard session are used in CBC and ECB mode, with arrays and
 * with streams. The SM2 output-format settings in CompatibleConfig are forced wrong while the hard
 * session starts and restored afterwards, so SM2 decryption passes only if the startup probe finds
 * the right format.
 */
package nbcb.cfca.sadk.lib.crypto.hard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sansec.jce.provider.SwxaProvider;

import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * The hard session JHARD_LIB on the stand-in HSM provider, opened through JCrypto: SM2 formats
 * detected, SM2/RSA/ECC keys, signatures by message and by hash, encryption, and a provider class
 * that does not exist.
 */
public class HardLibTest {

    private static final byte[] MESSAGE = "hard session message".getBytes();
    private static final byte[] CHANGED = "hard session messagE".getBytes();

    /**
     * Shared by all tests and built while the altered CompatibleConfig values are in force.
     */
    private static Session session;
    /**
     * The software session that cross-checks the hard session's output.
     */
    private static Session soft;

    @BeforeClass
    public static void openSession() throws PKIException {
        // Both settings are saved so finally can restore them; otherwise the forced values would
        // stay for later code in the same JVM.
        boolean check = CompatibleConfig.SM2CheckHardLibOriginEncryptOutFormat;
        int format = CompatibleConfig.SM2HardLibOriginEncryptOutFormat;
        // A wrong configured format: only the probe HardLib runs at start makes SM2 decryption work.
        CompatibleConfig.SM2CheckHardLibOriginEncryptOutFormat = true;
        // A format value that is wrong for this provider, so the probe turned on above must find
        // the real one.
        CompatibleConfig.SM2HardLibOriginEncryptOutFormat = 16;
        try {
            JCrypto.getInstance().initialize("JHARD_LIB", SwxaProvider.class.getName());
            session = JCrypto.getInstance().openSession("JHARD_LIB");
        } finally {
            CompatibleConfig.SM2CheckHardLibOriginEncryptOutFormat = check;
            CompatibleConfig.SM2HardLibOriginEncryptOutFormat = format;
        }
        // Opened after the restore, so the software session sees the original config.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        soft = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    @Test
    public void sm2WithTheSoftwareSession() throws Exception {
        KeyPair keyPair = session.generateKeyPair(new Mechanism("SM2"), 256);
        Mechanism sm3WithSM2 = new Mechanism("sm3WithSM2Encryption");

        byte[] signature = session.sign(sm3WithSM2, keyPair.getPrivate(), MESSAGE);
        // 64 bytes is two 32-byte values for the 256-bit curve, given raw, not as DER; the
        // software session accepts the same bytes three lines down.
        assertEquals(64, signature.length);
        assertTrue(session.verify(sm3WithSM2, keyPair.getPublic(), MESSAGE, signature));
        assertFalse(session.verify(sm3WithSM2, keyPair.getPublic(), CHANGED, signature));
        assertTrue(soft.verify(sm3WithSM2, keyPair.getPublic(), MESSAGE, signature));

        // The hash takes the public key as input along with the message; the lines after it show
        // that signByHash over it gives a signature that verify by message accepts.
        byte[] hash = HashUtil.SM3HashData(MESSAGE, new SM2PublicKey(keyPair.getPublic().getEncoded()), soft, true);
        byte[] hashSignature = session.signByHash(sm3WithSM2, keyPair.getPrivate(), hash);
        assertTrue(session.verify(sm3WithSM2, keyPair.getPublic(), MESSAGE, hashSignature));
        // The message-level signature also verifies against the precomputed hash.
        assertTrue(session.verifyByHash(sm3WithSM2, keyPair.getPublic(), hash, signature));

        Mechanism sm2 = new Mechanism("SM2");
        byte[] encrypted = session.encrypt(sm2, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(sm2, keyPair.getPrivate(), encrypted));
        // The software session opens the hard session's ciphertext, which works only if the probe
        // at start picked the right output format.
        assertArrayEquals(MESSAGE, soft.decrypt(sm2, keyPair.getPrivate(), encrypted));
        assertArrayEquals(MESSAGE,
                session.decrypt(sm2, keyPair.getPrivate(), soft.encrypt(sm2, keyPair.getPublic(), MESSAGE)));
    }

    @Test
    public void rsaAndEccSignaturesByMessageAndHash() throws Exception {
        // Each row holds the key algorithm, the signature algorithm and the key length; they are
        // cast back at use, so the types must stay String, String and Integer.
        Object[][] cases = { { "RSA", "sha256WithRSAEncryption", 2048 }, { "ECC", "sha256WithECDSAEncryption", 256 } };
        // SHA-256 is the digest of both signature algorithms, so this raw digest is used for
        // verifyByHash and signByHash in both cases.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        for (Object[] c : cases) {
            KeyPair keyPair = session.generateKeyPair(new Mechanism((String) c[0]), (Integer) c[2]);
            Mechanism mechanism = new Mechanism((String) c[1]);
            byte[] signature = session.sign(mechanism, keyPair.getPrivate(), MESSAGE);
            assertTrue(c[1].toString(), session.verify(mechanism, keyPair.getPublic(), MESSAGE, signature));
            assertFalse(c[1].toString(), session.verify(mechanism, keyPair.getPublic(), CHANGED, signature));
            assertTrue(c[1].toString(), session.verifyByHash(mechanism, keyPair.getPublic(), hash, signature));
            byte[] hashSignature = session.signByHash(mechanism, keyPair.getPrivate(), hash);
            assertTrue(c[1].toString(), soft.verify(mechanism, keyPair.getPublic(), MESSAGE, hashSignature));
        }
    }

    @Test
    public void rsaAndSymmetricEncryption() throws Exception {
        KeyPair rsa = session.generateKeyPair(new Mechanism("RSA"), 2048);
        Mechanism pkcs1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertArrayEquals(MESSAGE, session.decrypt(pkcs1, rsa.getPrivate(), session.encrypt(pkcs1, rsa.getPublic(), MESSAGE)));

        Key sm4 = session.generateKey(new Mechanism("SM4"));
        // An all-zero 16-byte IV; the software session must use the same Mechanism to decrypt.
        Mechanism cbc = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(new byte[16]));
        byte[] encrypted = session.encrypt(cbc, sm4, MESSAGE);
        assertArrayEquals(MESSAGE, soft.decrypt(cbc, sm4, encrypted));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream form writes the plaintext into out instead of returning it.
        session.decrypt(cbc, sm4, new ByteArrayInputStream(encrypted), out);
        assertArrayEquals(MESSAGE, out.toByteArray());
        // ECB takes no IV; the software session encrypts and the hard session decrypts.
        Mechanism ecb = new Mechanism(Mechanism.SM4_ECB);
        assertArrayEquals(MESSAGE, session.decrypt(ecb, sm4, soft.encrypt(ecb, sm4, MESSAGE)));
    }

    @Test
    public void providerClassThatDoesNotExist() {
        try {
            // fail is reached only if the constructor returns; the expected PKIException skips it.
            new HardLib("com.example.NoSuchProvider");
            fail("PKIException expected");
        } catch (PKIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(PKIException.INIT));
        }
    }
}
