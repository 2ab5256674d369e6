/*
 * Builds password-protected PKCS#12 (PFX) containers for RSA keys, and makes a PKCS#10 request
 * from an existing container. generateKeyPair creates a new RSA key pair and a self-signed
 * certificate, then packs them through combineP12Data and returns Base64 text. combineP12 opens an
 * existing container with its password and re-packs its private key with a supplied certificate.
 * combineP12File writes the combineP12Data bytes to a named file. generateP10 opens a container
 * and signs a request with its key pair. Every public method wraps any non-PKIException throwable
 * in PKIException and logs failures to the exception logger.
 */
package nbcb.cfca.sadk.util.p12;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.KeyUtil;
import nbcb.cfca.sadk.util.P10Request;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * P12FileRSAImpl RSA模式P12文件生成工具类
 */
public class P12FileRSAImpl implements P12FileFacade {

    /**
     * 生成P12文件
     * @param algorithm 算法标识（未使用，固定为RSA）
     * @param bitLength RSA算法密钥长度
     * @param password P12文件口令
     * @return P12文件字节数据Base64编码
     * @throws PKIException 异常
     */
    public String generateKeyPair(Mechanism algorithm, int bitLength, String password) throws PKIException {
        // The debug check comes first so the message string is only built when debug output is
        // enabled.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("RSAGenerateKeyPair>>>>>>Running: bitLength=" + bitLength);
        }
        try {
            // The one session from P12FileUtil is used both for key generation and for
            // self-signing the certificate.
            Session session = P12FileUtil.session();

            // Only three sizes pass this check. For example, 3072 throws PKIException here, and
            // the outer PKIException catch logs it and rethrows it unchanged.
            if (bitLength != 1024 && bitLength != 2048 && bitLength != 4096) {
                throw new PKIException("PFX KeyPair Invalid bitLength=" + bitLength);
            }

            KeyPair keypair;
            try {
                // The key type comes from the fixed "RSA" mechanism built here, not from the
                // algorithm argument.
                keypair = KeyUtil.generateKeyPair(new Mechanism("RSA"), bitLength, session);
            } catch (PKIException e) {
                throw new PKIException("PFX KeyPair generate failure:", e);
            }

            X509Cert cert;
            try {
                // A self-signed certificate gives the container a certificate for the new key
                // pair. combineP12Data needs a non-null certificate for which isRSACert is true.
                cert = P12FileUtil.signedMyselfCert(session, keypair, "RSA");
            } catch (Exception e) {
                throw new PKIException("PFX KeyPair signed myself failure", e);
            }

            byte[] pfxBytes;
            try {
                // Each stage wraps its own failure with a stage-specific message, so the cause
                // chain shows which step broke.
                pfxBytes = combineP12Data(cert, keypair.getPrivate(), password);
            } catch (Exception e) {
                throw new PKIException("PFX KeyPair failure", e);
            }

            // The binary PFX bytes are returned to the caller as Base64 text.
            String base64P12Text = Base64.toBase64String(pfxBytes);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("RSAGenerateKeyPair<<<<<<Finished: base64P12Text=" + base64P12Text);
            }
            return base64P12Text;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("RSAGenerateKeyPair<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSAGenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("RSAGenerateKeyPair Failure", e);
        }
    }

    /**
     * 生成PKCS#10请求
     * @param base64EncryptedKeyData  P12文件字节数据Base64编码
     * @param password P12文件口令
     * @return PKCS#10请求
     * @throws PKIException 异常
     */
    public String generateP10(String base64EncryptedKeyData, String password) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("RSAGenerateP10>>>>>>Running: base64EncryptedKeyData="
                + base64EncryptedKeyData);
        }

        // isFailed is set only in the catch blocks. The finally block reads it to log the input
        // again, and only for failed calls.
        boolean isFailed = false;
        try {
            // Both null checks run before loading, so the caller gets a specific message instead
            // of a NullPointerException from toCharArray.
            if (base64EncryptedKeyData == null) {
                throw new PKIException("PFX P10 base64EncryptedKeyData should not be null");
            }

            if (password == null) {
                throw new PKIException("PFX P10 password should not be null");
            }

            PrivateKey privateKey;
            Session session = P12FileUtil.session();
            PKCS12 P10;
            try {
                // P12 loading
                P10 = new PKCS12();
                // The Base64 text is handed to load as the bytes of the string; it is not decoded
                // in this method.
                P10.load(Strings.toByteArray(base64EncryptedKeyData));
                // The container must be decrypted with the password before its private key and
                // certificates are read. Any exception from load or decrypt is reported as a
                // loading failure.
                P10.decrypt(password.toCharArray());
            } catch (Exception e) {
                throw new PKIException("PFX P10 loading failure ", e);
            }

            privateKey = P10.getPrivateKey();

            try {
                // Failures while reading the private key are wrapped with their own message.
                privateKey = P10.getPrivateKey();
            } catch (Exception e) {
                throw new PKIException("PFX P10 Fatched PrivateKey failure", e);
            }

            PublicKey publicKey;
            try {
                // The public key comes from the first certificate in the container. An empty
                // certificate array throws ArrayIndexOutOfBoundsException, which is caught here
                // and reported as a public key failure.
                publicKey = P10.getCerts()[0].getPublicKey();
            } catch (Exception e) {
                throw new PKIException("PFX P10 Fatched PublicKey failure", e);
            }

            // P10 Generated
            byte[] base64p10;
            // The CN gets a suffix from P12FileUtil.generateRandom; the organization and country
            // parts are fixed text.
            String testDN = String.format("CN=certRequisition %s,O=CFCA RSA AGENT,C=CN", P12FileUtil.generateRandom());
            X500Name subject = new X500Name(testDN);
            P10Request p10R = new P10Request(session);
            try {
                // The request is signed with the container's private key using
                // sha256WithRSAEncryption. No attributes are passed (null).
                base64p10 = p10R.generatePKCS10Request(new Mechanism(
                                                           "sha256WithRSAEncryption"), subject, null, publicKey, privateKey, session);
            } catch (PKIException e) {
                throw new PKIException("PFX P10 Generated PKCS10 failure ", e);
            }

            // The request bytes become a String without any Base64 step here, so the returned text
            // is in whatever encoding generatePKCS10Request produced.
            String base64RSAP10Text = Strings.fromByteArray(base64p10);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("RSAGenerateP10<<<<<<Finished: base64RSAP10Text="
                    + base64RSAP10Text);
            }
            return base64RSAP10Text;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSAGenerateP10<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSAGenerateP10<<<<<<Failure", e);
            throw new PKIException("RSAGenerateP10 Failure", e);
        } finally {
            // finally also runs on success; isFailed keeps this extra error log silent in that
            // case.
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("RSAGenerateP10>>>>>>Running: base64EncryptedKeyData="
                    + base64EncryptedKeyData);
            }
        }
    }

    /**
     * P12文件合成
     * @param base64EncryptedKeyData 密钥文件字节数据Base64编码
     * @param base64CertData 证书字节数据Base64编码
     * @param password 口令
     * @return P12文件字节数据Base64编码
     * @throws PKIException 异常
     */
    public String combineP12(String base64EncryptedKeyData, String base64CertData, String password)
                                                                               throws PKIException {
        // Only the key data and certificate data are dumped; the password is never written to the
        // log.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSACombineP12>>>>>>Running");
            buffer.append("\n base64EncryptedKeyData: ");
            buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
            buffer.append("\n base64CertData: ");
            buffer.append(SADKDebugger.dump(base64CertData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        boolean isFailed = false;
        try {
            PrivateKey privateKey;
            PKCS12 P10;
            try {
                // P12 loading
                P10 = new PKCS12();
                // This method has no null checks of its own. A null password makes toCharArray
                // throw inside this try, and that is reported as a loading failure.
                P10.load(Strings.toByteArray(base64EncryptedKeyData));
                P10.decrypt(password.toCharArray());
            } catch (Exception e) {
                throw new PKIException("PFX Combine loading base64EncryptedKeyData failure ", e);
            }

            privateKey = P10.getPrivateKey();

            try {
                // Failures while reading the private key are wrapped with a message specific to
                // the combine step.
                privateKey = P10.getPrivateKey();
            } catch (Exception e) {
                throw new PKIException("PFX Combine Fatched PrivateKey failure", e);
            }

            X509Cert cert;
            try {
                // Only PKIException is caught here. Other runtime errors from decoding reach the
                // outer Throwable catch and become "RSACombineP12 Failure".
                cert = new X509Cert(Strings.toByteArray(base64CertData));
            } catch (PKIException e) {
                throw new PKIException("PFX Combine Decoded base64CertData failure", e);
            }

            byte[] pfxBytes;
            try {
                // The loaded private key is re-packed with the new certificate under the same
                // password that opened the input container.
                pfxBytes = combineP12Data(cert, privateKey, password);
            } catch (Exception e) {
                throw new PKIException("PFX Combine failure", e);
            }

            // The new container is returned as Base64 text, the same form this method accepts as
            // input.
            String base64RSAP12Text = Base64.toBase64String(pfxBytes);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("SM2CombineP12<<<<<<Finished: base64RSAP12Text="
                    + base64RSAP12Text);
            }
            return base64RSAP12Text;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSACombineP12<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSACombineP12<<<<<<Failure", e);
            throw new PKIException("RSACombineP12 Failure", e);
        } finally {
            // On failure, both inputs are dumped again at error level, so they show in the log
            // even when debug output is off.
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("RSACombineP12>>>>>>Running");
                buffer.append("\n base64EncryptedKeyData: ");
                buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
                buffer.append("\n base64CertData: ");
                buffer.append(SADKDebugger.dump(base64CertData));
                LoggerManager.exceptionLogger.error(buffer.toString());
            }
        }
    }

    /**
     * P12文件生成
     * @param x509Cert 证书
     * @param priKey 私钥
     * @param password P12文件口令
     * @param p12FileName P12文件名称，不能为null
     * @return 生成的P12文件名称
     * @throws PKIException 异常
     */
    public String combineP12File(X509Cert x509Cert, PrivateKey priKey, String password, String p12FileName)
                                                                           throws PKIException {
        // Only the certificate is dumped; the private key and password are kept out of the log.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSACombineP12File>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        boolean isFailed = false;
        try {
            // The file name is checked before any PFX bytes are built, so a null name costs no
            // encoding work.
            if (p12FileName == null) {
                throw new PKIException("PFXFile fileName should not be null");
            }

            // A PKIException from combineP12Data passes through unchanged. It is logged once there
            // and again by this method's catch.
            byte[] encoding = combineP12Data(x509Cert, priKey, password);
            try {
                // Failures while writing the file are wrapped with a message specific to the write
                // step.
                FileHelper.write(p12FileName, encoding);
            } catch (Exception e) {
                throw new PKIException("PFXFile write failure", e);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("RSACombineP12File<<<<<<Finished: p12FileName="
                    + p12FileName);
            }
            // On success the method returns the same file name it was given.
            return p12FileName;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSACombineP12File<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSACombineP12File<<<<<<Failure", e);
            throw new PKIException("RSACombineP12File Failure", e);
        } finally {
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("RSACombineP12File>>>>>>Running");
                buffer.append("\n x509Cert: ");
                buffer.append(SADKDebugger.dump(x509Cert));
                LoggerManager.exceptionLogger.error(buffer.toString());
            }
        }
    }

    /**
     * P12文件生成
     * @param x509Cert 证书
     * @param priKey 私钥
     * @param password P12文件口令
     * @return 生成的P12文件字节数据
     * @throws PKIException 异常
     */
    public byte[] combineP12Data(X509Cert x509Cert, PrivateKey priKey, String password)
                                                                           throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSACombineP12Data>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        boolean isFailed = false;
        try {
            // A null certificate, or any certificate for which isRSACert is false, is rejected
            // before encoding. combineP12File and both Base64 producers all pass through this
            // check.
            if (x509Cert == null || !x509Cert.isRSACert()) {
                throw new PKIException("x509Cert is not RSAType");
            }

            // priKey and password are passed to generatePfxData without any checks in this method.
            byte[] binaryP12Data = PKCS12.generatePfxData(x509Cert, priKey, password);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("RSACombineP12Data<<<<<<Finished: binaryP12Data="
                    + SADKDebugger.dump(binaryP12Data));
            }
            return binaryP12Data;
        } catch (PKIException e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSACombineP12Data<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            isFailed = true;
            LoggerManager.exceptionLogger.error("RSACombineP12Data<<<<<<Failure", e);
            throw new PKIException("RSACombineP12Data Failure", e);
        } finally {
            // On failure the certificate dump is logged again at error level; the key and password
            // are left out.
            if (isFailed && LoggerManager.exceptionLogger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("RSACombineP12Data>>>>>>Running");
                buffer.append("\n x509Cert: ");
                buffer.append(SADKDebugger.dump(x509Cert));
                LoggerManager.exceptionLogger.error(buffer.toString());
            }
        }
    }

}
