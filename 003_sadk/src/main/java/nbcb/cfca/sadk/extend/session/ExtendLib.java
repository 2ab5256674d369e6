/*
 * Provides one shared cryptographic session that sends SM2, RSA and ECC key-pair generation,
 * signing, verification and asymmetric encryption to card-backed or dummy implementations, and
 * hands symmetric work, provider lookup and key generation to the JNI software library.
 * getSingleton builds the instance once from a configuration file, and the constructor picks a
 * real card object or a dummy per algorithm from the CryptoInfo flags. Each public operation
 * records a start time, checks the mechanism type, chooses the SM2, ECC or RSA path, wraps any
 * Throwable in a PKIException, and logs the elapsed time. Elapsed times above warningTimeThreshold
 * go to the timeout logger. Private helpers check SM3 hash, SM2 signature and SM2 ciphertext
 * lengths, and convert between ASN.1 and raw formats so the card always receives raw r||s
 * signatures and raw C1C3C2 ciphertext.
 */
package nbcb.cfca.sadk.extend.session;

import cryptokit.jni.JNIInit;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.extend.session.bridge.ICryptoBridge;
import nbcb.cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;
import nbcb.cfca.sadk.extend.session.bridge.impl.ecc.ECCCard;
import nbcb.cfca.sadk.extend.session.bridge.impl.ecc.ECCCardDummy;
import nbcb.cfca.sadk.extend.session.bridge.impl.rsa.RSACard;
import nbcb.cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummy;
import nbcb.cfca.sadk.extend.session.bridge.impl.sm2.SM2Card;
import nbcb.cfca.sadk.extend.session.bridge.impl.sm2.SM2CardDummy;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;
import nbcb.cfca.sadk.lib.crypto.EncryptTypeDetector;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.StreamEncryptChecker;
import nbcb.cfca.sadk.lib.crypto.jni.JNISoftLib;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * 加密卡扩展会话：SM2/RSA/ECC运算走加密卡，其余运算走软算法库
 */
public class ExtendLib implements Session {

    // 常量
    private static final int SM2_MAX_PLAIN_LENGTH = 4096;
    /**
     * Upper limit on the bytes read from an encrypted stream before SM2 stream decryption. A
     * larger input is rejected, not cut short.
     */
    private static final int SM2_MAX_CIPHER_LENGTH = 8320;
    /**
     * Used in two ways: as the smallest ciphertext accepted for SM2 decryption, and as the exact
     * number of bytes a card ciphertext must exceed its plaintext by in
     * confirmSM2EncryptDataLength.
     */
    private static final int SM2_MIN_CIPHER_LENGTH = 96;

    /**
     * Size of a raw SM2 signature: r and s, each 32 bytes, joined.
     */
    private static final int SM2_SIGN_RAW_LENGTH = 64;

    /**
     * Every SM3 digest passed to the SM2 card must be exactly this long.
     */
    private static final int SM3_HASH_LENGTH = 32;

    // 变量
    private final ICryptoBridge cryptoAPI;

    /**
     * Never null after construction: when the SM2 card is disabled, the constructor puts the dummy
     * singleton here instead.
     */
    private final IExtendSM2 sm2Card;

    private final IExtendRSA rsaCard;

    private final IExtendECC eccCard;

    /**
     * Symmetric operations, key generation, provider lookups and mechanisms that are not
     * SM2/RSA/ECC are sent here.
     */
    private final Session softLib;

    /**
     * Threshold in milliseconds, compared with System.currentTimeMillis differences. An operation
     * that takes longer is logged as a warning on the timeout logger.
     */
    private final long warningTimeThreshold;

    /**
     * volatile makes the double-checked locking in getSingleton publish a fully built instance to
     * other threads.
     */
    private volatile static ExtendLib SINGLETON = null;

    /**
     * Wraps every failure, including CryptoException and any Error, in a PKIException after
     * logging the path. OpenSSL initialisation and config parsing run on each call, even once the
     * singleton exists.
     */
    public static Session getSingleton(String cryptoInfoFilePath) throws PKIException {
        try {
            JNIInit.initOpenSSL();
            // Only the first successful call uses its config. Later calls with a different file
            // still parse it but get the existing instance back.
            return getSingleton(CryptoInfoFactory.buildWithConfigFile(cryptoInfoFilePath));
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("ExtendLib build session instance failure: {}", cryptoInfoFilePath,
                    e);
            throw new PKIException("ExtendLib build session instance failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("ExtendLib build session instance failure: {}", cryptoInfoFilePath,
                    e);
            throw new PKIException("ExtendLib build session instance failure", e);
        }
    }

    /**
     * Double-checked locking: the unsynchronised read avoids a lock once the instance exists, and
     * the second check inside the lock stops two racing threads from both building an instance.
     */
    private static Session getSingleton(CryptoInfo cryptoInfo) throws PKIException {
        if (SINGLETON == null) {
            synchronized (ExtendLib.class) {
                if (SINGLETON == null) {
                    // setup debugger control：启用动态调试类
                    SADKDebugger.setDebugger();

                    // The debugger is set up before construction, so the constructor's own logging
                    // and card setup run with it active.
                    ExtendLib manager = new ExtendLib(cryptoInfo);
                    LoggerManager.systemLogger.info("ExtendLib build session instance {}", manager);
                    // Published only after the constructor returns without error. A failed build
                    // leaves SINGLETON null, so the next call tries again.
                    SINGLETON = manager;
                }
            }
        }
        return SINGLETON;
    }

    /**
     * A null cryptoInfo falls back to the factory defaults. The card bridge is created only when
     * cards are enabled, so cryptoAPI stays null otherwise.
     */
    private ExtendLib(CryptoInfo cryptoInfo) throws PKIException {
        LoggerManager.systemLogger.info("ExtendLib beginning: {}", cryptoInfo);
        // 如果调用者未初始化CryptoInfo, 则使用默认参数
        final CryptoInfo cardInfo = cryptoInfo == null ? CryptoInfoFactory.buildDefaultCryptoInfo() : cryptoInfo;
        try {
            // cryptoAPI is final and stays null when cards are disabled. getDeviceInfos checks for
            // that null before using it.
            this.cryptoAPI = cardInfo.isEnableCard() ? new CryptoBridgeImpl(cardInfo) : null;
            // Each algorithm is switched on its own: a disabled one gets its dummy singleton, so
            // later calls never need null checks.
            this.sm2Card = cardInfo.isEnableSM2Card() ? new SM2Card(cryptoAPI) : SM2CardDummy.Dummy.INSTANCE;
            this.rsaCard = cardInfo.isEnableRSACard() ? new RSACard(cryptoAPI) : RSACardDummy.Dummy.INSTANCE;
            this.eccCard = cardInfo.isEnableECCCard() ? new ECCCard(cryptoAPI) : ECCCardDummy.Dummy.INSTANCE;
            this.warningTimeThreshold = cardInfo.getWarningLongTimeThreshold();

            // The software library is obtained after the card objects. A CryptoException from any
            // step is logged together with the effective CryptoInfo and rethrown as PKIException.
            this.softLib = JNISoftLib.INSTANCE();
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("ExtendLib build failure: {}", cardInfo, e);
            throw new PKIException("ExtendLib build failure", e);
        }
    }

