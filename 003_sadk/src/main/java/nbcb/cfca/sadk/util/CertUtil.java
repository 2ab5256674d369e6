/*
 * Reads X509 certificates out of SM2, PFX and JKS key stores, reads and writes P7B certificate
 * bundles, and pulls extension values out of a certificate. For each store format and for P7B
 * parsing, the path and stream overloads only load the raw bytes and hand them to the byte[]
 * overload (JKS and P7B writing go straight to JKSEntity and P7BParser), which does the parsing
 * through PKCS12, PKCS12_SM2, JKSEntity or P7BParser. Every public method except the two boolean
 * checks follows the same shape: a debug dump of its arguments, null checks, and the work itself.
 * Every failure is logged to the exception logger and surfaces as a PKIException, except in
 * getCertExtensionsData, which throws SecurityException. The class keeps no state of its own; the
 * only shared step is the static initializer.
 */
package nbcb.cfca.sadk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.util.P7BParser;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12_SM2;
import nbcb.cfca.sadk.entity.JKSEntity;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import nbcb.cfca.sadk.system.Environments;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * 本类提供了从密钥文件中读取X509证书的方法。
 * 
 */
public class CertUtil {

    static {
        // Runs once when the class is first initialized, so it has completed before any static
        // method below executes.
        Environments.environments();
    }

