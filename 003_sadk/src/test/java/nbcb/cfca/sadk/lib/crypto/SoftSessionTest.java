/*
 * Exercises the JSOFT_LIB software session through JCrypto, with one session opened once and
 * shared by all tests. SM2, RSA and ECC key pairs sign and verify both byte arrays and streams.
 * Asymmetric and symmetric ciphers round-trip, and streamed output is compared with one-shot
 * output. SM3 hashes with and without the public key feed signByHash, and null, unknown or
 * mismatched inputs must raise PKIException. Another test captures root-logger events at DEBUG and
 * checks that key bytes passed to KeyUtil never appear in any message.
 */
package nbcb.cfca.sadk.lib.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import nbcb.cfca.ch.qos.logback.classic.Level;
import nbcb.cfca.ch.qos.logback.classic.Logger;
import nbcb.cfca.ch.qos.logback.classic.spi.ILoggingEvent;
import nbcb.cfca.ch.qos.logback.core.read.ListAppender;
import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.cgb.toolkit.SM3Toolkit;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.util.HashUtil;
import nbcb.cfca.sadk.util.KeyUtil;

/**
 * The software session JSOFT_LIB, opened the way callers open it: keys, P1 signatures,
 * encryption and hashes, then the inputs it refuses.
 */
public class SoftSessionTest {

    private static final byte[] MESSAGE = "software session message".getBytes();
    /**
     * Differs from MESSAGE only in the case of its last character, so verifying against it checks
     * that a one-byte change breaks the signature.
     */
    private static final byte[] CHANGED = "software session messagE".getBytes();
    private static final Mechanism SM3_SM2 = new Mechanism("sm3WithSM2Encryption");

    private static Session session;

    /**
     * initialize must run before openSession for the same library name; the resulting session is
     * shared by every test and by symmetricKey.
     */
    @BeforeClass
    public static void openSession() throws PKIException {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    @Test
    public void keyPairsSignAndVerify() throws Exception {
        // Each row holds a key type, a signature mechanism and a key size in bits; the size is
        // parsed with parseInt before generateKeyPair.
        String[][] cases = { { "SM2", "sm3WithSM2Encryption", "256" }, { "RSA", "sha256WithRSAEncryption", "2048" },
                { "ECC", "sha256WithECDSAEncryption", "256" } };
        for (String[] c : cases) {
            KeyPair keyPair = session.generateKeyPair(new Mechanism(c[0]), Integer.parseInt(c[2]));
            Mechanism mechanism = new Mechanism(c[1]);
            byte[] signature = session.sign(mechanism, keyPair.getPrivate(), MESSAGE);
            assertTrue(c[1], session.verify(mechanism, keyPair.getPublic(), MESSAGE, signature));
            assertTrue(c[1], session.verify(mechanism, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), signature));
            assertFalse(c[1], session.verify(mechanism, keyPair.getPublic(), CHANGED, signature));
            // A signature made from a stream is verified against the byte array, so both input
            // forms must hash the same bytes.
            byte[] streamSignature = session.sign(mechanism, keyPair.getPrivate(), new ByteArrayInputStream(MESSAGE));
            assertTrue(c[1], session.verify(mechanism, keyPair.getPublic(), MESSAGE, streamSignature));
        }
    }

