/*
 * Wraps a PKCS#11 native library for a C200 card through JNIP11 and offers SM2/ECC signing,
 * verification, encryption, decryption, key lookup and key import. The singleton constructor does
 * its setup in order: it loads the library, lists the tokens, opens a pool of sessions on the
 * configured token, optionally logs in, and reads every key index on the card into a cache. That
 * cache is keyed by the SM2 Z value of each public key. Sign, verify, encrypt, decrypt and the
 * idle test borrow a session from a blocking queue, run an init call and then the operation, and
 * put the session back in a finally block. Key loading, login, public-key export and import use a
 * single default session instead.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import cryptokit.jni.JNIP11;

import java.io.File;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.dummy.DummySM2Card;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Implementation of C200 card. Use PKCS#11 interface to
 * call C200 card driver.
 */
public final class C200CardP11 {

    static final int CKM_SM2_WITH_Z = 0x0001;
    /**
     * Mechanism passed to signInit and verifyInit when a card-held key signs or verifies a hash in
     * cardSign and cardVerify.
     */
    static final int CKM_SM2_SIGN_VERIFY = 0x00010002;
    /**
     * Mechanism passed to verifyInit by SM2CardExternalVerify, where the data to verify is first
     * built by the key's buildExternalData rather than being the raw hash.
     */
    static final int CKM_SM2_EXTERNAL_VERIFY = 0x0001000C;
    /**
     * Mechanism passed to encryptInit by SM2CardExternalEncrypt; cardEncrypt passes 0 in that
     * position instead.
     */
    static final int CKM_SM2_EXTERNAL_ENCRYPT = 0x0001000D;
    /**
     * Fixed key handle given to exportProtectKey in expoertEncPublicKey; it is used as is and
     * never obtained from getKeyHandle.
     */
    static final long INTERNAL_ENC_KEYHANDLE = -1040183278L;
    /**
     * Passed as the mechanism argument of ImportSM2KeyPair in importSM2KeyPair.
     */
    static final int CKM_SM2_isDecrypt = 0x0001;

    /**
     * Reference of the C200 JNI.
     */
    private JNIP11 sm2JNIP11;

    /**
     * Tokens information from C200.
     */
    private int[] tokens;

    /**
     * The default session handle for the encrypt/decrypt initialization.
     */
    private long sessionHandle;

    /**
     * Seconds that takeSessionHandle waits for a free pooled session. The constructor turns a
     * negative configured value into 120, while 0 makes the wait return at once when the pool is
     * empty.
     */
    private long sessionHandleTimeout;

    /**
     * Raw ID list text read from the card once at construction; the key cache is built from a
     * second read of the same list.
     */
    private String CKIDList;

    /**
     * Held by cardInitKeyPair around its two handle lookups and the public-key export, so that
     * those three native calls for one index run as a unit against other callers taking this lock.
     */
    final ReentrantLock cardLock = new ReentrantLock();

    /**
     * Pool of open session handles shared by the pooled operations. Each operation removes one
     * with takeSessionHandle and adds it back in a finally block, so a handle serves one thread at
     * a time. The default session taken in the constructor is not in this queue.
     */
    private LinkedBlockingQueue<Long> sessionHandles = null;

    /**
     * Cache from the SM2 Z value of a public key to its card key pair. It is filled at
     * construction, extended by generateKeyPair and importSM2KeyPair, and read by getKeyPair. A
     * ConcurrentHashMap lets lookups run while another thread adds a key.
     */
    private ConcurrentMap<HashKey, KeyPair> cardKeys;

    /**
     * Monitor held by the constructor for its whole body.
     */
    private final Object lock = new Object();

    /**
     * Singleton created by the first successful getInstance call.
     */
    private static C200CardP11 instance = null;

    /**
     * Get the instance of the card.
     *
     * @param info The card info definition.
     * @return The instance of C200.
     * @exception CardException If the card cannot be connected.
     */
    public static synchronized C200CardP11 getInstance(SM2CardInfo info) throws CardException {
        // Only the first successful call's info is used; later calls return the existing instance
        // whatever info they pass. A constructor failure leaves instance null, so the next call
        // tries again.
        if (instance == null) {
            instance = new C200CardP11(info);
        }
        return instance;
    }

