/*
 * Stands in for the SDF hardware security module (GM/T 0018 device API) that the native library
 * cryptokit.jni reaches, which can't be had. One simulated device lives in memory: its sessions by
 * handle, and its internal key pairs by index, made on first use. Every operation is computed in
 * software with the relocated BouncyCastle, so each result comes from its input.
 */
package cryptokit.jni;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.ECNamedCurveTable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import nbcb.cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.RSAEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import nbcb.cfca.sadk.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.signers.ECDSASigner;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECAlgorithms;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;

/**
 * An SDF device: load the library, open the device, open sessions on it, then work with keys held
 * in the device by index or handed in as key data. Each call returns 0 (SDR_OK) or a GM/T 0018
 * error code; only a call before loadSDFLib or openDevice throws IllegalStateException, as the
 * native library would fail to link.
 *
 * <p>Key data layouts (big-endian, numbers right-aligned in their fields):
 * <ul>
 * <li>RSA public key, 1028 bytes: 4-byte header 00 00 + modulus bit length, modulus (512), public
 * exponent (512); private key, 2820 bytes: header, n, e, d (512 each), p, q, dP, dQ, qInv (256
 * each). Raw RSA without padding; the output is the modulus length.</li>
 * <li>SM2 (sm2p256v1) public key, 68 bytes: header 00 00 01 00, X (32), Y (32); private key, 36
 * bytes: header, d (32). A signature is R||S (64) over a 32-byte hash e = SM3(Z||M); a ciphertext
 * is C1 x, C1 y, C3 (32 each), C2 length (4), C2.</li>
 * <li>ECC public key, 140 bytes: curve id (4), bit length (4), X (66), Y (66); private key, 74
 * bytes: curve id, bit length, d (66); a signature is ECDSA R||S (66 each). Curve ids: 0x01 P-192,
 * 0x04 P-224, 0x07 P-256, 0x0A P-384, 0x0D P-521, 0x3D brainpoolP256r1, 0x80000001 FRP256v1.</li>
 * </ul>
 * Internal keys: RSA holds one 2048-bit pair per index; SM2 and ECC (P-256) hold a signature pair
 * (usage 2) and an encryption pair (usage 1) per index. SM2 internal decryption takes the
 * signature pair for algID 0x00020200, else the encryption pair. exportProtectKey gives the
 * device's SM2 protection public key; importEncryptedSM2KeyPairs takes X||Y||d (96 bytes)
 * encrypted to it and stores that pair as the encryption pair at the index. Login status reports
 * the operator role (0x15); device info is "type|serial|firmware|pcb|se" text.
 */
public final class JNISDF {

    static final int SDR_OK = 0;
    static final int SDR_BASE = 0x01000000;
    static final int SDR_OPENSESSION = SDR_BASE + 0x06;
    static final int SDR_KEYNOTEXIST = SDR_BASE + 0x08;
    static final int SDR_ALGNOTSUPPORT = SDR_BASE + 0x09;
    static final int SDR_PKOPERR = SDR_BASE + 0x0B;
    static final int SDR_SKOPERR = SDR_BASE + 0x0C;
    static final int SDR_VERIFYERR = SDR_BASE + 0x0E;
    static final int SDR_KEYERR = SDR_BASE + 0x15;
    static final int SDR_ENCDATAERR = SDR_BASE + 0x16;
    static final int SDR_NOBUFFER = SDR_BASE + 0x1C;
    static final int SDR_INARGERR = SDR_BASE + 0x1D;

    private static final int SM2_DECRYPT_WITH_SIGN_KEY = 0x00020200;
    private static final byte OPERATOR_LOGIN = 0x15;
    /**
     * A fixed string is returned for every session and device, unlike a real device, which reports
     * its own type, serial number and versions.
     */
    private static final String DEVICE_INFO = "0|SDF00000001|1.0";
    private static final String DEVICES_INFO = "0|SDF00000001|1.0|1.0|1.0";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN = domain(SM2_CURVE);