    @Test
    public void encryptionRoundTrips() throws Exception {
        KeyPair sm2 = session.generateKeyPair(new Mechanism("SM2"), 256);
        Mechanism sm2Mechanism = new Mechanism("SM2");
        assertArrayEquals(MESSAGE, session.decrypt(sm2Mechanism, sm2.getPrivate(),
                session.encrypt(sm2Mechanism, sm2.getPublic(), MESSAGE)));
        KeyPair rsa = session.generateKeyPair(new Mechanism("RSA"), 2048);
        Mechanism rsaMechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertArrayEquals(MESSAGE, session.decrypt(rsaMechanism, rsa.getPrivate(),
                session.encrypt(rsaMechanism, rsa.getPublic(), MESSAGE)));

        // IV length follows the cipher's block size: 8 bytes for DESede and 16 for SM4 and AES.
        // The ECB and RC4 mechanisms take no parameter.
        byte[] iv8 = new byte[8];
        byte[] iv16 = new byte[16];
        Arrays.fill(iv16, (byte) 7);
        Object[][] cases = {
                { new Mechanism("SM4/ECB/PKCS7Padding"), "SM4" },
                { new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(iv16)), "SM4" },
                { new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam(iv8)), "DESede" },
                { new Mechanism("RC4"), "RC4" },
                { new Mechanism("AES/CBC/PKCS7Padding", new CBCParam(iv16)), "AES" } };
        for (Object[] c : cases) {
            Mechanism mechanism = (Mechanism) c[0];
            Key key = symmetricKey((String) c[1]);
            Key wrongKey = symmetricKey((String) c[1]);

            byte[] encrypted = session.encrypt(mechanism, key, MESSAGE);
            assertFalse(mechanism.getMechanismType(), Arrays.equals(MESSAGE, encrypted));
            assertArrayEquals(mechanism.getMechanismType(), MESSAGE, session.decrypt(mechanism, key, encrypted));
            // Decrypting with a different random key must either give other bytes or throw. RC4
            // has no padding, so for RC4 only the byte comparison can apply.
            try {
                assertFalse(mechanism.getMechanismType(), Arrays.equals(MESSAGE, session.decrypt(mechanism, wrongKey, encrypted)));
            } catch (PKIException badPadding) {
                // a wrong key may also fail the padding check
            }

            ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
            // the first part's available() is all that a SequenceInputStream reports
            session.encrypt(mechanism, key, new SequenceInputStream(new ByteArrayInputStream(MESSAGE, 0, 5),
                    new ByteArrayInputStream(MESSAGE, 5, MESSAGE.length - 5)), encryptedStream);
            // The streamed ciphertext must match the one-shot ciphertext byte for byte. This holds
            // because the same key with ECB, RC4 or a fixed IV gives the same output. The check
            // fails if encryption stops at the five bytes that available() first reports.
            assertArrayEquals(mechanism.getMechanismType(), encrypted, encryptedStream.toByteArray());
            ByteArrayOutputStream plainStream = new ByteArrayOutputStream();
            session.decrypt(mechanism, key, new ByteArrayInputStream(encryptedStream.toByteArray()), plainStream);
            assertArrayEquals(mechanism.getMechanismType(), MESSAGE, plainStream.toByteArray());
        }
    }

    /**
     * The timeout turns a call that never returns into a failure after 60 seconds instead of
     * blocking the run.
     */
    @Test(timeout = 60000)
    public void sm2EncryptionOfEmptyDataIsRefused() throws Exception {
        final KeyPair sm2 = session.generateKeyPair(new Mechanism("SM2"), 256);
        assertThrows(PKIException.class, () -> session.encrypt(new Mechanism("SM2"), sm2.getPublic(), new byte[0]));
    }

    @Test
    public void keyBytesStayOutOfTheLogs() throws Exception {
        final byte[] keyData = new byte[16];
        new SecureRandom().nextBytes(keyData);
        // The cast to the logback Logger lets the test add an appender and raise the level. The
        // appender is started before it is attached so that it records events. The finally block
        // restores the old level and detaches the appender even when a call fails.
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        root.addAppender(log);
        Level level = root.getLevel();
        root.setLevel(Level.DEBUG);
        try {
            KeyUtil.generateKey(new Mechanism("SM4"), keyData);
            KeyUtil.generateKey(new Mechanism("SM4"), keyData, session);
            // Sixteen random bytes are expected to be refused as an SM2 private key; the loop
            // below still checks this refusal path for leaked key bytes.
            assertThrows(PKIException.class, () -> KeyUtil.getSM2PrivateKey(keyData));
        } finally {
            root.setLevel(level);
            root.detachAppender(log);
        }
        // A non-empty event list keeps the leak check from passing vacuously when nothing is
        // logged.
        assertFalse(log.list.isEmpty());
        for (ILoggingEvent event : log.list) {
            // The key is searched for as a hex string, so this catches hex dumps of the key but
            // not other encodings.
            assertFalse(event.getFormattedMessage(), event.getFormattedMessage().contains(Hex.toHexString(keyData)));
        }
    }

    /**
     * Every call returns a fresh random key, so two calls give both a key and a wrong key. AES
     * keys are built locally from 32 bytes, a 256-bit key; every other type comes from
     * session.generateKey.
     */
    private static Key symmetricKey(String type) throws PKIException {
        if ("AES".equals(type)) {
            byte[] keyData = new byte[32];
            new SecureRandom().nextBytes(keyData);
            return new SecretKeySpec(keyData, type);
        }
        return session.generateKey(new Mechanism(type));
    }

    @Test
    public void hashes() throws Exception {
        KeyPair sm2 = session.generateKeyPair(new Mechanism("SM2"), 256);
        SM2PublicKey publicKey = (SM2PublicKey) sm2.getPublic();
        // The hash computed with the public key and true must differ from the plain hash and must
        // match SM3Toolkit's keyed hash of the same key and message.
        byte[] withZ = HashUtil.SM3HashData(MESSAGE, publicKey, session, true);
        byte[] plain = HashUtil.SM3HashData(MESSAGE, null, session, false);
        assertFalse(Arrays.equals(withZ, plain));
        assertArrayEquals(withZ, SM3Toolkit.SM3HashData(publicKey, MESSAGE));
        // GB/T 32905 example 1: SM3("abc")
        assertArrayEquals(hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
                HashUtil.SM3HashData("abc".getBytes(), null, session, false));

        // signByHash signs a precomputed hash, while verify hashes MESSAGE itself. Only the keyed
        // hash matches what verify computes, so a signature over the plain hash must fail.
        assertTrue(session.verify(SM3_SM2, publicKey, MESSAGE, session.signByHash(SM3_SM2, sm2.getPrivate(), withZ)));
        assertFalse(session.verify(SM3_SM2, publicKey, MESSAGE, session.signByHash(SM3_SM2, sm2.getPrivate(), plain)));

        // With false, RSAHashMessageByBC must equal the JDK MessageDigest of the same name for
        // each SHA variant.
        for (String name : new String[] { "SHA-1", "SHA-256", "SHA-384", "SHA-512" }) {
            assertArrayEquals(name, MessageDigest.getInstance(name).digest(MESSAGE),
                    HashUtil.RSAHashMessageByBC(MESSAGE, new Mechanism(name), false));
        }
    }

    @Test
    public void refusedInputs() throws Exception {
        // Inputs are grouped in this order: null mechanism, null key in both byte and stream
        // forms, an unknown mechanism name, an ECC mechanism with an RSA key, and an unknown
        // library name for openSession and initialize.
        final KeyPair rsa = session.generateKeyPair(new Mechanism("RSA"), 1024);
        final Key sm4 = session.generateKey(new Mechanism("SM4"));
        final Mechanism sha256RSA = new Mechanism("sha256WithRSAEncryption");
        final Mechanism sm4ECB = new Mechanism("SM4/ECB/PKCS7Padding");
        final Mechanism unknown = new Mechanism("NoSuchAlgorithm");

        assertThrows(PKIException.class, () -> session.sign(null, rsa.getPrivate(), MESSAGE));
        assertThrows(PKIException.class, () -> session.encrypt(null, sm4, MESSAGE));
        assertThrows(PKIException.class, () -> session.generateKeyPair(null, 2048));

        assertThrows(PKIException.class, () -> session.sign(sha256RSA, null, MESSAGE));
        // The null key must raise PKIException whatever the 256 zero bytes passed as the signature
        // contain.
        assertThrows(PKIException.class, () -> session.verify(sha256RSA, null, MESSAGE, new byte[256]));
        assertThrows(PKIException.class, () -> session.encrypt(sm4ECB, null, MESSAGE));
        assertThrows(PKIException.class, () -> session.encrypt(sm4ECB, null, new ByteArrayInputStream(MESSAGE),
                new ByteArrayOutputStream()));

        assertThrows(PKIException.class, () -> session.sign(unknown, rsa.getPrivate(), MESSAGE));
        assertThrows(PKIException.class, () -> session.encrypt(unknown, sm4, MESSAGE));
        assertThrows(PKIException.class, () -> session.generateKeyPair(unknown, 2048));
        assertThrows(PKIException.class, () -> session.generateKey(unknown));
        assertThrows(PKIException.class, () -> session.encrypt(new Mechanism("ECC"), rsa.getPublic(), MESSAGE));

        assertThrows(PKIException.class, () -> JCrypto.getInstance().openSession("NO_SUCH_LIB"));
        assertThrows(PKIException.class, () -> JCrypto.getInstance().initialize("NO_SUCH_LIB", null));
    }

    /**
     * Reads two hex digits per output byte, so "66c7" gives 0x66 and (byte) 0xc7, which is -57.
     * With an odd length the last digit is dropped, because length / 2 rounds down.
     */
    private static byte[] hex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
