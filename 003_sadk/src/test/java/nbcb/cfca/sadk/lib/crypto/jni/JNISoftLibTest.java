package nbcb.cfca.sadk.lib.crypto.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.cgb.toolkit.Castle;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * The native-library session JNISOFT_LIB, opened through Castle and JCrypto, against the
 * software session JSOFT_LIB: what one signs or encrypts the other verifies or decrypts, and
 * their digests and SM4 ciphertexts are the same.
 */
public class JNISoftLibTest {

    private static final byte[] MESSAGE = "native library session message, longer than one block".getBytes();
    private static final byte[] CHANGED = "native library session message, longer than one blocK".getBytes();

    private static Session jni;
    private static Session soft;

    @BeforeClass
    public static void openSessions() throws PKIException {
        // Castle initializes the session in JCrypto
        new Castle("JNISOFT_LIB");
        jni = JCrypto.getInstance().openSession("JNISOFT_LIB");
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        soft = JCrypto.getInstance().openSession("JSOFT_LIB");
        assertEquals("JNISOFT_LIB", jni.getDeviceName());
        assertTrue(jni.useJniNativeOperation());
    }

    @Test
    public void sm2SignVerifyEncryptDecrypt() throws Exception {
        KeyPair keyPair = jni.generateKeyPair(new Mechanism("SM2"), 256);
        Mechanism sm3SM2 = new Mechanism("sm3WithSM2Encryption");
        byte[] signature = jni.sign(sm3SM2, keyPair.getPrivate(), MESSAGE);
        assertTrue(jni.verify(sm3SM2, keyPair.getPublic(), MESSAGE, signature));
        assertTrue(soft.verify(sm3SM2, keyPair.getPublic(), MESSAGE, signature));
        assertTrue(jni.verify(sm3SM2, keyPair.getPublic(), MESSAGE, soft.sign(sm3SM2, keyPair.getPrivate(), MESSAGE)));
        assertFalse(jni.verify(sm3SM2, keyPair.getPublic(), CHANGED, signature));

        Mechanism sm2 = new Mechanism("SM2");
        byte[] encrypted = jni.encrypt(sm2, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, jni.decrypt(sm2, keyPair.getPrivate(), encrypted));
        assertArrayEquals(MESSAGE, soft.decrypt(sm2, keyPair.getPrivate(), encrypted));
        assertArrayEquals(MESSAGE, jni.decrypt(sm2, keyPair.getPrivate(), soft.encrypt(sm2, keyPair.getPublic(), MESSAGE)));
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(PKIException.class, () -> jni.decrypt(sm2, keyPair.getPrivate(), encrypted));
    }

    @Test
    public void rsaSignVerifyEncryptDecrypt() throws Exception {
        KeyPair keyPair = jni.generateKeyPair(new Mechanism("RSA"), 1024);
        Mechanism sha256RSA = new Mechanism("sha256WithRSAEncryption");
        byte[] signature = jni.sign(sha256RSA, keyPair.getPrivate(), MESSAGE);
        // PKCS#1 v1.5 signatures are deterministic: the same digest gives the same signature
        assertArrayEquals(soft.sign(sha256RSA, keyPair.getPrivate(), MESSAGE), signature);
        assertTrue(jni.verify(sha256RSA, keyPair.getPublic(), MESSAGE, signature));
        assertFalse(jni.verify(sha256RSA, keyPair.getPublic(), CHANGED, signature));

        Mechanism rsa = new Mechanism("RSA/ECB/PKCS1PADDING");
        byte[] encrypted = jni.encrypt(rsa, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, jni.decrypt(rsa, keyPair.getPrivate(), encrypted));
        assertArrayEquals(MESSAGE, soft.decrypt(rsa, keyPair.getPrivate(), encrypted));
    }

    @Test
    public void sm4RoundTrips() throws Exception {
        Key key = jni.generateKey(new Mechanism("SM4"));
        Mechanism sm4CBC = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam("0123456789abcdef".getBytes()));
        byte[] encrypted = jni.encrypt(sm4CBC, key, MESSAGE);
        assertArrayEquals(soft.encrypt(sm4CBC, key, MESSAGE), encrypted);
        assertArrayEquals(MESSAGE, jni.decrypt(sm4CBC, key, encrypted));
        assertThrows(PKIException.class, () -> jni.decrypt(sm4CBC, key, Arrays.copyOf(encrypted, encrypted.length - 1)));
    }

    @Test
    public void digestsEqualTheSoftwareOnes() throws Exception {
        SM2PublicKey publicKey = (SM2PublicKey) jni.generateKeyPair(new Mechanism("SM2"), 256).getPublic();
        assertArrayEquals(HashUtil.SM3HashData(MESSAGE, publicKey, soft, true),
                HashUtil.SM3HashData(MESSAGE, publicKey, jni, true));
        for (String name : new String[] { "SM3", "SHA256" }) {
            assertArrayEquals(name, HashUtil.RSAHashMessageByBC(MESSAGE, new Mechanism(name), false),
                    HashUtil.RSAHashMessageByJNI(MESSAGE, new Mechanism(name), false));
        }
        assertThrows(PKIException.class, () -> new JNIDigest(12345));
    }
}
