/*
 * Signs strings and files as PKCS#7 signed data, verifies such signatures, and builds and opens
 * digital envelopes, all through one crypto session opened when the object is constructed.
 * initCertAppContext loads an RSA key pair from a PFX file and an SM2 key pair into two fields.
 * Signing and envelope decoding choose between these two key pairs by algorithm, so it must be
 * called before either. Verification and generateEnvelope use only the session and the data they
 * are given. Strings are turned into bytes as UTF-16LE, except in verifyDetachedSignedDataAU,
 * which uses UTF-8. Signed results come back as base64 text, except attached file signing, which
 * returns the path of a written ".p7s" file.
 */
package nbcb.cfca.sadk.cgb.toolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PrivateKey;

import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCS7SignedData;
import nbcb.cfca.sadk.algorithm.common.PKCS7SignedFile;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.common.ext.MechanismExt;
import nbcb.cfca.sadk.algorithm.util.SymmetricHelper;
import nbcb.cfca.sadk.algorithm.util.SymmetricParams;
import nbcb.cfca.sadk.envelope.EnvelopeEncryptHelper;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.cms.CMSEnvelopedData;
import nbcb.cfca.sadk.org.bouncycastle.cms.CMSException;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;
import nbcb.cfca.sadk.system.CompatibleConfig;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.CertUtil;
import nbcb.cfca.sadk.util.KeyUtil;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * Each instance owns the session opened in its constructor and two optional key pairs; every
 * signing, verifying and envelope call made through the instance shares them.
 */
public final class Castle {

    /**
     * Size threshold in bytes used by verifySignedFile: a signed file of at most this length is
     * read whole and parsed as base64 PKCS#7, and a longer one is handed to PKCS7SignedFile for
     * verification.
     */
    public final static int SIGN_FILE_SIZE = CompatibleConfig.FILEANDBUFFER_SIGNED_FILE_MAXSIZE;

    /**
     * Charset for every string-to-byte conversion in signing, detached verification and envelopes.
     * A message signed here is verified only against the same bytes, so "A" is signed as the two
     * bytes 0x41 0x00, not the single UTF-8 byte 0x41.
     */
    private static final String encoding = "UTF-16LE";

    /**
     * RSA certificate and key loaded from a PFX file; used for every non-SM2 signature and for
     * envelopes whose content algorithm is not SM4. It stays null until initCertAppContext is
     * given a PFX path.
     */
    private SignerAlgorithmParameters rsaParams = null;

    /**
     * SM2 certificate and key; used for SM2-with-SM3 signatures and SM4 envelopes. It stays null
     * until initCertAppContext is given an SM2 file path.
     */
    private SignerAlgorithmParameters sm2Params = null;

    /**
     * Session opened in the constructor and used for all signing, verifying, key unwrapping and
     * packaging in this class.
     */
    private Session session = null;

    public Castle() throws PKIException {
        // Delegates with the pure-software library name.
        this("JSOFT_LIB");
    }

    /**
     * Any device name other than exactly "JNISOFT_LIB" falls back to "JSOFT_LIB". This includes
     * null, because the literal's equals returns false for null.
     */
    public Castle(String deviceName) throws PKIException {
        String cryptoName = "JSOFT_LIB";
        if ("JNISOFT_LIB".equals(deviceName)) {
            cryptoName = "JNISOFT_LIB";
        }
        // The library is initialized under the chosen name before a session is opened on that same
        // name.
        JCrypto.getInstance().initialize(cryptoName, null);
        this.session = JCrypto.getInstance().openSession(cryptoName);
    }

    /**
     * Sets whether SM2 signatures are handled without the Z value.
     * @param compatibleSM2WithoutZ  compatibility flag
     */
    public static void setCompatibleSM2WithoutZ(boolean compatibleSM2WithoutZ){
        CompatibleAlgorithm.setCompatibleSM2WithoutZ(compatibleSM2WithoutZ);
    }

