/*
 * Writes properties files that give ExtendLib a library path and a session count, builds a fresh
 * session from each, and checks sign, verify, encrypt and decrypt round trips for SM2, RSA and
 * ECC. With the card type set to 7, pairs made with a key index come back as card internal private
 * keys, while plain generation gives external keys. With the type set to 0, the dummy cards take
 * over and the device-only calls fail. A config file that doesn't exist and a library file that
 * doesn't exist are both refused with PKIException. ExtendLib and CryptoLinkManager each hold a
 * process-wide SINGLETON, so open clears both before every build.
 */
package nbcb.cfca.sadk.extend.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.extend.session.bridge.impl.CryptoLinkManager;
import nbcb.cfca.sadk.extend.session.bridge.impl.ecc.ECCCardInternalPrivateKey;
import nbcb.cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPrivateKey;
import nbcb.cfca.sadk.extend.session.bridge.impl.rsa.RSACardExternalPrivateKey;
import nbcb.cfca.sadk.extend.session.bridge.impl.rsa.RSACardInternalPrivateKey;
import nbcb.cfca.sadk.extend.session.bridge.impl.sm2.SM2CardInternalPrivateKey;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;

/**
 * The extend session ExtendLib from a CryptoInfo config file: the SM2, RSA and ECC cards over the
 * SDF stand-in, the dummy cards when the cards are disabled, and the configs it refuses.
 */
public class ExtendLibTest {

    /**
     * Holds each config file and the empty library file that the config names.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] MESSAGE = "extend session message".getBytes();
    /**
     * Differs from MESSAGE only in the case of its last letter, so a signature over MESSAGE must
     * not verify against it.
     */
    private static final byte[] CHANGED = "extend session messagE".getBytes();
    private static final Mechanism SM2 = new Mechanism("SM2");
    private static final Mechanism RSA_PKCS1 = new Mechanism("RSA/ECB/PKCS1PADDING");

