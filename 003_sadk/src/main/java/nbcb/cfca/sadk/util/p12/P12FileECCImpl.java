/*
 * Produces ECC key material in PKCS#12 (PFX) form. It can generate a key pair with a self-signed
 * certificate and wrap both into a password-protected PFX, build a PKCS#10 request from an
 * existing PFX, or merge a private key with a given certificate into a new PFX as Base64 text, a
 * file or raw bytes. Every path that yields PFX bytes goes through combineP12Data, which checks
 * the certificate type before calling PKCS12.generatePfxData. Each method logs failures to the
 * exception logger, rethrows a PKIException unchanged and wraps any other Throwable in a new
 * PKIException. All methods but generateKeyPair also log their inputs again at error level from a
 * finally block when the isFailed flag was set.
 */
package nbcb.cfca.sadk.util.p12;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.P10Request;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * 通过ECC算法便捷产生密钥，P12证书申请
 *
 */
public class P12FileECCImpl implements P12FileFacade {


    /**
     * Picks the curve from the mechanism, or prime256v1 (NIST_P256) when it names none, and
     * requires bitLength to equal that curve's getCurveBitLength(). It then generates the pair on
     * a P12FileUtil session, self-signs a certificate for it in memory, and returns the PFX from
     * combineP12Data as Base64. For example, a mechanism with no curve name and a bitLength
     * different from NIST_P256's length fails at the length check, before any key is generated.
     */
    @Override
    public String generateKeyPair(Mechanism algorithm, int bitLength, String password) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("ECCGenerateKeyPair>>>>>>Running: bitLength=" + bitLength);
        }
        try {
            Session session = P12FileUtil.session();
            String curveName = algorithm.getCurveName();
            ECCCurveId curveId;
            // Setting curveName here as well as curveId means the key generation below always
            // receives an explicit curve name.
            if (curveName == null) {
                curveName = "prime256v1"; //NIST_P256
                curveId = ECCCurveId.NIST_P256;
            } else {
                curveId = ECCCurveId.findECCCurveId(curveName);
                // A named curve is accepted only when isCardSupport approves its id; otherwise the
                // PKIException names the rejected curve.
                if (!ECCCurveId.isCardSupport(curveId)) {
                    throw new PKIException("PFX KeyPair failure with exception: " + curveName + " is not support!");
                }
            }
            // bitLength does not select a curve; it is only compared with the chosen one, so a
            // mismatch is rejected rather than corrected.
            if (bitLength != curveId.getCurveBitLength()) {
                throw new PKIException("PFX KeyPair Invalid bitLength=" + bitLength);
            }
            //生产ECC密钥对
            KeyPair keypair;
            try {
                // The curve name travels as the mechanism's third argument; a generation error is
                // rewrapped with a PFX-specific message.
                keypair = session.generateKeyPair(new Mechanism("ECC", null, curveName), bitLength);
            } catch (PKIException e) {
                throw new PKIException("PFX KeyPair generate failure:", e);
            }
            // 内存中自签名KEY及证书
            X509Cert cert;
            try {
                // The certificate is signed by the new key on the same session, which gives
                // combineP12Data the ECC certificate it requires alongside the private key.
                cert = P12FileUtil.signedMyselfCert(session, keypair, "ECC");
            } catch (Exception e) {
                throw new PKIException("PFX KeyPair signed myself failure", e);
            }
            byte[] pfxBytes;
            try {
                //合成PFX文件
                pfxBytes = combineP12Data(cert, keypair.getPrivate(), password);
            } catch (Exception e) {
                throw new PKIException("PFX KeyPair failure", e);
            }
            String base64P12Text = Base64.toBase64String(pfxBytes);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("ECCGenerateKeyPair<<<<<<Finished: base64P12Text=" + base64P12Text);
            }
            return base64P12Text;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("ECCGenerateKeyPair<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("ECCGenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("ECCGenerateKeyPair Failure", e);
        }
    }

    /**
     * Loads the PFX text, decrypts it with password, and takes its private key and the public key
     * of its first certificate. It then signs a PKCS#10 request with sha256WithECDSAEncryption and
     * returns the request bytes as a String.
     */
    @Override
    public String generateP10(String base64EncryptedKeyData, String password) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("ECCGenerateP10>>>>>>Running: base64EncryptedKeyData=" + base64EncryptedKeyData);
        }
        // 如果失败
        boolean isFailed = false;
        try {
            //检查参数
            if (base64EncryptedKeyData == null) {
                throw new PKIException("PFX P10 base64EncryptedKeyData should not be null");
            }
            if (password == null) {
                throw new PKIException("PFX P10 password should not be null");
            }
            Session session = P12FileUtil.session();
            PKCS12 pkcs12;
            try {
                //解析PFX文件
                pkcs12 = new PKCS12();
                // The text is passed to load as its raw bytes, and decrypt needs the loaded data
                // first. A failure in either call is reported as a loading failure.
                pkcs12.load(Strings.toByteArray(base64EncryptedKeyData));
                pkcs12.decrypt(password.toCharArray());
            } catch (Exception e) {
                throw new PKIException("PFX P10 loading failure ", e);
            }
            PrivateKey privateKey = pkcs12.getPrivateKey();
            try {
                //获取签名私钥
                privateKey = pkcs12.getPrivateKey();
            } catch (Exception e) {
                throw new PKIException("PFX P10 Fatched PrivateKey failure", e);
            }
            PublicKey publicKey;
            try {
                //取第一个证书的公钥
                publicKey = pkcs12.getCerts()[0].getPublicKey();
            } catch (Exception e) {
                throw new PKIException("PFX P10 Fatched PublicKey failure", e);
            }
            // 证书请求主题
            String testDN = String.format("CN=certRequisition %s,O=CFCA ECC AGENT,C=CN", P12FileUtil.generateRandom());
            X500Name subject = new X500Name(testDN);
            //产生PKCS10证书请求
            P10Request p10R = new P10Request(session);
            byte[] base64p10;
            try {
                // No attributes are given (null), and the request is signed with the PFX private
                // key over the public key of its first certificate.
                base64p10 = p10R.generatePKCS10Request(new Mechanism("sha256WithECDSAEncryption"), subject, null, publicKey, privateKey, session);
            } catch (PKIException e) {
                throw new PKIException("PFX P10 Generated PKCS10 failure ", e);
            }
            String base64ECCP10Text = Strings.fromByteArray(base64p10);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("ECCGenerateP10<<<<<<Finished: base64ECCP10Text=" + base64ECCP10Text);
            }
            return base64ECCP10Text;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCGenerateP10<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCGenerateP10<<<<<<Failure", e);
            throw new PKIException("ECCGenerateP10 Failure", e);
        } finally {
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("ECCGenerateP10>>>>>>Running: base64EncryptedKeyData=" + base64EncryptedKeyData);
            }
        }
    }

    /**
     * Decrypts the key PFX with password, parses base64CertData into an X509Cert, and wraps the
     * private key with that certificate under the same password. It returns the new PFX as Base64.
     * The result holds the given certificate, not the one stored in the input PFX.
     */
    @Override
    public String combineP12(String base64EncryptedKeyData, String base64CertData, String password) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ECCCombineP12>>>>>>Running");
            buffer.append("\n base64EncryptedKeyData: ");
            buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
            buffer.append("\n base64CertData: ");
            buffer.append(SADKDebugger.dump(base64CertData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // 如果失败
        boolean isFailed = false;
        try {
            PKCS12 pkcs12;
            try {
                //解析PFX文件
                pkcs12 = new PKCS12();
                pkcs12.load(Strings.toByteArray(base64EncryptedKeyData));
                // A null password makes toCharArray throw, which is reported as a loading failure.
                pkcs12.decrypt(password.toCharArray());
            } catch (Exception e) {
                throw new PKIException("PFX Combine loading base64EncryptedKeyData failure ", e);
            }
            PrivateKey privateKey = pkcs12.getPrivateKey();
            try {
                //获取签名私钥
                privateKey = pkcs12.getPrivateKey();
            } catch (Exception e) {
                throw new PKIException("PFX Combine Fatched PrivateKey failure", e);
            }
            X509Cert cert;
            try {
                // The certificate text goes to X509Cert as its raw bytes; a decode error is
                // rewrapped with a certificate-specific message.
                cert = new X509Cert(Strings.toByteArray(base64CertData));
            } catch (PKIException e) {
                throw new PKIException("PFX Combine Decoded base64CertData failure", e);
            }
            byte[] data;
            try {
                //合成PFX文件
                data = combineP12Data(cert, privateKey, password);
            } catch (Exception e) {
                throw new PKIException("PFX Combine failure", e);
            }
            String base64ECCP12Text = Base64.toBase64String(data);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2CombineP12<<<<<<Finished: base64ECCP12Text=" + base64ECCP12Text);
            }
            return base64ECCP12Text;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCCombineP12<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCCombineP12<<<<<<Failure", e);
            throw new PKIException("ECCCombineP12 Failure", e);
        } finally {
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("ECCCombineP12>>>>>>Running");
                buffer.append("\n base64EncryptedKeyData: ");
                buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
                buffer.append("\n base64CertData: ");
                buffer.append(SADKDebugger.dump(base64CertData));
                LoggerManager.exceptionLogger.error(buffer.toString());
            }
        }
    }

    /**
     * Builds the PFX bytes with combineP12Data and writes them to p12FileName through FileHelper,
     * returning the same name on success. A null name is rejected before any PFX is built, so
     * nothing is written.
     */
    @Override
    public String combineP12File(X509Cert x509Cert, PrivateKey priKey, String password, String p12FileName) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ECCCombineP12File>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // 如果失败
        boolean isFailed = false;
        try {
            if (p12FileName == null) {
                throw new PKIException("PFXFile fileName should not be null");
            }
            //合成PFX文件
            byte[] encoding = combineP12Data(x509Cert, priKey, password);
            try {
                //写入文件
                FileHelper.write(p12FileName, encoding);
            } catch (Exception e) {
                throw new PKIException("PFXFile write failure", e);
            }
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("ECCCombineP12File<<<<<<Finished: p12FileName=" + p12FileName);
            }
            return p12FileName;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCCombineP12File<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCCombineP12File<<<<<<Failure", e);
            throw new PKIException("ECCCombineP12File Failure", e);
        } finally {
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("ECCCombineP12File>>>>>>Running");
                buffer.append("\n x509Cert: ");
                buffer.append(SADKDebugger.dump(x509Cert));
                LoggerManager.exceptionLogger.error(buffer.toString());
            }
        }
    }

    /**
     * Rejects a null or non-ECC certificate, then lets PKCS12.generatePfxData bind the certificate
     * and priKey under password. The other PFX-producing methods of this class reach this check
     * through here.
     */
    @Override
    public byte[] combineP12Data(X509Cert x509Cert, PrivateKey priKey, String password) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ECCCombineP12Data>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // 如果失败
        boolean isFailed = false;
        try {
            if (x509Cert == null || !x509Cert.isECCCert()) {
                throw new PKIException("x509Cert is not ECCType");
            }
            //合成PFX文件
            byte[] binaryP12Data = PKCS12.generatePfxData(x509Cert, priKey, password);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("ECCCombineP12Data<<<<<<Finished: binaryP12Data=" + SADKDebugger.dump(binaryP12Data));
            }
            return binaryP12Data;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCCombineP12Data<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("ECCCombineP12Data<<<<<<Failure", e);
            throw new PKIException("ECCCombineP12Data Failure", e);
        } finally {
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("ECCCombineP12Data>>>>>>Running");
                buffer.append("\n x509Cert: ");
                buffer.append(SADKDebugger.dump(x509Cert));
                LoggerManager.exceptionLogger.error(buffer.toString());
            }
        }
    }
}