    // the device: open device handles, sessions (handle -> device handle), internal key pairs
    private static final AtomicLong HANDLES = new AtomicLong(0x5DF00000L);
    private static final Map<Long, Boolean> DEVICES = new ConcurrentHashMap<Long, Boolean>();
    private static final Map<Long, Long> SESSIONS = new ConcurrentHashMap<Long, Long>();
    /**
     * Internal key pairs and the protection key exist only in this process's memory, so each run
     * starts with new keys; a real device keeps its internal keys across runs and processes.
     */
    private static final Map<String, AsymmetricCipherKeyPair> KEYS = new ConcurrentHashMap<String, AsymmetricCipherKeyPair>();
    private static volatile AsymmetricCipherKeyPair protectKey;

    private volatile boolean loaded;

    // ------------------------------------------------------------------ library, device, session

    public void loadSDFLib(String sdfLibPath) {
        if (sdfLibPath == null) {
            throw new IllegalArgumentException("JNISDF loadSDFLib: missing sdfLibPath");
        }
        // The path is never opened or checked, so any non-null string succeeds and only sets the
        // flag, whereas the native library loads the device driver from that path.
        loaded = true;
    }

    public void unloadLib() {
        loaded = false;
    }

    public long openDevice() {
        checkLoaded();
        long deviceHandle = HANDLES.incrementAndGet();
        DEVICES.put(deviceHandle, Boolean.TRUE);
        return deviceHandle;
    }

    public int closeDevice(long deviceHandle) {
        checkLoaded();
        if (DEVICES.remove(deviceHandle) == null) {
            return SDR_INARGERR;
        }
        SESSIONS.values().removeAll(Collections.singleton(deviceHandle));
        return SDR_OK;
    }

    public long openSession(long deviceHandle) {
        checkLoaded();
        if (!DEVICES.containsKey(deviceHandle)) {
            throw new IllegalStateException("JNISDF openSession: device not open, deviceHandle=" + deviceHandle);
        }
        long sessionHandle = HANDLES.incrementAndGet();
        SESSIONS.put(sessionHandle, deviceHandle);
        return sessionHandle;
    }

    public int closeSession(long sessionHandle) {
        checkLoaded();
        return SESSIONS.remove(sessionHandle) == null ? SDR_OPENSESSION : SDR_OK;
    }

