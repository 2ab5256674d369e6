/*
 * Writes card ini files that name an empty PKCS#11 library file and a session count, then opens
 * card sessions either through JCrypto or by building CardLib directly. The first test covers SM2
 * card keys chosen by key index and software-made SM2 keys. It also runs a stream verify with the
 * without-Z option, ECC card signatures checked again by the software session, and RSA. The second
 * test names the dummy card classes in the ini and expects a changed-message SM2 verify to throw.
 * The third expects a missing ini and an implementation class that doesn't exist to be refused.
 */
package nbcb.cfca.sadk.lib.crypto.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.card.c200.SM2CardPrivateKey;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;

/**
 * The card session JCARD_LIB from a card ini: the C200 SM2 card over the PKCS#11 stand-in with
 * card and external keys, RSA through the configured RSA card, the dummy cards, and the inis it
 * refuses.
 */
public class CardLibTest {

    /**
     * Holds the library file and every ini written by ini.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] MESSAGE = "card session message".getBytes();
    private static final byte[] CHANGED = "card session messagE".getBytes();
    private static final Mechanism SM2 = new Mechanism("SM2");

    /**
     * Set once in cardLibrary and written into every ini, so all configs point at the same empty
     * library file.
     */
    private static String p11LibPath;

    @BeforeClass
    public static void cardLibrary() throws Exception {
        p11LibPath = folder.newFile("libpkcs11_for_c200.so").getAbsolutePath();
    }

    /**
     * Writes an ini with the library path and a session count of 4, then applies keyValues as
     * name/value pairs, where a later pair can replace a default. The name is used as the file
     * name as is, so writing the same name twice overwrites the earlier file.
     */
    private static String ini(String name, String... keyValues) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("nbcb.cfca.sm2card.p11LibPath", p11LibPath);
        properties.setProperty("nbcb.cfca.sm2card.cardSessionNumb", "4");
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File file = new File(folder.getRoot(), name);
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * @return the signature
     */
    private static byte[] signAndVerify(Session session, KeyPair keyPair, String signAlgorithm) throws PKIException {
        Mechanism mechanism = new Mechanism(signAlgorithm);
        byte[] signature = session.sign(mechanism, keyPair.getPrivate(), MESSAGE);
        assertTrue(signAlgorithm, session.verify(mechanism, keyPair.getPublic(), MESSAGE, signature));
        return signature;
    }

    /**
     * The signature must verify over MESSAGE first, and verifying it over CHANGED must then return
     * false, not throw.
     */
    private static void refuseChanged(Session session, KeyPair keyPair, String signAlgorithm) throws PKIException {
        Mechanism mechanism = new Mechanism(signAlgorithm);
        byte[] signature = signAndVerify(session, keyPair, signAlgorithm);
        assertFalse(signAlgorithm, session.verify(mechanism, keyPair.getPublic(), CHANGED, signature));
    }

    private static void encryptAndDecrypt(Session session, KeyPair keyPair, Mechanism mechanism) throws PKIException {
        byte[] encrypted = session.encrypt(mechanism, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(mechanism, keyPair.getPrivate(), encrypted));
    }

