/*
 * Routes key generation, signing, verification and encryption requests to one of three card
 * operators (SM2, ECC, RSA), chosen by a case-insensitive substring test on the mechanism type or
 * by the Mechanisms predicates, and falls back to the JNI software Session for symmetric keys,
 * other ciphers and the JCE provider. The constructor reads a card configuration file,
 * instantiates each configured operator class by reflection and calls its initLib, or installs a
 * dummy operator when no class is configured. Around every card call the code normalizes data:
 * hash lengths are checked, SM2 signatures move between ASN.1 and 64-byte raw r||s, and SM2
 * ciphertext moves between ASN.1, RAW(C1C3C2), RAW(C1C2C3) and the configured output format. Most
 * public operations log a failure and rethrow it as PKIException. The expected order is construct,
 * use, then unloadLib, which releases the SM2 and RSA operators.
 */
package nbcb.cfca.sadk.lib.crypto.card;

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
import nbcb.cfca.sadk.lib.crypto.DeviceInfo;
import nbcb.cfca.sadk.lib.crypto.EncryptTypeDetector;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.StreamEncryptChecker;
import nbcb.cfca.sadk.lib.crypto.card.c200.C200SM2Card;
import nbcb.cfca.sadk.lib.crypto.card.c200.ECCHelper;
import nbcb.cfca.sadk.lib.crypto.card.dummy.DummyECCCard;
import nbcb.cfca.sadk.lib.crypto.card.dummy.DummyRSACard;
import nbcb.cfca.sadk.lib.crypto.card.dummy.DummySM2Card;
import nbcb.cfca.sadk.lib.crypto.jni.JNISoftLib;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * Session implementation backed by hardware card operators; every field is final and set once in
 * the constructor, so the object holds no mutable state apart from what the operators keep
 * internally.
 */
public final class CardLib implements Session {
    static final int BUFFSIZE = 16 * 1024;

    /**
     * SM2 operator, either the configured class or DummySM2Card; it serves SM2 key pairs,
     * signatures, encryption, decryption, public-key export and enveloped key import.
     */
    final ISM2Card sm2Card;

    /**
     * RSA operator; sign and verify send every mechanism that is neither SM2WithSM3 nor (in the
     * byte-array paths) ECDSA here, so unknown mechanisms end up at this card.
     */
    final IRSACard rsaCard;

    /**
     * ECC operator; it is initialized with the same SM2 init parameters as the SM2 operator, not
     * with a separate ECC parameter set.
     */
    final IECCCard eccCard;

    /**
     * Software session from JNISoftLib, used for symmetric key generation, for encrypt/decrypt
     * mechanisms that are neither SM2 nor RSA, and for the provider lookups.
     */
    final Session softLib;

    /**
     * Kept so unloadLib can hand the same init parameter objects back to each operator's
     * unInitLib.
     */
    final CardLibParams cardParams;

    // 是否国密的硬件卡
    final boolean isC200Card;

