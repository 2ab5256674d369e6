/*
 * Builds, parses and optionally verifies PKCS#10 certification requests. ASN.1 work goes to
 * CSREncoder, CSRDecoder and CSRPublicKeyHelper, and key generation, signing and verifying go to a
 * Session. Generation paths create or accept a key pair, encode the CertificationRequestInfo, sign
 * exactly those encoded bytes and keep the result as a CSRMetadata. Load paths decode an existing
 * request into the same CSRMetadata. The metadata, keyPair and tempKeyPair fields are the shared
 * state the getters read, so most getters return null or 0 until a successful load or
 * request-building call sets them. SM2 signatures are switched between a raw 64-byte form and an
 * ASN.1 form, depending on formatSignedBytes or a format the caller asks for.
 */
package nbcb.cfca.sadk.asn1.pkcs;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.lib.crypto.card.CardLib;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequest;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.SM2OutputFormat;
import nbcb.cfca.sadk.system.global.P10RequestContextConfig;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.KeyUtil;

public class PKCS10 {

    /**
     * Selector values for SM2 signature output: 1 asks for the ASN.1 encoding of R and S, and 2
     * for the raw 64-byte concatenation. formatOutputSM2SignValue treats every value other than 2
     * like 1.
     */
    static final int SM2P10_OUTPUT_SIGNFORMAT_ASN1 = 1;
    static final int SM2P10_OUTPUT_SIGNFORMAT_RAW = 2;

    /**
     * The generateDoublePKCS10Request overloads that take no challenge password put this fixed
     * value in the attributes next to the temporary public key. Overloads with a challengePassword
     * parameter shadow it.
     */
    private final static String challengePassword = "111111";
    /**
     * SM2 signature encoding used when generating requests. It starts from the global
     * compatibility setting and can be changed per instance with setFormatSignedBytes.
     */
    private int formatSignedBytes = CompatibleConfig.P10RequestFormatSignedBytes;
    /**
     * When true, load checks the request signature before accepting it. The constructor sets it
     * from the global P10 request configuration.
     */
    private boolean needVerify = false;
    /**
     * Result of the last signature check made by load. It is written only when needVerify is true,
     * so with verification off it keeps its earlier value (false for a new instance).
     */
    private boolean p10RequestVerifyState = false;
    /**
     * Subject for the generate overloads that take no X500Name. It is parsed into an X500Name only
     * when such a call runs, so a bad value from setDefaultSubjectDN surfaces there.
     */
    private String defaultSubjectX500Name = "CN=certRequisition,O=EXAMPLE TEST CA,C=CN";

    /**
     * Session used by overloads that take none. The constructor makes sure it is never null.
     */
    private final Session session;

    /**
     * Key pair of the last request signed by this instance. Only the signing generate calls set
     * it, and load never changes it.
     */
    private KeyPair keyPair = null;

    /**
     * Software temporary key pair of the last double request. It is null after a single request,
     * or when a C200 card supplied the temporary public key.
     */
    private KeyPair tempKeyPair;

    /**
     * Decoded or generated view of the current request, which the request getters read.
     */
    private CSRMetadata metadata;

    public PKCS10() {
        this(BCSoftLib.INSTANCE());
    }

    public PKCS10(Session session) {
        // A null session falls back to the software library instead of failing on the first call.
        this.session = (session == null) ? BCSoftLib.INSTANCE() : session;
        this.needVerify = P10RequestContextConfig.getP10RequestVerifyState();
    }

    /**
     * Decodes the bytes through CSRDecoder, then hands the ASN.1 structure to the other overload,
     * so both paths share the metadata and verification steps.
     */
    public void load(byte[] p10Data) throws PKIException {
        PKCS10CertificationRequest p10CertificationRequest = CSRDecoder.decodedCertificationRequest(p10Data);
        this.load(p10CertificationRequest.toASN1Structure());
    }

