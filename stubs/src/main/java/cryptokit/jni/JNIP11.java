/*
 * Stands in for the PKCS#11 driver of the C200 crypto card (JNI over the vendor's libpkcs11),
 * which can't be had: one token with its sessions, login and key objects is held in memory by
 * handle, and each operation is computed in software with the relocated BouncyCastle.
 */
package cryptokit.jni;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import nbcb.cfca.sadk.org.bouncycastle.asn1.gm.GMNamedCurves;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sec.SECNamedCurves;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import nbcb.cfca.sadk.org.bouncycastle.crypto.signers.ECDSASigner;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECAlgorithms;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * The C200 card as its PKCS#11 driver shows it. Token 1 holds key containers named by CKID, each
 * with a signature pair (keyUsage 2) and an encryption pair (keyUsage 1); a container is generated
 * the first time its CKID is asked for, on prime256v1 for CKIDs 51 to 100 and on sm2p256v1 for all
 * others. The card's own protection key (an SM2 pair) sits under the vendor handle 0xC2001012.
 * <p>
 * Status codes are PKCS#11's (0 is success); calls that return a length give the negative code on
 * failure. Signatures are r||s (32 bytes each): SM2 over sm2p256v1 and ECDSA over prime256v1, both
 * on the hash as given. Ciphertext is the SM2 scheme's C1(x||y)||C3||C2, 96 bytes longer than the
 * plain text. The vendor mechanisms 0x0001000C (verify) and 0x0001000D (encrypt) take the public
 * key from the data, laid out as x(32)||y(32)||hash or plain text. Private key operations need a
 * login with the user PIN "abcd1234".
 */
public final class JNIP11 {

    public static final long CKU_USER = 1;

    private static final int CKR_ARGUMENTS_BAD = 0x07;
    private static final int CKR_DATA_INVALID = 0x20;
    private static final int CKR_KEY_HANDLE_INVALID = 0x60;
    private static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
    private static final int CKR_PIN_INCORRECT = 0xA0;
    private static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
    private static final int CKR_SIGNATURE_INVALID = 0xC0;
    private static final int CKR_USER_NOT_LOGGED_IN = 0x101;

    private static final int CKM_SM2_EXTERNAL_VERIFY = 0x0001000C;
    private static final int CKM_SM2_EXTERNAL_ENCRYPT = 0x0001000D;

    private static final int TOKEN = 1;
    private static final String USER_PIN = "abcd1234";
    private static final long PROTECT_KEY_HANDLE = (int) 0xC2001012;

    private static final int SIGN = 1;
    private static final int VERIFY = 2;
    private static final int ENCRYPT = 3;
    private static final int DECRYPT = 4;

    private static final ECDomainParameters SM2 = domain(GMNamedCurves.getByName("sm2p256v1"));
    private static final ECDomainParameters P256 = domain(SECNamedCurves.getByName("secp256r1"));

    private final SecureRandom random = new SecureRandom();

    /** key objects by handle; a public object has no d */
    private final Map<Long, P11Key> keys = new HashMap<Long, P11Key>();

    /** "CKID/keyUsage" to { public handle, private handle } */
    private final Map<String, long[]> pairs = new HashMap<String, long[]>();

    private final Set<String> containers = new LinkedHashSet<String>();

    /** open sessions and the operation each one has been initialized for (null: none) */
    private final Map<Long, Operation> sessions = new HashMap<Long, Operation>();

    private long nextHandle = 1;

    private boolean loggedIn;

    public JNIP11() {
        BigInteger d = newD(SM2);
        keys.put(PROTECT_KEY_HANDLE, new P11Key(SM2, d, SM2.getG().multiply(d).normalize()));
    }

    public void loadLib(String libPath) {
        // the driver is this class: nothing to load
    }

    public void unloadLib() {
        // nothing loaded
    }

    public synchronized void init() {
        // the token is ready once the object exists
    }

    public synchronized void uninit() {
        sessions.clear();
        loggedIn = false;
    }

    public synchronized int getTokenList(int[] tokens) {
        tokens[0] = TOKEN;
        return 1;
    }

    public synchronized String getTokenInfo(int token) {
        checkToken(token);
        return "C200 stand-in token " + token + ", containers=" + containers.size();
    }

    public synchronized long openSession(int token) {
        checkToken(token);
        long session = nextHandle++;
        sessions.put(session, null);
        return session;
    }