    /**
     * Each key pair is loaded independently: a null path leaves that field as it was, and a
     * repeated call with a path replaces it. The SM2 certificate is read from the SM2 file without
     * the password, while its private key needs it.
     */
    public void initCertAppContext(String pfxFilePath, String pfxFilePassword, String sm2FilePath,
                                   String sm2FilePassword) throws PKIException {
        if (pfxFilePath != null) {
            PrivateKey privateKey = KeyUtil.getPrivateKeyFromPFX(pfxFilePath, pfxFilePassword);
            X509Cert cert = CertUtil.getCertFromPFX(pfxFilePath, pfxFilePassword);
            this.rsaParams = new SignerAlgorithmParameters(cert, privateKey);
        }
        if (sm2FilePath != null) {
            PrivateKey privateKey = KeyUtil.getPrivateKeyFromSM2(sm2FilePath, sm2FilePassword);
            X509Cert cert = CertUtil.getCertFromSM2(sm2FilePath);
            this.sm2Params = new SignerAlgorithmParameters(cert, privateKey);
        }
    }

    /**
     * @param srcMessage plainText.
     * @return
     * @throws PKIException signException
     */
    public String signData(String srcMessage) throws PKIException {
        // Uses SHA1 with RSA as the default, so rsaParams must have been loaded.
        return signedMessage(true, Mechanisms.M_SHA1_RSA, srcMessage);
    }

    /**
     * @param signAlg    signAlgorithm.
     * @param srcMessage plainText.
     * @return
     * @throws PKIException signException
     */
    public String signData(String signAlg, String srcMessage) throws PKIException {
        // The algorithm name is mapped to a Mechanism. A null result is rejected with
        // IllegalArgumentException in signedMessage.
        return signedMessage(true, mechanismFrom(signAlg), srcMessage);
    }


    private Mechanism mechanismFrom(String signAlg) {
        return Mechanisms.signMechanismFrom(signAlg);
    }

    /**
     * @param srcMessage plainText.
     * @return
     * @throws PKIException signException
     */
    public String signDataDetached(String srcMessage) throws PKIException {
        // Same as signData, but the returned PKCS#7 does not carry the message itself; the
        // verifier must supply it.
        return signedMessage(false, Mechanisms.M_SHA1_RSA, srcMessage);
    }

    /**
     * @param signAlg    signAlgorithm.
     * @param srcMessage plainText.
     * @return
     * @throws PKIException signException
     */
    public String signDataDetached(String signAlg, String srcMessage) throws PKIException {
        return signedMessage(false, mechanismFrom(signAlg), srcMessage);
    }