    /**
     * Parses the request into CSRMetadata, optionally verifies its signature with this instance's
     * session, and only then replaces the stored metadata. On any failure the previously loaded or
     * generated state stays in place.
     */
    public void load(CertificationRequest certficationRequest) throws PKIException {
        if (certficationRequest == null) {
            throw new PKIException("load failure when certficationRequest parameter certficationRequest=null ");
        }
        byte[] base64P10Data;
        try {
            // The Base64 text is computed first so that each failure below can log the request it
            // rejected.
            base64P10Data = Base64.encode(certficationRequest.getEncoded());
        } catch (IOException e) {
            throw new PKIException("load failure when certficationRequest invalid certficationRequest: base64P10Data failed", e);
        }
        CSRMetadata metadata;
        try {
            metadata = new CSRMetadata(certficationRequest);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("load failure when certficationRequest decodedCSRMetadata failed: " + Strings.fromByteArray(base64P10Data), e);

            throw new PKIException("load failure when certficationRequest decodedCSRMetadata failed", e);
        }
        Mechanism mechanism = metadata.mechanism;
        PublicKey publicKey = metadata.publicKey;
        byte[] sourceData = metadata.sourceData;
        byte[] signature = metadata.signature;

        // Starts true so that, with verification disabled, the request is accepted without a
        // check.
        boolean p10VerifyResult = true;
        if (this.needVerify) {
            try {
                p10VerifyResult = this.veirfyP10CertificationRequest(mechanism, publicKey, sourceData, signature, this.session);
            } catch (PKIException e) {
                LoggerManager.exceptionLogger.error("load failure when certficationRequest veirfyP10CertificationRequest failed: " + Strings.fromByteArray(base64P10Data), e);
                throw new PKIException("veirfyP10CertificationRequest verify failed", e);
            }
            // Recorded before the false case throws, so getP10RequestVerifyState reports false
            // even though load fails.
            this.p10RequestVerifyState = p10VerifyResult;
            if (!p10VerifyResult) {
                LoggerManager.exceptionLogger.error("load failure when certficationRequest veirfyP10CertificationRequest False: " + Strings.fromByteArray(base64P10Data));
                throw new PKIException("veirfyP10CertificationRequest verify failed");
            }
        }
        // Assigned only after every check has passed, so getters never see a request that failed
        // verification.
        this.metadata = metadata;
        this.metadata.base64P10Data = Base64.encode(base64P10Data);
    }

    public void setNeedVerify(boolean needVerify) {
        this.needVerify = needVerify;
    }

    public void setDefaultSubjectDN(String defaultSubjectDN) {
        this.defaultSubjectX500Name = defaultSubjectDN;
    }

    /**
     * @param formatSignedBytes the formatSignedBytes to set
     */
    public void setFormatSignedBytes(int formatSignedBytes) {
        // No range check: any value other than 2 later gives ASN.1 SM2 signatures, so 3 behaves
        // like 1.
        this.formatSignedBytes = formatSignedBytes;
        LoggerManager.systemLogger.info("setFormatSignedBytes>>>>>>: formatSignedBytes=" + formatSignedBytes);
    }