    public synchronized long login(long session, int userType, byte[] pin, int pinLength) {
        if (!sessions.containsKey(session)) {
            return CKR_SESSION_HANDLE_INVALID;
        }
        // Only CKU_USER with this fixed PIN logs in here, and any other user type gives
        // CKR_PIN_INCORRECT. Under PKCS#11 the PIN is the one set on the token, and an unknown
        // user type gives CKR_USER_TYPE_INVALID.
        if (userType != CKU_USER || !USER_PIN.equals(new String(pin, 0, pinLength, Charset.forName("UTF-8")))) {
            return CKR_PIN_INCORRECT;
        }
        loggedIn = true;
        return 0;
    }

    /**
     * Each container as "CKID|CKID|": the signature pair, then the encryption pair.
     */
    public synchronized String getCKIDList(long session) {
        checkSession(session);
        StringBuilder list = new StringBuilder();
        for (String CKID : containers) {
            list.append(CKID).append('|').append(CKID).append('|');
        }
        return list.toString();
    }

    /**
     * The handle of the container's public or private key of that usage (1 or 2), generating the
     * container first if the card has none under this CKID; 0 for any other usage.
     */
    public synchronized long getKeyHandle(long session, byte[] CKID, int keyUsage, boolean isPublic, boolean onToken) {
        checkSession(session);
        if (keyUsage != 1 && keyUsage != 2) {
            return 0;
        }
        String name = new String(CKID, Charset.forName("UTF-8"));
        // Looking a key up here creates a missing container, while PKCS#11 object search only
        // finds objects already on the token.
        if (!containers.contains(name)) {
            int index = Integer.parseInt(name);
            ECDomainParameters domain = (index >= 51 && index <= 100) ? P256 : SM2;
            for (int usage = 1; usage <= 2; usage++) {
                BigInteger d = newD(domain);
                putPair(name, usage, new P11Key(domain, d, domain.getG().multiply(d).normalize()));
            }
            containers.add(name);
        }
        return pairs.get(name + "/" + keyUsage)[isPublic ? 0 : 1];
    }