    /**
     * Validates the arguments, then picks the key pair for the mechanism, so an unloaded key fails
     * before any signing. It signs the UTF-16LE bytes through the session and wraps the raw
     * signature, signer certificate and, when attached, the content into PKCS#7, returned as
     * base64 text. Signing failures are reported with SIGN_DES and packaging failures with SIGN.
     */
    private String signedMessage(boolean attached, Mechanism mechanism, String srcMessage) throws PKIException {
        // set up
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for signAlg");
        }
        if (srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }
        SignerAlgorithmParameters params = buildAndCheckSignerAlgorithmParameters(mechanism);
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        byte[] sourceData = null;
        byte[] signture = null;
        try {
            // The signature covers these UTF-16LE bytes, so a verifier must encode the text the
            // same way.
            sourceData = srcMessage.getBytes(encoding);
            signture = this.session.sign(mechanism, params.privateKey, sourceData);
        } catch (PKIException e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedMessage", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedMessage", e);
        }
        // The signature is already computed over the message; clearing the bytes only keeps the
        // content out of the detached package.
        if (!attached) {
            sourceData = null;
        }
        try {
            // Packaged bytes are base64 encoded and then read back as a String.
            return Strings.fromByteArray(Base64.encode(p7.packageSignedData(attached, null, sourceData,
                    signture, mechanism, params.certs)));
        } catch (PKIException e) {
            throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
        }
    }

    /**
     * @param srcFilePath plain pathText.
     * @return
     * @throws PKIException signException
     */
    public String signFile(String srcFilePath) throws PKIException {
        return signedFile(true, Mechanisms.M_SHA1_RSA, srcFilePath);
    }

    /**
     * @param signAlg     signAlgorithm.
     * @param srcFilePath plain pathText.
     * @return
     * @throws PKIException signException
     */
    public String signFile(String signAlg, String srcFilePath) throws PKIException {
        return signedFile(true, mechanismFrom(signAlg), srcFilePath);
    }

    /**
     * @param srcFilePath plain pathText.
     * @return
     * @throws PKIException signException
     */
    public String signFileDetached(String srcFilePath) throws PKIException {
        return signedFile(false, Mechanisms.M_SHA1_RSA, srcFilePath);
    }

    /**
     * @param signAlg     signAlgorithm.
     * @param srcFilePath plain pathText.
     * @return
     * @throws PKIException signException
     */
    public String signFileDetached(String signAlg, String srcFilePath) throws PKIException {
        return signedFile(false, mechanismFrom(signAlg), srcFilePath);
    }

    /**
     * Streams the file into the session's signer, closing it before any packaging. In attached
     * mode, a PKCS#7 file is written next to the source and its path is returned. In detached
     * mode, base64 PKCS#7 text is returned as with signDataDetached, so the meaning of the result
     * depends on the mode.
     */
    private String signedFile(boolean attached, Mechanism mechanism, String srcFilePath) throws PKIException {
        // set up
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for signAlg");
        }
        if (srcFilePath == null) {
            throw new IllegalArgumentException("null not allowed for srcFilePath");
        }
        SignerAlgorithmParameters params = buildAndCheckSignerAlgorithmParameters(mechanism);
        FileInputStream fis = null;
        byte[] signture = null;
        try {
            fis = new FileInputStream(srcFilePath);
            // The session reads the file contents from the stream to compute the signature.
            signture = this.session.sign(mechanism, params.privateKey, fis);
        } catch (PKIException e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedFile", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.SIGN_DES, "Failure on signedFile", e);
        } finally {
            // Runs on success and on every failure path, so the input file is released before
            // packaging or rethrowing.
            FileHelper.closedStream(fis, "signedFile closeFile failure");
        }
        if (attached) {
            PKCS7SignedFile p7 = new PKCS7SignedFile(session);
            // The output path is the source path with ".p7s" appended, for example "/tmp/a.txt"
            // becomes "/tmp/a.txt.p7s".
            String p7sFile = srcFilePath + ".p7s";
            try {
                // The source path is passed so the packager can embed the file contents along with
                // the precomputed signature.
                p7.packageSignedFile(srcFilePath, p7sFile, signture, mechanism, params.certs);
            } catch (PKIException e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedFile", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedFile", e);
            }
            return p7sFile;
        } else {
            PKCS7SignedData p7 = new PKCS7SignedData(session);
            try {
                // Both content arguments are null here, so only the signature and certificate are
                // packaged.
                return Strings.fromByteArray(Base64.encode(
                        p7.packageSignedData(false, null, null, signture, mechanism, params.certs)));
            } catch (PKIException e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.SIGN, "Failure on packageSignedData", e);
            }
        }
    }

    /**
     * @param base64SignedResult base64EncodedSignature
     * @return signerCertificate
     * @throws PKIException signException
     */
    public byte[] getCertificate(String base64SignedResult) throws PKIException {
        // set up
        if (base64SignedResult == null) {
            throw new IllegalArgumentException("null not allowed for signedMessage");
        }
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        p7.loadBase64(Strings.toByteArray(base64SignedResult));
        X509Cert cert = p7.getSignerX509Cert();
        if (cert == null) {
            throw new SecurityException("signed certificate not found");
        }
        return cert.getEncoding();
    }

    /**
     * @param base64SignedResult base64EncodedSignature
     * @return plainText.
     * @throws PKIException verifyException
     */
    public String verifySignedData(String base64SignedResult) throws PKIException {
        // Passing no message selects attached verification. The result is the embedded text
        // decoded as UTF-16LE, or null when the signature does not verify.
        return verifySignedMessage(base64SignedResult, null);
    }

    /**
     * @param base64SignedResult base64EncodedSignature
     * @param srcMessage         plainText.
     * @return true:success/false:failure
     * @throws PKIException verifyException
     */
    public boolean verifyDetachedSignedData(String base64SignedResult, String srcMessage) throws PKIException {
        // set up
        if (srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }
        byte[] message = null;
        try {
            message = srcMessage.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on encoding sourceData", e);
        }
        return null != verifySignedMessage(base64SignedResult, message);
    }


    /**
     * @param base64SignedResult base64EncodedSignature.
     * @param srcMessage         plainText.
     * @return true:success/false:failure
     * @throws PKIException verifyException
     */
    public boolean verifyDetachedSignedDataAU(String base64SignedResult, String srcMessage) throws PKIException {
        // set up
        if (srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }
        byte[] message = null;
        try {
            message = srcMessage.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on encoding sourceData", e);
        }
        return null != verifySignedMessage(base64SignedResult, message);
    }

    /**
     * The presence of a message chooses the mode. Detached mode returns the fixed marker "Okay" on
     * success. Attached mode returns the embedded content decoded as UTF-16LE. Both return null
     * when the check yields false. Parse failures are wrapped with VERIFY_SIGN and verification
     * failures with VERIFY_SIGN_DES.
     */
    private String verifySignedMessage(String base64SignedResult, byte[] message) throws PKIException {
        // set up
        if (base64SignedResult == null) {
            throw new IllegalArgumentException("null not allowed for signedMessage");
        }
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        // The base64 text is passed as its raw bytes; loadBase64 does the decoding.
        byte[] signData = Strings.toByteArray(base64SignedResult);
        try {
            p7.loadBase64(signData);
        } catch (PKIException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        }
        // verify
        boolean verifyResult = false;
        if (message != null) {
            try {
                verifyResult = p7.verifyP7SignedData(message);
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
            }
            if (verifyResult) {
                return "Okay";
            }
        } else {
            try {
                verifyResult = p7.verifyP7SignedDataAttach();
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            }
            if (verifyResult) {
                try {
                    // The embedded content is decoded as UTF-16LE to match signData; content
                    // signed as other bytes would decode to different text.
                    return new String(p7.getSourceData(), encoding);
                } catch (UnsupportedEncodingException e) {
                    throw new PKIException(PKIException.VERIFY_SIGN, "Failure on encoding sourceData", e);
                }
            }
        }
        return null;
    }

    /**
     * @param signedFilePath pathText.
     * @param srcFilePath    targetPath.
     * @return true:success/false:failure
     * @throws PKIException verifyException
     */
    public boolean verifySignedFile(String signedFilePath, String srcFilePath) throws PKIException {
        // set up
        if (signedFilePath == null) {
            throw new IllegalArgumentException("null not allowed for signedFilePath");
        }
        File file = new File(signedFilePath);
        if (!file.exists()) {
            throw new SecurityException("signedFilePath invalid");
        }
        // A file of exactly SIGN_FILE_SIZE bytes still takes this in-memory branch; one byte more
        // goes to the file-based verifier.
        if (file.length() <= SIGN_FILE_SIZE) {
            PKCS7SignedData p7 = new PKCS7SignedData(session);
            try {
                // The whole file is read and treated as base64 PKCS#7 text.
                p7.loadBase64(FileHelper.read(signedFilePath));
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
            }
            // verify
            boolean verifyResult = false;
            try {
                verifyResult = p7.verifyP7SignedDataAttach();
            } catch (PKIException e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedDataAttach", e);
            }
            // save original file
            if (verifyResult && srcFilePath != null && srcFilePath.trim().length() != 0) {
                FileOutputStream fileIn = null;
                try {
                    fileIn = new FileOutputStream(srcFilePath);
                    FileHelper.writeBytesToFile(p7.getSourceData(), fileIn);
                } catch (FileNotFoundException e) {
                    throw new PKIException(PKIException.VERIFY_SIGN, "Failure on write srcFilePath", e);
                } catch (Exception e) {
                    throw new PKIException(PKIException.VERIFY_SIGN, "Failure on write srcFilePath", e);
                } finally {
                    FileHelper.closedStream(fileIn, "verifySignedFile closedFile failed");
                }
            }
            // A failed verification returns false without writing anything.
            return verifyResult;
        } else {
            PKCS7SignedFile p7 = new PKCS7SignedFile(session);
            try {
                // The target path is passed as given, null or blank included; this branch catches
                // only Exception and reports it with VERIFY_SIGN_DES.
                return p7.verifyP7SignedFile(signedFilePath, srcFilePath);
            } catch (Exception e) {
                throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedFile", e);
            }
        }
    }

    /**
     * @param base64SignedResult base64EncodedSignature.
     * @param srcFilePath        plain pathText.
     * @return true:success/false:failure
     * @throws PKIException verifyException
     */
    public boolean verifyDetachedSignedFile(String base64SignedResult, String srcFilePath)
            throws PKIException {
        // set up
        if (base64SignedResult == null) {
            throw new IllegalArgumentException("null not allowed for signedResult");
        }
        if (srcFilePath == null) {
            throw new IllegalArgumentException("null not allowed for srcFilePath");
        }
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        try {
            p7.loadBase64(Strings.toByteArray(base64SignedResult));
        } catch (PKIException e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.VERIFY_SIGN, "Failure on loadSignedData", e);
        }
        // verify
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcFilePath);
            return p7.verifyP7SignedData(fis);
        } catch (PKIException e) {
            throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.VERIFY_SIGN_DES, "Failure on verifyP7SignedData", e);
        } finally {
            FileHelper.closedStream(fis, "verifyDetachedSignedFile closeFile failure");
        }
    }

    /**
     * @param srcMessage   plain message.
     * @param encryptAlg   encryptAlgorithm.
     * @param certBytes    certEncode.
     * @return encoded envelope.
     * @throws PKIException encryptException
     */
    public String generateEnvelope(String srcMessage, String encryptAlg, byte[] certBytes)
            throws PKIException {
        // set up
        if (srcMessage == null) {
            throw new IllegalArgumentException("null not allowed for srcMessage");
        }
        if (encryptAlg == null) {
            throw new IllegalArgumentException("null not allowed for encryptAlg");
        }
        if (certBytes == null) {
            throw new IllegalArgumentException("null not allowed for certBytes");
        }
        X509Cert encryptCert = null;
        X509Cert[] receiverCerts = null;
        boolean sm2Type = false;
        try {
            // A certificate that cannot be parsed or typed is reported as an ENCRYPT failure
            // before the algorithm check runs.
            encryptCert = new X509Cert(certBytes);
            receiverCerts = new X509Cert[]{encryptCert};
            sm2Type = encryptCert.isSM2Cert();
        } catch (Exception e) {
            throw new PKIException(PKIException.ENCRYPT, "invalid encrypt certificate", e);
        }
        // check encryptAlg
        if (sm2Type) {
            if (!MechanismExt.SM4.equals(encryptAlg)) {
                throw new PKIException(PKIException.NOT_SUP_DES + ",SM2 cert:" + encryptAlg);
            }
        } else {
            if (!"DESede/CBC/PKCS7Padding".equals(encryptAlg) && !"DESede/ECB/PKCS7Padding"
                    .equals(encryptAlg) && !"RC4".equals(encryptAlg)) {
                throw new PKIException(PKIException.NOT_SUP_DES + ",RSA cert:" + encryptAlg);
            }
        }
        // envelop
        try {
            int policy = 0;
            EnvelopeEncryptHelper envelopeUtil = new EnvelopeEncryptHelper(sm2Type);
            return Strings.fromByteArray(
                    envelopeUtil.envelopeMessage(srcMessage.getBytes(encoding), encryptAlg, receiverCerts, session,
                            policy));
        } catch (UnsupportedEncodingException e) {
            throw new PKIException(PKIException.ENCRYPT_DES, "failure on envelopeMessage", e);
        } catch (Exception e) {
            throw new PKIException(PKIException.ENCRYPT_DES, "failure on envelopeMessage", e);
        }
    }

    /**
     * @param base64EnvelopedMessage base64EncodedEnvelope.
     * @return plainText.
     * @throws PKIException decryptException
     */
    public String decodeEnvelope(String base64EnvelopedMessage) throws PKIException {
        // set up
        if (base64EnvelopedMessage == null) {
            throw new IllegalArgumentException("null not allowed for envelopedMessage");
        }
        CMSEnvelopedData cmsEnData;
        try {
            // Only a CMSException from parsing is reported as DECRYPT; base64 decoding happens
            // inside the same expression.
            cmsEnData = new CMSEnvelopedData(Base64.decode(base64EnvelopedMessage));
        } catch (CMSException e) {
            throw new PKIException(PKIException.DECRYPT, "load EnvelopedData failure", e);
        }
        try {
            ContentInfo info = cmsEnData.toASN1Structure();
            EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
            ASN1Set receivers = enData.getRecipientInfos();
            EncryptedContentInfo data = enData.getEncryptedContentInfo();
            ASN1OctetString os = data.getEncryptedContent();
            AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
            Mechanism mechanism = buildMechanism(symmetricAlgId);
            // The key pair is chosen by whether the mechanism type string contains "SM4". For
            // example, an SM4 CBC envelope uses sm2Params, while a DESede or RC4 envelope uses
            // rsaParams.
            boolean isSM2Type = mechanism.getMechanismType().indexOf("SM4") >= 0;
            byte[] symmetricKey = decodedSymmetricKey(isSM2Type, receivers);
            boolean jniFlag = false;
            // Native symmetric decryption is requested only when a session exists and reports
            // native operation.
            if (session != null && session.useJniNativeOperation()) {
                jniFlag = true;
            }
            byte[] encryptedData = os.getOctets();
            byte[] decryptedData = SymmetricHelper.dataDecrypt(jniFlag, mechanism, symmetricKey, encryptedData);
            // Decodes as UTF-16LE to match generateEnvelope.
            return new String(decryptedData, encoding);// add UTF-16 encoding
        } catch (Exception e) {
            e.printStackTrace();
            throw new PKIException("850935", "解析消息数字信封失败", e);
        }
    }

    /**
     * Chooses the key pair, reads its certificate's issuer, serial number and subject key
     * identifier, and scans the recipients in order. Only key-transport recipients are considered,
     * and the first one whose identifier matches supplies the encrypted key. That key is unwrapped
     * with SM2, or with RSA PKCS#1 v1.5 padding, using the matching private key.
     */
    private byte[] decodedSymmetricKey(boolean isSM2Type, ASN1Set receivers) throws PKIException {
        SignerAlgorithmParameters params = isSM2Type ? this.sm2Params : this.rsaParams;
        if (params == null) {
            throw new PKIException("recipient' certificate/privatekey not  initial");
        }
        X500Name recipientIssuer = params.cert.getIssuerX500Name();
        BigInteger recipientSN = params.cert.getSerialNumber();
        byte[] subjectPubKeyID = params.cert.getSubjectKeyIdentifier().getKeyIdentifier();

        // The receivers null check comes after the certificate fields are read, so an unloaded key
        // pair is reported first.
        if (receivers == null) {
            throw new PKIException("the receiver is null!!!");
        }
        ASN1OctetString encryptKey = null;
        int len = receivers.size();
        for (int i = 0; i < len; i++) {
            RecipientInfo recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
            if (recip.getInfo() instanceof KeyTransRecipientInfo) {
                KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
                if (hasRecipent(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
                    encryptKey = inf.getEncryptedKey();
                    break;
                }
            }
        }
        // No matching key-transport recipient, or an empty set, ends here rather than attempting
        // decryption with a wrong key.
        if (encryptKey == null) {
            throw new PKIException("can not find the receiver!!!");
        }
        Mechanism contentEncryptionAlg = isSM2Type ? new Mechanism("SM2") : new Mechanism("RSA/ECB/PKCS1PADDING");
        return session.decrypt(contentEncryptionAlg, params.privateKey, encryptKey.getOctets());
    }

    /**
     * A recipient matches when its identifier, as an ASN.1 primitive, equals either this
     * certificate's subject key identifier wrapped as an octet string or its
     * issuer-and-serial-number structure. Either form is accepted.
     */
    private static boolean hasRecipent(KeyTransRecipientInfo inf, byte[] subjectPubKeyID, X500Name recipientIssuer,
                                       BigInteger recipientSN) {
        RecipientIdentifier id = inf.getRecipientIdentifier();
        DEROctetString oct = new DEROctetString(subjectPubKeyID);
        IssuerAndSerialNumber issu = new IssuerAndSerialNumber(recipientIssuer, recipientSN);
        if (id.getId().toASN1Primitive().equals(oct)) {
            return true;
        } else if (id.getId().toASN1Primitive().equals(issu.toASN1Primitive())) {
            return true;
        }
        return false;
    }

    /**
     * Maps the algorithm OID to a name and builds a Mechanism. CBC names need an octet-string
     * parameter, which becomes the IV; ECB and RC4 take none. Only the DESede and SM4 PKCS7Padding
     * names are accepted for CBC and ECB, and any other name leaves the mechanism null and is
     * rejected as unsupported.
     */
    private Mechanism buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException {
        if ((symmetricAlgId == null) || (symmetricAlgId.getAlgorithm() == null)) {
            throw new PKIException(
                    PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "invalid AlgorithmIdentifier");
        }
        String encryptionAlgorithm = SymmetricParams.getSymmetricAlgorithmName(symmetricAlgId.getAlgorithm());
        if (encryptionAlgorithm == null) {
            throw new PKIException(
                    PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
                    "invalid AlgorithmIdentifier: " + symmetricAlgId.getAlgorithm());
        }
        Mechanism mechanism = null;
        // The mode is chosen by substring: for example, "SM4/CBC/PKCS7Padding" takes this branch
        // and needs parameters, while "DESede/ECB/PKCS7Padding" takes the ECB branch.
        if (encryptionAlgorithm.indexOf("CBC") != -1) {
            DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
            // A CBC algorithm without parameter bytes cannot be decrypted, so it is rejected here.
            if ((doct == null) || (doct.getOctets() == null)) {
                throw new PKIException(
                        PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "missing cbc-param");
            }
            CBCParam cbcParam = new CBCParam(doct.getOctets());
            if (encryptionAlgorithm.equals("DESede/CBC/PKCS7Padding")) {
                mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
            } else if (encryptionAlgorithm.equals("SM4/CBC/PKCS7Padding")) {
                mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
            }
        } else if (encryptionAlgorithm.indexOf("ECB") != -1) {
            if (encryptionAlgorithm.equals("DESede/ECB/PKCS7Padding")) {
                mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
            } else if (encryptionAlgorithm.equals("SM4/ECB/PKCS7Padding")) {
                mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
            }
        } else if (encryptionAlgorithm.indexOf("RC4") != -1) {
            // Any name containing "RC4" maps to a parameterless RC4 mechanism.
            mechanism = new Mechanism("RC4");
        }
        if (mechanism == null) {
            throw new PKIException(
                    PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
                    PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES
                            + "Algorithm is:" + encryptionAlgorithm);
        }
        return mechanism;

    }

    /**
     * Rejects mechanisms that Mechanism.isValid refuses, then requires the matching key pair.
     * SM2-with-SM3 needs sm2Params, and every other algorithm, including the default SHA1 with
     * RSA, needs rsaParams.
     */
    private SignerAlgorithmParameters buildAndCheckSignerAlgorithmParameters(Mechanism signAlg) throws PKIException {
        if (!Mechanism.isValid(signAlg)) {
            throw new PKIException(PKIException.SIGN,
                    PKIException.SIGN_DES + " " + PKIException.NOT_SUP_DES + " " + signAlg);
        }
        SignerAlgorithmParameters params = null;
        if (Mechanisms.isSM2WithSM3(signAlg)) {
            if (this.sm2Params != null) {
                params = this.sm2Params;
            } else {
                throw new PKIException(PKIException.SIGN,
                        "null not allowed for sm2Cert/sm2PriKey when signAlg as " + signAlg);
            }
        } else {
            if (this.rsaParams != null) {
                params = this.rsaParams;
            } else {
                throw new PKIException(PKIException.SIGN,
                        "null not allowed for rsaCert/rsaPriKey when signAlg as " + signAlg);
            }
        }
        return params;
    }

    /**
     * Pairs a certificate with its private key; the fields are final and set once in the
     * constructor.
     */
    static final class SignerAlgorithmParameters {
        final PrivateKey privateKey;
        final X509Cert[] certs;
        final X509Cert cert;

        SignerAlgorithmParameters(X509Cert cert, PrivateKey privateKey) {
            this.cert = cert;
            // Single-element array handed to the PKCS#7 packagers as the certificate list; it
            // holds only the signer certificate, with no chain.
            this.certs = new X509Cert[]{cert};
            this.privateKey = privateKey;
        }
    }
}