    /**
     * The steps must succeed in order: the library file must exist, then loadLib, init, token
     * listing and session opening. Any failure there throws CardException and no instance is kept.
     * A failed login is only logged.
     */
    C200CardP11(SM2CardInfo info) throws CardException {
        synchronized (lock) {
            LoggerManager.systemLogger.info("C200CardP11>>>>>>Running: info=" + info);
            JNIP11 sm2JNIP11 = new JNIP11();
            try {
                // The existence check gives a clear error for a wrong path. The CardException
                // thrown here is caught by the catch below and wrapped again, so the caller sees
                // the loadLib failure message with the missing-path error as its cause.
                File p11File = new File(info.p11LibPath);
                if (!p11File.exists()) {
                    throw new CardException("C200CardP11<<<<<<loadLib Failure: " + info.p11LibPath + " is not exists!");
                } else {
                    LoggerManager.systemLogger.info("C200CardP11 p11File=" + p11File.getAbsolutePath());
                }
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("C200CardP11<<<<<<loadLib Failure", e);
                throw new CardException("C200CardP11 loadLib failure", e);
            }
            try {
                LoggerManager.systemLogger.info("C200CardP11::::::loadLib running: " + info.p11LibPath);
                sm2JNIP11.loadLib(info.p11LibPath);
                LoggerManager.systemLogger.info("C200CardP11::::::loadLib successfully");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("C200CardP11<<<<<<loadLib Failure: " + info.p11LibPath, e);
                throw new CardException("C200CardP11 loadLib failure", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("C200CardP11<<<<<<loadLib Failure: " + info.p11LibPath, e);
                throw new CardException("C200CardP11 loadLib failure", e);
            }

            try {
                LoggerManager.systemLogger.info("C200CardP11::::::init running");
                sm2JNIP11.init();
                LoggerManager.systemLogger.info("C200CardP11::::::init successfully");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("C200CardP11<<<<<<init Failure", e);
                throw new CardException("C200CardP11 init failure", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("C200CardP11<<<<<<init Failure", e);
                throw new CardException("C200CardP11 init failure", e);
            }

            // The token list is read and checked here, but the session pool below is opened on
            // info.cardToken rather than on an entry of this list.
            this.tokens = cardInitGetTokens(sm2JNIP11);

            // open the session pool on the configured token
            int token = info.cardToken;
            this.sessionHandles = cardInitOpenSession(sm2JNIP11, token, info.cardSessionNumb);
            // The first pooled handle is removed and kept as the default session for login, key
            // loading, public-key export and import. It is not put back, so with cardSessionNumb=4
            // the pool serving sign, verify, encrypt and decrypt holds 3. A count of 0 leaves the
            // queue empty, and construction fails here.
            Long sessionHandle = sessionHandles.poll();
            if (sessionHandle == null) {
                throw new CardException("C200CardP11 init failure with invalid sessionHandle");
            }

            LoggerManager.systemLogger.info("C200CardP11<<<<<<sessionHandle: " + sessionHandle + ", C200CARDLOGIN="
                    + CompatibleConfig.C200CARDLOGIN);
            // Login runs only when the configured flag is on. A failed login is logged and
            // construction carries on, so later key loading runs on a session without a successful
            // login.
            if (CompatibleConfig.C200CARDLOGIN) {
                try {
                    LoggerManager.systemLogger.info("C200CardP11::::::cardInitLogin running");
                    cardInitLogin(sm2JNIP11, sessionHandle, info.p11Password);
                    LoggerManager.systemLogger.info("C200CardP11::::::cardInitLogin successfully");
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("C200CardP11<<<<<<cardInitLogin failed", e);
                }
            }

            this.sessionHandle = sessionHandle;
            // Negative timeouts become 120 seconds; 0 and positive values are kept as given.
            this.sessionHandleTimeout = (info.cardSessionTimeout < 0 ? 120 : info.cardSessionTimeout);
            // The ECC range must be set before cardInitAllKeyPairs runs, because isECCKey reads it
            // for each ID.
            this.minECCIndex = info.getMinECCIndex();
            this.maxECCIndex = info.getMaxECCIndex();

            this.CKIDList = cardInitGetCKIDList(sm2JNIP11, sessionHandle);
            // cardInitAllKeyPairs reads the ID list again rather than reusing CKIDList, so the
            // cache reflects the list at the moment keys are loaded.
            this.cardKeys = cardInitAllKeyPairs(sm2JNIP11, sessionHandle);
            // Assigned only after the keys are loaded; until then every native call above uses the
            // local reference.
            this.sm2JNIP11 = sm2JNIP11;
            this.supportIdleTest = info.supportIdleTest;
            LoggerManager.systemLogger.info("C200CardP11<<<<<<Successfully");
        }
    }

    /**
     * Destroy and free all memories relative to the native code.
     *
     * @throws Throwable If uninitialization fails.
     * @see #cardUninitFinalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Native teardown is tied to garbage collection here; cardUninitFinalize can also be
        // called directly.
        super.finalize();
        cardUninitFinalize();
    }

    /**
     * Calls uninit and then unloadLib, each in its own try, so a failing uninit still lets the
     * library be unloaded. Errors are logged and never thrown. Nothing native runs when sm2JNIP11
     * is still null.
     */
    void cardUninitFinalize() {
        LoggerManager.systemLogger.info("cardUninitFinalize>>>>>>Running");
        if (this.sm2JNIP11 != null) {
            try {
                LoggerManager.systemLogger.info("C200CardP11::::::uninit running");
                this.sm2JNIP11.uninit();
                LoggerManager.systemLogger.info("C200CardP11::::::uninit successfully");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("cardUninitFinalize<<<<<<uninit Failure", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("cardUninitFinalize<<<<<<uninit Failure", e);
            }
            try {
                LoggerManager.systemLogger.info("C200CardP11::::::unloadLib running");
                this.sm2JNIP11.unloadLib();
                LoggerManager.systemLogger.info("C200CardP11::::::unloadLib successfully");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("cardUninitFinalize<<<<<<unloadLib Failure: " + e.getMessage(), e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("cardUninitFinalize<<<<<<unloadLib Failure: " + e.getMessage(), e);
            }
        }
        LoggerManager.systemLogger.info("cardUninitFinalize<<<<<<Successfully");
    }

    /**
     * getTokenList fills a 16-slot buffer and returns the token count, and a count of 0 or less is
     * an error. Each token's info is then read only to log it, and a failure on any token aborts
     * with CardException.
     */
    private int[] cardInitGetTokens(JNIP11 sm2JNIP11) throws CardException {
        LoggerManager.systemLogger.info("cardInitGetTokens::>>>>>>Running");
        int[] buffer = new int[16];
        int retrunValue;
        try {
            LoggerManager.systemLogger.info("C200CardP11::::::getTokenList running");
            retrunValue = sm2JNIP11.getTokenList(buffer);
            LoggerManager.systemLogger.info("C200CardP11::::::getTokenList retrunValue=" + retrunValue);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("cardInitGetTokens::<<<<<<Failure", e);
            throw new CardException("cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("cardInitGetTokens::<<<<<<Failure", e);
            throw new CardException("cardInitGetTokens::<<<<<<Failure: " + e.getMessage(), e);
        }

        if (retrunValue <= 0) {
            throw new CardException("cardInitGetTokens::<<<<<<Failure with retrunValue=" + retrunValue);
        }

        // Copies only the reported count; for example, a return of 2 keeps buffer[0] and
        // buffer[1]. The count must not exceed the 16-slot buffer, since a larger one makes
        // arraycopy throw.
        int[] tokens = new int[retrunValue];
        System.arraycopy(buffer, 0, tokens, 0, tokens.length);

        // The index advances inside the try, so a failing getTokenInfo reports the very token it
        // failed on.
        for (int i = 0; i < tokens.length; ) {
            String tokenInfo = null;
            try {
                LoggerManager.systemLogger.info("C200CardP11::::::getTokenInfo running: token=" + tokens[i]);
                tokenInfo = sm2JNIP11.getTokenInfo(tokens[i]);
                LoggerManager.systemLogger.info("C200CardP11::::::getTokenInfo tokenInfo=" + tokenInfo);
                ++i;
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("cardInitGetTokens::<<<<<<getTokenInfo(" + tokens[i] + ") Failure", e);
                throw new CardException("cardInitGetTokens::<<<<<<getTokenInfo(" + tokens[i] + ") Failure", e);
            }
        }

        LoggerManager.systemLogger.info("cardInitGetTokens::<<<<<<Successfully");
        return tokens;
    }

    /**
     * Opens numSessionHandles sessions on one token, one after another. If any open fails, the
     * whole call throws CardException and the partly filled queue is dropped. A count of 0 or less
     * returns an empty queue.
     */
    private LinkedBlockingQueue<Long> cardInitOpenSession(JNIP11 sm2JNIP11, int token, int numSessionHandles) throws CardException {
        LoggerManager.systemLogger.info("cardInitOpenSession::>>>>>>Running");
        long session = 0;
        LinkedBlockingQueue<Long> sessionHandles = new LinkedBlockingQueue<Long>();
        try {
            for (int i = 0; i < numSessionHandles; i++) {
                session = sm2JNIP11.openSession(token);
                LoggerManager.systemLogger.info("C200CardP11::::::openSession  sessionHandle#" + (i + 1) + "=" + session);
                sessionHandles.add(session);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("cardInitOpenSession::<<<<<<openSession Failure", e);
            throw new CardException("cardInitOpenSession openSession failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("cardInitOpenSession::<<<<<<openSession Failure", e);
            throw new CardException("cardInitOpenSession openSession failure", e);
        }
        LoggerManager.systemLogger.info("cardInitOpenSession::<<<<<<Successfully!");
        return sessionHandles;
    }

    /**
     * Logs in as CKU_USER with the UTF-8 bytes of the password. A non-zero return is thrown, then
     * caught by the catch below and wrapped again, so every failure reaches the caller as a
     * CardException.
     */
    private void cardInitLogin(JNIP11 sm2JNIP11, long sessionHandle, String password) throws CardException {
        LoggerManager.systemLogger.info("cardInitLogin::>>>>>>Running, sessionHandle=" + sessionHandle);
        try {
            // A null password throws NullPointerException here, which the catch below turns into
            // CardException.
            byte[] pinBytes = password.getBytes("UTF8");
            long returnValue = sm2JNIP11.login(sessionHandle, (int) sm2JNIP11.CKU_USER, pinBytes, pinBytes.length);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("cardInitLogin::<<<<<<returnValue=" + returnValue);
            }
            if (returnValue != 0) {
                throw new CardException("cardInitLogin::<<<<<<Failure: returnValue=" + returnValue);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("cardInitLogin::<<<<<<Failure", e);
            throw new CardException("cardInitLogin failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("cardInitLogin::<<<<<<Failure", e);
            throw new CardException("cardInitLogin failure: " + e.getMessage(), e);
        }
        LoggerManager.systemLogger.info("cardInitLogin:::<<<<<<Successfully, sessionHandle=" + sessionHandle);
    }

    /**
     * Returns whatever text getCKIDList gives for the session, possibly null; cardInitAllKeyPairs
     * treats null as an empty card.
     */
    private String cardInitGetCKIDList(JNIP11 sm2JNIP11, long sessionHandle) throws CardException {
        LoggerManager.systemLogger.info("cardInitGetCKIDList::>>>>>>Running");
        String CKIDText = null;
        try {
            // get all key IDs loading in the card
            CKIDText = sm2JNIP11.getCKIDList(sessionHandle);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("cardInitGetCKIDList::<<<<<< Failure", e);
            throw new CardException("cardInitGetCKIDList failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("cardInitGetCKIDList::<<<<<< Failure", e);
            throw new CardException("cardInitGetCKIDList failure: " + e.getMessage(), e);
        }
        LoggerManager.systemLogger.info("cardInitGetCKIDList::::::Successfully: CKIDText=" + CKIDText);
        return CKIDText;
    }

    /**
     * Builds the key cache from the card's ID list, a '|'-separated list of numeric indexes. The
     * first time an index appears, its signature key (usage 2) is loaded; when the same index
     * comes again right after, its encryption key (usage 1) is loaded. For "1|1|2|3|3" that gives
     * sign 1, enc 1, sign 2, sign 3, enc 3. Blank entries are skipped, and a key that fails to
     * load is logged and left out without stopping the rest.
     */
    protected ConcurrentMap<HashKey, KeyPair> cardInitAllKeyPairs(
            JNIP11 sm2JNIP11, long sessionHandle) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("cardInitCacheKeyPairs::>>>>>>Running");
        }

        String CKIDText = cardInitGetCKIDList(sm2JNIP11, sessionHandle);
        /**
         * The map of key pairs.
         */
        ConcurrentMap<HashKey, KeyPair> cardKeys = new ConcurrentHashMap<HashKey, KeyPair>();
        if (CKIDText != null) {
            StringTokenizer tokenizer = new StringTokenizer(CKIDText, "|");
            KeyPair keypair = null;
            HashKey hashKey = null;

           /*
           *  1 is Encrypt, 2 is signature or auth.
           */
            String CKIDLast = null;
            while (tokenizer.hasMoreTokens()) {
                // Whitespace around an entry is trimmed, so " 3 " and "3" name the same index.
                String CKID = tokenizer.nextToken().trim();
                if (CKID.length() == 0) {
                    continue;
                }

                // a CKID repeated right after its first occurrence is the encryption key of that index
                if (CKIDLast != null && CKID.equals(CKIDLast)) {
                    try {
                        if (LoggerManager.debugLogger.isDebugEnabled()) {
                            LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::>>>>>>Running: addEncryptKey-->CKID(keyIndex)=" + CKID);
                        }

                        // Usage 1 selects the encryption key of this index in cardInitKeyPair's
                        // handle lookups.
                        keypair = cardInitKeyPair(sm2JNIP11, sessionHandle, CKID, 1);
                        if (keypair != null) {
                            if (isECCKey(CKID)) {
                                hashKey = new HashKey((ECCCardPublicKey) keypair.getPublic());
                            } else {
                                hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
                            }
                            // Entries with the same Z value overwrite each other, so two indexes
                            // holding the same public point leave only the later pair in the
                            // cache.
                            cardKeys.put(hashKey, keypair);
                            if (LoggerManager.debugLogger.isDebugEnabled()) {
                                LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::<<<<<<Finished: addEncryptKey--> " + hashKey);
                                LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPublic());
                                LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPrivate());
                            }
                        }
                    } catch (Exception e) {
                        // Any failure for this entry, including a non-numeric ID rejected by
                        // isECCKey's parse, is logged and the entry skipped.
                        LoggerManager.exceptionLogger.error("cardInitAllKeyPairs::::<<<<<<Failure: addEncryptKey-->CKID(keyIndex)="
                                + CKID, e);
                    }
                } else {
                    try {
                        if (LoggerManager.debugLogger.isDebugEnabled()) {
                            LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::>>>>>>Running: addSignatureKey--> CKID(keyIndex)=" + CKID);
                        }

                        keypair = cardInitKeyPair(sm2JNIP11, sessionHandle, CKID, 2);
                        if (keypair != null) {
                            if (isECCKey(CKID)) {
                                hashKey = new HashKey((ECCCardPublicKey) keypair.getPublic());
                            } else {
                                hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
                            }
                            cardKeys.put(hashKey, keypair);
                            if (LoggerManager.debugLogger.isDebugEnabled()) {
                                LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::<<<<<<Finished: addSignatureKey--> " + hashKey);
                                LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPublic());
                                LoggerManager.debugLogger.debug("cardInitAllKeyPairs::::<<<<<<" + keypair.getPrivate());
                            }
                        }
                    } catch (Exception e) {
                        LoggerManager.exceptionLogger.error("cardInitAllKeyPairs::::<<<<<<Failure: addSignatureKey-->CKID(keyIndex)="
                                + CKID, e);
                    }
                    // Only a signature entry updates CKIDLast, so in "1|1|1" both repeats are
                    // treated as encryption keys of index 1.
                    CKIDLast = CKID;
                }
            }
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("cardInitCacheKeyPairs::<<<<<<Successfully: cardKeys=" + cardKeys.size());
        }
        return cardKeys;
    }

    /**
     * Reads the public point of one key index and usage, and wraps the public and private key
     * handles as card key objects. The private key object is built from its handle and the public
     * coordinates. The Z value computed from the exported X and Y becomes the identity of both
     * keys.
     */
    protected KeyPair cardInitKeyPair(JNIP11 sm2JNIP11,
                                      long sessionHandle, String CKIDText, int keyUsage) throws CardException {

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("cardInitKeyPair::>>>>>>Running: CKID(keyIndex)=" + CKIDText + ",keyUsage=" + keyUsage);
        }
        byte[] pubKeyX = new byte[32];
        byte[] pubKeyY = new byte[32];

        byte[] CKID = null;
        try {
            // The UTF-8 bytes of the decimal index text are what getKeyHandle receives as the key
            // ID.
            CKID = CKIDText.getBytes("UTF8");
        } catch (Exception e) {
            throw new CardException("cardInitKeyPair::<<<<<<failure with invalid CKID: " + e.getMessage(), e);
        }
        long publicKeyHandle;
        long privateKeyHandle;
        int returnValue;
        try {
            cardLock.lock();
            // The fourth argument selects which handle comes back: the one obtained with true is
            // passed to exportSM2PublicKey and stored in the public key, and the one with false is
            // stored in the private key.
            publicKeyHandle = sm2JNIP11.getKeyHandle(sessionHandle, CKID, keyUsage, true, true);
            privateKeyHandle = sm2JNIP11.getKeyHandle(sessionHandle, CKID, keyUsage, false, true);
            // X and Y are exported into 32-byte buffers. The return code is checked only after the
            // lock is released in finally.
            returnValue = sm2JNIP11.exportSM2PublicKey(sessionHandle, publicKeyHandle, pubKeyX, pubKeyY);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardInitKeyPair failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", CKID(keyIndex)=").append(CKIDText);
            builder.append(", keyUsage=").append(keyUsage);
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("cardInitKeyPair::<<<<<<failure", e);

        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardInitKeyPair failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", CKID(keyIndex)=").append(CKIDText);
            builder.append(", keyUsage=").append(keyUsage);
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("cardInitKeyPair::<<<<<<failure", e);
        } finally {
            cardLock.unlock();
        }
        if (returnValue != 0) {
            throw new CardException("cardInitKeyPair::<<<<<<failure when export PublicKey withreturnValue=" + returnValue);
        }

        // Z is computed from the exported coordinates, and HashKey compares this value. A later
        // lookup with a BCECPublicKey or SM2PublicKey of the same point therefore reaches this
        // entry.
        byte[] defaultZ = SM2Params.calcZ(pubKeyX, pubKeyY);

        KeyPair keypair = null;
        // The index range decides the key classes: an index inside the ECC range gives ECCCard
        // keys and any other gives SM2Card keys. Callers cast the public key using the same test.
        if (isECCKey(CKIDText)) {
            ECCCardPublicKey publicKey = new ECCCardPublicKey(defaultZ, publicKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);
            ECCCardPrivateKey privateKey = new ECCCardPrivateKey(defaultZ, privateKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);
            keypair = new KeyPair(publicKey, privateKey);
        } else {
            SM2CardPublicKey publicKey = new SM2CardPublicKey(defaultZ, publicKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);
            SM2CardPrivateKey privateKey = new SM2CardPrivateKey(defaultZ, privateKeyHandle, pubKeyX, pubKeyY, CKIDText, keyUsage);
            keypair = new KeyPair(publicKey, privateKey);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("cardInitKeyPair::<<<<<<Successfully");
        }
        return keypair;
    }

    /**
     * Blocks up to sessionHandleTimeout seconds for a free session and throws CardException on
     * timeout. Every caller must add the handle back to sessionHandles when done, as the
     * operations below do in finally.
     */
    protected Long takeSessionHandle() throws InterruptedException, CardException {
        // poll with a timeout returns null instead of throwing when the time runs out, so the null
        // check is what detects the timeout.
        Long sessionHandle = sessionHandles.poll(this.sessionHandleTimeout, TimeUnit.SECONDS);
        if (sessionHandle == null) {
            throw new CardException("TakeSessionHandle timeout in " + this.sessionHandleTimeout + " seconds");
        }
        return sessionHandle;
    }

    /**
     * Logs in on the default session and returns the driver's code as is. Unlike the constructor's
     * login, a non-zero code is not turned into an exception, so the caller must compare it with
     * 0.
     */
    public long loginSM2Card(String password) throws CardException {
        long returnValue = 0;
        int CKU_USER = 0;
        try {
            CKU_USER = (int) sm2JNIP11.CKU_USER;
            byte[] pinBytes = password.getBytes("UTF8");
            returnValue = sm2JNIP11.login(sessionHandle, (int) sm2JNIP11.CKU_USER, pinBytes, pinBytes.length);
            LoggerManager.systemLogger.info("SM2CardLogin::<<<<<<cku_user=" + CKU_USER + " +returnValue=" + returnValue);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2CardLogin::<<<<<<Failure ", e);
            throw new CardException("SM2CardLogin failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2CardLogin::<<<<<<Failure ", e);
            throw new CardException("SM2CardLogin failure", e);
        }
        return returnValue;
    }

    /**
     * With isExport, the pair is made in software by DummySM2Card and never cached. Otherwise
     * nothing new is generated on the card: the key already stored at keyNum with the given
     * keyUsage is read through cardInitKeyPair on the default session. It is then added to the
     * cache if its Z value is not there yet.
     */
    KeyPair generateKeyPair(GenKeyAttribute attr) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("GenerateKeyPair>>>>>>running: " + attr);
        }
        KeyPair keypair = null;
        if (attr.isExport) {
            keypair = DummySM2Card.dummy.generateKeyPair(true, 0, 0);
        } else {
            int keyIndex = attr.keyNum;
            int keyUsage = attr.keyUsage;
            String CKID = null;
            try {
                CKID = Integer.toString(keyIndex);
            } catch (Exception e) {
                throw new CardException("GenerateKeyPair failure with invalid keyIndex=" + keyIndex, e);
            }

            // load the key pair stored at this index on the card
            keypair = cardInitKeyPair(sm2JNIP11, sessionHandle, CKID, keyUsage);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("GenerateKeyPair<<<<<<Successfully");
                LoggerManager.debugLogger.debug("GenerateKeyPair<<<<<<" + keypair.getPublic());
                LoggerManager.debugLogger.debug("GenerateKeyPair<<<<<<" + keypair.getPrivate());
            }