    /**
     * Builds the three operators in the order SM2, ECC, RSA; the first operator that fails aborts
     * construction with a PKIException, so a partly built CardLib never reaches the caller.
     */
    public CardLib(CardLibParams cardParams) throws PKIException {
        LoggerManager.systemLogger.info("CardLib constructor startup with param=" + cardParams);

        // The software session is fetched before the null check on cardParams, so a failure inside
        // JNISoftLib.INSTANCE() propagates from here even when cardParams is also null.
        this.softLib = JNISoftLib.INSTANCE();

        if (cardParams == null) {
            throw new PKIException("CardLib constructor failure with cardParams is null");
        }
        this.cardParams = cardParams;
        // The configuration supplies the implementation class names (each may be null) and the
        // default SM2 card information.
        CardConf ini = new CardConf(cardParams.getCardIniPath());

        // Explicit SM2 init parameters take precedence; only when the caller passed none does the
        // value from the configuration file get used, and that same value is later given to the
        // ECC operator too.
        Object sm2InitParams = cardParams.getSm2CardInitParams();
        if (sm2InitParams == null) {
            sm2InitParams = ini.getSM2CardInfo();
        }

        // 初始化SM2卡操作器
        if (null != ini.sm2cardImplClass) {
            ISM2Card sm2Card = null;
            try {
                LoggerManager.systemLogger.info("CardLib config sm2cardImplClass=" + ini.sm2cardImplClass);
                // Reflective creation needs a public no-argument constructor; a class that is not
                // an ISM2Card fails the cast with ClassCastException, which the catch blocks below
                // turn into a PKIException naming the configured class.
                sm2Card = (ISM2Card) Class.forName(ini.sm2cardImplClass).newInstance();
                sm2Card.initLib(sm2InitParams);
                LoggerManager.systemLogger.info("CardLib constructor startup with sm2Card=" + sm2Card);
                this.sm2Card = sm2Card;
                // Subclasses of C200SM2Card also count as C200 cards because the test is
                // instanceof, not an exact class match.
                this.isC200Card = (sm2Card instanceof C200SM2Card);
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error(
                        "CardLib constructor sm2Card failure with " + ini.sm2cardImplClass, e);
                throw new PKIException("CardLib constructor sm2Card failure with " + ini.sm2cardImplClass, e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error(
                        "CardLib constructor sm2Card failure with " + ini.sm2cardImplClass, e);
                throw new PKIException("CardLib constructor sm2Card failure with " + ini.sm2cardImplClass, e);
            }
        } else {
            // Without a configured class the dummy operator keeps the field non-null, so later
            // calls need no null checks; what those calls then do depends on the dummy's own code.
            this.sm2Card = new DummySM2Card();
            this.isC200Card = false;
        }
        LoggerManager.systemLogger.info("CardLib config sm2cardImplClass=" + this.sm2Card + ",isC200Card="
                + this.isC200Card);

        // 初始化ECC卡操作器

        if (null != ini.ecccardImplClass) {
            IECCCard eccCard = null;
            try {
                LoggerManager.systemLogger.info("CardLib config ecccardImplClass=" + ini.ecccardImplClass);
                eccCard = (IECCCard) Class.forName(ini.ecccardImplClass).newInstance();
                // Uses sm2InitParams, so the ECC operator sees either the caller's SM2 parameters
                // or the SM2 card info from the configuration file.
                eccCard.initLib(sm2InitParams);
                LoggerManager.systemLogger.info("CardLib constructor startup with eccCard=" + eccCard);
                this.eccCard = eccCard;
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error(
                        "CardLib constructor eccCard failure with " + ini.ecccardImplClass, e);
                throw new PKIException("CardLib constructor eccCard failure with " + ini.ecccardImplClass, e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error(
                        "CardLib constructor eccCard failure with " + ini.ecccardImplClass, e);
                throw new PKIException("CardLib constructor eccCard failure with " + ini.ecccardImplClass, e);
            }

        } else {
            this.eccCard = new DummyECCCard();
        }
        LoggerManager.systemLogger.info("CardLib config ecccardImplClass=" + this.eccCard);

        // 根据需要，才初始化RSA操作器

        if (null != ini.rsacardImplClass) {
            IRSACard rsaCard = null;
            // RSA parameters come only from cardParams; unlike the SM2 parameters there is no
            // fallback to the configuration file, so a null value is passed to initLib as is.
            Object rsaInitParams = cardParams.getRsaCardInitParams();
            try {
                LoggerManager.systemLogger.info("CardLib config rsacardImplClass=" + ini.rsacardImplClass);
                rsaCard = (IRSACard) Class.forName(ini.rsacardImplClass).newInstance();
                rsaCard.initLib(rsaInitParams);
                LoggerManager.systemLogger.info("CardLib constructor startup with rsaCard=" + rsaCard);
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error(
                        "CardLib constructor rsaCard failure with " + ini.rsacardImplClass, e);
                throw new PKIException("CardLib constructor rsaCard failure with " + ini.rsacardImplClass, e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error(
                        "CardLib constructor rsaCard failure with " + ini.rsacardImplClass, e);
                throw new PKIException("CardLib constructor rsaCard failure with " + ini.rsacardImplClass, e);
            }
            // Assigned after the try block; every catch path throws, so the final field is set
            // only when creation and initLib both succeeded.
            this.rsaCard = rsaCard;
        } else {
            this.rsaCard = new DummyRSACard();
        }

        LoggerManager.systemLogger.info("CardLib config rsacardImplClass=" + this.rsaCard);
    }

    /**
     * Synchronized so concurrent unload calls do not overlap; each operator's unInitLib failure is
     * logged and swallowed, so the method never throws and the RSA operator is still unloaded
     * after an SM2 failure.
     */
    public synchronized void unloadLib() {
        LoggerManager.systemLogger.info("CardLib unloadLib");

        if (null != this.sm2Card) {
            try {
                // The parameter is re-read from cardParams rather than the value the constructor
                // may have taken from the configuration file, so after an ini-file fallback
                // unInitLib receives null.
                Object param = null;
                if (cardParams != null)
                    param = cardParams.getSm2CardInitParams();

                LoggerManager.systemLogger.info("CardLib sm2Card unInitLib");
                this.sm2Card.unInitLib(param);
            } catch (Exception e) {
                // 此处抛异常，只记日志，不抛出
                LoggerManager.exceptionLogger.error("CardLib unloadSM2Lib failure", e);
            }
        }
        if (null != this.rsaCard) {
            try {
                Object param = null;
                if (cardParams != null)
                    param = cardParams.getRsaCardInitParams();
                LoggerManager.systemLogger.info("CardLib rsaCard unInitLib");
                this.rsaCard.unInitLib(param);
            } catch (Exception e) {
                // 此处抛异常，只记日志，不抛出
                LoggerManager.exceptionLogger.error("CardLib unloadRSALib failure", e);
            }
        }
    }

    /**
     * Symmetric key generation never touches a card; both overloads hand the mechanism (and key
     * bytes) straight to the software session.
     */
    public Key generateKey(Mechanism mechanism) throws PKIException {
        return this.softLib.generateKey(mechanism);
    }

    public Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {
        return this.softLib.generateKey(mechanism, keyData);
    }

    /**
     * Reads export flag, key slot and usage from the mechanism's optional GenKeyAttribute, then
     * dispatches by mechanism type: SM2 first, then ECC, then RSA, the first substring match
     * winning.
     */
    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("GenerateKeyPair >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n keyLength: " + keyLength);
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        KeyPair keypair = null;

        // 通过附加参数GenKeyAttribute指定是否导出、密钥索引和密钥用途

        boolean isExport;
        int keyIndex;
        int keyUsage;

        // Example: a null parameter or any parameter that is not a GenKeyAttribute gives
        // isExport=true, keyIndex=-1, keyUsage=0; a GenKeyAttribute copies isExport, keyNum and
        // keyUsage unchanged.
        Object param = mechanism.getParam();
        if (param == null) {
            // 无参数：默认导出，密钥索引为-1
            isExport = true;
            keyIndex = -1;
            keyUsage = 0;
        } else if (param instanceof GenKeyAttribute) {
            GenKeyAttribute attr = (GenKeyAttribute) param;
            isExport = attr.isExport;
            keyIndex = attr.keyNum;
            keyUsage = attr.keyUsage;
        } else {
            // 其他参数类型：默认导出，密钥索引为-1
            isExport = true;
            keyIndex = -1;
            keyUsage = 0;
        }

        try {
            // Because the type tests are substring checks, a type string containing "SM2" goes to
            // the SM2 card even if it also contains "ECC" or "RSA".
            if (isSM2Type(mechanism)) {
                keypair = this.sm2Card.generateKeyPair(isExport, keyIndex, keyUsage);
            } else if (isECCType(mechanism)) {
                // ECC目前只支持prime256v1

                String curveName = mechanism.getCurveName();
                // Only the exact curve name "prime256v1" is accepted; a null curve name or any
                // other spelling fails here before the ECC card is called.
                if (!"prime256v1".equals(curveName)) {
                    throw new PKIException("GenerateKeyPair failure: invalid curveName=" + curveName);
                } else {
                    keypair = this.eccCard.generateKeyPair(isExport, keyIndex, keyUsage);
                }
            } else if (isRSAType(mechanism)) {
                // keyLength is used only on the RSA path; SM2 and ECC generation ignore it.
                keypair = this.rsaCard.generateKeyPair(isExport, keyLength, keyIndex, keyUsage);
            } else {
                throw new PKIException("GenerateKeyPair failure: invalid mechanism=" + mechanism);
            }

        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("GenerateKeyPair <<<<<<Failure", e);
            throw new PKIException("GenerateKeyPair failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("GenerateKeyPair <<<<<<Failure", e);
            throw new PKIException("GenerateKeyPair failure", e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("GenerateKeyPair <<<<<<Finished: \n" + SADKDebugger.dump(keypair));
        }

        return keypair;
    }

    // ///////////////////////////////
    // //////// 签名/验证/加/解密 ////////
    // ///////////////////////////////
    // 签名：通过密码卡中的私钥签名
    // 验证：通过密码卡中的公钥验证
    @Override
    public byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("signByHash >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(priKey));
            buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        try {

            // 检查hash值
            HashUtil.checkHashLength(mechanism, hashValue);

            byte[] signData = null;

            // Branch order matters: SM2WithSM3, then ECDSA, and every other mechanism falls
            // through to the RSA card.
            if (Mechanisms.isSM2WithSM3(mechanism)) {
                // 检查SM3的hash长度
                byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);

                // 调用密码卡进行签名
                byte[] cardSignData = this.sm2Card.signByHash(priKey, sm3HashValue);

                // 检查SM2签名结果的数据长度
                signData = confirmSM2SignValueLength(cardSignData);

            } else if (Mechanisms.isECDSA(mechanism)) {
                // ECC密钥进行签名，密码卡返回签名数据
                byte[] cardSignData = this.eccCard.signByHash(priKey, hashValue);

                // ECC需要进行编码成ASN.1的格式
                signData = ECCHelper.encodeToStdAsn1(32, cardSignData);

            } else {
                // RSA：将hash值封装为DigestInfo后签名
                byte[] digestInfoBytes = DigestInfoHelper.buildDigestInfo(mechanism, hashValue);
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);

            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("signByHash <<<<<<Finished: signData=" + SADKDebugger.dump(signData));
            }

            return signData;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("signByHash <<<<<<Failure", e);
            throw new PKIException("signByHash failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("signByHash <<<<<<Failure", e);
            throw new PKIException("signByHash failure: " + e.getMessage(), e);
        }

    }

    /**
     * Verifies against a caller-supplied hash; the SM2 branch accepts the signature as raw 64-byte
     * r||s or as ASN.1 and normalizes it to raw before calling the card.
     */
    @Override
    public boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData)
            throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("verifyByHash >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ").append(SADKDebugger.dump(pubKey));
            buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        try {

            // 检查hash值
            HashUtil.checkHashLength(mechanism, hashValue);

            boolean verifyResult;

            if (Mechanisms.isSM2WithSM3(mechanism)) {
                // 检查SM3的hash长度
                byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);
                // 将签名值转换为RAW(r||s)格式
                byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
                verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);

            } else if (Mechanisms.isECDSA(mechanism)) {

                // 将签名值编码为标准ASN.1格式
                byte[] signValue = ECCHelper.encodeToStdAsn1(32, signData);
                verifyResult = this.eccCard.verifyByHash(pubKey, hashValue, signValue);
            } else {

                // RSA：将hash值封装为DigestInfo后验证
                byte[] digestInfoBytes = DigestInfoHelper.buildDigestInfo(mechanism, hashValue);
                // The result is the card's boolean; a false result is returned, not thrown, while
                // a card exception becomes a PKIException below.
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verifyByHash <<<<<<Finished: verifyResult=" + verifyResult);
            }

            return verifyResult;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("verifyByHash <<<<<<Failure", e);
            throw new PKIException("verifyByHash failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyByHash <<<<<<Failure", e);
            throw new PKIException("verifyByHash failure: " + e.getMessage(), e);
        }

    }

    /**
     * 消息的签名
     * 
     * @param mechanism
     *            机制（算法规范）
     * @param priKey
     *            私钥
     * @param sourceData
     *            签名原文，签名过程中先对原文做hash
     * @return 签名值
     * @throws PKIException
     */
    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("sign message >>>>>>Running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // Unlike signByHash, this overload computes the digest itself, so each branch chooses its
        // own hashing step before the card signs.
        try {
            byte[] signData = null;

            if (Mechanisms.isSM2WithSM3(mechanism)) {

                // The SM2 digest needs the key object because hashSM3Digest takes it to compute
                // the Z value, so any private key that is not an SM2Key is refused before hashing.
                if (!(priKey instanceof SM2Key)) {
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key) priKey;

                // 计算含Z值的SM3杂凑值
                byte[] sm3HashValue = DigestInfoHelper.hashSM3Digest(cardKey, sourceData);

                // 检查SM3的hash长度
                sm3HashValue = confirmSM3HashValueLength(sm3HashValue);

                // 调用密码卡进行签名
                byte[] cardSignData = this.sm2Card.signByHash(priKey, sm3HashValue);
                signData = confirmSM2SignValueLength(cardSignData);

            } else if (Mechanisms.isECDSA(mechanism)) {

                // ECDSA data is hashed in software through HashUtil with the mechanism's digest;
                // the card only sees the finished hash.
                byte[] hashValue = HashUtil.RSAHashMessageByJNI(sourceData, mechanism, false);
                // ECC密钥进行签名，密码卡返回签名数据
                signData = ECCHelper.encodeToStdAsn1(32, this.eccCard.signByHash(priKey, hashValue));

            } else {

                // 对原文做hash并封装为DigestInfo
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceData);
                // 调用密码卡进行签名
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("sign message <<<<<<Finished: signData=" + SADKDebugger.dump(signData));
            }

            return signData;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("sign message <<<<<<Failure", e);
            throw new PKIException("sign message failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("sign message <<<<<<Failure", e);
            throw new PKIException("sign message failure: " + e.getMessage(), e);
        }
    }

    /**
     * 大文件数据的签名，先对输入流做杂凑运算，再由密码卡签名。
     * 
     * @param mechanism
     *            机制（算法规范）
     * @param priKey
     *            私钥
     * @param sourceStream
     *            待签名的输入流
     * @return 签名值
     * @throws PKIException
     */
    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
        // Stream variant of sign; the stream is consumed exactly once by the hashing helper, and
        // there is no ECDSA branch, so every mechanism other than SM2WithSM3 is hashed into a
        // DigestInfo and signed by the RSA card.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n privateKey: ").append(SADKDebugger.dump(priKey));
            buffer.append("\n sourceStream: ").append(SADKDebugger.dump(sourceStream));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        try {
            byte[] signData = null;

            if (Mechanisms.isSM2WithSM3(mechanism)) {

                // Same SM2Key requirement as the byte-array overload, for the same Z-value hashing
                // reason.
                if (!(priKey instanceof SM2Key)) {
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key) priKey;

                // 计算含Z值的SM3杂凑值
                byte[] sm3HashValue = DigestInfoHelper.hashSM3Digest(cardKey, sourceStream);
                // 检查SM3的hash长度
                sm3HashValue = confirmSM3HashValueLength(sm3HashValue);

                // 调用密码卡进行签名
                byte[] cardSignData = this.sm2Card.signByHash(priKey, sm3HashValue);
                signData = confirmSM2SignValueLength(cardSignData);

            } else {

                // 对原文做hash并封装为DigestInfo
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceStream);
                // 调用密码卡进行签名
                signData = this.rsaCard.signByHash(priKey, digestInfoBytes);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("sign stream <<<<<<Finished: signData=" + SADKDebugger.dump(signData));
            }

            return signData;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("sign stream <<<<<<Failure", e);
            throw new PKIException("sign stream failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("sign stream <<<<<<Failure", e);
            throw new PKIException("sign stream failure: " + e.getMessage(), e);
        }
    }

    /**
     * 消息的验证
     * 
     * @param mechanism
     *            机制（算法规范）
     * @param pubKey
     *            公钥
     * @param sourceData
     *            验证原文，验证过程中先对原文做hash
     * @param signData
     *            签名值
     * @return 验证对错
     * @throws PKIException
     */
    @Override
    public boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData)
            throws PKIException {
        // Hashes the message itself, then verifies on the card; for SM2 a second, Z-free attempt
        // may follow when the compatibility switch is on.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("verify message >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ").append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        try {
            boolean verifyResult = false;

            if (Mechanisms.isSM2WithSM3(mechanism)) {

                // The key must be an SM2Key because the Z-value digest is computed from it; other
                // public keys fail with a CardException.
                if (!(pubKey instanceof SM2Key)) {
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key) pubKey;

                // 将签名值转换为RAW(r||s)格式
                byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);

                // 计算含Z值的SM3杂凑值
                byte[] sm3HashValue = DigestInfoHelper.hashSM3Digest(cardKey, sourceData);

                // 检查SM3的hash长度
                sm3HashValue = confirmSM3HashValueLength(sm3HashValue);

                verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);

                // 兼容不含Z值的SM2签名：验证失败时再用不含Z值的杂凑值验证一次
                boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                // Example: a signature made over the plain SM3 digest of the data fails the first
                // check; with compatibility enabled the data is re-hashed with a null key and
                // checked again, so the method returns true. With compatibility off it returns
                // false.
                if (compatibleWithoutZ && (!verifyResult)) {
                    byte[] sm3HashWithoutZ = DigestInfoHelper.hashSM3Digest(null, sourceData);
                    sm3HashWithoutZ = confirmSM3HashValueLength(sm3HashWithoutZ);

                    verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else if (Mechanisms.isECDSA(mechanism)) {

                // The message is hashed in software; here signData is handed to the ECC card
                // unchanged, without the ASN.1 re-encoding verifyByHash applies.
                byte[] hashValue = HashUtil.RSAHashMessageByJNI(sourceData, mechanism, false);
                // 调用密码卡的接口,返回验证结果
                verifyResult = this.eccCard.verifyByHash(pubKey, hashValue, signData);

            } else {
                // All remaining mechanisms are verified by the RSA card against a DigestInfo built
                // from the data.
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceData);

                // 调用密码卡的接口,返回验证结果
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verify message <<<<<<Finished: verifyResult=" + verifyResult);
            }

            return verifyResult;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("verify message <<<<<<Failure", e);
            throw new PKIException("verify message failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verify message <<<<<<Failure", e);
            throw new PKIException("verify message failure: " + e.getMessage(), e);
        }
    }

    /**
     * 大文件数据的验证
     * 
     * @param mechanism
     *            机制（算法规范）
     * @param pubKey
     *            公钥
     * @param sourceStream
     *            待验证的输入流
     * @param signData
     *            签名值
     * @return 验证对错
     * @throws PKIException
     */

    @Override
    public boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData)
            throws PKIException {
        // Stream variant of verify; as in the stream sign, there is no ECDSA branch, so non-SM2
        // mechanisms go to the RSA card.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("sign stream >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n PublicKey: ").append(SADKDebugger.dump(pubKey));
            buffer.append("\n sourceStream: ").append(SADKDebugger.dump(sourceStream));
            buffer.append("\n signData: ").append(SADKDebugger.dump(signData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        try {

            boolean verifyResult = false;
            if (Mechanisms.isSM2WithSM3(mechanism)) {

                if (!(pubKey instanceof SM2Key)) {
                    throw new CardException("sign required SM2Key");
                }
                SM2Key cardKey = (SM2Key) pubKey;

                // 将签名值转换为RAW(r||s)格式
                byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);

                // 兼容不含Z值时，输入流需要读入内存以便第二次杂凑
                boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
                // An InputStream can be hashed only once, so when the Z-free retry may be needed
                // the whole stream is read into memory first; otherwise the stream is hashed
                // directly and nothing is buffered.
                byte[] sourceData = compatibleWithoutZ ? FileHelper.read(sourceStream) : null;

                // 计算含Z值的SM3杂凑值
                byte[] sm3HashValue = compatibleWithoutZ ? DigestInfoHelper.hashSM3Digest(cardKey, sourceData)
                        : DigestInfoHelper.hashSM3Digest(cardKey, sourceStream);

                // 检查SM3的hash长度
                sm3HashValue = confirmSM3HashValueLength(sm3HashValue);

                verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);

                // 兼容不含Z值的SM2签名：验证失败时再用不含Z值的杂凑值验证一次
                if (compatibleWithoutZ && (!verifyResult)) {
                    // sourceData is non-null here because this branch is reached only when
                    // compatibleWithoutZ is true, which is exactly when the stream was read into
                    // memory.
                    byte[] sm3HashWithoutZ = DigestInfoHelper.hashSM3Digest(null, sourceData);
                    sm3HashWithoutZ = confirmSM3HashValueLength(sm3HashWithoutZ);

                    verifyResult = this.sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
                }
            } else {
                // The RSA path hashes the stream directly, so the stream is consumed and cannot be
                // reused by the caller.
                byte[] digestInfoBytes = DigestInfoHelper.hashDigestInfo(mechanism, sourceStream);

                // 调用密码卡的接口,返回验证结果
                verifyResult = this.rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verify stream <<<<<<Finished: verifyResult=" + verifyResult);
            }

            return verifyResult;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("verify stream <<<<<<Failure", e);
            throw new PKIException("verify stream failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verify stream <<<<<<Failure", e);
            throw new PKIException("verify stream failure: " + e.getMessage(), e);
        }

    }

    /**
     * 对消息进行加密的方法
     * 
     * @param mechanism
     *            机制（算法规范）
     * @param key
     *            加密密钥
     * @param sourceData
     *            明文
     * @return 加密后的数据
     * @throws PKIException
     */

    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        // Byte-array encryption: SM2 encrypts on the card with a public key, RSA on the card with
        // an RSAPublicKey, and anything else goes to the software session.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("encrypt message >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n Key: ").append(SADKDebugger.dump(key));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // 禁止ECC的直接加解密
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        try {
            byte[] encryptData = null;

            if (isSM2Type(mechanism)) {
                if (!(key instanceof PublicKey)) {
                    throw new PKIException("encrypt failure: required PublicKey");
                }
                encryptData = this.sm2Card.encrypt((PublicKey) key, sourceData);
                // The card returns RAW(C1C3C2); the helper checks the length against the plaintext
                // and converts it to the configured output format.
                encryptData = confirmSM2EncryptDataLength(encryptData, sourceData);
            } else {
                if (isRSAType(mechanism)) {
                    if (!(key instanceof RSAPublicKey)) {
                        throw new PKIException("encrypt failure: required RSAPublicKey");
                    }
                    encryptData = this.rsaCard.encrypt((RSAPublicKey) key, sourceData);
                } else {
                    // Mechanisms that are neither SM2 nor RSA, such as symmetric ciphers, are
                    // encrypted in software with the key as given.
                    encryptData = this.softLib.encrypt(mechanism, key, sourceData);
                }
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("encrypt message <<<<<<Finished: encryptData="
                        + SADKDebugger.dump(encryptData));
            }

            return encryptData;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("encrypt message <<<<<<Failure", e);
            throw new PKIException("encrypt message failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("encrypt message <<<<<<Failure", e);
            throw new PKIException("encrypt message failure: " + e.getMessage(), e);
        }
    }

    /**
     * 对消息进行解密的方法
     * 
     * @param mechanism
     *            机制（算法规范）
     * @param key
     *            解密密钥
     * @param encryptData
     *            密文
     * @return 解密后的明文
     * @throws PKIException
     */

    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        // Byte-array decryption; the SM2 path goes through trySM2Decrypt so ASN.1 and both raw
        // layouts are accepted, RSA uses the card, and other mechanisms use the software session.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("decrypt message >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n Key: ").append(SADKDebugger.dump(key));
            buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // 禁止ECC的直接加解密
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        try {
            byte[] decryptData = null;
            if (isSM2Type(mechanism)) {
                if (!(key instanceof PrivateKey)) {
                    throw new PKIException("decrypt failure: required PrivateKey");
                }
                decryptData = trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);
            } else {
                if (isRSAType(mechanism)) {
                    if (!(key instanceof RSAPrivateKey)) {
                        throw new PKIException("decrypt failure: required RSAPrivateKey");
                    }
                    decryptData = this.rsaCard.decrypt((RSAPrivateKey) key, encryptData);
                } else {
                    decryptData = this.softLib.decrypt(mechanism, key, encryptData);
                }
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("decrypt message <<<<<<Finished: decryptData="
                        + SADKDebugger.dump(decryptData));
            }

            return decryptData;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("decrypt message <<<<<<Failure", e);
            throw new PKIException("decrypt message failure: " + e.getMessage(), e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("decrypt message <<<<<<Failure", e);
            throw new PKIException("decrypt message failure: " + e.getMessage(), e);
        }

    }

    /**
     * Stream encryption; SM2 and RSA read the input into memory and write the ciphertext in one
     * call, while other mechanisms are streamed by the software session.
     */
    @Override
    public void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("encrypt stream>>>>>>Running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n in: ").append(SADKDebugger.dump(in));
            buffer.append("\n out: ").append(SADKDebugger.dump(out));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // 禁止ECC的直接加解密
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        try {
            // Key-type check runs before any bytes are read from the input stream.
            StreamEncryptChecker.checkAllowedKeyType(key);

            if (isSM2Type(mechanism)) {

                byte[] buff;
                int rLength;
                // Up to 8192 bytes are read, until the buffer is full or the stream ends, and their
                // count must not exceed 4096.
                try {
                    // Example: a 5000-byte stream fills 5000 bytes and is rejected by the 4096
                    // limit; a 100 KB stream stops after 8192 bytes and is also rejected, and the
                    // bytes past 8192 stay unread in the stream.
                    buff = new byte[8192];
                    rLength = 0;
                    int n;
                    while (rLength < buff.length && (n = in.read(buff, rLength, buff.length - rLength)) != -1) {
                        rLength += n;
                    }
                } catch (Exception e) {
                    throw new PKIException("encrypt stream failure: file read error", e);
                }

                // Exactly 4096 bytes passes. An empty stream also passes this check and reaches
                // the card; the result check afterwards then fails with "Missing sourceData".
                if (rLength > 4096)
                    throw new PKIException("encrypt stream failure: message more than 4096");

                byte[] sourceData = new byte[rLength];
                System.arraycopy(buff, 0, sourceData, 0, sourceData.length);

                byte[] encryptData = this.sm2Card.encrypt((PublicKey) key, sourceData);

                // 检查加密数据结果的长度
                encryptData = confirmSM2EncryptDataLength(encryptData, sourceData);
                try {
                    out.write(encryptData, 0, encryptData.length);
                } catch (Exception e) {
                    throw new PKIException("encrypt stream failure: file write error", e);
                }
            } else {
                if (isRSAType(mechanism)) {
                    if (!(key instanceof RSAPublicKey)) {
                        throw new PKIException("encrypt failure: required RSAPublicKey");
                    }
                    // The whole input is read into memory and encrypted in a single RSA card call,
                    // so the input must fit what one RSA operation accepts.
                    byte[] sourceData = FileHelper.read(in);
                    byte[] encryptData = this.rsaCard.encrypt((RSAPublicKey) key, sourceData);
                    out.write(encryptData, 0, encryptData.length);
                } else {
                    this.softLib.encrypt(mechanism, key, in, out);
                }
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("encrypt stream<<<<<<Finished");
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("encrypt stream<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("encrypt stream<<<<<<Failure", e);
            throw new PKIException("encrypt stream failure: " + e.getMessage(), e);
        }

    }

    /**
     * Stream decryption; mirrors the stream encrypt, with SM2 ciphertext read into memory and
     * decrypted through trySM2Decrypt.
     */
    @Override
    public void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("decrypt stream >>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            buffer.append("\n in: ").append(SADKDebugger.dump(in));
            buffer.append("\n out: ").append(SADKDebugger.dump(out));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // 禁止ECC的直接加解密
        EncryptTypeDetector.forbidECCEncrypt(mechanism);

        try {

            StreamEncryptChecker.checkAllowedKeyType(key);

            if (isSM2Type(mechanism)) {

                byte[] buff;
                int rLength;
                try {
                    buff = new byte[8192];
                    rLength = 0;
                    int n;
                    while (rLength < buff.length && (n = in.read(buff, rLength, buff.length - rLength)) != -1) {
                        rLength += n;
                    }
                } catch (Exception e) {
                    throw new PKIException("decrypt stream failure: file read error", e);
                }
                // Ciphertext may be up to 5120 bytes; trySM2Decrypt separately rejects anything
                // under 96 bytes, so valid SM2 input here lies between 96 and 5120 bytes.
                if (rLength > 5120)
                    throw new PKIException("decrypt stream failure: message more than 5120");
                byte[] encryptData = new byte[rLength];
                System.arraycopy(buff, 0, encryptData, 0, encryptData.length);

                // 兼容多种密文格式的解密
                byte[] decryptData = trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);
                try {
                    out.write(decryptData, 0, decryptData.length);
                } catch (Exception e) {
                    throw new PKIException("decrypt stream failure: file write error", e);
                }
            } else {
                if (isRSAType(mechanism)) {
                    if (!(key instanceof RSAPrivateKey)) {
                        throw new PKIException("decrypt failure: required RSAPrivateKey");
                    }
                    // The whole RSA ciphertext is read into memory and decrypted in one card call
                    // before anything is written.
                    byte[] encryptData = FileHelper.read(in);
                    byte[] decryptData = this.rsaCard.decrypt((RSAPrivateKey) key, encryptData);
                    out.write(decryptData, 0, decryptData.length);
                } else {
                    this.softLib.decrypt(mechanism, key, in, out);
                }
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("decrypt stream<<<<<<Finished");
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("decrypt stream<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("decrypt stream<<<<<<Failure", e);
            throw new PKIException("decrypt stream failure: " + e.getMessage(), e);
        }

    }

    /**
     * Provider queries always answer with the software session's provider, whatever card operators
     * are loaded.
     */
    public Provider getProvider() {
        return this.softLib.getProvider();
    }

    public String getProviderName() {
        return this.softLib.getProviderName();
    }

    /**
     * Case-insensitive substring test: "sm2" and "SM2/SM3" both match; a null mechanism or null
     * type gives false without throwing.
     */
    private boolean isSM2Type(Mechanism mechanism) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("isSM2Type::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        boolean convertFlag = false;
        try {
            if ((mechanism == null) || (mechanism.getMechanismType() == null)) {
                convertFlag = false;
            } else {
                convertFlag = (mechanism.getMechanismType().toUpperCase().indexOf("SM2") != -1);
            }
        } finally {
            // Logging sits in finally so the decision is logged even when reading the mechanism
            // type throws.
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("isSM2Type::<<<<<<Finished: convertFlag=" + convertFlag);
            }
        }

        return convertFlag;
    }

    /**
     * Example: a type of "SHA256withRSA" upper-cases to "SHA256WITHRSA", which contains "RSA", so
     * it is treated as RSA; null mechanism or type gives false.
     */
    private boolean isRSAType(Mechanism mechanism) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("isRSAType::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        boolean convertFlag = false;
        try {
            if ((mechanism == null) || (mechanism.getMechanismType() == null)) {
                convertFlag = false;
            } else {
                convertFlag = (mechanism.getMechanismType().toUpperCase().indexOf("RSA") != -1);
            }
        } finally {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("isRSAType::<<<<<<Finished: convertFlag=" + convertFlag);
            }
        }

        return convertFlag;
    }

    /**
     * Only the literal substring "ECC" matches, so a type such as "SHA256withECDSA" is not ECC by
     * this test; generateKeyPair is its only caller here.
     */
    private boolean isECCType(Mechanism mechanism) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("isECCType::>>>>>>running");
            buffer.append("\n mechanism: ").append(SADKDebugger.dump(mechanism));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        boolean convertFlag = false;
        try {
            if ((mechanism == null) || (mechanism.getMechanismType() == null)) {
                convertFlag = false;
            } else {
                convertFlag = (mechanism.getMechanismType().toUpperCase().indexOf("ECC") != -1);
            }
        } finally {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("isECCType::<<<<<<Finished: convertFlag=" + convertFlag);
            }
        }

        return convertFlag;
    }

    // //////////////////////////////
    // //////// 内部方法 ////////
    // //////////////////////////////

    byte[] trySM2Decrypt(Mechanism mechanism, PrivateKey privateKey, byte[] encryptData) throws PKIException,
            CardException {
        // Below 96 bytes no SM2 ciphertext can pass the card path, so short input is rejected
        // before any format detection or card call.
        if ((encryptData == null) || (encryptData.length < 96)) {
            throw new PKIException("SM2Decrypt Failure with encryptData shortage");
        }

        byte[] decryptBytes = null;

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2Decrypt::>>>>>>running");
            buffer.append("\n cardKey: ").append(SADKDebugger.dump(privateKey));
            buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // 密码卡解密使用RAW(C1C3C2)格式的密文
        int cardRAWC1C3C2Format = 4;

        // 先判断是否是ASN.1格式的密文
        if (ASN1SM2Cipher.isASN1EncryptType(encryptData)) {
            // 第一种情况：ASN.1格式的密文，转换为RAW(C1C3C2)后解密
            LoggerManager.debugLogger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Running");
            // The ASN.1 branch builds the cipher object with format code 1 and asks it for the
            // RAW(C1C3C2) bytes.
            ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, 1);
            byte[] cardEncryptData = asn1.getEncryptedBytes(cardRAWC1C3C2Format);
            decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);
            LoggerManager.debugLogger.debug("SM2Decrypt::::::::ASN1(C1C3C2): Finished");
        } else {
            // 密文可能是RAW(C1C3C2)格式或RAW(C1C2C3)格式
            try {
                LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C3C2): Running");
                // 第二种情况：按RAW(C1C3C2)直接解密
                byte[] cardEncryptData = encryptData;
                // The raw attempt gives the input to the card unchanged; any Exception from it,
                // whatever its reason, triggers the C1C2C3 fallback.
                decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);

                LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C3C2): Finished");
            } catch (Exception e) {
                LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C2C3): Running");

                // 第三种情况：按RAW(C1C2C3)解析，转换为RAW(C1C3C2)后解密
                byte[] cardEncryptData = new ASN1SM2Cipher(encryptData, 16)
                        .getEncryptedBytes(cardRAWC1C3C2Format);
                decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);
                LoggerManager.debugLogger.debug("SM2Decrypt:::::::: RAW(C1C2C3): Finished");
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("SM2Decrypt::<<<<<<Finished: decryptBytes=" + SADKDebugger.dump(decryptBytes));
        }

        return decryptBytes;
    }

    /**
     * 通过密码卡解密数据，要求encryptData必须是RAW.C1C3C2密文
     */
    byte[] SM2CardDecrypt(PrivateKey privateKey, byte[] sm2EncryptData) throws PKIException, CardException {
        // The length check is repeated because the converted buffers from the ASN.1 and C1C2C3
        // paths reach the card through this method too.
        if ((sm2EncryptData == null) || (sm2EncryptData.length < 96)) {
            throw new PKIException("SM2Decrypt Failure with sm2EncryptData shortage");
        }

        byte[] decryptBytes = this.sm2Card.decrypt(privateKey, sm2EncryptData);
        return decryptBytes;
    }

    /**
     * SM3 digests handed to the SM2 card must be exactly 32 bytes; null or empty input gets its
     * own "Missing" message before the length test.
     */
    private byte[] confirmSM3HashValueLength(byte[] sm3HashValue) throws CardException {
        if ((sm3HashValue == null) || (sm3HashValue.length == 0)) {
            throw new CardException("Missing SM3HashValue");
        }

        if (sm3HashValue.length != 32) {
            throw new CardException("Require SM3HashValueLength=" + 32);
        }

        return sm3HashValue;
    }

    /**
     * Any 64-byte input is taken as raw r||s without parsing; longer input must be ASN.1, and
     * inputs of 1 to 63 bytes are always rejected.
     */
    private byte[] confirmSM2SignWithRawRS(byte[] sm2SignValue) throws CardException {
        if ((sm2SignValue == null) || (sm2SignValue.length == 0)) {
            throw new CardException("SM2SignValue missing");
        }

        if (sm2SignValue.length < 64) {
            throw new CardException("SM2SignValue less than 64");
        }

        byte[] rawRSSignValue = null;
        if ((sm2SignValue != null) && (sm2SignValue.length == 64)) {
            rawRSSignValue = sm2SignValue;
        } else {
            if (!ASN1SM2Signature.isASN1SignType(sm2SignValue)) {
                throw new CardException("SM2Signature data is null or neither asn1 nor 64 bytes!");
            }

            ASN1SM2Signature signature = new ASN1SM2Signature(sm2SignValue);
            rawRSSignValue = new byte[64];

            // Each component is written as a 32-byte unsigned big-endian value; example: an r
            // whose positive value has 31 significant bytes gets one leading zero byte, so r and s
            // always fill exactly 32 bytes each.
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, signature.getR().getPositiveValue()), 0,
                    rawRSSignValue, 0, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, signature.getS().getPositiveValue()), 0,
                    rawRSSignValue, 32, 32);
        }

        return rawRSSignValue;
    }

    /**
     * The card's SM2 signature must be exactly 64 bytes (raw r||s); anything else is rejected
     * rather than converted.
     */
    private byte[] confirmSM2SignValueLength(byte[] sm2SignValue) throws CardException {
        if ((sm2SignValue == null) || (sm2SignValue.length == 0)) {
            throw new CardException("SM2SignValue missing");
        }

        if (sm2SignValue.length != 64) {
            throw new CardException("SM2SignValue not equal with 64");
        }

        return sm2SignValue;
    }

    /**
     * Checks the card's RAW(C1C3C2) output against the plaintext and converts it to the output
     * format chosen by CompatibleConfig.
     */
    private byte[] confirmSM2EncryptDataLength(byte[] encryptData, byte[] sourceData) throws CardException {

        if ((sourceData == null) || (sourceData.length == 0)) {
            throw new CardException("Missing sourceData");
        }

        if ((encryptData == null) || (encryptData.length == 0)) {
            throw new CardException("Missing encryptData");
        }

        // The ciphertext must be exactly 96 bytes longer than the plaintext; example: 16 plaintext
        // bytes require 112 ciphertext bytes, and 111 or 113 are rejected.
        if ((encryptData.length - sourceData.length) != 96) {
            throw new CardException("Require encryptDataLength-sourceDatalength=96<<<<<<"
                    + encryptData.length + "," + sourceData.length + ">>>>>>");
        }

        // 将密码卡输出的RAW(C1C3C2)密文转换为配置的输出格式
        ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptData, 4);
        byte[] outEncryptData = asn1.getEncryptedBytes(CompatibleConfig.SM2OutputFormatEncryptedBytes);

        return outEncryptData;
    }

    // 导出SM2加密公钥
    @Override
    public PublicKey exportEncPublicKey() throws PKIException {
        // Delegates to the SM2 operator's export call; any failure is logged and wrapped, and the
        // key returned is whatever the operator supplies.
        PublicKey pubKey = null;

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("exportEncPublicKey >>>>>>running");
        }

        try {
            pubKey = this.sm2Card.expoertEncPublicKey();
        } catch (CardException e) {
            LoggerManager.exceptionLogger.error("exportEncPublicKey <<<<<<Failure", e);
            throw new PKIException("exportEncPublicKey failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("exportEncPublicKey <<<<<<Failure", e);
            throw new PKIException("exportEncPublicKey failure", e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("exportEncPublicKey <<<<<<Finished: \n");
        }

        return pubKey;
    }

    /**
     * 数字信封方式导入SM2密钥对
     * 
     * @param encryptKeyData
     *            数字信封，必须为192字节
     * @param CKID
     *            容器号
     * @return 是否导入成功
     * @throws PKIException
     */
    @Override
    public boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws PKIException {
        // Imports an enveloped SM2 key pair into the container numbered CKID on the SM2 card and
        // returns the card's success flag.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("importSM2KeyPair >>>>>>running");
            buffer.append("\n encryptKeyData: ").append(SADKDebugger.dump(encryptKeyData));
            buffer.append("\n CKID: " + CKID);
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        boolean result = false;
        try {
            // The length check sits inside the try, so its PKIException is caught by the Throwable
            // branch, logged with a dump of the envelope, and wrapped in a new "importSM2KeyPair
            // failure" exception.
            if ((encryptKeyData == null) || (encryptKeyData.length != 192)) {
                throw new PKIException("importSM2KeyPair failure encryptKeyData is not 192 bytes!");
            }

            result = this.sm2Card.importSM2KeyPair(encryptKeyData, CKID);
        } catch (CardException e) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("importSM2KeyPair <<<<<<Failure");
            buffer.append("\n encryptKeyData: ").append(SADKDebugger.dump(encryptKeyData));
            buffer.append("\n CKID: " + CKID);
            LoggerManager.exceptionLogger.error(buffer.toString(), e);
            throw new PKIException("importSM2KeyPair failure", e);
        } catch (Throwable e) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("importSM2KeyPair <<<<<<Failure");
            buffer.append("\n encryptKeyData: ").append(SADKDebugger.dump(encryptKeyData));
            buffer.append("\n CKID: " + CKID);
            LoggerManager.exceptionLogger.error(buffer.toString(), e);
            throw new PKIException("importSM2KeyPair failure", e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("importSM2KeyPair <<<<<<Finished: \n");
        }

        return result;
    }

    /**
     * Reports the flag fixed at construction from the SM2 operator's class.
     */
    @Override
    public boolean isC200Card() {
        return isC200Card;
    }

    /**
     * Fixed device name, independent of which card classes were configured.
     */
    @Override
    public String getDeviceName() {
        return "JCARD_LIB";
    }

    @Override
    public int getDeviceType() {
        return 3;
    }

    /**
     * Returns null, not an empty array, so callers must null-check before iterating.
     */
    @Override
    public DeviceInfo[] getDeviceInfos() throws PKIException {
        return null;
    }

    /**
     * Runs the idle test on the SM2, ECC and RSA operators in that order; a false answer is
     * counted and the loop continues, while an exception from any one aborts at once with a
     * PKIException.
     */
    @Override
    public boolean checkIdleTest() throws PKIException {
        int checkIdleError = 0;

        try {
            if ((this.sm2Card != null) && (!this.sm2Card.checkIdleTest())) {
                LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] <<<<<<Failure");
                checkIdleError++;
            }
        } catch (CardException e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] <<<<<<Failure", e);
            throw new PKIException("checkIdleTest[sm2Card] failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] <<<<<<Failure", e);
            throw new PKIException("checkIdleTest[sm2Card] failure", e);
        }

        try {
            if ((this.eccCard != null) && (!this.eccCard.checkIdleTest())) {
                LoggerManager.exceptionLogger.error("checkIdleTest[eccCard] <<<<<<Failure");
                checkIdleError++;
            }
        } catch (CardException e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[eccCard] <<<<<<Failure", e);
            throw new PKIException("checkIdleTest[eccCard] failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[eccCard] <<<<<<Failure", e);
            throw new PKIException("checkIdleTest[eccCard] failure", e);
        }

        try {
            if ((this.rsaCard != null) && (!this.rsaCard.checkIdleTest())) {
                LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] <<<<<<Failure");
                checkIdleError++;
            }
        } catch (CardException e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] <<<<<<Failure", e);
            throw new PKIException("checkIdleTest[rsaCard] failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] <<<<<<Failure", e);
            throw new PKIException("checkIdleTest[rsaCard] failure", e);
        }

        // True only when none of the three operators reported a failed idle test; example: SM2
        // fine, ECC false, RSA fine gives a count of 1 and the method returns false.
        return checkIdleError == 0;
    }

    /**
     * Always true for this session, whatever operators are loaded.
     */
    @Override
    public boolean useJniNativeOperation() throws PKIException {
        return true;
    }

}