    /**
     * Symmetric key generation is never done on the card; it goes straight to the software
     * library.
     */
    @Override
    public Key generateKey(Mechanism mechanism) throws PKIException {
        // No timing or audit logging is done here, unlike the card-backed operations.
        return softLib.generateKey(mechanism);
    }

    @Override
    public Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {
        return softLib.generateKey(mechanism, keyData);
    }

    /**
     * Reads generation options from the mechanism parameter, then calls the card object for the
     * key family. An unknown mechanism, or a curve the card does not support, fails with
     * PKIException.
     */
    @Override
    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        // 安全审计
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("generateKeyPair beginning: mechanism={},keyLength={}", mechanism, keyLength);

        KeyPair keypair = null;
        // With a null parameter or one that is not a GenKeyAttribute, the defaults are an
        // exportable key, index -1 and usage 0. Only a GenKeyAttribute can ask for a stored,
        // non-exported key.
        final Object param = mechanism.getParam();
        final boolean isExport;
        final int keyIndex;
        final int keyUsage;
        if (param == null) {
            isExport = true;
            keyIndex = -1;
            keyUsage = 0;
        } else if (param instanceof GenKeyAttribute) {
            GenKeyAttribute attr = (GenKeyAttribute) param;
            isExport = attr.isExport;
            keyIndex = attr.keyNum;
            keyUsage = attr.keyUsage;
        } else {
            isExport = true;
            keyIndex = -1;
            keyUsage = 0;
        }

        try {
            // The SM2 check comes first, so a mechanism that matches more than one helper test is
            // handled as SM2.
            if (ExtendLibHelper.isSM2Type(mechanism)) {
                keypair = sm2Card.generateKeyPair(isExport, keyIndex, keyUsage);
            } else if (ExtendLibHelper.isECCType(mechanism)) {
                final String curveName = mechanism.getCurveName();
                ECCCurveId curveId = null;
                // With no curve name, NIST_P256 is used without the card-support check. A named
                // curve must pass ECCCurveId.isCardSupport.
                if (curveName == null) {
                    curveId = ECCCurveId.NIST_P256;
                } else {
                    curveId = ECCCurveId.findECCCurveId(curveName);
                    if (! ECCCurveId.isCardSupport(curveId)) {
                        // This exception is raised inside the try, so the catch below wraps it
                        // again. Callers get a "generateKeyPair failure" PKIException whose cause
                        // holds the curve name.
                        throw new PKIException("ExtendLib do not support: curveName->" + curveName);
                    }
                }
                if (isExport) {
                    keypair = eccCard.generateKeyPair(isExport, keyIndex, keyUsage, curveId.getCurveId());
                } else {
                    keypair = eccCard.generateKeyPair(isExport, keyIndex, keyUsage, curveId.getCurveId());
                }
            } else if (ExtendLibHelper.isRSAType(mechanism)) {
                // RSA is the only family whose card call takes keyLength. SM2 and ECC ignore the
                // keyLength argument.
                keypair = rsaCard.generateKeyPair(isExport, keyLength, keyIndex, keyUsage);
            } else {
                throw new PKIException("generateKeyPair failure: invalid mechanism=" + mechanism);
            }
        } catch (Throwable e) {
            // The log line holds every parsed option, so a failed hardware generation can be
            // traced to its export flag, index and usage.
            LoggerManager.exceptionLogger.error(
                    "generateKeyPair mechanism={},isExport={},keyLength={},keyIndex={},keyUsage={}", mechanism,
                    isExport, keyLength, keyIndex, keyUsage, e);
            throw new PKIException("generateKeyPair failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        // Example: with a threshold of 500 ms, an operation taking 620 ms is logged as a warning
        // on the timeout logger, while one taking 120 ms is logged as info on the system logger.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("generateKeyPair finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("generateKeyPair accomplished, costTime={}", costTime);
        }
        return keypair;
    }

    /**
     * Signs a hash the caller has already computed. HashUtil first checks that its length fits the
     * mechanism, then SM2, ECC or RSA is chosen. Any mechanism that is neither SM2 nor ECC falls
     * through to the RSA path.
     */
    @Override
    public byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException {
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("signByHash beginning: mechanism={},hashValue={}", mechanism,
                    DataHelper.dump4KPartData(hashValue));
        }