            // A pair already cached under this Z is left in place, but the freshly built pair is
            // still returned, so the caller may hold a different object than getKeyPair returns.
            HashKey hashKey = null;
            if (isECCKey(CKID)) {
                hashKey = new HashKey((ECCCardPublicKey) keypair.getPublic());
            } else {
                hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
            }
            if (cardKeys.containsKey(hashKey)) {
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("GenerateKeyPair<<<<<<HashKey: contains-->" + hashKey);
                }
            } else {
                this.cardKeys.put(hashKey, keypair);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("GenerateKeyPair<<<<<<HashKey: add--> " + hashKey);
                }
            }
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("GenerateKeyPair<<<<<<Finished: cardKeys=" + cardKeys.size());
        }
        return keypair;
    }

    /**
     * Signs a hash with a card key on a pooled session: signInit with CKM_SM2_SIGN_VERIFY, then
     * signHash into a 64-byte buffer. The result is the raw 64-byte buffer, not ASN.1. A
     * CardException passes through unchanged and every other Throwable is wrapped; once taken, the
     * session is returned in every case.
     */
    byte[] cardSign(CardKey cardKey, byte[] hashValue) throws CardException {
        byte[] cardSignData = new byte[64];
        int returnValue = 0;// 0=success
        long keyHandle = cardKey.getKeyHandle();


        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();

            if (LoggerManager.debugLogger.isDebugEnabled())
                LoggerManager.debugLogger.debug("C200CardSign<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            returnValue = sm2JNIP11.signInit(sessionHandle, keyHandle, CKM_SM2_SIGN_VERIFY, 1);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("C200CardSign::::::signInit: retrunValue=" + returnValue);
            }
            if (returnValue != 0) {
                throw new CardException("C200CardSign<<<<<<Failure with signInit returnValue=" + returnValue);
            }

            returnValue = sm2JNIP11.signHash(sessionHandle, hashValue, cardSignData);
            // signHash returns the number of bytes written rather than 0 for success, so only 64
            // counts as success and any other value fails.
            if (returnValue != cardSignData.length) {
                throw new CardException("C200CardSign<<<<<<Failure with signHash returnValue=" + returnValue);
            }
        } catch (CardException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardSign failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", hashValue=").append(Hex.toHexString(hashValue));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw e;
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardSign failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", hashValue=").append(Hex.toHexString(hashValue));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("C200CardSign<<<<<<Failure ", e);
        } finally {
            // The null check covers a timeout in takeSessionHandle, where no handle was taken and
            // none must be added back.
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("C200CardSign::<<<<<<Finished: cardSignData=" + SADKDebugger.dump(cardSignData));
        }
        return cardSignData;
    }


    /**
     * Accepts either a 64-byte raw signature or an ASN.1 one converted to 64 raw bytes. Any other
     * form, including null, becomes CardException before a session is taken. A mismatch reported
     * by verify returns false, while init failures and native errors throw.
     */
    boolean cardVerify(CardKey cardKey, byte[] hashValue, byte[] signValue) throws CardException {
        byte[] cardSignValue = null;
        try {
            if (signValue.length == 64) {
                // A 64-byte input is used as is without checking its encoding.
                cardSignValue = signValue;
            } else if (ASN1SM2Signature.isASN1SignType(signValue)) {
                cardSignValue = new ASN1SM2Signature(signValue).getRSRaw64Bytes();
            } else {
                throw new CardException("C200CardVerify<<<<<<Failure with invalid signValue(Required 64 or asn1)!!!");
            }
        } catch (CardException e) {
            throw e;
        } catch (Exception e) {
            throw new CardException("C200CardVerify<<<<<<Failure with invalid signValue: " + e.getMessage(), e);
        } catch (Throwable e) {
            throw new CardException("C200CardVerify<<<<<<Failure  with invalid signValue: " + e.getMessage(), e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("C200CardVerify::::::cardSignValue=" + SADKDebugger.dump(cardSignValue));
        }

        int returnValue = 0;
        long keyHandle = cardKey.getKeyHandle();

        boolean verifyResult = false;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (LoggerManager.debugLogger.isDebugEnabled())
                LoggerManager.debugLogger.debug("C200CardVerify<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            returnValue = sm2JNIP11.verifyInit(sessionHandle, keyHandle, CKM_SM2_SIGN_VERIFY, 1);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("C200CardVerify::::::verifyInit: retrunValue=" + returnValue);
            }
            if (returnValue != 0) {
                throw new CardException("C200CardVerify<<<<<<Failure with verifyInit returnValue=" + returnValue);
            }

            // verify returns 0 on a match; any other code is treated as a failed verification, not
            // an error.
            returnValue = sm2JNIP11.verify(sessionHandle, hashValue, cardSignValue);
            if (returnValue == 0) {
                // 0=success
                verifyResult = true;
            } else {
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("C200CardVerify<<<<<<Failure with verifyHash returnValue: " + returnValue);
                }
                verifyResult = false;
            }
        } catch (CardException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardVerify failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", hashValue=").append(Hex.toHexString(hashValue));
            builder.append(", signValue=").append(Hex.toHexString(signValue));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw e;
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardVerify failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", hashValue=").append(Hex.toHexString(hashValue));
            builder.append(", signValue=").append(Hex.toHexString(signValue));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("C200CardVerify<<<<<<Failure", e);
        } finally {
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("C200CardVerify<<<<<<Finished: verifyResult=" + verifyResult);
        }
        return verifyResult;
    }

    /**
     * Encrypts with a card key on a pooled session. The output buffer is the input length plus 96;
     * for example, 16 bytes in gives a 112-byte buffer. encryptMsg must fill exactly that length,
     * or CardException is thrown. Null or empty input is rejected before a session is taken.
     */
    byte[] cardEncrypt(CardKey cardKey, byte[] sourceData) throws CardException {
        if (sourceData == null || sourceData.length == 0) {
            throw new CardException("C200CardEncrypt Failure with invalid sourceData(Required > 0)!");
        }
        byte[] encryptData = new byte[sourceData.length + 96];
        int returnValue = 0;
        long keyHandle = cardKey.getKeyHandle();

        int encLength = 0;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (LoggerManager.debugLogger.isDebugEnabled())
                LoggerManager.debugLogger.debug("C200CardEncrypt<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);

            // Mechanism 0 is passed here for card-held keys, unlike the CKM_SM2_EXTERNAL_ENCRYPT
            // used by the external encrypt path.
            returnValue = sm2JNIP11.encryptInit(sessionHandle, keyHandle, 0);
            if (returnValue != 0) {
                throw new CardException("C200CardEncrypt<<<<<<Failure with decryptInit returnValue=" + returnValue);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("C200CardEncrypt::::::encryptInit: retrunValue=" + returnValue);
            }

            encLength = sm2JNIP11.encryptMsg(sessionHandle, sourceData, encryptData);
            if (encryptData.length != encLength) {
                throw new CardException("C200CardEncrypt<<<<<<Failure with encryptMsg returnValue=" + returnValue + ", requiredLength=" + encryptData.length);
            }
        } catch (CardException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardEncrypt failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", sourceData=").append(Hex.toHexString(sourceData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw e;
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardEncrypt failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", sourceData=").append(Hex.toHexString(sourceData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("C200CardEncrypt<<<<<<Failure", e);
        } finally {
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }
        byte[] cardEncryptData = null;
        if (encLength < encryptData.length) {
            // trim to the actual output length
            cardEncryptData = new byte[encLength];
            System.arraycopy(encryptData, 0, cardEncryptData, 0, cardEncryptData.length);
        } else {
            cardEncryptData = encryptData;
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("C200CardEncrypt<<<<<<Finished: cardEncryptData=" + SADKDebugger.dump(cardEncryptData));
        }
        return cardEncryptData;
    }

    /**
     * Decrypts on a pooled session. The input must be longer than 96 bytes, and the expected
     * plaintext length is the input length minus 96; for example, 112 bytes in gives 16 out.
     * decryptMsg must return exactly that length, otherwise CardException is thrown.
     */
    byte[] cardDecrypt(CardKey cardKey, byte[] encryptData) throws CardException {
        if (encryptData == null || encryptData.length <= 96) {
            throw new CardException("CardDecrypt<<<<<<Failure with invalid encryptData(Required > 96)!");
        }
        // The same 96-byte difference that cardEncrypt adds sizes this buffer.
        byte[] decryptData = new byte[encryptData.length - 96];
        int returnValue = 0;
        long keyHandle = cardKey.getKeyHandle();


        int decLength = 0;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (LoggerManager.debugLogger.isDebugEnabled())
                LoggerManager.debugLogger.debug("CardDecrypt<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            returnValue = sm2JNIP11.decryptInit(sessionHandle, keyHandle);
            if (returnValue != 0) {
                throw new CardException("CardDecrypt<<<<<<Failure with decryptInit returnValue=" + returnValue);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("CardDecrypt::::::decryptInit: retrunValue=" + returnValue);
            }

            decLength = sm2JNIP11.decryptMsg(sessionHandle, encryptData, decryptData);
            if (decryptData.length != decLength) {
                throw new CardException("CardDecrypt<<<<<<Failure with encryptMsg returnValue=" + returnValue + ", requiredLength=" + decryptData.length);
            }

        } catch (CardException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardDecrypt failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", encryptData=").append(Hex.toHexString(encryptData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw e;
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder();
            builder.append("cardDecrypt failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", cardKey=").append(cardKey);
            builder.append(", encryptData=").append(Hex.toHexString(encryptData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("CardDecrypt<<<<<<Failure", e);
        } finally {
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }
        byte[] cardDecryptData = null;
        if (decLength < decryptData.length) {
            // trim to the actual output length
            cardDecryptData = new byte[decLength];
            System.arraycopy(decryptData, 0, cardDecryptData, 0, cardDecryptData.length);
        } else {
            cardDecryptData = decryptData;
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("CardDecrypt::<<<<<<Finished: cardDecryptData=" + SADKDebugger.dump(cardDecryptData));
        }
        return cardDecryptData;
    }


    /**
     * Verify the signature with the external public key.
     *
     * @param cardKey   The public key.
     * @param hashValue The hash value.
     * @param signValue The signature value.
     * @return true if verify pass.
     */
    boolean SM2CardExternalVerify(SM2CardPublicKey cardKey, byte[] hashValue, byte[] signValue) throws CardException {
        // The checks run before any session is taken: the key must not be null, the hash must be
        // exactly 32 bytes, and the signature must be present and be either 64 raw bytes or ASN.1.
        // The hash is then wrapped by cardKey.buildExternalData and verified with
        // CKM_SM2_EXTERNAL_VERIFY against the key's handle. A mismatch returns false and failures
        // throw.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            String hint = buildLoggingSM2CardExternalVerify("SM2CardExternalVerify>>>>>>Running", cardKey, hashValue, signValue);
            LoggerManager.debugLogger.debug(hint);
        }

        if (cardKey == null) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid SM2CardPublicKey");
        }

        if (hashValue == null || hashValue.length != 32) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid hashValue(Required 32)!");
        }

        if (signValue == null) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid signValue!");
        }

        byte[] cardSignValue = null;
        try {
            if (signValue.length == 64) {
                cardSignValue = signValue;
            } else if (ASN1SM2Signature.isASN1SignType(signValue)) {
                cardSignValue = new ASN1SM2Signature(signValue).getRSRaw64Bytes();
            } else {
                throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid signValue(Required 64 or asn1)!!!");
            }
        } catch (CardException e) {
            throw e;
        } catch (Exception e) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure with invalid signValue: " + e.getMessage(), e);
        } catch (Throwable e) {
            throw new CardException("SM2CardExternalVerify<<<<<<Failure  with invalid signValue: " + e.getMessage(), e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2CardExternalVerify::::::cardSignValue=" + SADKDebugger.dump(cardSignValue));
        }

        // Built outside the session try block, so no pooled session is held while the data is
        // prepared.
        byte[] sourceExternaData = cardKey.buildExternalData(hashValue);

        long keyHandle = cardKey.getKeyHandle();
        int returnValue = 0;//0=success
        boolean verifyResult = false;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (LoggerManager.debugLogger.isDebugEnabled())
                LoggerManager.debugLogger.debug("SM2CardExternalVerify<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);
            returnValue = sm2JNIP11.verifyInit(sessionHandle, keyHandle, CKM_SM2_EXTERNAL_VERIFY, 1);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2CardExternalVerify::::::verifyInit: retrunValue=" + returnValue);
            }
            if (returnValue != 0) {
                throw new CardException("SM2CardExternalVerify<<<<<<Failure with verifyInit returnValue=" + returnValue);
            }

            returnValue = sm2JNIP11.verify(sessionHandle, sourceExternaData, cardSignValue);
            if (returnValue == 0) {
                // verify success
                verifyResult = true;
            } else {
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("SM2CardExternalVerify<<<<<<Failure with verifyHash returnValue: " + returnValue);
                }
                verifyResult = false;
            }
        } catch (CardException e) {
            String hint = buildLoggingSM2CardExternalVerify("SM2CardExternalVerify<<<<<<Failure", cardKey, hashValue, signValue);
            LoggerManager.exceptionLogger.error(hint, e);
            throw e;
        } catch (Exception e) {
            // Non-card exceptions are logged with dumps of the key, hash and signature and then
            // wrapped in CardException.
            String hint = buildLoggingSM2CardExternalVerify("SM2CardExternalVerify<<<<<<Failure", cardKey, hashValue, signValue);
            LoggerManager.exceptionLogger.error(hint, e);
            throw new CardException("SM2CardExternalVerify<<<<<<Failure", e);
        } catch (Throwable e) {
            String hint = buildLoggingSM2CardExternalVerify("SM2CardExternalVerify<<<<<<Failure", cardKey, hashValue, signValue);
            LoggerManager.exceptionLogger.error(hint, e);
            throw new CardException("SM2CardExternalVerify<<<<<<Failure", e);
        } finally {
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2CardExternalVerify<<<<<<Finished: verifyResult=" + verifyResult);
        }
        return verifyResult;

    }

    /**
     * Formats a multi-line log text with SADKDebugger dumps of the key, hash and signature. It
     * serves both the debug entry log and every failure path of SM2CardExternalVerify.
     */
    private String buildLoggingSM2CardExternalVerify(String title, SM2CardPublicKey cardKey, byte[] hashValue, byte[] signValue) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(title);
        buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey));
        buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue));
        buffer.append("\n signValue: ").append(SADKDebugger.dump(signValue));
        return buffer.toString();
    }


    /**
     * Encrypts with an external SM2 public key: the data is wrapped by cardKey.buildExternalData
     * and encrypted under CKM_SM2_EXTERNAL_ENCRYPT. The output buffer is sized from the original
     * data (sourceData.length plus 96), not from the wrapped data, and encryptMsg must return
     * exactly that length.
     */
    byte[] SM2CardExternalEncrypt(SM2CardPublicKey cardKey, byte[] sourceData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            String hint = buildLoggingSM2CardExternalEncrypt("SM2CardExternalEncrypt>>>>>>Running", cardKey, sourceData);
            LoggerManager.debugLogger.debug(hint);
        }

        if (cardKey == null) {
            throw new CardException("SM2CardExternalEncrypt<<<<<<Failure with invalid SM2CardPublicKey");
        }

        if (sourceData == null || sourceData.length == 0) {
            throw new CardException("SM2CardExternalEncrypt Failure with invalid sourceData(Required > 0)!");
        }

        byte[] encryptData = new byte[sourceData.length + 96];
        byte[] sourceExternaData = cardKey.buildExternalData(sourceData);


        int returnValue = 0;
        long keyHandle = cardKey.getKeyHandle();


        int encLength = 0;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();
            if (LoggerManager.debugLogger.isDebugEnabled())
                LoggerManager.debugLogger.debug("SM2CardExternalEncrypt<<<<<<sessionHandle: " + sessionHandle + ",keyHandle=" + keyHandle);

            returnValue = sm2JNIP11.encryptInit(sessionHandle, keyHandle, CKM_SM2_EXTERNAL_ENCRYPT);
            if (returnValue != 0) {
                throw new CardException("SM2CardExternalEncrypt<<<<<<Failure with decryptInit returnValue=" + returnValue);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2CardExternalEncrypt::::::encryptInit: retrunValue=" + returnValue);
            }

            encLength = sm2JNIP11.encryptMsg(sessionHandle, sourceExternaData, encryptData);
            if (encryptData.length != encLength) {
                throw new CardException("SM2CardExternalEncrypt<<<<<<Failure with encryptMsg returnValue=" + returnValue + ", requiredLength=" + encryptData.length);
            }
        } catch (CardException e) {
            String hint = buildLoggingSM2CardExternalEncrypt("SM2CardExternalEncrypt<<<<<<Failure ", cardKey, sourceData);
            LoggerManager.exceptionLogger.error(hint, e);
            throw e;
        } catch (Exception e) {

            String hint = buildLoggingSM2CardExternalEncrypt("SM2CardExternalEncrypt<<<<<<Failure ", cardKey, sourceData);
            LoggerManager.exceptionLogger.error(hint, e);
            throw new CardException("SM2CardExternalEncrypt<<<<<<Failure ", e);
        } catch (Throwable e) {

            String hint = buildLoggingSM2CardExternalEncrypt("SM2CardExternalEncrypt<<<<<<Failure ", cardKey, sourceData);
            LoggerManager.exceptionLogger.error(hint, e);
            throw new CardException("SM2CardExternalEncrypt<<<<<<Failure ", e);
        } finally {
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }

        byte[] cardEncryptData = null;
        if (encLength < encryptData.length) {
            // trim to the actual output length
            cardEncryptData = new byte[encLength];
            System.arraycopy(encryptData, 0, cardEncryptData, 0, cardEncryptData.length);
        } else {
            cardEncryptData = encryptData;
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2CardExternalEncrypt<<<<<<Finished: cardEncryptData=" + SADKDebugger.dump(cardEncryptData));
        }
        return cardEncryptData;
    }

    /**
     * Same layout as the verify log helper, with the source data in place of the hash and
     * signature.
     */
    private final String buildLoggingSM2CardExternalEncrypt(String title, SM2CardPublicKey cardKey, byte[] sourceData) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(title);
        buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey));
        buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
        return buffer.toString();
    }

    /**
     * Copied from the card info. When false, cardIdleTest skips the native idleTest and only
     * checks that a pooled session can be taken.
     */
    final boolean supportIdleTest;

    /**
     * Cache key that identifies a key pair by the SM2 Z value of its public point, so card keys,
     * SM2PublicKey objects and BouncyCastle EC keys with the same point find the same entry. As an
     * inner class it also carries the owning card instance, and keys from different instances
     * never compare equal.
     */
    public final class HashKey {
        final byte[] defaultZ;

        public HashKey(SM2PublicKey sm2Key) {
            this.defaultZ = sm2Key.getDefaultZ();
        }

        public HashKey(SM2CardPublicKey sm2Key) {
            this.defaultZ = sm2Key.getDefaultZ();
        }

        public HashKey(ECCCardPublicKey eccKey) {
            this.defaultZ = eccKey.getDefaultZ();
        }

        /**
         * Z is computed from the normalized affine coordinates, so a BouncyCastle point held in
         * projective form gives the same Z as the card's exported X and Y.
         */
        public HashKey(BCECPublicKey eccKey) {
            this.defaultZ = SM2Params.calcZ(eccKey.getQ().normalize().getAffineXCoord().getEncoded(), eccKey.getQ().normalize().getAffineYCoord().getEncoded());
        }

        /**
         * Mixes the outer instance's hash with a content hash of Z, matching equals, which
         * compares both. Arrays.hashCode hashes the bytes rather than the array identity.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + Arrays.hashCode(defaultZ);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            HashKey other = (HashKey) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            // Z is compared by content, so two HashKey objects built from separate arrays with
            // equal bytes match.
            if (!Arrays.equals(defaultZ, other.defaultZ))
                return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("HashKey [defaultZ=").append(Hex.toHexString(defaultZ)).append("]");
            return builder.toString();
        }

        private C200CardP11 getOuterType() {
            return C200CardP11.this;
        }
    }

    /**
     * Returns the cached pair whose Z matches the given key's point, or null when no such key was
     * loaded into this instance's cache.
     */
    KeyPair getKeyPair(BCECPublicKey pubKey) {
        return this.cardKeys.get(new HashKey(pubKey));
    }

    KeyPair getKeyPair(SM2PublicKey pubKey) {
        return this.cardKeys.get(new HashKey(pubKey));
    }


    /**
     * Reads a 64-byte public key from the fixed protect-key handle on the default session. A
     * non-zero return is thrown inside the try, caught there and wrapped again, so the return code
     * appears in the cause.
     */
    PublicKey expoertEncPublicKey() throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("expoertEncPublicKey>>>>>>Running");
        }
        byte[] keyData = new byte[64];
        SM2PublicKey pubKey = null;
        try {
            int returnValue = sm2JNIP11.exportProtectKey(sessionHandle, INTERNAL_ENC_KEYHANDLE, keyData);
            if (returnValue != 0) {
                throw new CardException("expoertEncPublicKey<<<<<<Failure with returnValue=" + returnValue);
            }
            byte[] tempPublicKeyX = new byte[32];
            byte[] tempPublicKeyY = new byte[32];
            // keyData holds X then Y: bytes 0 to 31 become X and bytes 32 to 63 become Y.
            System.arraycopy(keyData, 0, tempPublicKeyX, 0, 32);
            System.arraycopy(keyData, 32, tempPublicKeyY, 0, 32);
            pubKey = new SM2PublicKey(tempPublicKeyX, tempPublicKeyY);
        } catch (Exception e) {
            throw new CardException("expoertEncPublicKey<<<<<<Failure: " + e.getMessage(), e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("expoertEncPublicKey<<<<<<Finished: SM2PublicKey=" + SADKDebugger.dump(pubKey));
        }
        return pubKey;
    }

    /**
     * Imports an encrypted key pair into a non-ECC index, then reads the index back as an
     * encryption key (usage 1) and puts it in the cache, replacing any entry with the same Z. It
     * returns true on success. Every failure, including an ECC index or a non-zero import code,
     * ends in CardException.
     */
    boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("importSM2KeyPair>>>>>>Running");
            buffer.append("\n encryptKeyData: ").append(SADKDebugger.dump(encryptKeyData));
            buffer.append("\n CKID: ").append(SADKDebugger.dump(String.valueOf(CKID)));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        String CKIDString = String.valueOf(CKID);

        try {
            if (isECCKey(CKIDString)) {
                throw new CardException("importSM2KeyPair<<<<<<Failure ECC key is not support");
            }

            // A non-zero import return code is thrown. The reload below also throws if the key at
            // this index cannot be read back.
            int returnValue = sm2JNIP11.ImportSM2KeyPair(sessionHandle, CKM_SM2_isDecrypt, CKIDString, encryptKeyData);
            LoggerManager.systemLogger.info("importSM2KeyPair::::<<<<<<Finished: returnValue--> " + returnValue);
            if (returnValue != 0) {
                throw new CardException("importSM2KeyPair<<<<<<Failure with returnValue=" + returnValue);
            }
            // Only the usage-1 pair is reloaded; a cached signature pair of the same index keeps
            // its entry.
            KeyPair keypair = cardInitKeyPair(sm2JNIP11, sessionHandle, CKIDString, 1);
            if (keypair != null) {
                HashKey hashKey = null;
                if (isECCKey(CKIDString)) {
                    hashKey = new HashKey((ECCCardPublicKey) keypair.getPublic());
                } else {
                    hashKey = new HashKey((SM2CardPublicKey) keypair.getPublic());
                }
                this.cardKeys.put(hashKey, keypair);
                LoggerManager.systemLogger.info("importSM2KeyPair::::<<<<<<Finished: updateEncryptKey--> " + hashKey);
            }

            return true;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("importSM2KeyPair failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", CKID(keyIndex)=").append(CKID);
            builder.append(", encryptKeyData=").append(Hex.toHexString(encryptKeyData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("importSM2KeyPair<<<<<<Failure", e);
        } catch (Throwable e) {
            StringBuilder builder = new StringBuilder();
            builder.append("importSM2KeyPair failure");
            builder.append(", sessionHandle=").append(sessionHandle);
            builder.append(", CKID(keyIndex)=").append(CKID);
            builder.append(", encryptKeyData=").append(Hex.toHexString(encryptKeyData));
            LoggerManager.exceptionLogger.error(builder.toString(), e);
            throw new CardException("importSM2KeyPair<<<<<<Failure", e);
        }
    }

    /**
     * Parses the ID as a decimal integer, so a non-numeric ID throws NumberFormatException. The
     * range is inclusive: with minECCIndex 5 and maxECCIndex 10, "5" and "10" are ECC and "11" is
     * SM2. If the configured minimum is above the maximum, no index is ECC.
     */
    private boolean isECCKey(String CKID) {
        boolean isecc = false;
        int intCKID = Integer.parseInt(CKID);
        if (intCKID >= minECCIndex && intCKID <= maxECCIndex) {
            isecc = true;
        }
        return isecc;
    }

    /**
     * Inclusive bounds of the ECC index range, copied from the card info in the constructor.
     */
    private final int minECCIndex;
    private final int maxECCIndex;

    /**
     * The same inclusive range test as the String overload, for callers that already hold the
     * index as an int.
     */
    protected boolean isECCKey(int intCKID) {
        boolean isecc = false;
        if (intCKID >= minECCIndex && intCKID <= maxECCIndex) {
            isecc = true;
        }
        return isecc;
    }

    /**
     * Takes and returns a pooled session, which shows the pool can still supply one, and when
     * supportIdleTest is on it also calls idleTest on that session. It either returns true or
     * throws: a non-zero code, a timeout or any error ends in CardException. The CardException
     * thrown inside the try is caught and wrapped again.
     */
    public boolean cardIdleTest() throws CardException {
        LoggerManager.systemLogger.info("cardIdleTest::>>>>>>Running");
        boolean cardIdleTest = false;
        Long sessionHandle = null;
        try {
            sessionHandle = takeSessionHandle();

            LoggerManager.systemLogger.info("cardIdleTest<<<<<<sessionHandle: {}", sessionHandle);

            // When support is off the result is fixed at 0, so the test passes as long as a
            // session was available within the timeout.
            long returnValue = this.supportIdleTest ? this.sm2JNIP11.idleTest(sessionHandle) : 0L;
            LoggerManager.systemLogger.info("cardIdleTest<<<<<<returnValue={}", returnValue);

            // 0 for success in C200 driver.
            cardIdleTest = (returnValue == 0);
            if (!cardIdleTest) {
                LoggerManager.exceptionLogger.error("cardIdleTest::<<<<<<returnValue={}", returnValue);
                throw new CardException("cardIdleTest::<<<<<<Failure: returnValue=" + returnValue);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("cardIdleTest::<<<<<<Failure", e);
            throw new CardException("cardIdleTest failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest::<<<<<<Failure", e);
            throw new CardException("cardIdleTest failure: " + e.getMessage(), e);
        } finally {
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }
        LoggerManager.systemLogger.info("cardIdleTest:::<<<<<<Successfully, sessionHandle={}", sessionHandle);
        return cardIdleTest;
    }

}