    /**
     * 获取证书扩展数据
     * @param x509Cert x509Cert
     * @param oid oid
     * @return 证书扩展项对应的值
     * @throws PKIException PKIException
     */
    public static byte[] getCertExtensionData(X509Cert x509Cert, String oid)
            throws PKIException {
        // The dump is built only when debug logging is on, so the cost of SADKDebugger.dump is
        // paid only then. Each public method opens with the same guarded block.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertExtensionData>>>>>>Running");

            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            buffer.append("\n oid: ");
            buffer.append(SADKDebugger.dump(oid));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // The outer try exists only to log. Failures that are already PKIException are logged and
        // rethrown unchanged, and any other Throwable is logged and wrapped.
        try {
            // The IllegalArgumentException does not reach the caller as such. It falls to the
            // Throwable catch below and comes back as a PKIException whose message repeats the
            // method prefix in front of this text.
            if (x509Cert == null) {
                throw new IllegalArgumentException(
                        "getCertExtensionData Failure: x509Cert should not be null");
            }
            if (oid == null) {
                throw new IllegalArgumentException(
                        "getCertExtensionData Failure: oid should not be null");
            }
            try {
                // The oid string is parsed by the ASN1ObjectIdentifier constructor. A malformed
                // string fails there, lands in the Exception catch below, and is reported as a
                // GetExtension failure.
                byte[] extension = x509Cert
                        .getExtensionByteData(new ASN1ObjectIdentifier(oid));
                // A certificate without this extension is not an error: the caller gets null and
                // nothing is logged.
                if (extension == null) {
                    return null;
                }
                // The returned bytes are read as a DER header followed by the content: byte 0 is
                // the tag and byte 1 the length. If bit 0x80 of byte 1 is clear, the length is in
                // short form and fits in that single byte.
                int blen = (extension[1] & 0x80);
                if (blen == 0) {
                    // Short form: only the tag and length byte are dropped. For example, 04 03 AA
                    // BB CC gives a 3-byte result AA BB CC.
                    byte[] ret = new byte[extension.length - 2];
                    System
                            .arraycopy(extension, 2, ret, 0,
                                    extension.length - 2);
                    return ret;
                }
                // Long form: the low seven bits count how many further length bytes follow, and
                // those are skipped along with the tag and first length byte.
                blen = extension[1] & 0x7f;

                // For example, 04 81 C8 followed by 200 content bytes gives blen = 1, so 3 bytes
                // are skipped and the 200 content bytes are returned. The content length is taken
                // from the array size, not from the decoded length bytes.
                byte[] ret = new byte[extension.length - 2 - blen];
                System.arraycopy(extension, 2 + blen, ret, 0, extension.length
                        - 2 - blen);
                return ret;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                throw new PKIException(
                        "getCertExtensionData Failure: GetExtension failure", e);
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error(
                    "getCertExtensionData<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "getCertExtensionData<<<<<<Failure", e);
            throw new PKIException("getCertExtensionData Failure: "
                    + e.getMessage(), e);
        }
    }

    /**
     * 获取证书的扩展项对应的值
     * @param x509Cert x509Cert
     * @return 证书的扩展项对应的值
     */
    public static Extensions getCertExtensionsData(X509Cert x509Cert) {
        // Unlike the single-extension method, this one declares no checked exception. Every
        // failure leaves it as an unchecked SecurityException.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertExtensionsData>>>>>>Running");

            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // A PKIException is thrown here only to be caught a few lines down and converted, so a
            // null certificate reaches the caller as a SecurityException wrapping it.
            if (x509Cert == null) {
                throw new PKIException(
                        "getCertExtensionsData Failure: x509Cert should not be null");
            }
            // Returns whatever X509Cert holds as its extensions block, without decoding or
            // filtering any entry.
            return x509Cert.getExtensionsData();
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error(
                    "getCertExtensionsData<<<<<<Failure", e);
            // The PKIException becomes the cause of the SecurityException, so callers who need the
            // original message must unwrap it.
            throw new SecurityException(e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "getCertExtensionsData<<<<<<Failure", e);
            throw new SecurityException("getCertExtensionsData Failure: "
                    + e.getMessage(), e);
        }
    }

    /**
     * 获取SM2证书
     * @param sm2FilePath SM2文件路径
     * @return SM2证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromSM2(String sm2FilePath)
            throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromSM2>>>>>>Running");

            buffer.append("\n sm2FilePath: ");
            buffer.append(SADKDebugger.dump(sm2FilePath));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // Checked before any file access so that a null path gives a clear message rather than
            // a failure inside FileHelper.
            if (sm2FilePath == null) {
                throw new PKIException(
                        "getCertFromSM2 Failure: SM2File sm2FilePath should not be null");
            }
            byte[] encoding;
            try {
                // Any failure to read the file, whatever its type, is reported as a read failure
                // with the original as the cause. No size limit is applied on this path, unlike
                // the stream overload.
                encoding = FileHelper.read(sm2FilePath);
            } catch (Exception e) {
                throw new PKIException(
                        "getCertFromSM2 Failure: SM2File read failure", e);
            }
            // Parsing is done by the byte[] overload, which logs its own failure before
            // rethrowing. A parse error is therefore written to the exception log twice, once
            // there and once in the catch here.
            X509Cert x509Cert = getCertFromSM2(encoding);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("getCertFromSM2<<<<<<Finished: X509Cert="
                        + SADKDebugger.dump(x509Cert));
            }
            return x509Cert;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromSM2<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromSM2<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromSM2 Failure: " + e.getMessage(),
                    e);
        }
    }

    /**
     * 获取SM2证书
     * @param sm2FileInputStream SM2文件输入流
     * @return SM2证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromSM2(InputStream sm2FileInputStream)
            throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromSM2>>>>>>Running");

            buffer.append("\n sm2FileInputStream: ");
            buffer.append(SADKDebugger.dump(sm2FileInputStream));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // Null is rejected before available() is called on the stream.
            if (sm2FileInputStream == null) {
                throw new PKIException(
                        "getCertFromSM2 Failure: SM2File sm2FileInputStream should not be null");
            }
            int dLength = 0;
            try {
                // available() is checked against the size limit first. The bytes are then read
                // until the end of the stream, and those bytes are what reaches the parser.
                dLength = sm2FileInputStream.available();
            } catch (IOException e) {
                throw new PKIException(
                        "getCertFromSM2 Failure: SM2File sm2FileInputStream invalid",
                        e);
            }
            // The limit is inclusive: a reported 1,024,000 bytes passes, and 1,024,001 is rejected
            // before a single byte is read.
            if (dLength > 1024000) {
                throw new PKIException(
                        "getCertFromSM2 Failure: SM2File sm2FileInputStream too large");
            }
            byte[] encoding;
            try {
                // An empty stream gives an empty array. The byte[] overload then takes
                // that array and reports any resulting error as a parse failure.
                encoding = FileHelper.read(sm2FileInputStream);
            } catch (Exception e) {
                throw new PKIException(
                        "getCertFromSM2 Failure: SM2File sm2FileInputStream read failure",
                        e);
            }
            // Same delegation as the path overload: the bytes read are parsed by the byte[]
            // overload, which logs its own failures as well.
            X509Cert x509Cert = getCertFromSM2(encoding);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("getCertFromSM2<<<<<<Finished: X509Cert="
                        + SADKDebugger.dump(x509Cert));
            }
            return x509Cert;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromSM2<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromSM2<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromSM2 Failure: " + e.getMessage(),
                    e);
        }

    }

    /**
     * 获取SM2证书
     * @param sm2FileData sm2FileData
     * @return SM2证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromSM2(byte[] sm2FileData)
            throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromSM2>>>>>>Running");

            buffer.append("\n sm2FileData: ");
            buffer.append(SADKDebugger.dump(sm2FileData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // An empty but non-null array passes this check and fails inside the PKCS12_SM2
            // constructor instead.
            if (sm2FileData == null) {
                throw new PKIException(
                        "getCertFromSM2 Failure: SM2File sm2FileData should not be null");
            }
            // No password is taken. The constructor parses the container straight from the bytes,
            // and any failure it raises is either rethrown as a PKIException or wrapped by the
            // Throwable catch below.
            PKCS12_SM2 P12 = new PKCS12_SM2(sm2FileData);
            // Only the first entry of the public certificate array is returned. If that array is
            // empty, the index error is caught by the Throwable catch and surfaces as a
            // PKIException carrying its message.
            X509Cert x509Cert = P12.getPublicCert()[0];
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("getCertFromSM2<<<<<<Finished: X509Cert="
                        + SADKDebugger.dump(x509Cert));
            }
            return x509Cert;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromSM2<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromSM2<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromSM2 Failure: " + e.getMessage(),
                    e);
        }
    }

    /**
     * 获取PFX证书
     * @param pfxFilePath PFX文件路径
     * @param pfxFilePwd PFX文件密码
     * @return PFX证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromPFX(String pfxFilePath, String pfxFilePwd)
            throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromPFX>>>>>>Running");

            buffer.append("\n pfxFilePath: ");
            buffer.append(SADKDebugger.dump(pfxFilePath));
            buffer.append("\n pfxFilePwd: ");
            // The literal word is logged in place of the password, so the password never enters
            // the debug log, even when debugging is on.
            buffer.append("hidden");
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (pfxFilePath == null) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFilePath should not be null");
            }
            byte[] encoding;
            try {
                // As with the SM2 path overload, the whole file is read into memory with no size
                // check before parsing.
                encoding = FileHelper.read(pfxFilePath);
            } catch (Exception e) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile read failure", e);
            }
            // The password is passed on unchecked. A null password is rejected only by the byte[]
            // overload, after the file has already been read.
            X509Cert x509Cert = getCertFromPFX(encoding, pfxFilePwd);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("getCertFromPFX<<<<<<Finished: X509Cert="
                        + SADKDebugger.dump(x509Cert));
            }
            return x509Cert;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromPFX<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromPFX<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromPFX Failure: " + e.getMessage(),
                    e);
        }
    }

    /**
     * 获取PFX证书
     * @param pfxFileInputStream PFX文件输入流
     * @param pfxFilePwd PFX文件密码
     * @return PFX证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromPFX(InputStream pfxFileInputStream,
            String pfxFilePwd) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromPFX>>>>>>Running");

            buffer.append("\n pfxFileInputStream: ");
            buffer.append(SADKDebugger.dump(pfxFileInputStream));
            buffer.append("\n pfxFilePwd: ");
            buffer.append("hidden");
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (pfxFileInputStream == null) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFileInputStream should not be null");
            }
            int dLength = 0;
            try {
                dLength = pfxFileInputStream.available();
            } catch (IOException e) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFileInputStream invalid",
                        e);
            }
            // The same 1,024,000-byte ceiling as the SM2 stream overload, applied to the value
            // available() reports.
            if (dLength > 1024000) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFileInputStream too large");
            }
            byte[] encoding;
            try {
                // The bytes read here, not the earlier available() figure, are what the byte[]
                // overload parses.
                encoding = FileHelper.read(pfxFileInputStream);
            } catch (Exception e) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFileInputStream read failure",
                        e);
            }
            X509Cert x509Cert = getCertFromPFX(encoding, pfxFilePwd);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("getCertFromPFX<<<<<<Finished: X509Cert="
                        + SADKDebugger.dump(x509Cert));
            }
            return x509Cert;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromPFX<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromPFX<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromPFX Failure: " + e.getMessage(),
                    e);
        }
    }

    /**
     * 获取PFX证书
     * @param pfxFileData PFX文件数据
     * @param pfxFilePwd PFX文件密码
     * @return PFX证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromPFX(byte[] pfxFileData, String pfxFilePwd)
            throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromPFX>>>>>>Running");

            buffer.append("\n pfxFileData: ");
            buffer.append(SADKDebugger.dump(pfxFileData));
            buffer.append("\n pfxFilePwd: ");
            buffer.append("hidden");
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (pfxFileData == null) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFileData should not be null");
            }
            // Only null is refused. An empty password passes and is tried against the container in
            // decrypt.
            if (pfxFilePwd == null) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFilePwd should not be null");
            }
            // The container is parsed before any password is used. Malformed data therefore fails
            // here, while a wrong password fails in decrypt below with its own message.
            PKCS12 P12 = new PKCS12(pfxFileData);
            try {
                // Every exception from decrypt is reported with the decrypting-failure message,
                // with the original kept as the cause.
                P12.decrypt(pfxFilePwd.toCharArray());
            } catch (Exception e) {
                throw new PKIException(
                        "getCertFromPFX Failure: PFXFile pfxFileData decrypting failure",
                        e);
            }
            // Certificates are read only after decrypt succeeds. The first one in the array is
            // returned, and an empty array surfaces as a PKIException through the Throwable catch.
            X509Cert x509Cert = P12.getCerts()[0];
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("getCertFromPFX<<<<<<Finished: X509Cert="
                        + SADKDebugger.dump(x509Cert));
            }
            return x509Cert;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromPFX<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromPFX<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromPFX Failure: " + e.getMessage(),
                    e);
        }
    }

    /**
     * 获取JKS证书
     * @param jksFilePath JKS证书文件路径
     * @param jksFilePwd JKS证书文件密码
     * @param alias 证书别名
     * @return 公钥证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromJKS(String jksFilePath,
            String jksFilePwd, String alias) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromJKS>>>>>>Running");

            buffer.append("\n jksFilePath: ");
            buffer.append(SADKDebugger.dump(jksFilePath));
            buffer.append("\n jksFilePwd: ");
            buffer.append("hidden");
            buffer.append("\n alias: ");
            buffer.append(SADKDebugger.dump(alias));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // All three arguments are checked before the store is opened, so a missing alias is
            // reported without touching the file.
            if (jksFilePath == null) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile jksFilePath should not be null");
            }
            if (jksFilePwd == null) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile jksFilePwd should not be null");
            }
            if (alias == null) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile alias should not be null");
            }
            try {
                // JKSEntity receives the path and opens the file itself. No FileHelper read and no
                // size check take place here.
                JKSEntity jks = new JKSEntity(jksFilePath, jksFilePwd);
                // Looks up the certificate stored under the alias. The shown code adds no check on
                // what the lookup returns, so its result is passed back as is.
                X509Cert x509Cert = jks.getCert(alias);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("getCertFromJKS<<<<<<Finished: X509Cert="
                            + SADKDebugger.dump(x509Cert));
                }
                return x509Cert;
            } catch (Exception e) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile parsed failure", e);
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromJKS<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromJKS<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromJKS Failure: " + e.getMessage(),
                    e);
        }
    }

    /**
     * 获取JKS证书
     * @param jksInputStream JKS证书文件输入流
     * @param jksFilePwd JKS证书文件密码
     * @param alias 证书别名
     * @return 公钥证书
     * @throws PKIException PKIException
     */
    public static X509Cert getCertFromJKS(InputStream jksInputStream,
            String jksFilePwd, String alias) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCertFromJKS>>>>>>Running");

            buffer.append("\n jksInputStream: ");
            buffer.append(SADKDebugger.dump(jksInputStream));
            buffer.append("\n jksFilePwd: ");
            buffer.append("hidden");
            buffer.append("\n alias: ");
            buffer.append(SADKDebugger.dump(alias));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (jksInputStream == null) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile jksInputStream should not be null");
            }
            // The checks mirror the path overload. The stream is not read until JKSEntity is
            // constructed.
            if (jksFilePwd == null) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile jksFilePwd should not be null");
            }
            if (alias == null) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile alias should not be null");
            }
            try {
                // Unlike the SM2 and PFX stream overloads, no available() size check is made
                // before the stream is handed to JKSEntity.
                JKSEntity jks = new JKSEntity(jksInputStream, jksFilePwd);
                X509Cert x509Cert = jks.getCert(alias);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("getCertFromJKS<<<<<<Finished: X509Cert="
                            + SADKDebugger.dump(x509Cert));
                }
                return x509Cert;
            } catch (Exception e) {
                throw new PKIException(
                        "getCertFromJKS Failure: JKSFile parsed failure", e);
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCertFromJKS<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCertFromJKS<<<<<<Failure",
                    e);
            throw new PKIException("getCertFromJKS Failure: " + e.getMessage(),
                    e);
        }

    }

    /**
     * 解析P7B文件
     * @param p7bFilePath p7b文件路径
     * @return 公钥证书链
     * @throws PKIException PKIException
     */
    public static X509Cert[] parseP7B(String p7bFilePath) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("parseP7B>>>>>>Running");

            buffer.append("\n p7bFilePath: ");
            buffer.append(SADKDebugger.dump(p7bFilePath));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (p7bFilePath == null) {
                throw new PKIException(
                        "parseP7B Failure: P7BFile p7bFilePath should not be null");
            }
            byte[] encoding;
            try {
                // The file is read whole, with no size limit, and parsed by the byte[] overload,
                // which logs its own failures too.
                encoding = FileHelper.read(p7bFilePath);
            } catch (Exception e) {
                throw new PKIException(
                        "parseP7B Failure: P7BFile read failure", e);
            }
            X509Cert[] x509Certs = parseP7B(encoding);
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("parseP7B<<<<<<Finished: X509Certs="
                        + SADKDebugger.dump(x509Certs));
            }
            return x509Certs;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("parseP7B<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("parseP7B<<<<<<Failure", e);
            throw new PKIException("parseP7B Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 解析P7B文件
     * @param p7bData p7b文件数据
     * @return 公钥证书链
     * @throws PKIException PKIException
     */
    public static X509Cert[] parseP7B(byte[] p7bData) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("parseP7B>>>>>>Running");

            buffer.append("\n p7bData: ");
            buffer.append(SADKDebugger.dump(p7bData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (p7bData == null) {
                // An empty array passes this check and is left to P7BParser to reject.
                throw new PKIException(
                        "parseP7B Failure: P7BFile p7bData should not be null");
            }
            try {
                // The array P7BParser returns is passed through unchanged, in the order the parser
                // gives.
                X509Cert[] x509Certs = P7BParser.parseP7B(p7bData);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("parseP7B<<<<<<Finished: X509Certs="
                            + SADKDebugger.dump(x509Certs));
                }
                return x509Certs;
            } catch (Exception e) {
                // Every exception from the parser is reported with the parsed-failure message,
                // with the parser's exception as the cause.
                throw new PKIException(
                        "parseP7B Failure: P7BFile parsed failure", e);
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("parseP7B<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("parseP7B<<<<<<Failure", e);
            throw new PKIException("parseP7B Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 生成p7b文件
     * @param certs p7b证书链
     * @param outP7bFilePath p7b文件输出路径
     * @throws PKIException PKIException
     */
    public static void generateP7BFile(X509Cert[] certs, String outP7bFilePath)
            throws PKIException {

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateP7BFile>>>>>>Running");

            buffer.append("\n certs: ");
            buffer.append(SADKDebugger.dump(certs));
            buffer.append("\n outP7bFilePath: ");
            buffer.append(SADKDebugger.dump(outP7bFilePath));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            // Only null arrays are refused here. Empty arrays and null elements are passed to
            // P7BParser as they are.
            if (certs == null) {
                throw new PKIException(
                        "generateP7BFile Failure: P7BFile certs should not be null");
            }
            if (outP7bFilePath == null) {
                throw new PKIException(
                        "generateP7BFile Failure: P7BFile outP7bFilePath should not be null");
            }
            try {
                // P7BParser writes the file at the given path itself. Its errors are wrapped as a
                // generation failure with the cause kept.
                P7BParser.generateP7BFile(certs, outP7bFilePath);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("generateP7BFile<<<<<<Finished: outP7bFilePath="
                            + SADKDebugger.dump(outP7bFilePath));
                }
            } catch (Exception e) {
                throw new PKIException(
                        "generateP7BFile Failure: P7BFile Generated failure", e);
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("generateP7BFile<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("generateP7BFile<<<<<<Failure",
                    e);
            throw new PKIException(
                    "generateP7BFile Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 生成p7b文件
     * @param certs  p7b证书链
     * @param out 输出流
     * @throws PKIException PKIException
     */
    public static void generateP7BFile(X509Cert[] certs, OutputStream out)
            throws PKIException {

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateP7BFile>>>>>>Running");

            buffer.append("\n certs: ");
            buffer.append(SADKDebugger.dump(certs));
            buffer.append("\n out: ");
            buffer.append(SADKDebugger.dump(out));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (certs == null) {
                throw new PKIException(
                        "generateP7BFile Failure: P7BFile certs should not be null");
            }
            // The stream belongs to the caller: nothing in this method closes it.
            if (out == null) {
                throw new PKIException(
                        "generateP7BFile Failure: P7BFile OutputStream should not be null");
            }
            try {
                // Writes the encoded bundle to the caller's stream through P7BParser. Any error it
                // raises is wrapped as a generation failure.
                P7BParser.generateP7BFile(certs, out);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("generateP7BFile<<<<<<Finished: outP7bStream="
                            + SADKDebugger.dump(out));
                }
            } catch (Exception e) {
                throw new PKIException(
                        "generateP7BFile Failure: P7BFile Generated failure", e);
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("generateP7BFile<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("generateP7BFile<<<<<<Failure",
                    e);
            throw new PKIException(
                    "generateP7BFile Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 生成p7b数据
     * @param certs  p7b证书链
     * @return BASE64位的p7b数据
     * @throws PKIException PKIException
     */
    public static byte[] generateP7BData(X509Cert[] certs) throws PKIException {

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("generateP7BData>>>>>>Running");

            buffer.append("\n certs: ");
            buffer.append(SADKDebugger.dump(certs));
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        try {
            if (certs == null) {
                throw new PKIException(
                        "generateP7BData Failure: P7BFile certs should not be null");
            }
            try {
                // The bytes come straight from P7BParser.generateP7BData and are returned without
                // further encoding or copying here.
                byte[] base64P7BData = P7BParser.generateP7BData(certs);
                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger
                            .debug("generateP7BData<<<<<<Finished: base64P7BData="
                                    + SADKDebugger.dump(base64P7BData));
                }
                return base64P7BData;
            } catch (Exception e) {
                throw new PKIException(
                        "generateP7BData Failure: P7BFile Generated failure", e);
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("generateP7BData<<<<<<Failure",
                    e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("generateP7BData<<<<<<Failure",
                    e);
            throw new PKIException(
                    "generateP7BData Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 校验sm2证书.
     * @param x509Cert 证书
     * @return 是否为sm2证书
     */
    public static boolean isSM2Cert(X509Cert x509Cert) {
        // A null certificate gives false rather than an exception. Nothing is logged, unlike the
        // other public methods.
        if (x509Cert != null) {
            return x509Cert.isSM2Cert();
        }
        return false;
    }

    /**
     * 判断是否为CA证书。
     * @param x509Cert ca证书
     * @return 是否为CA证书
     * @throws PKIException PKIException
     */
    public static boolean isCACert(X509Cert x509Cert) throws PKIException {
        // Null gives false. A PKIException from X509Cert.isCACert passes straight through, with no
        // logging or wrapping.
        if (x509Cert != null) {
            return x509Cert.isCACert();
        }
        return false;
    }
}