    public int getLoginStatus(long sessionHandle, byte[] pucStatus) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        // The operator role is reported for any open session without any login having taken place;
        // a real device reports the role that is actually logged in.
        pucStatus[0] = OPERATOR_LOGIN;
        return SDR_OK;
    }

    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) {
        return isSession(sessionHandle) ? writeText(DEVICE_INFO, deviceInfo) : SDR_OPENSESSION;
    }

    public int getSNAndHwVersion(long sessionHandle, byte[] devicesInfoOutput) {
        return isSession(sessionHandle) ? writeText(DEVICES_INFO, devicesInfoOutput) : SDR_OPENSESSION;
    }

    public int idleTest(long sessionHandle) {
        return isSession(sessionHandle) ? SDR_OK : SDR_OPENSESSION;
    }

    // ------------------------------------------------------------------ RSA

    public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (keyBits < 1024 || keyBits > 4096 || keyBits % 8 != 0) {
            return SDR_INARGERR;
        }
        if (publicKeyData == null || publicKeyData.length < 1028 || privateKeyData == null || privateKeyData.length < 2820) {
            return SDR_NOBUFFER;
        }
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters) generateRSA(keyBits).getPrivate();
        writeRSA(publicKeyData, keyBits, new BigInteger[] { key.getModulus(), key.getPublicExponent() });
        writeRSA(privateKeyData, keyBits, new BigInteger[] { key.getModulus(), key.getPublicExponent(), key.getExponent(),
                key.getP(), key.getQ(), key.getDP(), key.getDQ(), key.getQInv() });
        return SDR_OK;
    }

    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (publicKeyData == null || publicKeyData.length < 1028) {
            return SDR_NOBUFFER;
        }
        AsymmetricCipherKeyPair pair = rsaKey(keyIndex);
        if (pair == null) {
            return SDR_KEYNOTEXIST;
        }
        RSAKeyParameters key = (RSAKeyParameters) pair.getPublic();
        writeRSA(publicKeyData, key.getModulus().bitLength(), new BigInteger[] { key.getModulus(), key.getExponent() });
        return SDR_OK;
    }

    public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) {
        RSAKeyParameters key;
        try {
            BigInteger[] v = readRSA(publicKeyData, 2);
            key = new RSAKeyParameters(false, v[0], v[1]);
        } catch (RuntimeException e) {
            return SDR_KEYERR;
        }
        return rsa(sessionHandle, key, dataInput, dataOutput, dataOutputSize, SDR_PKOPERR);
    }

    public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) {
        AsymmetricCipherKeyPair pair = rsaKey(keyIndex);
        return pair == null ? SDR_KEYNOTEXIST
                : rsa(sessionHandle, pair.getPublic(), dataInput, dataOutput, dataOutputSize, SDR_PKOPERR);
    }

    public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) {
        AsymmetricCipherKeyPair pair = rsaKey(keyIndex);
        return pair == null ? SDR_KEYNOTEXIST
                : rsa(sessionHandle, pair.getPrivate(), dataInput, dataOutput, dataOutputSize, SDR_SKOPERR);
    }

    public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) {
        RSAPrivateCrtKeyParameters key;
        try {
            BigInteger[] v = readRSA(privateKeyData, 8);
            key = new RSAPrivateCrtKeyParameters(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
        } catch (RuntimeException e) {
            return SDR_KEYERR;
        }
        return rsa(sessionHandle, key, dataInput, dataOutput, dataOutputSize, SDR_SKOPERR);
    }

    // ------------------------------------------------------------------ SM2

    public int generateKeyPairSM2(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (keyBits != 256) {
            return SDR_INARGERR;
        }
        if (publicKeyData == null || publicKeyData.length < 68 || privateKeyData == null || privateKeyData.length < 36) {
            return SDR_NOBUFFER;
        }
        AsymmetricCipherKeyPair pair = generateEC(SM2_DOMAIN);
        writeSM2Public(publicKeyData, pair);
        writeHeader(privateKeyData, 256);
        copy(((ECPrivateKeyParameters) pair.getPrivate()).getD(), 32, privateKeyData, 4);
        return SDR_OK;
    }

    public int exportPublicKeySM2(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (publicKeyData == null || publicKeyData.length < 68) {
            return SDR_NOBUFFER;
        }
        AsymmetricCipherKeyPair pair = ecKey("SM2", SM2_DOMAIN, keyIndex, algType);
        if (pair == null) {
            return SDR_KEYNOTEXIST;
        }
        writeSM2Public(publicKeyData, pair);
        return SDR_OK;
    }

    public int exportProtectKey(long sessionHandle, byte[] publicKeyData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (publicKeyData == null || publicKeyData.length < 68) {
            return SDR_NOBUFFER;
        }
        writeSM2Public(publicKeyData, protectKey());
        return SDR_OK;
    }

    public int importEncryptedSM2KeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (keyIndex < 1) {
            return SDR_KEYNOTEXIST;
        }
        byte[] keyPair = sm2Decrypt((ECPrivateKeyParameters) protectKey().getPrivate(), encryptedKeyCipherData);
        if (keyPair == null || keyPair.length != 96) {
            return SDR_ENCDATAERR;
        }
        ECPublicKeyParameters pub;
        ECPrivateKeyParameters priv = new ECPrivateKeyParameters(new BigInteger(1, slice(keyPair, 64, 32)), SM2_DOMAIN);
        try {
            pub = sm2Public(keyPair, 0);
        } catch (RuntimeException e) {
            return SDR_KEYERR;
        }
        if (!SM2_DOMAIN.getG().multiply(priv.getD()).normalize().equals(pub.getQ().normalize())) {
            return SDR_KEYERR;
        }
        KEYS.put(keyName("SM2", keyIndex, 1), new AsymmetricCipherKeyPair(pub, priv));
        return SDR_OK;
    }

    public int internalSignSM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) {
        AsymmetricCipherKeyPair pair = ecKey("SM2", SM2_DOMAIN, keyIndex, 2);
        return pair == null ? SDR_KEYNOTEXIST
                : sm2Sign(sessionHandle, (ECPrivateKeyParameters) pair.getPrivate(), hashInput, hashLength, signOutput);
    }

    public int externalSignSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength,
            byte[] dataOutput) {
        ECPrivateKeyParameters key = sm2Private(privateKeyData);
        return key == null ? SDR_KEYERR : sm2Sign(sessionHandle, key, hashInput, hashLength, dataOutput);
    }

    public int internalVerifySM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) {
        AsymmetricCipherKeyPair pair = ecKey("SM2", SM2_DOMAIN, keyIndex, 2);
        return pair == null ? SDR_KEYNOTEXIST
                : sm2Verify(sessionHandle, (ECPublicKeyParameters) pair.getPublic(), hashInput, hashLength, signature);
    }

    public int externalVerifySM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength,
            byte[] signature) {
        ECPublicKeyParameters key;
        try {
            key = sm2Public(publicKeyData, 4);
        } catch (RuntimeException e) {
            return SDR_KEYERR;
        }
        return sm2Verify(sessionHandle, key, hashInput, hashLength, signature);
    }

    public int internalEncryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength,
            byte[] dataOutput) {
        AsymmetricCipherKeyPair pair = ecKey("SM2", SM2_DOMAIN, keyIndex, 1);
        return pair == null ? SDR_KEYNOTEXIST
                : sm2Encrypt(sessionHandle, (ECPublicKeyParameters) pair.getPublic(), dataInput, dataLength, dataOutput);
    }

    public int externalEncryptSM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength,
            byte[] dataOutput) {
        ECPublicKeyParameters key;
        try {
            key = sm2Public(publicKeyData, 4);
        } catch (RuntimeException e) {
            return SDR_KEYERR;
        }
        return sm2Encrypt(sessionHandle, key, dataInput, dataLength, dataOutput);
    }

    public int internalDecryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) {
        int usage = algID == SM2_DECRYPT_WITH_SIGN_KEY ? 2 : 1;
        AsymmetricCipherKeyPair pair = ecKey("SM2", SM2_DOMAIN, keyIndex, usage);
        return pair == null ? SDR_KEYNOTEXIST
                : sm2Decrypt(sessionHandle, (ECPrivateKeyParameters) pair.getPrivate(), dataInput, dataOutput, dataOutputLength);
    }

    public int externalDecryptSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) {
        ECPrivateKeyParameters key = sm2Private(privateKeyData);
        return key == null ? SDR_KEYERR : sm2Decrypt(sessionHandle, key, dataInput, dataOutput, dataOutputLength);
    }

    // ------------------------------------------------------------------ ECC

    public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        ECDomainParameters domain = eccDomain(algID);
        if (domain == null) {
            return SDR_ALGNOTSUPPORT;
        }
        if (keyBits != domain.getCurve().getFieldSize()) {
            return SDR_INARGERR;
        }
        if (publicKeyData == null || publicKeyData.length < 140 || privateKeyData == null || privateKeyData.length < 74) {
            return SDR_NOBUFFER;
        }
        AsymmetricCipherKeyPair pair = generateEC(domain);
        writeECCPublic(publicKeyData, algID, pair);
        writeInt(algID, privateKeyData, 0);
        writeInt(keyBits, privateKeyData, 4);
        copy(((ECPrivateKeyParameters) pair.getPrivate()).getD(), 66, privateKeyData, 8);
        return SDR_OK;
    }

    public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (publicKeyData == null || publicKeyData.length < 140) {
            return SDR_NOBUFFER;
        }
        // Internal ECC keys are always P-256 here, and the export always reports curve id 0x07; a
        // real device holds each internal key on the curve it was made with.
        AsymmetricCipherKeyPair pair = ecKey("ECC", eccDomain(0x07), keyIndex, algType);
        if (pair == null) {
            return SDR_KEYNOTEXIST;
        }
        writeECCPublic(publicKeyData, 0x07, pair);
        return SDR_OK;
    }

    public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) {
        AsymmetricCipherKeyPair pair = ecKey("ECC", eccDomain(0x07), keyIndex, 2);
        return pair == null ? SDR_KEYNOTEXIST : eccSign(sessionHandle, pair.getPrivate(), hashInput, hashLength, signOutput);
    }

    public int externalSignECC(long sessionHandle, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] signOutput) {
        ECPrivateKeyParameters key;
        try {
            ECDomainParameters domain = eccDomain(readInt(privateKeyData, 0));
            key = new ECPrivateKeyParameters(new BigInteger(1, slice(privateKeyData, 8, 66)), domain);
        } catch (RuntimeException e) {
            return SDR_KEYERR;
        }
        return eccSign(sessionHandle, key, hashInput, hashLength, signOutput);
    }

    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) {
        AsymmetricCipherKeyPair pair = ecKey("ECC", eccDomain(0x07), keyIndex, 2);
        return pair == null ? SDR_KEYNOTEXIST : eccVerify(sessionHandle, pair.getPublic(), hashInput, hashLength, signature);
    }

    public int externalVerifyECC(long sessionHandle, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) {
        ECPublicKeyParameters key;
        try {
            ECDomainParameters domain = eccDomain(readInt(publicKeyData, 0));
            ECPoint q = domain.getCurve().validatePoint(new BigInteger(1, slice(publicKeyData, 8, 66)),
                    new BigInteger(1, slice(publicKeyData, 74, 66)));
            key = new ECPublicKeyParameters(q, domain);
        } catch (RuntimeException e) {
            return SDR_KEYERR;
        }
        return eccVerify(sessionHandle, key, hashInput, hashLength, signature);
    }

    // ------------------------------------------------------------------ work

    private void checkLoaded() {
        if (!loaded) {
            throw new IllegalStateException("JNISDF: sdf library not loaded");
        }
    }

    private boolean isSession(long sessionHandle) {
        checkLoaded();
        return SESSIONS.containsKey(sessionHandle);
    }

    private static int writeText(String text, byte[] output) {
        byte[] bytes = Strings.toByteArray(text);
        if (output == null || output.length <= bytes.length) {
            return SDR_NOBUFFER;
        }
        Arrays.fill(output, (byte) 0);
        System.arraycopy(bytes, 0, output, 0, bytes.length);
        return SDR_OK;
    }

    private int rsa(long sessionHandle, CipherParameters key, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize,
            int failure) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (dataInput == null || dataInput.length == 0 || dataOutputSize == null || dataOutputSize.length == 0) {
            return SDR_INARGERR;
        }
        byte[] result;
        try {
            RSAEngine engine = new RSAEngine();
            // forEncryption keeps the output at the full modulus length for both key kinds
            engine.init(true, key);
            result = engine.processBlock(dataInput, 0, dataInput.length);
        } catch (RuntimeException e) {
            return failure;
        }
        if (dataOutput == null || dataOutput.length < result.length) {
            return SDR_NOBUFFER;
        }
        System.arraycopy(result, 0, dataOutput, 0, result.length);
        dataOutputSize[0] = result.length;
        return SDR_OK;
    }

    private int sm2Sign(long sessionHandle, ECPrivateKeyParameters key, byte[] hashInput, int hashLength, byte[] signOutput) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (hashInput == null || hashLength != 32 || hashInput.length < hashLength) {
            return SDR_INARGERR;
        }
        if (signOutput == null || signOutput.length < 64) {
            return SDR_NOBUFFER;
        }
        BigInteger n = SM2_DOMAIN.getN();
        BigInteger e = new BigInteger(1, slice(hashInput, 0, hashLength));
        BigInteger d = key.getD();
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = randomBelow(n);
            BigInteger x1 = SM2_DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                s = BigInteger.ZERO;
                continue;
            }
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        copy(r, 32, signOutput, 0);
        copy(s, 32, signOutput, 32);
        return SDR_OK;
    }

    private int sm2Verify(long sessionHandle, ECPublicKeyParameters key, byte[] hashInput, int hashLength, byte[] signature) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (hashInput == null || hashLength != 32 || hashInput.length < hashLength || signature == null
                || signature.length < 64) {
            return SDR_INARGERR;
        }
        BigInteger n = SM2_DOMAIN.getN();
        BigInteger e = new BigInteger(1, slice(hashInput, 0, hashLength));
        BigInteger r = new BigInteger(1, slice(signature, 0, 32));
        BigInteger s = new BigInteger(1, slice(signature, 32, 32));
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return SDR_VERIFYERR;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return SDR_VERIFYERR;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2_DOMAIN.getG(), s, key.getQ(), t).normalize();
        if (point.isInfinity()) {
            return SDR_VERIFYERR;
        }
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r) ? SDR_OK : SDR_VERIFYERR;
    }

    private int sm2Encrypt(long sessionHandle, ECPublicKeyParameters key, byte[] dataInput, int dataLength, byte[] dataOutput) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (dataInput == null || dataLength <= 0 || dataInput.length < dataLength) {
            return SDR_INARGERR;
        }
        if (dataOutput == null || dataOutput.length < 100 + dataLength) {
            return SDR_NOBUFFER;
        }
        byte[] c1c2c3;
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(true, new ParametersWithRandom(key, RANDOM));
            c1c2c3 = engine.processBlock(dataInput, 0, dataLength);
        } catch (Exception e) {
            return SDR_PKOPERR;
        }
        // 04||x||y||C2||C3 -> x||y||C3||length||C2
        System.arraycopy(c1c2c3, 1, dataOutput, 0, 64);
        System.arraycopy(c1c2c3, 65 + dataLength, dataOutput, 64, 32);
        writeInt(dataLength, dataOutput, 96);
        System.arraycopy(c1c2c3, 65, dataOutput, 100, dataLength);
        return SDR_OK;
    }

    private int sm2Decrypt(long sessionHandle, ECPrivateKeyParameters key, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (dataOutputLength == null || dataOutputLength.length == 0) {
            return SDR_INARGERR;
        }
        byte[] plain = sm2Decrypt(key, dataInput);
        if (plain == null) {
            return SDR_ENCDATAERR;
        }
        if (dataOutput == null || dataOutput.length < plain.length) {
            return SDR_NOBUFFER;
        }
        System.arraycopy(plain, 0, dataOutput, 0, plain.length);
        dataOutputLength[0] = plain.length;
        return SDR_OK;
    }

    // the plaintext of x||y||C3||length||C2, null if it does not decrypt
    private static byte[] sm2Decrypt(ECPrivateKeyParameters key, byte[] cardCipher) {
        if (cardCipher == null || cardCipher.length < 100 || readInt(cardCipher, 96) != cardCipher.length - 100) {
            return null;
        }
        int length = cardCipher.length - 100;
        byte[] c1c2c3 = new byte[97 + length];
        c1c2c3[0] = 0x04;
        System.arraycopy(cardCipher, 0, c1c2c3, 1, 64);
        System.arraycopy(cardCipher, 100, c1c2c3, 65, length);
        System.arraycopy(cardCipher, 64, c1c2c3, 65 + length, 32);
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(false, key);
            return engine.processBlock(c1c2c3, 0, c1c2c3.length);
        } catch (Exception e) {
            return null;
        }
    }

    private int eccSign(long sessionHandle, CipherParameters key, byte[] hashInput, int hashLength, byte[] signOutput) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (hashInput == null || hashLength <= 0 || hashInput.length < hashLength) {
            return SDR_INARGERR;
        }
        if (signOutput == null || signOutput.length < 132) {
            return SDR_NOBUFFER;
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(key, RANDOM));
        BigInteger[] rs = signer.generateSignature(slice(hashInput, 0, hashLength));
        copy(rs[0], 66, signOutput, 0);
        copy(rs[1], 66, signOutput, 66);
        return SDR_OK;
    }

    private int eccVerify(long sessionHandle, CipherParameters key, byte[] hashInput, int hashLength, byte[] signature) {
        if (!isSession(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        if (hashInput == null || hashLength <= 0 || hashInput.length < hashLength || signature == null
                || signature.length < 132) {
            return SDR_INARGERR;
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, key);
        boolean verified = signer.verifySignature(slice(hashInput, 0, hashLength),
                new BigInteger(1, slice(signature, 0, 66)), new BigInteger(1, slice(signature, 66, 66)));
        return verified ? SDR_OK : SDR_VERIFYERR;
    }

    // ------------------------------------------------------------------ keys

    private static String keyName(String alg, int keyIndex, int keyUsage) {
        return alg + "#" + keyIndex + "#" + keyUsage;
    }

    private static AsymmetricCipherKeyPair rsaKey(int keyIndex) {
        if (keyIndex < 1) {
            return null;
        }
        synchronized (KEYS) {
            String name = keyName("RSA", keyIndex, 0);
            AsymmetricCipherKeyPair pair = KEYS.get(name);
            // Any index from 1 up gets a new 2048-bit pair on first use, so an index is never
            // missing; on a real device only provisioned indexes hold keys, and others give
            // SDR_KEYNOTEXIST.
            if (pair == null) {
                pair = generateRSA(2048);
                KEYS.put(name, pair);
            }
            return pair;
        }
    }

    private static AsymmetricCipherKeyPair ecKey(String alg, ECDomainParameters domain, int keyIndex, int keyUsage) {
        if (keyIndex < 1 || (keyUsage != 1 && keyUsage != 2)) {
            return null;
        }
        synchronized (KEYS) {
            String name = keyName(alg, keyIndex, keyUsage);
            AsymmetricCipherKeyPair pair = KEYS.get(name);
            // As with RSA, any index from 1 up with usage 1 or 2 gets a new pair on first use
            // instead of SDR_KEYNOTEXIST for a slot that was never provisioned.
            if (pair == null) {
                pair = generateEC(domain);
                KEYS.put(name, pair);
            }
            return pair;
        }
    }

    private static AsymmetricCipherKeyPair protectKey() {
        synchronized (KEYS) {
            // The protection key is generated on first use in this process, so its public key
            // differs from run to run and a cipher made for one run will not import in the next.
            if (protectKey == null) {
                protectKey = generateEC(SM2_DOMAIN);
            }
            return protectKey;
        }
    }

    private static AsymmetricCipherKeyPair generateRSA(int keyBits) {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), RANDOM, keyBits, 112));
        return generator.generateKeyPair();
    }

    private static AsymmetricCipherKeyPair generateEC(ECDomainParameters domain) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, RANDOM));
        return generator.generateKeyPair();
    }

    private static ECDomainParameters domain(X9ECParameters curve) {
        return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH(), curve.getSeed());
    }

    private static ECDomainParameters eccDomain(int curveId) {
        String name;
        switch (curveId) {
        case 0x01:
            name = "secp192r1";
            break;
        case 0x04:
            name = "secp224r1";
            break;
        case 0x07:
            name = "secp256r1";
            break;
        case 0x0A:
            name = "secp384r1";
            break;
        case 0x0D:
            name = "secp521r1";
            break;
        case 0x3D:
            name = "brainpoolP256r1";
            break;
        case 0x80000001:
            name = "FRP256v1";
            break;
        default:
            return null;
        }
        return domain(ECNamedCurveTable.getByName(name));
    }

    private static ECPublicKeyParameters sm2Public(byte[] keyData, int offset) {
        ECPoint q = SM2_DOMAIN.getCurve().validatePoint(new BigInteger(1, slice(keyData, offset, 32)),
                new BigInteger(1, slice(keyData, offset + 32, 32)));
        return new ECPublicKeyParameters(q, SM2_DOMAIN);
    }

    private static ECPrivateKeyParameters sm2Private(byte[] keyData) {
        if (keyData == null || keyData.length < 36) {
            return null;
        }
        BigInteger d = new BigInteger(1, slice(keyData, 4, 32));
        return d.signum() == 0 || d.compareTo(SM2_DOMAIN.getN()) >= 0 ? null : new ECPrivateKeyParameters(d, SM2_DOMAIN);
    }

    private static void writeSM2Public(byte[] output, AsymmetricCipherKeyPair pair) {
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        writeHeader(output, 256);
        copy(q.getAffineXCoord().toBigInteger(), 32, output, 4);
        copy(q.getAffineYCoord().toBigInteger(), 32, output, 36);
    }

    private static void writeECCPublic(byte[] output, int curveId, AsymmetricCipherKeyPair pair) {
        ECPublicKeyParameters key = (ECPublicKeyParameters) pair.getPublic();
        ECPoint q = key.getQ().normalize();
        writeInt(curveId, output, 0);
        writeInt(key.getParameters().getCurve().getFieldSize(), output, 4);
        copy(q.getAffineXCoord().toBigInteger(), 66, output, 8);
        copy(q.getAffineYCoord().toBigInteger(), 66, output, 74);
    }

    // header, then n, e, d in 512-byte fields and p, q, dP, dQ, qInv in 256-byte fields
    private static void writeRSA(byte[] output, int bitLength, BigInteger[] values) {
        writeHeader(output, bitLength);
        int offset = 4;
        for (int i = 0; i < values.length; i++) {
            int width = i < 3 ? 512 : 256;
            copy(values[i], width, output, offset);
            offset += width;
        }
    }

    private static BigInteger[] readRSA(byte[] keyData, int count) {
        int bitLength = readInt(keyData, 0);
        if (bitLength < 1024 || bitLength > 4096) {
            throw new IllegalArgumentException("invalid RSA key bit length " + bitLength);
        }
        BigInteger[] values = new BigInteger[count];
        int offset = 4;
        for (int i = 0; i < count; i++) {
            int width = i < 3 ? 512 : 256;
            values[i] = new BigInteger(1, slice(keyData, offset, width));
            offset += width;
        }
        if (values[0].bitLength() > bitLength || values[0].signum() == 0) {
            throw new IllegalArgumentException("invalid RSA modulus");
        }
        return values;
    }

    // ------------------------------------------------------------------ bytes

    private static BigInteger randomBelow(BigInteger n) {
        BigInteger k;
        do {
            k = new BigInteger(n.bitLength(), RANDOM);
        } while (k.signum() == 0 || k.compareTo(n) >= 0);
        return k;
    }

    private static void writeHeader(byte[] output, int bitLength) {
        writeInt(bitLength & 0xFFFF, output, 0);
    }

    private static void writeInt(int value, byte[] output, int offset) {
        output[offset] = (byte) (value >>> 24);
        output[offset + 1] = (byte) (value >>> 16);
        output[offset + 2] = (byte) (value >>> 8);
        output[offset + 3] = (byte) value;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }

    private static void copy(BigInteger value, int width, byte[] output, int offset) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(width, value);
        System.arraycopy(bytes, 0, output, offset, width);
    }

    private static byte[] slice(byte[] data, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return bytes;
    }
}