        byte[] signData = null;
        try {
            // Runs before the type dispatch, so a wrong hash length fails even on the RSA path,
            // before a DigestInfo is built.
            HashUtil.checkHashLength(mechanism, hashValue);
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                // SM2 needs a 32-byte SM3 digest. A null, empty or other-length hash raises
                // CryptoException, which is wrapped below.
                final byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);
                // The card must return exactly 64 raw r||s bytes. Any other length is treated as a
                // failure, not passed on.
                signData = confirmSM2SignValueLength(sm2Card.signByHash(priKey, sm3HashValue));

            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                // The ECC hash and signature go to the card without length checks here.
                signData = eccCard.signByHash(priKey, hashValue);

            } else {
                // RSA-path
                byte[] digestInfoBytes = rsaCard.buildDigestInfo(mechanism, hashValue);
                // The card signs the DER DigestInfo built on the previous line, not the bare hash,
                // so the output matches PKCS#1 v1.5 signatures over the same digest.
                signData = rsaCard.signByHash(priKey, digestInfoBytes);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("signByHash failure: mechanism={},hashValue={}", mechanism,
                    DataHelper.dump4KPartData(hashValue));
            // The exception log omits the cause; it is only attached to the thrown PKIException.
            throw new PKIException("signByHash failure", e);
        }

        // 安全审计
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("signByHash finished,mechanism={},hashValue={}, costTime={}",
                    mechanism, DataHelper.dump4KPartData(hashValue), costTime);
        } else {
            LoggerManager.systemLogger.info("signByHash accomplished, costTime={}", costTime);
        }
        return signData;
    }

    /**
     * Checks a signature over a precomputed hash. The SM2 path accepts the signature as raw 64
     * bytes or as ASN.1 and converts it to raw r||s before the card sees it. A false result is
     * returned, not thrown, and also logged as an error.
     */
    @Override
    public boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData)
            throws PKIException {
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("verifyByHash beginning: mechanism={},hashValue={}", mechanism,
                    DataHelper.dump4KPartData(hashValue));
        }

        boolean verifyResult;
        try {
            // As in signByHash, the hash length is checked against the mechanism before any key
            // family is chosen.
            HashUtil.checkHashLength(mechanism, hashValue);
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                final byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);
                // The conversion runs before the card call, so a malformed signature fails as an
                // exception here rather than returning false.
                byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
                verifyResult = sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);

            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                // ECC signatures are passed to the card unchanged, in whatever encoding the caller
                // gave.
                verifyResult = eccCard.verifyByHash(pubKey, hashValue, signData);

            } else {
                // RSA-path
                byte[] digestInfoBytes = rsaCard.buildDigestInfo(mechanism, hashValue);
                // The RSA card compares against a DigestInfo built from the same hash, so signData
                // must be a PKCS#1-style signature over that structure.
                verifyResult = rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "verifyByHash failure: mechanism={},hashValue={},signData={}",
                    mechanism, DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData));
            throw new PKIException("verifyByHash failure", e);
        }

        // A failed check is logged as an error on the timeout logger, apart from the timing entry
        // below.
        if (!verifyResult) {
            LoggerManager.timeoutLogger.error(
                    "verifyByHash failure,mechanism={},hashValue={},signData={},verifyResult={} ",
                    mechanism, DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData),
                    verifyResult);
        }

        // 安全审计
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "verifyByHash finished,mechanism={},hashValue={},signData={}, costTime={}",
                    mechanism, DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData),
                    costTime);
        } else {
            LoggerManager.systemLogger.info("verifyByHash accomplished, costTime={},verifyResult={}",
                    costTime, verifyResult);
        }
        return verifyResult;
    }

    /**
     * Hashes the message and signs the digest. The SM2 path hashes on the SM2 card object with the
     * signing key supplied. Dispatch order differs from signByHash: anything not SM2 or RSA falls
     * through to the ECC path.
     */
    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
        // The length is taken before any work so that the log lines never contain the message
        // bytes.
        final int sourceDataLength = DataHelper.dataLength(sourceData);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("signMessage beginning: mechanism={},sourceDataLength={}", mechanism,
                    sourceDataLength);
        }

        byte[] signData = null;
        try {
            // SM2-path
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                // A private key that is not already a GMTKey is re-parsed from its encoding into
                // an SM2PrivateKey. A null or non-SM2 key fails here with CryptoException.
                final GMTKey cardKey = buildSM2PrivateKey(priKey);
                // The key is passed into the SM3 step; the verify paths pass null here to get a
                // hash computed without Z.
                final byte[] sm3HashValue = confirmSM3HashValueLength(sm2Card.sm3(cardKey, sourceData));
                // The same GMTKey that fed the hash is used for signing, so the hash and the
                // signature refer to one key.
                signData = confirmSM2SignValueLength(sm2Card.signByHash((PrivateKey) cardKey, sm3HashValue));
            } else if (ExtendLibHelper.isRSASignType(mechanism)) {
                // RSA-path(secure hash(RSA))
                byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceData);
                // hashDigestInfo hashes the message and wraps the digest in a DigestInfo in one
                // call, matching what rsaCard.signByHash expects.
                signData = rsaCard.signByHash(priKey, digestInfoBytes);
            } else {
                // ECC-type
                final byte[] hashValue = eccCard.hash(mechanism, sourceData);
                // The ECC path hashes with the algorithm chosen by the mechanism, then signs the
                // digest with the caller's key as given.
                signData = eccCard.signByHash(priKey, hashValue);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("signMessage failure: mechanism={},sourceDataLength={}",
                    mechanism, sourceDataLength);
            throw new PKIException("sign failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("signMessage finished,mechanism={},sourceDataLength={}, costTime={}",
                    mechanism, sourceDataLength, costTime);
        } else {
            LoggerManager.systemLogger.info("signMessage accomplished, costTime={}", costTime);
        }
        return signData;
    }

    /**
     * Stream version of sign: the same three paths, except that hashing reads from the stream
     * rather than from an array.
     */
    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
        final int sourceStreamLength = DataHelper.dataLength(sourceStream);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("signStream beginning: mechanism={},sourceStreamLength={}", mechanism,
                    sourceStreamLength);
        }

        byte[] signData = null;
        try {
            // The stream is read once by whichever hash call runs, so it is consumed after this
            // method returns.
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                // SM2-path
                final GMTKey cardKey = buildSM2PrivateKey(priKey);
                // Hashing the stream on the SM2 card object includes the key, as in the array
                // version. The result must be 32 bytes.
                final byte[] sm3HashValue = confirmSM3HashValueLength(sm2Card.sm3(cardKey, sourceStream));
                signData = confirmSM2SignValueLength(sm2Card.signByHash((PrivateKey) cardKey, sm3HashValue));
            } else if (ExtendLibHelper.isRSASignType(mechanism)) {
                // RSA-path(secure hash(RSA))
                byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceStream);
                signData = rsaCard.signByHash(priKey, digestInfoBytes);
            } else {
                // ECC-type
                final byte[] hashValue = eccCard.hash(mechanism, sourceStream);
                // Dispatch matches the array version: neither SM2 nor RSA means ECC.
                signData = eccCard.signByHash(priKey, hashValue);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("signStream failure: mechanism={},sourceStreamLength={}",
                    mechanism, sourceStreamLength);
            throw new PKIException("signStream failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("signStream finished,mechanism={},sourceStreamLength={}, costTime={}",
                    mechanism, sourceStreamLength, costTime);
        } else {
            LoggerManager.systemLogger.info("signStream accomplished, costTime={}", costTime);
        }
        return signData;
    }

    /**
     * Verifies a signature over a whole message. For SM2, if the key-based hash fails and the
     * without-Z option is switched on, a second check is made with a hash computed without the
     * key. All other paths make exactly one check.
     */
    @Override
    public boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData)
            throws PKIException {
        final int sourceDataLength = DataHelper.dataLength(sourceData);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("verifyMessage beginning: mechanism={},sourceDataLength={}",
                    mechanism, sourceDataLength);
        }

        boolean verifyResult;
        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                // A null or unparseable public key fails before any hashing. A non-GMTKey key is
                // rebuilt from its encoding.
                final GMTKey cardKey = buildSM2PublicKey(pubKey);
                // The signature is normalised before hashing, so a malformed signature is reported
                // as an exception, not as a false result.
                final byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
                // This first hash includes the key and matches what sign produces for SM2.
                final byte[] sm3HashValue = confirmSM3HashValueLength(sm2Card.sm3(cardKey, sourceData));
                verifyResult = sm2Card.verifyByHash((PublicKey) cardKey, sm3HashValue, sm2SignValue);

                // 兼容不带Z值计算的签名：验签失败时再尝试一次
                final boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                // The retry runs only on a failed first check, so a valid signature costs one hash
                // and one card check.
                if (compatibleWithoutZ && ! verifyResult) {
                    // Passing null as the key gives an SM3 hash without Z, matching signers that
                    // did not add the identity-based prefix.
                    final byte[] sm3HashWithoutZ = confirmSM3HashValueLength(sm2Card.sm3(null, sourceData));
                    // The retry checks the same normalised signature against the new hash with the
                    // caller's original public key.
                    verifyResult = sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                final byte[] hashValue = eccCard.hash(mechanism, sourceData);
                // The ECC path hashes by mechanism and checks the signature as given, with no
                // format conversion.
                verifyResult = eccCard.verifyByHash(pubKey, hashValue, signData);
            } else {
                // RSA-path(secure hash(RSA))
                byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceData);
                // Any mechanism that is neither SM2 nor ECC is treated as RSA here, as in
                // verifyByHash.
                verifyResult = rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "verifyMessage failure: mechanism={},sourceDataLength={},signData={}", mechanism,
                    sourceDataLength, DataHelper.dump4KPartData(signData));
            throw new PKIException("verifyMessage failure", e);
        }

        if (! verifyResult) {
            LoggerManager.timeoutLogger.error(
                    "verifyMessage failure,mechanism={},sourceDataLength={},signData={},verifyResult={}",
                    mechanism, sourceDataLength, DataHelper.dump4KPartData(signData), verifyResult);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "verifyMessage finished,mechanism={},sourceDataLength={},signData={}, costTime={}",
                    mechanism, sourceDataLength, DataHelper.dump4KPartData(signData), costTime);
        } else {
            LoggerManager.systemLogger.info("verifyMessage accomplished, costTime={}", costTime);
        }
        return verifyResult;
    }

    /**
     * Stream version of verify. Because the SM2 without-Z retry needs to hash the data twice, and
     * a stream can be read only once, the data is first read fully into memory when that option is
     * on.
     */
    @Override
    public boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData)
            throws PKIException {
        final int sourceStreamLength = DataHelper.dataLength(sourceStream);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("verifyStream beginning: mechanism={},sourceStreamLength={}",
                    mechanism, sourceStreamLength);
        }

        boolean verifyResult;
        try {
            if (ExtendLibHelper.isSM2SignType(mechanism)) {
                final GMTKey cardKey = buildSM2PublicKey(pubKey);
                final byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
                // The option is read once and then decides both how the stream is consumed and
                // whether the retry happens.
                final boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                // Reading into memory only when the option is on means large streams are hashed
                // directly in the normal case.
                final byte[] sourceData = compatibleWithoutZ ? FileHelper.read(sourceStream) : null;
                // Hashes the buffered copy when one exists, otherwise the stream itself. Both go
                // through the key-based SM3 step.
                final byte[] sm3HashValue = confirmSM3HashValueLength(sourceData != null
                        ? sm2Card.sm3(cardKey, sourceData) : sm2Card.sm3(cardKey, sourceStream));
                verifyResult = sm2Card.verifyByHash((PublicKey) cardKey, sm3HashValue, sm2SignValue);

                // 兼容不带Z值计算的签名：验签失败时再尝试一次
                if (compatibleWithoutZ && ! verifyResult) {
                    // sourceData is non-null here because this branch requires compatibleWithoutZ,
                    // and that is the case in which the stream was buffered.
                    final byte[] sm3HashWithoutZ = confirmSM3HashValueLength(sm2Card.sm3(null, sourceData));
                    verifyResult = sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else if (ExtendLibHelper.isECCSignType(mechanism)) {
                final byte[] hashValue = eccCard.hash(mechanism, sourceStream);
                verifyResult = eccCard.verifyByHash(pubKey, hashValue, signData);
            } else {
                // RSA-path(secure hash(RSA))
                byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceStream);
                verifyResult = rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "verifyStream failure: mechanism={},sourceStreamLength={},signData={}", mechanism,
                    sourceStreamLength, DataHelper.dump4KPartData(signData));
            throw new PKIException("verifyStream failure", e);
        }

        if (! verifyResult) {
            LoggerManager.timeoutLogger.error(
                    "verifyStream failure,mechanism={},sourceStreamLength={},signData={},verifyResult={}",
                    mechanism, sourceStreamLength, DataHelper.dump4KPartData(signData), verifyResult);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "verifyStream finished,mechanism={},sourceStreamLength={},signData={}, costTime={}",
                    mechanism, sourceStreamLength, DataHelper.dump4KPartData(signData), costTime);
        } else {
            LoggerManager.systemLogger.info("verifyStream accomplished, costTime={}", costTime);
        }
        return verifyResult;
    }

    /**
     * Returns the key as is when it is already a GMTKey. Otherwise it decodes the encoding into an
     * SM2PrivateKey, and any parse failure becomes a CryptoException so callers only see the
     * wrapped PKIException.
     */
    private GMTKey buildSM2PrivateKey(PrivateKey priKey) throws CryptoException {
        if (priKey == null) {
            throw new CryptoException("buildSM2PrivateKey failed: priKey is null");
        }

        GMTKey cardKey = null;
        // A GMTKey is passed through without a copy, so the card sees the caller's own object.
        if (priKey instanceof GMTKey) {
            cardKey = (GMTKey) priKey;
        } else {
            try {
                // getEncoded may give an encoding that SM2PrivateKey cannot parse, such as an RSA
                // key; that exception is caught and rethrown with an SM2-specific message.
                cardKey = new SM2PrivateKey(priKey.getEncoded());
            } catch (Exception e) {
                throw new CryptoException(
                        "buildSM2PrivateKey failed: encoding is invalid SM2PrivateKey", e);
            }
        }
        return cardKey;
    }

    /**
     * Public-key version of buildSM2PrivateKey: null is rejected, a GMTKey passes through, and
     * anything else is decoded as an SM2PublicKey.
     */
    private GMTKey buildSM2PublicKey(PublicKey pubKey) throws CryptoException {
        if (pubKey == null) {
            throw new CryptoException("buildSM2PublicKey failed with pubKey is null");
        }

        GMTKey cardKey = null;
        if (pubKey instanceof GMTKey) {
            cardKey = (GMTKey) pubKey;
        } else {
            try {
                // A key of another algorithm, or one whose encoding is null, fails here and is
                // reported as an invalid SM2 public key encoding.
                cardKey = new SM2PublicKey(pubKey.getEncoded());
            } catch (Exception e) {
                throw new CryptoException("buildSM2PublicKey failed: encoding is invalid SM2PublicKey",
                        e);
            }
        }
        return cardKey;
    }

    /**
     * Encrypts a byte array. ECC encryption is refused before dispatch, SM2 and RSA need the
     * matching public-key type, and every other mechanism goes to the software library. SM2 output
     * is converted to the configured output format.
     */
    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        final int sourceDataLength = DataHelper.dataLength(sourceData);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("encryptMessage beginning: mechanism={},sourceDataLength={}",
                    mechanism, sourceDataLength);
        }
        // 安全约束
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        byte[] encryptData = null;
        try {
            // The ECC refusal call sits outside the try block, so any exception it throws reaches
            // the caller without this method's wrapping and logging.
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                // 【key类型检测】
                if (! (key instanceof PublicKey)) {
                    throw new PKIException("encryptMessage failure: required PublicKey");
                }
                // The card returns raw ciphertext. confirmSM2EncryptDataLength checks the 96-byte
                // expansion against the plaintext, then re-encodes it, so an empty plaintext fails
                // even if the card accepts it.
                encryptData = confirmSM2EncryptDataLength(sm2Card.encrypt((PublicKey) key, sourceData),
                        sourceData);
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                // 【key类型检测】
                if (! (key instanceof RSAPublicKey)) {
                    throw new PKIException("encryptMessage failure: required RSAPublicKey");
                }
                // RSA encryption runs on the card with no length check here; any size limit comes
                // from the card object.
                encryptData = rsaCard.encrypt((RSAPublicKey) key, sourceData);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                // Kept as a second guard inside the try, so ECC still fails even if
                // forbidECCEncrypt does not throw for this mechanism.
                throw new PKIException("encryptMessage failure: do not support ECC");
            } else {
                // Symmetric and other non-asymmetric mechanisms are handled entirely by the
                // software library.
                encryptData = this.softLib.encrypt(mechanism, key, sourceData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "encryptMessage failure: mechanism={},sourceDataLength={},sourceData={}", mechanism,
                    sourceDataLength, DataHelper.dump4KPartData(sourceData));
            throw new PKIException("encryptMessage failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "encryptMessage finished,mechanism={},sourceDataLength={},sourceData={},costTime={}",
                    mechanism, sourceDataLength, DataHelper.dump4KPartData(sourceData), costTime);
        } else {
            LoggerManager.systemLogger.info("encryptMessage accomplished, costTime={}", costTime);
        }

        return encryptData;
    }

    /**
     * Decrypts a byte array. SM2 ciphertext may be ASN.1, raw C1C3C2 or raw C1C2C3, and
     * trySM2Decrypt sorts out which. RSA needs an RSAPrivateKey, ECC is refused, and other
     * mechanisms go to the software library.
     */
    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        final int encryptDataLength = DataHelper.dataLength(encryptData);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("decryptMessage beginning: mechanism={},encryptDataLength={}",
                    mechanism, encryptDataLength);
        }
        // 安全约束
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        byte[] decryptData = null;
        try {
            // The private-key type is checked before any ciphertext parsing, so a wrong key type
            // is reported even for malformed ciphertext.
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                // 【key类型检测】
                if (! (key instanceof PrivateKey)) {
                    throw new PKIException("decryptMessage failure: required PrivateKey");
                }
                // The format detection in trySM2Decrypt can make up to two card decrypt attempts,
                // and the caller only sees the final result or failure.
                decryptData = trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                // 【key类型检测】
                if (! (key instanceof RSAPrivateKey)) {
                    throw new PKIException("decryptMessage failure: required RSAPrivateKey");
                }
                // RSA ciphertext goes to the card unchanged.
                decryptData = rsaCard.decrypt((RSAPrivateKey) key, encryptData);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                throw new PKIException("decryptMessage failure: do not support ECC");
            } else {
                // The software library gets the key as given, with no type checking here.
                decryptData = this.softLib.decrypt(mechanism, key, encryptData);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "decryptMessage failure: mechanism={},encryptDataLength={},encryptData={}", mechanism,
                    encryptDataLength, DataHelper.dump4KPartData(encryptData));
            throw new PKIException("decryptMessage failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger
                    .warn("decryptMessage finished,mechanism={},encryptDataLength={},encryptData={},costTime={}",
                            mechanism, encryptDataLength, DataHelper.dump4KPartData(encryptData), costTime);

        } else {
            LoggerManager.systemLogger.info("decryptMessage accomplished, costTime={}", costTime);
        }

        return decryptData;
    }

    /**
     * Stream version of encrypt. SM2 and RSA read all input into memory, encrypt with one card
     * call, and write the result in one write. Other mechanisms stream through the software
     * library.
     */
    @Override
    public void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream out)
            throws PKIException {
        final int sourceStreamLength = DataHelper.dataLength(sourceStream);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("encryptStream beginning: mechanism={},sourceStreamLength={}",
                    mechanism, sourceStreamLength);
        }
        // 安全约束
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        // The allowed-key-type check runs inside the try, so its failure is logged and wrapped
        // like any other.
        try {
            // 【key类型检测】
            StreamEncryptChecker.checkAllowedKeyType(key);

            // The SM2 branch casts the key to PublicKey without its own instanceof check. A
            // ClassCastException is caught by the Throwable handler and comes out as a
            // PKIException.
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                // The SM2 plaintext is capped at 4096 bytes, so streams longer than that are
                // rejected, not encrypted in pieces.
                byte[] sourceData = readSM2PlainData(sourceStream);
                // The same length check and output re-encoding as the array version, so stream and
                // array SM2 ciphertexts come out in the same format.
                byte[] encryptData = confirmSM2EncryptDataLength(sm2Card.encrypt((PublicKey) key, sourceData),
                        sourceData);
                try {
                    out.write(encryptData, 0, encryptData.length);
                } catch (Exception e) {
                    throw new PKIException("encryptStream stream failure: file write error", e);
                }
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                // 【key类型检测】
                if (! (key instanceof RSAPublicKey)) {
                    throw new PKIException("encryptStream failure: required RSAPublicKey");
                }
                // RSA reads the whole stream into memory; the card call below handles the data in
                // one piece.
                byte[] sourceData = FileHelper.read(sourceStream);
                byte[] encryptData = rsaCard.encrypt((RSAPublicKey) key, sourceData);
                // 写结果
                out.write(encryptData, 0, encryptData.length);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                throw new PKIException("encryptStream failure: do not support ECC");
            } else {
                // Only this path streams without reading everything into memory first.
                this.softLib.encrypt(mechanism, key, sourceStream, out);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("encryptStream failure: mechanism={},sourceStreamLength={}",
                    mechanism, sourceStreamLength);
            throw new PKIException("encryptStream failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "encryptStream finished,mechanism={},sourceStreamLength={},costTime={}", mechanism,
                    sourceStreamLength, costTime);
        } else {
            LoggerManager.systemLogger.info("encryptStream accomplished, costTime={}", costTime);
        }
    }

    /**
     * Stream version of decrypt. SM2 reads up to 8320 bytes and goes through the same format
     * detection as the array version, RSA reads the whole stream, and other mechanisms stream
     * through the software library. The result is written to out in one call.
     */
    @Override
    public void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream out)
            throws PKIException {
        final int encryptStreamLength = DataHelper.dataLength(encryptStream);
        // 安全审计
        long strTime = System.currentTimeMillis();
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("decryptStream beginning: mechanism={},encryptStreamLength={}",
                    mechanism, encryptStreamLength);
        }
        // 安全约束
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        try {
            // 【key类型检测】
            StreamEncryptChecker.checkAllowedKeyType(key);

            // As with encryption, the SM2 key is cast to PrivateKey without an explicit check. A
            // wrong type ends up as a wrapped ClassCastException.
            if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
                // A ciphertext stream longer than 8320 bytes is rejected before any decryption
                // attempt.
                byte[] encryptData = readSM2CipherData(encryptStream);
                // Reuses trySM2Decrypt, so ASN.1, raw C1C3C2 and raw C1C2C3 streams are all
                // accepted, as in the array version.
                byte[] decryptData = trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);
                try {
                    out.write(decryptData, 0, decryptData.length);
                } catch (Exception e) {
                    throw new PKIException("decryptStream stream failure: file write error", e);
                }
            } else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {
                // 【key类型检测】
                if (! (key instanceof RSAPrivateKey)) {
                    throw new PKIException("decryptStream failure: required RSAPrivateKey");
                }
                // The whole encrypted stream is buffered, and the RSA card decrypts it in one
                // call.
                byte[] encryptData = FileHelper.read(encryptStream);
                byte[] decryptData = rsaCard.decrypt((RSAPrivateKey) key, encryptData);
                // 写结果
                out.write(decryptData, 0, decryptData.length);
            } else if (ExtendLibHelper.isECCEncryptType(mechanism)) {
                throw new PKIException("decryptStream failure: do not support ECC");
            } else {
                // The software library writes to out itself, so nothing is written here for this
                // path.
                this.softLib.decrypt(mechanism, key, encryptStream, out);
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("decryptStream failure: mechanism={},encryptStreamLength={}",
                    mechanism, encryptStreamLength);
            throw new PKIException("decryptStream failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "decryptStream finished,mechanism={},encryptStreamLength={},costTime={}", mechanism,
                    encryptStreamLength, costTime);
        } else {
            LoggerManager.systemLogger.info("decryptStream accomplished, costTime={}", costTime);
        }
    }

    /**
     * Asks the SM2 card object for its protection public key. Whether this is real or dummy
     * depends on the SM2 flag in CryptoInfo. The result is returned unchanged, and failures are
     * logged and wrapped.
     */
    @Override
    public PublicKey exportEncPublicKey() throws PKIException {
        // 安全审计
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("exportEncPublicKey beginning");

        PublicKey pubKey = null;
        try {
            // Goes only through the SM2 card object; the RSA and ECC objects play no part.
            pubKey = sm2Card.exportSM2ProtectKey();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("exportEncPublicKey failure", e);
            throw new PKIException("exportEncPublicKey failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("exportEncPublicKey finished,costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("exportEncPublicKey accomplished, costTime={}", costTime);
        }
        return pubKey;
    }

    /**
     * Imports an encrypted SM2 key pair into the given card index. The input must be exactly 192
     * bytes, so null, or for example 191 bytes, is rejected before the card is called.
     */
    @Override
    public boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException {
        // 安全审计
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("importSM2KeyPair beginning");

        boolean result = false;
        try {
            // Thrown inside the try, so the size error comes out as a PKIException nested inside
            // another "importSM2KeyPair failure" PKIException.
            if ((encryptKeyData == null) || (encryptKeyData.length != 192)) {
                throw new PKIException("importSM2KeyPair failure encryptKeyData is not 192 bytes!");
            }
            // The card gets the index first and the data second, the reverse of this method's
            // parameter order.
            result = sm2Card.importSM2EncryptKeyPair(keyIndex, encryptKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("importSM2KeyPair failure", e);
            throw new PKIException("importSM2KeyPair failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("importSM2KeyPair finished,costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("importSM2KeyPair accomplished, costTime={}", costTime);
        }
        return result;
    }

    /**
     * Runs the idle self-test of the SM2 card object and then the RSA card object, counting
     * failures. A false result is logged and counted, while an exception stops the whole check at
     * once. The ECC card object is not tested.
     */
    @Override
    public boolean checkIdleTest() throws PKIException {
        // 安全审计
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("checkIdleTest beginning");

        // Counts failed tests so both card objects are tested even when the first one reports
        // failure.
        int checkIdleError = 0;
        try {
            // The null checks never fire, since the constructor always assigns either a card or a
            // dummy.
            if ((sm2Card != null) && (! sm2Card.idleTest())) {
                LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] failure");
                checkIdleError++;
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] failure", e);
            throw new PKIException("checkIdleTest[sm2Card] failure", e);
        }
        // Reached only if the SM2 test did not throw. A false SM2 result does not stop the RSA
        // test.
        try {
            if ((rsaCard != null) && (! rsaCard.idleTest())) {
                LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] failure");
                checkIdleError++;
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] failure", e);
            throw new PKIException("checkIdleTest[rsaCard] failure", e);
        }

        // 安全审计
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("checkIdleTest finished,costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("checkIdleTest accomplished, costTime={}", costTime);
        }
        // True only when neither test reported failure. One failure, or two, returns false.
        return checkIdleError == 0;
    }

    /**
     * Provider and provider name come from the software library, not from the card.
     */
    @Override
    public Provider getProvider() {
        return this.softLib.getProvider();
    }

    @Override
    public String getProviderName() {
        return this.softLib.getProviderName();
    }

    // SM2解密：兼容ASN1、裸C1C3C2与裸C1C2C3密文，统一转为卡使用的裸C1C3C2格式
    byte[] trySM2Decrypt(Mechanism mechanism, PrivateKey privateKey, byte[] encryptData) throws PKIException,
            CryptoException {
        // Rejects anything shorter than 96 bytes before detection. ASN.1 data is converted to raw
        // C1C3C2 (format 4). Other input is first given to the card as is, and if that throws, it
        // is re-parsed as C1C2C3 and converted.
        if (encryptData == null || encryptData.length < SM2_MIN_CIPHER_LENGTH) {
            throw new PKIException("SM2Decrypt Failure with encryptData shortage");
        }

        // Format code 4 is the raw C1C3C2 layout the card accepts, and it is the conversion target
        // in both converting branches.
        final int cardRAWC1C3C2Format = 4;
        byte[] decryptBytes = null;
        // ASN.1 is detected from the data itself, so structured ciphertext never goes through the
        // raw try-and-retry path.
        if (ASN1SM2Cipher.isASN1EncryptType(encryptData)) {
            LoggerManager.systemLogger.info("SM2Decrypt::::::::ASN1(C1C3C2): Running");
            // Parses the ASN.1 ciphertext and lays out its parts as raw C1C3C2 before calling the
            // card.
            byte[] cardEncryptData = new ASN1SM2Cipher(encryptData, 1).getEncryptedBytes(cardRAWC1C3C2Format);
            decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);
            LoggerManager.systemLogger.info("SM2Decrypt::::::::ASN1(C1C3C2): Finished");
        } else {
            try {
                // 假设 输入密文数据是 RAW(C1C3C2) 格式，直接交给卡解密
                LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C3C2): Running");
                // The raw input goes to the card unchanged. If it is really C1C2C3, the card call
                // is expected to fail and move on to the catch below.
                byte[] cardEncryptData = encryptData;
                decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);
                LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C3C2): Finished");
            } catch (Exception e) {
                // 假设 输入密文数据是 RAW(C1C2C3) 格式，转换后再解密
                LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C2C3): Running");
                // Any Exception from the first attempt, including card errors on real C1C3C2 data,
                // leads here. If this attempt also fails, the caller sees only this second error.
                byte[] cardEncryptData = new ASN1SM2Cipher(encryptData, 16)
                        .getEncryptedBytes(cardRAWC1C3C2Format);
                decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);
                LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C2C3): Finished");
            }
        }
        return decryptBytes;
    }

    // SM2解密：调用卡进行解密
    byte[] SM2CardDecrypt(PrivateKey privateKey, byte[] sm2EncryptData) throws PKIException, CryptoException {
        // The length is checked again because the input may be the product of a format conversion
        // rather than the caller's original bytes.
        if (sm2EncryptData == null || sm2EncryptData.length < SM2_MIN_CIPHER_LENGTH) {
            throw new PKIException("SM2Decrypt Failure with sm2EncryptData shortage");
        }
        // Decryption uses the private key exactly as received; no conversion to GMTKey is done,
        // unlike signing.
        byte[] decryptBytes = sm2Card.decrypt(privateKey, sm2EncryptData);
        return decryptBytes;
    }

    /**
     * Returns the same array on success. Example: a 32-byte digest passes, while a 20-byte digest
     * fails with the required length in the message.
     */
    private byte[] confirmSM3HashValueLength(byte[] sm3HashValue) throws CryptoException {
        // 校验SM3HASH
        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new CryptoException("Missing SM3HashValue");
        }
        // The null or empty case is checked first so it gets its own "Missing" message, not the
        // length message.
        if (sm3HashValue.length != SM3_HASH_LENGTH) {
            throw new CryptoException("Require SM3HashValueLength=" + SM3_HASH_LENGTH);
        }
        return sm3HashValue;
    }

    /**
     * Normalises an SM2 signature to 64 raw r||s bytes. Shorter input is rejected, exactly 64
     * bytes is taken as raw without parsing, and longer input must be ASN.1 DER and is converted.
     */
    private byte[] confirmSM2SignWithRawRS(byte[] sm2SignValue) throws CryptoException {
        // 校验SM2签名值
        if (sm2SignValue == null || sm2SignValue.length == 0) {
            throw new CryptoException("SM2SignValue missing");
        }
        // Example: a 63-byte value fails here, while a 70-byte value goes on to the ASN.1 check.
        if (sm2SignValue.length < SM2_SIGN_RAW_LENGTH) {
            throw new CryptoException("SM2SignValue less than " + SM2_SIGN_RAW_LENGTH);
        }
        byte[] rawRSSignValue = null;
        // 裸64格式 ...
        if (sm2SignValue != null && sm2SignValue.length == SM2_SIGN_RAW_LENGTH) {
            // Any 64-byte input, whatever its content, is returned as the same array with no copy.
            rawRSSignValue = sm2SignValue;
        } else {
            // ASN1格式 ...
            if (! ASN1SM2Signature.isASN1SignType(sm2SignValue)) {
                // Longer input that is not recognised as ASN.1 is rejected here, so the card never
                // receives data of unknown layout.
                throw new CryptoException("SM2Signature data is null or neither asn1 nor "
                        + SM2_SIGN_RAW_LENGTH + " bytes!");
            }
            // R、S各取32字节无符号定长表示后拼接
            ASN1SM2Signature signature = new ASN1SM2Signature(sm2SignValue);
            // r and s each take 32 bytes.
            rawRSSignValue = new byte[SM2_SIGN_RAW_LENGTH];
            // Half of 64: each integer's fixed width.
            int rsLength = SM2_SIGN_RAW_LENGTH / 2;
            // asUnsignedByteArray pads or strips to a fixed 32 bytes. Example: a DER r of 33 bytes
            // with a leading 0x00 sign byte becomes its 32 value bytes, and r = 0x01 becomes 31
            // zero bytes followed by 0x01.
            System.arraycopy(BigIntegers.asUnsignedByteArray(rsLength, signature.getR().getPositiveValue()), 0,
                    rawRSSignValue, 0, rsLength);
            System.arraycopy(BigIntegers.asUnsignedByteArray(rsLength, signature.getS().getPositiveValue()), 0,
                    rawRSSignValue, rsLength, rsLength);
        }
        return rawRSSignValue;
    }

    /**
     * Checks signatures returned by the card, so unlike confirmSM2SignWithRawRS it accepts only
     * exactly 64 bytes and does no ASN.1 conversion.
     */
    private byte[] confirmSM2SignValueLength(byte[] sm2SignValue) throws CryptoException {
        // 校验SM2签名值
        if (sm2SignValue == null || sm2SignValue.length == 0) {
            throw new CryptoException("SM2SignValue missing");
        }
        // Example: a 72-byte DER value from the card is rejected rather than converted.
        if (sm2SignValue.length != SM2_SIGN_RAW_LENGTH) {
            throw new CryptoException("SM2SignValue not equal with " + SM2_SIGN_RAW_LENGTH);
        }
        return sm2SignValue;
    }

    /**
     * Checks that the card's raw ciphertext is exactly 96 bytes longer than the plaintext, then
     * re-encodes it from format 4 into the output format set in CompatibleConfig.
     */
    private byte[] confirmSM2EncryptDataLength(byte[] encryptData, byte[] sourceData) throws CryptoException {
        // 校验源数据
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoException("Missing sourceData");
        }
        // 卡返回的裸密文长度须比明文多96字节
        if (encryptData == null || encryptData.length == 0) {
            throw new CryptoException("Missing encryptData");
        }
        // Example: a 100-byte plaintext needs a 196-byte card result, and 195 or 197 bytes fails
        // with both lengths in the message.
        if (encryptData.length - sourceData.length != SM2_MIN_CIPHER_LENGTH) {
            throw new CryptoException("Require encryptDataLength-sourceDatalength=" + SM2_MIN_CIPHER_LENGTH
                    + "<<<<<<" + encryptData.length + "," + sourceData.length + ">>>>>>");
        }

        // 按配置的兼容格式输出密文
        ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, 4);
        // The output format is read from configuration on each call, so changing it affects later
        // encryptions without rebuilding the session.
        final byte[] outEncryptData = asn1.getEncryptedBytes(CompatibleConfig.SM2OutputFormatEncryptedBytes);
        return outEncryptData;
    }

    /**
     * Reads an SM2 plaintext stream into an array of the exact length. A null stream fails, an
     * empty stream gives a zero-length array that confirmSM2EncryptDataLength later rejects, and
     * more than 4096 bytes is an error.
     */
    private byte[] readSM2PlainData(InputStream sourceStream) throws PKIException {
        // 检测stream合法性
        if (sourceStream == null) {
            throw new PKIException("SM2EncryptStream stream failure: sourceStream is null");
        }

        byte[] buffer;
        int rLength;
        try {
            // The buffer is 128 bytes larger than the limit so that an oversized input reads past
            // 4096 and is detected by the length check, instead of being silently cut at the
            // limit. Reading continues until the buffer is full or the stream ends.
            buffer = new byte[SM2_MAX_PLAIN_LENGTH + 128];
            // rLength is the number of bytes filled so far. Each read continues from that offset,
            // since one read call may return fewer bytes than asked.
            rLength = 0;
            int n;
            // Example: a 5000-byte stream stops after 4224 bytes when the buffer is full, then
            // fails the limit check below. A 4096-byte stream ends with rLength 4096 and passes.
            while (rLength < buffer.length
                    && (n = sourceStream.read(buffer, rLength, buffer.length - rLength)) != -1) {
                rLength += n;
            }
        } catch (Exception e) {
            throw new PKIException("SM2EncryptStream stream failure: stream read error", e);
        }

        // Only the byte count is checked here; the content is checked later by the card and the
        // length check after encryption.
        if (rLength > SM2_MAX_PLAIN_LENGTH) {
            throw new PKIException("SM2EncryptStream stream failure: stream more than " + SM2_MAX_PLAIN_LENGTH);
        }
        // The plaintext is copied into an exact-size array, because the buffer's unused tail would
        // otherwise be encrypted as zeros.
        byte[] sourceData = new byte[rLength];
        System.arraycopy(buffer, 0, sourceData, 0, sourceData.length);

        return sourceData;
    }

    /**
     * Ciphertext version of readSM2PlainData with the 8320-byte limit. An empty stream gives a
     * zero-length array, which trySM2Decrypt then rejects as shorter than 96 bytes.
     */
    private byte[] readSM2CipherData(InputStream encryptStream) throws PKIException {
        if (encryptStream == null) {
            throw new PKIException("SM2DecryptStream stream failure: encryptStream is null");
        }
        byte[] buffer;
        int rLength;
        try {
            // As with the plaintext buffer, 128 extra bytes let an oversized ciphertext be seen,
            // not cut: at most 8448 bytes are read.
            buffer = new byte[SM2_MAX_CIPHER_LENGTH + 128];
            rLength = 0;
            int n;
            while (rLength < buffer.length
                    && (n = encryptStream.read(buffer, rLength, buffer.length - rLength)) != -1) {
                rLength += n;
            }
        } catch (Exception e) {
            throw new PKIException("SM2DecryptStream stream failure: file read error", e);
        }

        // Example: a 9000-byte stream fills 8448 bytes and fails here, while 8320 bytes passes.
        if (rLength > SM2_MAX_CIPHER_LENGTH) {
            throw new PKIException("SM2DecryptStream stream failure: message more than "
                    + SM2_MAX_CIPHER_LENGTH);
        }
        // The exact-size copy lets the ASN.1 detection and raw-format parsing see only the real
        // ciphertext bytes.
        byte[] encryptData = new byte[rLength];
        System.arraycopy(buffer, 0, encryptData, 0, encryptData.length);
        return encryptData;
    }

    @Override
    public String getDeviceName() {
        return "JCARD_LIB";
    }

    @Override
    public int getDeviceType() {
        return 3;
    }

    /**
     * Always true for this session, whether or not any card is enabled.
     */
    @Override
    public boolean useJniNativeOperation() throws PKIException {
        return true;
    }

    /**
     * Returns the card bridge's device list, or null when cards are disabled and no bridge was
     * created. At info level, each entry is logged on its own line.
     */
    @Override
    public DeviceInfo[] getDeviceInfos() throws PKIException {
        if (LoggerManager.systemLogger.isInfoEnabled()) {
            LoggerManager.systemLogger.info("ExtendLib getDeviceInfos running");
        }
        try {
            // When cryptoAPI is null, no card is queried and the method returns null, logged as
            // "none".
            DeviceInfo[] values = this.cryptoAPI == null ? null : this.cryptoAPI.getDeviceInfos();
            if (LoggerManager.systemLogger.isInfoEnabled()) {
                String info = null;
                // The string is built only when info logging is on, so the loop costs nothing
                // otherwise.
                if (values != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < values.length; i++) {
                        builder.append("\n").append(values[i]);
                    }
                    builder.append("\n");
                    info = builder.toString();
                } else {
                    info = "none";
                }
                LoggerManager.systemLogger.info("ExtendLib getDeviceInfos values: {}", info);
            }
            // The bridge's array is returned directly to the caller.
            return values;
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("ExtendLib getDeviceInfos failure", e);
            throw new PKIException("ExtendLib getDeviceInfos failure", e);
        }
    }
}