    public synchronized int exportSM2PublicKey(long session, long publicKeyHandle, byte[] x, byte[] y) {
        checkSession(session);
        P11Key key = keys.get(publicKeyHandle);
        if (key == null) {
            return CKR_KEY_HANDLE_INVALID;
        }
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, key.q.getAffineXCoord().toBigInteger()), 0, x, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, key.q.getAffineYCoord().toBigInteger()), 0, y, 0, 32);
        return 0;
    }

    /**
     * x||y of the card's protection key, the key that ImportSM2KeyPair's data is encrypted to.
     */
    public synchronized int exportProtectKey(long session, long keyHandle, byte[] keyData) {
        checkSession(session);
        if (keyHandle != PROTECT_KEY_HANDLE || keyData.length < 64) {
            return CKR_KEY_HANDLE_INVALID;
        }
        byte[] y = new byte[32];
        exportSM2PublicKey(session, keyHandle, keyData, y);
        System.arraycopy(y, 0, keyData, 32, 32);
        return 0;
    }

    /**
     * Puts a key pair into container CKID, as its encryption pair when isDecrypt is 1 and as its
     * signature pair otherwise. The 192 bytes are the ciphertext (C1||C3||C2) to the protection key
     * of x(32)||y(32)||d(32).
     */
    public synchronized int ImportSM2KeyPair(long session, int isDecrypt, String CKID, byte[] encryptKeyData) {
        checkSession(session);
        if (!loggedIn) {
            return CKR_USER_NOT_LOGGED_IN;
        }
        byte[] keyPair = sm2Decrypt(keys.get(PROTECT_KEY_HANDLE), encryptKeyData);
        if (keyPair == null || keyPair.length != 96) {
            return CKR_DATA_INVALID;
        }
        ECPoint q = point(SM2, keyPair, 0);
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(keyPair, 64, 96));
        if (!containers.contains(CKID)) {
            getKeyHandle(session, CKID.getBytes(Charset.forName("UTF-8")), 1, true, true);
        }
        putPair(CKID, isDecrypt == 1 ? 1 : 2, new P11Key(SM2, d, q));
        return 0;
    }

    public synchronized int signInit(long session, long keyHandle, int mechanism, int flag) {
        return begin(session, SIGN, keyHandle);
    }

    /**
     * @return 64, the length of r||s written into signature
     */
    public synchronized int signHash(long session, byte[] hash, byte[] signature) {
        Operation op = end(session, SIGN);
        if (op == null) {
            return -CKR_OPERATION_NOT_INITIALIZED;
        }
        BigInteger[] rs;
        if (op.key.domain == SM2) {
            rs = sm2Sign(op.key.d, new BigInteger(1, hash));
        } else {
            ECDSASigner signer = new ECDSASigner();
            signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(op.key.d, op.key.domain), random));
            rs = signer.generateSignature(hash);
        }
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, signature, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, signature, 32, 32);
        return 64;
    }

    public synchronized int verifyInit(long session, long keyHandle, int mechanism, int flag) {
        return mechanism == CKM_SM2_EXTERNAL_VERIFY ? beginExternal(session, VERIFY) : begin(session, VERIFY, keyHandle);
    }

    public synchronized int verify(long session, byte[] data, byte[] signature) {
        Operation op = end(session, VERIFY);
        if (op == null) {
            return CKR_OPERATION_NOT_INITIALIZED;
        }
        P11Key key = op.key;
        byte[] hash = data;
        if (key == null) {
            key = new P11Key(SM2, null, point(SM2, data, 0));
            hash = Arrays.copyOfRange(data, 64, data.length);
        }
        // A signature that is not 64 bytes gives CKR_SIGNATURE_INVALID here, where PKCS#11
        // C_Verify answers CKR_SIGNATURE_LEN_RANGE.
        if (signature == null || signature.length != 64) {
            return CKR_SIGNATURE_INVALID;
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        boolean valid;
        if (key.domain == SM2) {
            valid = sm2Verify(key.q, new BigInteger(1, hash), r, s);
        } else {
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(key.q, key.domain));
            valid = signer.verifySignature(hash, r, s);
        }
        return valid ? 0 : CKR_SIGNATURE_INVALID;
    }

    public synchronized int encryptInit(long session, long keyHandle, int mechanism) {
        return mechanism == CKM_SM2_EXTERNAL_ENCRYPT ? beginExternal(session, ENCRYPT) : begin(session, ENCRYPT, keyHandle);
    }

    /**
     * @return the length written into encryptData, the plain text's plus 96
     */
    public synchronized int encryptMsg(long session, byte[] sourceData, byte[] encryptData) {
        Operation op = end(session, ENCRYPT);
        if (op == null) {
            return -CKR_OPERATION_NOT_INITIALIZED;
        }
        P11Key key = op.key;
        byte[] plain = sourceData;
        if (key == null) {
            key = new P11Key(SM2, null, point(SM2, sourceData, 0));
            plain = Arrays.copyOfRange(sourceData, 64, sourceData.length);
        }
        if (plain.length == 0 || encryptData.length < plain.length + 96) {
            return -CKR_ARGUMENTS_BAD;
        }
        byte[] cipher;
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(key.q, key.domain), random));
            cipher = engine.processBlock(plain, 0, plain.length);
        } catch (Exception e) {
            return -CKR_DATA_INVALID;
        }
        // 04||C1||C2||C3 to C1||C3||C2
        int c2Length = plain.length;
        System.arraycopy(cipher, 1, encryptData, 0, 64);
        System.arraycopy(cipher, 65 + c2Length, encryptData, 64, 32);
        System.arraycopy(cipher, 65, encryptData, 96, c2Length);
        return c2Length + 96;
    }

    public synchronized int decryptInit(long session, long keyHandle) {
        return begin(session, DECRYPT, keyHandle);
    }

    /**
     * @return the length written into decryptData, the cipher text's less 96
     */
    public synchronized int decryptMsg(long session, byte[] encryptData, byte[] decryptData) {
        Operation op = end(session, DECRYPT);
        if (op == null) {
            return -CKR_OPERATION_NOT_INITIALIZED;
        }
        byte[] plain = sm2Decrypt(op.key, encryptData);
        if (plain == null || decryptData.length < plain.length) {
            return -CKR_DATA_INVALID;
        }
        System.arraycopy(plain, 0, decryptData, 0, plain.length);
        return plain.length;
    }

    public synchronized long idleTest(long session) {
        return sessions.containsKey(session) ? 0 : CKR_SESSION_HANDLE_INVALID;
    }

    private int begin(long session, int kind, long keyHandle) {
        if (!sessions.containsKey(session)) {
            return CKR_SESSION_HANDLE_INVALID;
        }
        P11Key key = keys.get(keyHandle);
        boolean needsPrivate = (kind == SIGN || kind == DECRYPT);
        if (key == null || keyHandle == PROTECT_KEY_HANDLE || needsPrivate != (key.d != null)) {
            return CKR_KEY_HANDLE_INVALID;
        }
        if (needsPrivate && !loggedIn) {
            return CKR_USER_NOT_LOGGED_IN;
        }
        // A new init here replaces any operation still active on the session, where PKCS#11
        // refuses it with CKR_OPERATION_ACTIVE.
        sessions.put(session, new Operation(kind, key));
        return 0;
    }

    private int beginExternal(long session, int kind) {
        if (!sessions.containsKey(session)) {
            return CKR_SESSION_HANDLE_INVALID;
        }
        sessions.put(session, new Operation(kind, null));
        return 0;
    }

    /**
     * The session's operation if it is of this kind; the session is free again either way.
     */
    private Operation end(long session, int kind) {
        Operation op = sessions.get(session);
        if (op == null) {
            return null;
        }
        sessions.put(session, null);
        return op.kind == kind ? op : null;
    }

    private void checkSession(long session) {
        if (!sessions.containsKey(session)) {
            throw new IllegalStateException("CKR_SESSION_HANDLE_INVALID: " + session);
        }
    }

    private static void checkToken(int token) {
        if (token != TOKEN) {
            throw new IllegalArgumentException("CKR_SLOT_ID_INVALID: " + token);
        }
    }

    private void putPair(String CKID, int usage, P11Key privateKey) {
        long publicHandle = nextHandle++;
        long privateHandle = nextHandle++;
        keys.put(publicHandle, new P11Key(privateKey.domain, null, privateKey.q));
        keys.put(privateHandle, privateKey);
        pairs.put(CKID + "/" + usage, new long[] { publicHandle, privateHandle });
    }

    private static ECPoint point(ECDomainParameters domain, byte[] data, int offset) {
        return domain.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(data, offset, offset + 32)),
                new BigInteger(1, Arrays.copyOfRange(data, offset + 32, offset + 64)));
    }

    /**
     * C1||C3||C2 decrypted with the key, or null when it doesn't decrypt.
     */
    private static byte[] sm2Decrypt(P11Key key, byte[] encryptData) {
        if (encryptData == null || encryptData.length <= 96) {
            return null;
        }
        int c2Length = encryptData.length - 96;
        byte[] cipher = new byte[encryptData.length + 1];
        cipher[0] = 0x04;
        System.arraycopy(encryptData, 0, cipher, 1, 64);
        System.arraycopy(encryptData, 96, cipher, 65, c2Length);
        System.arraycopy(encryptData, 64, cipher, 65 + c2Length, 32);
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(false, new ECPrivateKeyParameters(key.d, key.domain));
            return engine.processBlock(cipher, 0, cipher.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * GB/T 32918.2 signing of e, the hash as given.
     */
    private BigInteger[] sm2Sign(BigInteger d, BigInteger e) {
        BigInteger n = SM2.getN();
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
                BigInteger x1 = multiplier.multiply(SM2.getG(), k).normalize().getAffineXCoord().toBigInteger();
                r = e.add(x1).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        return new BigInteger[] { r, s };
    }

    private static boolean sm2Verify(ECPoint q, BigInteger e, BigInteger r, BigInteger s) {
        BigInteger n = SM2.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, q, t).normalize();
        return !point.isInfinity() && e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    private BigInteger newD(ECDomainParameters domain) {
        return BigIntegers.createRandomInRange(BigInteger.ONE, domain.getN().subtract(BigInteger.ONE), random);
    }

    private static ECDomainParameters domain(X9ECParameters params) {
        return new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH());
    }

    private static final class P11Key {
        final ECDomainParameters domain;
        final BigInteger d;
        final ECPoint q;

        P11Key(ECDomainParameters domain, BigInteger d, ECPoint q) {
            this.domain = domain;
            this.d = d;
            this.q = q.normalize();
        }
    }

    private static final class Operation {
        final int kind;
        final P11Key key;

        Operation(int kind, P11Key key) {
            this.kind = kind;
            this.key = key;
        }
    }
}