    /**
     * Each shorter overload fills in the instance session, the default subject, the fixed
     * challenge password and finally a flag of true, then reaches the full method.
     */
    public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength) throws PKIException {
        return generateDoublePKCS10Request(mechanism, keyLength, this.session);
    }

    public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, Session session) throws PKIException {
        return generateDoublePKCS10Request(mechanism, keyLength, new X500Name(this.defaultSubjectX500Name), challengePassword, session);
    }

    public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, Session session, boolean isSoftKey) throws PKIException {
        return generateDoublePKCS10Request(mechanism, keyLength, new X500Name(this.defaultSubjectX500Name), challengePassword, session, isSoftKey);
    }

    public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, X500Name subject, String challengePassword, Session session) throws PKIException {
        return generateDoublePKCS10Request(mechanism, keyLength, subject, challengePassword, session, true);
    }

    /**
     * Creates the signing key pair and a temporary public key, puts the temporary key with the
     * challenge password into the request attributes, signs, then stores metadata, keyPair and
     * tempKeyPair. It returns the encoded request kept in the metadata.
     */
    public byte[] generateDoublePKCS10Request(Mechanism mechanism, int keyLength, X500Name subject, String challengePassword, Session session, boolean isEncSoftKey) throws PKIException {
        if (session == null) {
            throw new PKIException("generateDoublePKCS10Request Failure: session=null!");
        }
        String keyType = Mechanisms.getKeyType(mechanism);
        // The main key pair comes from the given session, which may be a card.
        KeyPair keypair = generateCSRKeyPair(mechanism, keyLength, session);
        KeyPair tempKeyPair;
        PublicKey tempPublicKey;
        // C200 cards with SM2 keys supply their internal encryption public key; otherwise a soft temporary key pair is generated
        if (isC200CardAndSM2Key(session, keyType)) {
            tempKeyPair = null;
            // No temporary private key exists in this case, so tempKeyPair ends up null and only
            // the public key goes into the request.
            tempPublicKey = getC200InternalEncPublicKey(session);
        } else {
            // The temporary pair is always made in software with the same key type and length,
            // whatever the session, so getTemporaryPrivateKey can return its private key.
            tempKeyPair = KeyUtil.generateKeyPair(new Mechanism(keyType), keyLength, BCSoftLib.INSTANCE());
            tempPublicKey = tempKeyPair.getPublic();
        }
        this.metadata = generateCertificateSigningRequest(mechanism, subject, keypair, keyType, tempPublicKey, challengePassword, session);
        // Fields are assigned only after the request was built, so a failure leaves the previous
        // key pairs untouched.
        this.keyPair = keypair;
        this.tempKeyPair = tempKeyPair;
        return this.metadata.base64P10Data;
    }

    public byte[] generatePKCS10Request(Mechanism mechanism, int keyLength) throws PKIException {
        return generatePKCS10Request(mechanism, keyLength, this.session);
    }

    /**
     * Generates a fresh key pair and builds a request for the default subject with no attributes.
     */
    public byte[] generatePKCS10Request(Mechanism mechanism, int keyLength, Session session) throws PKIException {
        KeyPair keypair = generateCSRKeyPair(mechanism, keyLength, session);
        return generatePKCS10Request(mechanism, new X500Name(this.defaultSubjectX500Name), null, keypair.getPublic(), keypair.getPrivate(), session);
    }

    public byte[] generatePKCS10Request(Mechanism mechanism, X500Name subject, ASN1Set attributes, PublicKey publicKey, PrivateKey privateKey) throws PKIException {
        return generatePKCS10Request(mechanism, subject, attributes, publicKey, privateKey, this.session);
    }

    /**
     * Signs with the given private key through the session. tempKeyPair is cleared because single
     * requests carry no temporary key.
     */
    public byte[] generatePKCS10Request(Mechanism mechanism, X500Name subject, ASN1Set attributes, PublicKey publicKey, PrivateKey privateKey, Session session) throws PKIException {
        if (session == null) {
            throw new PKIException("generatePKCS10Request Failure: session=null!");
        }
        String keyType = Mechanisms.getKeyType(mechanism);
        // Wrapping the caller's keys lets getKeyPair and getPrivateKey return them afterwards.
        KeyPair keypair = new KeyPair(publicKey, privateKey);
        this.metadata = generateCertificateSigningRequest(mechanism, subject, keypair, keyType, attributes, session);
        this.keyPair = keypair;
        this.tempKeyPair = null;
        return this.metadata.base64P10Data;
    }

    /**
     * Used for signatures made outside this class. The signature must cover the encoding of the
     * request info that this method rebuilds from the same subject, attributes and public key.
     */
    public byte[] generatePKCS10Request(Mechanism mechanism, X500Name subject, ASN1Set attributes, PublicKey publicKey, byte[] signature) throws PKIException {
        CertificationRequestInfo certRequestInfo;
        try {
            certRequestInfo = CSREncoder.buildCertificationRequestInfo(subject, attributes, publicKey);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("generatePKCS10Request failure when buildCertificationRequestInfo", e);
            throw new PKIException("generatePKCS10Request failure when buildCertificationRequestInfo", e);
        }
        return generatePKCS10Request(mechanism, certRequestInfo, signature);
    }

    /**
     * Assembles the request without signing or verifying. The stored metadata is replaced, but
     * keyPair and tempKeyPair keep whatever an earlier call set.
     */
    public byte[] generatePKCS10Request(Mechanism mechanism, CertificationRequestInfo certRequestInfo, byte[] signature) throws PKIException {
        try {
            CertificationRequest certRequest = CSREncoder.buildCertificationRequest(mechanism, certRequestInfo, signature);
            this.metadata = new CSRMetadata(certRequest);
            return CSREncoder.buildCertificationRequestData(certRequest);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("generatePKCS10Request failure", e);
            throw new PKIException("generatePKCS10Request failure", e);
        }
    }

    /**
     * The PKIException is rethrown as an unchecked SecurityException, so callers have no checked
     * exception to declare.
     */
    public CertificationRequestInfo generateCertificationRequestInfo(X500Name subject, ASN1Set attributes, PublicKey publicKey) {
        try {
            return CSREncoder.buildCertificationRequestInfo(subject, attributes, publicKey);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("generateCertificationRequestInfo failure", e);
            throw new SecurityException("generateCertificationRequestInfo failure" , e );
        }
    }

    /**
     * Runs the five-argument generatePKCS10Request with the instance session and returns its bytes
     * converted by Strings.fromByteArray.
     */
    public String generateCertificationRequest(Mechanism mechanism, X500Name subject, ASN1Set attributes, PublicKey publicKey, PrivateKey privateKey) throws PKIException {
        String base64P10Text = null;
        byte[] base64P10Data = generatePKCS10Request(mechanism, subject, attributes, publicKey, privateKey);
        try {
            base64P10Text = Strings.fromByteArray(base64P10Data);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("generateCertificationRequest base64P10Data to base64String failure", e);
            throw new PKIException("generateCertificationRequest failure", e);
        }
        return base64P10Text;
    }

    /**
     * Returns the encoded request info, the same kind of bytes generateCertificateSigningRequest
     * signs, so an external signer can produce the input for the signature overload of
     * generatePKCS10Request.
     */
    public byte[] parseCertificationRequestInfoToBytes(CertificationRequestInfo certRequestInfo) throws PKIException {
        try {
            return CSREncoder.buildCertificationRequestInfoData(certRequestInfo);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("parseCertificationRequestInfoToBytes failure", e);
            throw new PKIException("parseCertificationRequestInfoToBytes failure", e);
        }
    }

    /**
     * Returns null, after logging, when CSRPublicKeyHelper finds no temporary public key in the
     * attributes. Otherwise it returns the Base64 encoding of the key data found.
     */
    public byte[] getTemporaryPublicKeyDataFromAttributes(ASN1Set attributes) throws PKIException {
        byte[] base64TemporaryPublicKeyData = null;
        byte[] temporaryPublicKeyData = CSRPublicKeyHelper.buildTemporaryPublicKeyDataFromP10(attributes);
        if (temporaryPublicKeyData == null) {
            LoggerManager.exceptionLogger.error("getTemporaryPublicKeyDataFromAttributes warining: temporaryPublicKeyData=null");
        } else {
            base64TemporaryPublicKeyData = Base64.encode(temporaryPublicKeyData);
        }
        return base64TemporaryPublicKeyData;
    }

    /**
     * A missing temporary key comes back as null from the byte variant and is passed on as null,
     * not as an exception.
     */
    public String getTemporaryPublicKeyFromAttributes(ASN1Set attributes) throws PKIException {
        String base64TemporaryPublicKeyText = null;
        byte[] base64TemporaryPublicKeyData = getTemporaryPublicKeyDataFromAttributes(attributes);
        if (base64TemporaryPublicKeyData != null) {
            try {
                base64TemporaryPublicKeyText = Strings.fromByteArray(base64TemporaryPublicKeyData);
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("getTemporaryPublicKeyDataFromAttributes warining: temporaryPublicKeyData=null");
                throw new PKIException("getTemporaryPublicKeyDataFromAttributes warining: temporaryPublicKeyData base64 failed", e);
            }
        }
        return base64TemporaryPublicKeyText;
    }

    /**
     * Returns null unless the session is a CardLib whose isC200Card is true. Failures from
     * exportEncPublicKey are wrapped in PKIException.
     */
    private PublicKey getC200InternalEncPublicKey(Session session) throws PKIException {
        PublicKey pubKey = null;
        if (session instanceof CardLib) {
            CardLib cardLib = (CardLib) session;
            if (cardLib.isC200Card()) {
                try {
                    pubKey = session.exportEncPublicKey();
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("getC200InternalEncPublicKey failure", e);
                    throw new PKIException("getC200InternalEncPublicKey failure", e);
                }
            }
        }
        return pubKey;
    }

    /**
     * Needs a loaded or generated request. It throws IllegalArgumentException when there is none,
     * or when buildP10PublicKeySize rejects the key's type.
     */
    public int getKeySize() {
        if ( this.metadata == null || this.metadata.publicKey == null ) {
            throw new IllegalArgumentException("PKCS#10 publicKey is null");
        }
        try {
            return CSRPublicKeyHelper.buildP10PublicKeySize(this.metadata.publicKey);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("PKCS#10 publicKey invalid keyType: " + this.metadata.publicKey.getClass(), e);
            throw new IllegalArgumentException("PKCS#10 publicKey invalid keyType: " + this.metadata.publicKey.getClass());
        }
    }

    public ASN1Set getAttributes() {
        return this.metadata == null ? null : this.metadata.attributes;
    }

    public PublicKey getPublicKey() {
        return this.metadata == null ? null : this.metadata.publicKey;
    }

    public PublicKey getTemporaryPublicKey() {
        return this.metadata == null ? null : this.metadata.tempPublicKey;
    }

    public String getSubject() {
        return this.metadata == null ? null : this.metadata.subject.toString();
    }

    /**
     * Stays null after load alone, because only the signing generate calls set it.
     */
    public KeyPair getKeyPair() {
        return this.keyPair;
    }

    public KeyPair getTemporaryKeyPair() {
        return this.tempKeyPair;
    }

    public PrivateKey getTemporaryPrivateKey() {
        return this.tempKeyPair == null ? null : this.tempKeyPair.getPrivate();
    }

    public PrivateKey getPrivateKey() {
        return this.keyPair == null ? null : this.keyPair.getPrivate();
    }

    public String getSignatureAlgorithm() {
        return this.metadata == null ? null : this.metadata.mechanism.getMechanismType();
    }

    /**
     * Defaults to the raw 64-byte SM2 form. Non-SM2 requests get the stored signature unchanged.
     */
    public byte[] getSignature() {
        return getSignature(SM2P10_OUTPUT_SIGNFORMAT_RAW);
    }

    public byte[] getSignature(int sm2OutputFormat) {
        if (this.metadata == null) {
            return null;
        }
        if (this.metadata.signature == null) {
            return null;
        }
        if (this.metadata.isSM2SignType()) {
            // Only the two known format values are converted, and any other value returns the
            // signature as stored. Example: a stored non-64-byte ASN.1 SM2 signature with format 2
            // becomes 64 raw bytes, and with format 1 it is returned unchanged.
            switch (sm2OutputFormat) {
            case SM2P10_OUTPUT_SIGNFORMAT_ASN1:
            case SM2P10_OUTPUT_SIGNFORMAT_RAW:
                return formatOutputSM2SignValue(this.metadata.signature, sm2OutputFormat);
            }
            return this.metadata.signature;
        }
        return this.metadata.signature;
    }

    /**
     * Meaningful only after load with verification enabled.
     */
    public boolean getP10RequestVerifyState() {
        return this.p10RequestVerifyState;
    }

    /**
     * 0 means no request has been loaded or built yet.
     */
    public int getCertReqType() {
        return this.metadata == null ? 0 : this.metadata.certReqType;
    }

    public PublicKey getPubKeyFromSubPubKeyInfo(SubjectPublicKeyInfo pubKeyInfo) throws PKIException {
        return CSRPublicKeyHelper.buildPublicKeyFrom(pubKeyInfo);
    }

    /**
     * These static helpers read no instance state. Each wraps a CSRDecoder call and logs a dump of
     * the input before rethrowing.
     */
    public static boolean isP10RequestSignatureValid(byte[] base64P10Request) throws PKIException {
        try {
            return CSRDecoder.isP10RequestSignatureValid(base64P10Request);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("isP10RequestSignatureValid<<<<<<Failure: " + SADKDebugger.dump(base64P10Request), e);
            throw new PKIException("isP10RequestSignatureValid failure", e);
        }
    }

    public static PKCS10CertificationRequest decodedP10(byte[] base64P10RequestData) throws PKIException {
        try {
            return CSRDecoder.decodedCertificationRequest(base64P10RequestData);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("decodedP10<<<<<<Failure: " + SADKDebugger.dump(base64P10RequestData), e);
            throw new PKIException("decodedP10 failure", e);
        }
    }

    public static String getSubjectFromP10Request(byte[] base64P10RequestData) throws PKIException {
        try {
            return CSRDecoder.getSubjectFromP10Request(base64P10RequestData);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getSubjectFromP10Request<<<<<<Failure: " + SADKDebugger.dump(base64P10RequestData), e);
            throw new PKIException("getSubjectFromP10Request failure", e);
        }
    }

    public static String getSignatureAlgorithmFromP10Request(byte[] base64P10RequestData) throws PKIException {
        try {
            return CSRDecoder.getSignatureAlgorithmFromP10Request(base64P10RequestData);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getSignatureAlgorithmFromP10Request<<<<<<Failure: " + SADKDebugger.dump(base64P10RequestData), e);
            throw new PKIException("getSignatureAlgorithmFromP10Request failure", e);
        }
    }

    public static byte[] getSignatureFromP10Request(byte[] base64P10RequestData) throws PKIException {
        try {
            return CSRDecoder.getSignatureFromP10Request(base64P10RequestData);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getSignatureFromP10Request<<<<<<Failure: " + SADKDebugger.dump(base64P10RequestData), e);
            throw new PKIException("getSignatureFromP10Request failure", e);
        }
    }

    /**
     * Attributes are built only when a temporary public key exists; otherwise the request carries
     * none.
     */
    private CSRMetadata generateCertificateSigningRequest(Mechanism mechanism, X500Name subject, KeyPair keypair, String keyType, PublicKey tempPublicKey, String challengePassword, Session session) throws PKIException {
        ASN1Set attributes = null;
        if (tempPublicKey != null) {
            attributes = CSRPublicKeyHelper.buildTemporaryPublicKeyP10Attributes(tempPublicKey, challengePassword, keyType);
        }
        return generateCertificateSigningRequest(mechanism, subject, keypair, keyType, attributes, session);
    }

    /**
     * Checks the inputs, encodes the request info, signs exactly those encoded bytes through the
     * session and assembles the final request. The same bytes are kept as sourceData in the
     * metadata so the signature can be checked against them.
     */
    private CSRMetadata generateCertificateSigningRequest(Mechanism mechanism, X500Name subject, KeyPair keypair, String keyType, ASN1Set attributes, Session session) throws PKIException {
        if (keypair == null) {
            throw new PKIException("generateCertificateSigningRequest parameter invalid: keypair=null");
        }
        if (keyType == null) {
            throw new PKIException("generateCertificateSigningRequest parameter invalid: keyType=null");
        }
        if (subject == null) {
            throw new PKIException("generateCertificateSigningRequest parameter invalid: subject=null");
        }
        if (mechanism == null) {
            throw new PKIException("generateCertificateSigningRequest parameter invalid: mechanism=null");
        }
        if (session == null) {
            throw new PKIException("generateCertificateSigningRequest parameter invalid: session=null");
        }

        PublicKey publicKey = keypair.getPublic();
        PrivateKey privateKey = keypair.getPrivate();

        CertificationRequestInfo certRequestInfo = CSREncoder.buildCertificationRequestInfo(subject, attributes, publicKey);
        // Encoding must come before signing because the signature covers these exact bytes; any
        // encoding that differed from the stored one would not match it.
        byte[] sourceData = CSREncoder.buildCertificationRequestInfoData(certRequestInfo);

        byte[] signature = signP10CertificationRequest(mechanism, privateKey, sourceData, keyType, session);
        byte[] base64P10Data = CSREncoder.buildCertificationRequestData(mechanism, certRequestInfo, signature);

        CSRMetadata metadata = new CSRMetadata(mechanism, subject, publicKey, attributes, sourceData, signature);
        metadata.base64P10Data = base64P10Data;
        return metadata;
    }

    /**
     * Derives the key-generation mechanism from the signature mechanism. ECC also needs a curve
     * name taken from the mechanism; other key types keep only the key type and its parameters.
     */
    private KeyPair generateCSRKeyPair(Mechanism mechanism, int keyLength, Session session) throws PKIException {
        if (mechanism == null) {
            throw new PKIException("generateCSRKeyPair parameter invalid: mechanism=null");
        }
        if (session == null) {
            throw new PKIException("generateCSRKeyPair parameter invalid: session=null");
        }
        String keyType = Mechanisms.getKeyType(mechanism);
        // A null key type means Mechanisms has no key type for this signature mechanism.
        if (keyType == null) {
            throw new PKIException("generateCSRKeyPair Failure: unsupported algorithm: " + mechanism.getMechanismType());
        }
        Mechanism generateMechanism;
        if ("ECC".equals(keyType)) {
            String curveName = CSRPublicKeyHelper.buildCurveNameFrom(mechanism);
            generateMechanism = new Mechanism(keyType, mechanism.getParam(), curveName);
        } else {
            generateMechanism = new Mechanism(keyType, mechanism.getParam());
        }

        return KeyUtil.generateKeyPair(generateMechanism, keyLength, session);
    }

    /**
     * True only for a CardLib session whose isC200Card is true together with the SM2 key type; any
     * other session gives false.
     */
    private boolean isC200CardAndSM2Key(Session session, String keyType) {
        boolean isSM2C200Card = false;
        if (session instanceof CardLib) {
            isSM2C200Card = ((CardLib) session).isC200Card() && "SM2".equals(keyType);
        }
        return isSM2C200Card;
    }

    /**
     * Signs through the session, wrapping any failure, then normalizes the result. SM2 follows
     * formatSignedBytes. ECC converts a 64-byte result to ASN.1 and leaves other lengths alone, so
     * a 64-byte ECC signature becomes an ASN.1 sequence of R and S while a 71-byte one is kept.
     */
    private byte[] signP10CertificationRequest(Mechanism mechanism, PrivateKey privateKey, byte[] certificationRequestInfoData, String keyType, Session session) throws PKIException {
        byte[] signature = null;
        try {
            signature = session.sign(mechanism, privateKey, certificationRequestInfoData);
        } catch (Exception e) {
            throw new PKIException("signP10CertificationRequest call failure: signing failed", e);
        }
        if ("SM2".equals(keyType)) {
            try {
                signature = formatOutputSM2SignValue(signature, this.formatSignedBytes);
            } catch (Exception e) {
                throw new PKIException("signP10CertificationRequest call failure: format signValue failed->" + SADKDebugger.dump(signature), e);
            }
        } else if ("ECC".equals(keyType)) {
            signature = (signature.length != 64) ? signature : SM2OutputFormat.sm2FormatSignedASN1Bytes(signature);
        }
        return signature;
    }

    /**
     * SM2 signatures pass through sm2FormatSigned64Bytes before session.verify, and a failed
     * conversion throws instead of returning false. Other algorithms pass the signature as stored.
     */
    private boolean veirfyP10CertificationRequest(Mechanism mechanism, PublicKey publicKey, byte[] certificationRequestInfoData, byte[] signature, Session session) throws PKIException {
        byte[] signBytes = null;
        if (Mechanisms.isSM2Type(mechanism)) {
            try {
                signBytes = SM2OutputFormat.sm2FormatSigned64Bytes(signature);
            } catch (Exception e) {
                throw new PKIException("veirfyP10CertificationRequest Failure: Build FormatSigned64Bytes Failure", e);
            }
        } else {
            signBytes = signature;
        }
        // A false result is returned, not thrown; load is what turns it into an exception.
        return session.verify(mechanism, publicKey, certificationRequestInfoData, signBytes);
    }

    /**
     * A 64-byte input is taken as raw R and S. With 2, other lengths are converted to 64 bytes and
     * 64 bytes are returned as is. With any other value, 64 bytes are wrapped as ASN.1 and other
     * lengths are returned as is. Example: format 1 with 64 bytes gives ASN.1; format 2 with 64
     * bytes returns the same array.
     */
    private byte[] formatOutputSM2SignValue(byte[] signedBytes, int formatSignedBytes) {
        LoggerManager.systemLogger.info("signP10CertificationRequest(#0x01=ASN1(R+S): DEFAULT; #0x02=RAW(R+S)): formatSignedBytes=" + formatSignedBytes);
        byte[] returnSignedBytes;
        if (formatSignedBytes == SM2P10_OUTPUT_SIGNFORMAT_RAW) { // RAW
            returnSignedBytes = (signedBytes.length != 64) ? SM2OutputFormat.sm2FormatSigned64Bytes(signedBytes) : signedBytes;
        } else { // DEFAULT: ASN1
            returnSignedBytes = (signedBytes.length != 64) ? signedBytes : SM2OutputFormat.sm2FormatSignedASN1Bytes(signedBytes);
        }
        return returnSignedBytes;
    }
}
