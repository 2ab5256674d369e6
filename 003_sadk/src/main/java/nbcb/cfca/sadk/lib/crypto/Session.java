/*
 * Common contract for every cryptographic session. It covers key and key-pair generation, signing
 * and verifying over byte arrays, streams or a ready hash, and encryption in whole-array and
 * stream forms. It also has device and provider queries. Callers obtain an implementation from
 * JCrypto after initialization and use the same calls whatever the device behind it. The ByHash
 * methods take a digest the caller has already computed instead of the source data.
 */
package nbcb.cfca.sadk.lib.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * 密码会话: 软件库(BCSoftLib, JNISoftLib)、密码卡(CardLib, ExtendLib)与密码机(HardLib)的共同接口。
 * 会话由 {@link JCrypto#openSession(String)} 取得。
 */
public interface Session {

    Key generateKey(Mechanism mechanism) throws PKIException;

    Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException;

    KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException;

    byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData)
            throws PKIException;

    boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData)
            throws PKIException;

    byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

    byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException;

    void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream encryptStream)
            throws PKIException;

    void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream plainTextStream)
            throws PKIException;

    /**
     * BCSoftLib throws PKIException here instead of returning a key.
     */
    PublicKey exportEncPublicKey() throws PKIException;

    /**
     * BCSoftLib refuses this with PKIException, so its software session takes no imported SM2 key
     * pairs.
     */
    boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException;

    boolean checkIdleTest() throws PKIException;

    Provider getProvider();

    String getProviderName();

    String getDeviceName();

    int getDeviceType();

    boolean useJniNativeOperation() throws PKIException;

    /**
     * May return null, as BCSoftLib does, so callers must check before reading the array.
     */
    DeviceInfo[] getDeviceInfos() throws PKIException;

    /** Only CardLib runs on a C200 card. */
    default boolean isC200Card() {
        return false;
    }
}