    /**
     * Writes name.properties with a library path to a new empty name.so and a session count of 4,
     * then applies keyValues as name/value pairs. folder.newFile throws if name.so already exists,
     * so every config in a run needs its own name. An odd number of keyValues makes the loop read
     * past the end of the array.
     */
    private static String config(String name, String... keyValues) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("ExtendLib.sdfLibPath", folder.newFile(name + ".so").getAbsolutePath());
        properties.setProperty("ExtendLib.sessionNumber", "4");
        for (int i = 0; i < keyValues.length; i += 2) {
            // A pair whose key matches a default replaces it; the no-library config relies on this
            // to swap sdfLibPath.
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File file = new File(folder.getRoot(), name + ".properties");
        // Closed in finally so the file is complete before ExtendLib reads it.
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * ExtendLib and its device manager are built once per process; each test builds its own
     * session from its config, so both are cleared first.
     */
    private static Session open(String configPath) throws Exception {
        for (Class<?> type : new Class<?>[] { ExtendLib.class, CryptoLinkManager.class }) {
            // Looked up by name through reflection, so renaming SINGLETON in either class breaks
            // every test here; nulling both lets getSingleton build again from configPath.
            Field singleton = type.getDeclaredField("SINGLETON");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        return ExtendLib.getSingleton(configPath);
    }

    /**
     * keyIndex and keyUsage go into GenKeyAttribute; in these tests usage 2 marks the pairs that
     * are signed with and usage 1 the pair that is encrypted with.
     */
    private static KeyPair generate(Session session, String type, int keyLength, int keyIndex, int keyUsage)
            throws PKIException {
        return session.generateKeyPair(new Mechanism(type, new GenKeyAttribute(false, keyIndex, keyUsage)), keyLength);
    }

    /**
     * @return the signature of MESSAGE, which verifies
     */
    private static byte[] signAndVerify(Session session, KeyPair keyPair, String signAlgorithm) throws PKIException {
        // The algorithm name is passed as the assertion message, so a failure names the algorithm
        // that broke.
        byte[] signature = session.sign(new Mechanism(signAlgorithm), keyPair.getPrivate(), MESSAGE);
        assertTrue(signAlgorithm, session.verify(new Mechanism(signAlgorithm), keyPair.getPublic(), MESSAGE, signature));
        return signature;
    }

    private static boolean verifyChanged(Session session, KeyPair keyPair, String signAlgorithm, byte[] signature)
            throws PKIException {
        // Returns the result instead of asserting it, so a caller can expect false or, for the
        // dummy SM2 and ECC cards, a thrown PKIException.
        return session.verify(new Mechanism(signAlgorithm), keyPair.getPublic(), CHANGED, signature);
    }

    private static void refuseChanged(Session session, KeyPair keyPair, String signAlgorithm) throws PKIException {
        byte[] signature = signAndVerify(session, keyPair, signAlgorithm);
        assertFalse(signAlgorithm, verifyChanged(session, keyPair, signAlgorithm, signature));
    }

    private static void encryptAndDecrypt(Session session, KeyPair keyPair, Mechanism mechanism) throws PKIException {
        byte[] encrypted = session.encrypt(mechanism, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(mechanism, keyPair.getPrivate(), encrypted));
    }

    @Test
    public void cardsOverTheSDFDevice() throws Exception {
        // With this card type the test expects SM2, RSA and ECC card keys to be available.
        Session session = open(config("cards", "ExtendLib.cardEnableType", "7"));

        KeyPair sm2Sign = generate(session, "SM2", 256, 1, 2);
        assertTrue(sm2Sign.getPrivate() instanceof SM2CardInternalPrivateKey);
        refuseChanged(session, sm2Sign, "sm3WithSM2Encryption");
        encryptAndDecrypt(session, generate(session, "SM2", 256, 1, 1), SM2);
        // Made without a GenKeyAttribute, so it has no key index.
        KeyPair sm2 = session.generateKeyPair(SM2, 256);
        refuseChanged(session, sm2, "sm3WithSM2Encryption");
        encryptAndDecrypt(session, sm2, SM2);

        // with the without-Z option on, a stream verify takes a signature over the plain SM3 hash
        Mechanism sm3WithSM2 = new Mechanism("sm3WithSM2Encryption");
        // The plain SM3 digest of MESSAGE is computed directly, without any key input, and then
        // signed through signByHash.
        SM3Digest sm3 = new SM3Digest();
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.update(MESSAGE, 0, MESSAGE.length);
        sm3.doFinal(hash, 0);
        byte[] withoutZ = session.signByHash(sm3WithSM2, sm2.getPrivate(), hash);
        // A process-wide switch; it is reset in finally so later code sees the default again even
        // if the assertion fails.
        CompatibleAlgorithm.setCompatibleSM2WithoutZ(true);
        try {
            assertTrue(session.verify(sm3WithSM2, sm2.getPublic(), new ByteArrayInputStream(MESSAGE), withoutZ));
        } finally {
            CompatibleAlgorithm.setCompatibleSM2WithoutZ(false);
        }

        KeyPair rsaInternal = generate(session, "RSA", 2048, 1, 2);
        assertTrue(rsaInternal.getPrivate() instanceof RSACardInternalPrivateKey);
        refuseChanged(session, rsaInternal, "sha256WithRSAEncryption");
        encryptAndDecrypt(session, rsaInternal, RSA_PKCS1);
        KeyPair rsa = session.generateKeyPair(new Mechanism("RSA"), 1024);
        // Without a key index the RSA private key comes back as an external key, not an internal
        // card key.
        assertTrue(rsa.getPrivate() instanceof RSACardExternalPrivateKey);
        refuseChanged(session, rsa, "sha1WithRSAEncryption");
        encryptAndDecrypt(session, rsa, RSA_PKCS1);

        KeyPair eccInternal = generate(session, "ECC", 256, 1, 2);
        assertTrue(eccInternal.getPrivate() instanceof ECCCardInternalPrivateKey);
        refuseChanged(session, eccInternal, "sha256WithECDSAEncryption");
        // The curve name goes in as the third Mechanism argument with a 384-bit length, and the
        // key signs with SHA-384.
        refuseChanged(session, session.generateKeyPair(new Mechanism("ECC", null, "P-384"), 384),
                "sha384WithECDSAEncryption");

        PublicKey protectKey = session.exportEncPublicKey();
        assertEquals("SM2", protectKey.getAlgorithm());
        assertTrue(session.checkIdleTest());
        // One device is expected, the single library this config names.
        assertEquals(1, session.getDeviceInfos().length);
    }

    @Test
    public void dummyCardsWhenDisabled() throws Exception {
        // Card type 0, under which the dummy cards serve every request.
        Session session = open(config("dummy", "ExtendLib.cardEnableType", "0"));

        // the dummy SM2 and ECC cards throw where a signature doesn't verify
        KeyPair sm2 = session.generateKeyPair(SM2, 256);
        byte[] sm2Signature = signAndVerify(session, sm2, "sm3WithSM2Encryption");
        // The lambda can capture sm2 and sm2Signature only because they are effectively final
        // locals.
        assertThrows(PKIException.class, () -> verifyChanged(session, sm2, "sm3WithSM2Encryption", sm2Signature));
        encryptAndDecrypt(session, sm2, SM2);
        KeyPair ecc = session.generateKeyPair(new Mechanism("ECC"), 256);
        byte[] eccSignature = signAndVerify(session, ecc, "sha256WithECDSAEncryption");
        assertThrows(PKIException.class, () -> verifyChanged(session, ecc, "sha256WithECDSAEncryption", eccSignature));
        KeyPair rsa = session.generateKeyPair(new Mechanism("RSA"), 1024);
        assertTrue(rsa.getPrivate() instanceof RSACardDummyPrivateKey);
        refuseChanged(session, rsa, "sha256WithRSAEncryption");
        encryptAndDecrypt(session, rsa, RSA_PKCS1);

        // no device: no internal keys, no protection key, no device list
        assertThrows(PKIException.class, () -> generate(session, "RSA", 2048, 1, 2));
        assertThrows(PKIException.class, () -> session.exportEncPublicKey());
        // With no device the list is null, not an empty array.
        assertNull(session.getDeviceInfos());
        assertTrue(session.checkIdleTest());
    }

    @Test
    public void refusedConfigs() throws Exception {
        String missing = new File(folder.getRoot(), "missing.properties").getAbsolutePath();
        // This file is never created.
        assertThrows(PKIException.class, () -> open(missing));

        // The pair replaces the default library path with a file that is never created; getPath
        // keeps the path as built from the folder root.
        String noLibrary = config("no-library", "ExtendLib.sdfLibPath", new File(folder.getRoot(), "none.so").getPath());
        // the device manager's CryptoException, wrapped by the session build
        PKIException e = assertThrows(PKIException.class, () -> open(noLibrary));
        // The check reaches exactly two levels down the cause chain, so a change in how the
        // session build wraps the failure breaks this line.
        assertTrue(e.getCause().getCause() instanceof CryptoException);
    }
}
