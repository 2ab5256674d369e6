/*
 * Declares an SM2 service over keys held in java.security types: key-pair generation, signing and
 * verifying by hash, encryption, decryption, protect-key export, import of an encrypted key pair
 * into a key index, an idle check, key-index checking, and SM3 with a GMTKey over a byte array or
 * a stream. Every method reports failure by throwing CryptoException.
 */
package nbcb.cfca.sadk.extend.session;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

public interface IExtendSM2 {

    KeyPair generateKeyPair(boolean isSign, int keyBits, int encAlg) throws CryptoException;

    byte[] signByHash(PrivateKey privateKey, byte[] hash) throws CryptoException;

    boolean verifyByHash(PublicKey publicKey, byte[] data, byte[] sign) throws CryptoException;

    byte[] encrypt(PublicKey publicKey, byte[] plains) throws CryptoException;

    byte[] decrypt(PrivateKey privateKey, byte[] cipherData) throws CryptoException;

    PublicKey exportSM2ProtectKey() throws CryptoException;

    boolean importSM2EncryptKeyPair(int keyIdx, byte[] sm2keyPair) throws CryptoException;

    boolean idleTest() throws CryptoException;

    int ensureKeyIndexValid(int keyIndex) throws CryptoException;

    byte[] sm3(GMTKey key, byte[] plainData) throws CryptoException;

    byte[] sm3(GMTKey key, InputStream plainDataStream) throws CryptoException;
}