    @Test
    public void c200CardKeysExternalKeysAndRSA() throws Exception {
        // JCrypto is global: JCARD_LIB is initialized with this ini's path before openSession can
        // return a session for it.
        JCrypto.getInstance().initialize("JCARD_LIB", ini("card-cfca.ini"));
        Session session = JCrypto.getInstance().openSession("JCARD_LIB");
        assertTrue(session.isC200Card());

        // Key index 3 with usage 2 gives the signing pair, which the card holds.
        KeyPair signPair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 3, 2)), 256);
        assertTrue(signPair.getPrivate() instanceof SM2CardPrivateKey);
        refuseChanged(session, signPair, "sm3WithSM2Encryption");
        // The same index 3 with usage 1 gives the encryption pair.
        KeyPair encryptPair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 3, 1)), 256);
        encryptAndDecrypt(session, encryptPair, SM2);

        // an exportable key is made in software; the card verifies and encrypts with it as an
        // external key, the dummy card signs and decrypts
        KeyPair external = session.generateKeyPair(SM2, 256);
        assertTrue(external.getPrivate() instanceof SM2PrivateKey);
        refuseChanged(session, external, "sm3WithSM2Encryption");
        encryptAndDecrypt(session, external, SM2);

        // with the without-Z option on, a stream verify takes a signature over the plain SM3 hash
        Mechanism sm2Sign = new Mechanism("sm3WithSM2Encryption");
        // The hash passed here is the plain SM3 digest that the comment above describes, signed
        // through signByHash.
        byte[] withoutZ = session.signByHash(sm2Sign, external.getPrivate(), DigestInfoHelper.hashSM3Digest(null, MESSAGE));
        // A process-wide switch, reset in finally so later tests see the default even if the
        // assertion fails.
        CompatibleAlgorithm.setCompatibleSM2WithoutZ(true);
        try {
            assertTrue(session.verify(sm2Sign, external.getPublic(), new ByteArrayInputStream(MESSAGE), withoutZ));
        } finally {
            CompatibleAlgorithm.setCompatibleSM2WithoutZ(false);
        }

        // a card ECDSA message signature is DER, so the software session verifies it
        KeyPair ecc = session.generateKeyPair(new Mechanism("ECC", new GenKeyAttribute(false, 51, 2), "prime256v1"), 256);
        byte[] ecdsa = signAndVerify(session, ecc, "sha256WithECDSAEncryption");
        // Initializing JSOFT_LIB here doesn't end the card session: it is still used for RSA
        // below.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        assertTrue(JCrypto.getInstance().openSession("JSOFT_LIB").verify(new Mechanism("sha256WithECDSAEncryption"),
                ecc.getPublic(), MESSAGE, ecdsa));

        KeyPair rsa = session.generateKeyPair(new Mechanism("RSA"), 1024);
        refuseChanged(session, rsa, "sha256WithRSAEncryption");
        encryptAndDecrypt(session, rsa, new Mechanism("RSA/ECB/PKCS1PADDING"));
    }

    @Test
    public void dummyCardsConfigured() throws Exception {
        // Built straight from CardLibParams rather than through JCrypto; the three ImplClass pairs
        // name the dummy SM2, ECC and RSA cards.
        CardLib session = new CardLib(new CardLibParams(ini("dummy-cfca.ini",
                "nbcb.cfca.sm2card.ImplClass", "nbcb.cfca.sadk.lib.crypto.card.dummy.DummySM2Card",
                "nbcb.cfca.ecccard.ImplClass", "nbcb.cfca.sadk.lib.crypto.card.dummy.DummyECCCard",
                "nbcb.cfca.rsacard.ImplClass", "nbcb.cfca.sadk.lib.crypto.card.dummy.DummyRSACard")));
        // A dummy SM2 class is configured, so the session doesn't report a C200 card.
        assertFalse(session.isC200Card());
        KeyPair sm2 = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 3, 2)), 256);
        byte[] signature = signAndVerify(session, sm2, "sm3WithSM2Encryption");
        // the dummy SM2 card throws where a signature doesn't verify
        assertThrows(PKIException.class, () -> session.verify(new Mechanism("sm3WithSM2Encryption"), sm2.getPublic(),
                CHANGED, signature));
        encryptAndDecrypt(session, sm2, SM2);
    }

    @Test
    public void refusedInis() throws Exception {
        String missing = new File(folder.getRoot(), "missing.ini").getAbsolutePath();
        // Either CardLibParams.build or the CardLib constructor may throw; assertThrows accepts a
        // PKIException from either.
        assertThrows(PKIException.class, () -> new CardLib(CardLibParams.build(missing)));
        // Names a card class that doesn't exist, so loading it must fail.
        String noClass = ini("no-class.ini", "nbcb.cfca.sm2card.ImplClass", "nbcb.cfca.sadk.lib.crypto.card.NoSuchCard");
        assertThrows(PKIException.class, () -> new CardLib(CardLibParams.build(noClass)));
    }
}
