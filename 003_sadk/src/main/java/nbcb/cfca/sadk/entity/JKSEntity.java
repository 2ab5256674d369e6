/*
 * Opens a JKS keystore from a file path or from a stream, using one password both to unlock the
 * store and later to recover each private key by alias. Both constructors reject null arguments,
 * then share load, which wraps any keystore failure in PKIException. The password chars are kept
 * for getPrivateKey; getCert and getPrivateKey return null for missing entries and wrap other
 * failures.
 */
package nbcb.cfca.sadk.entity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * JKS密钥库: 以库口令打开, 按别名取证书与私钥(私钥口令同库口令).
 */
public class JKSEntity {

    private final KeyStore keyStore;

    /**
     * Reused as the key-entry password in getPrivateKey, so an entry protected by a different
     * password fails there.
     */
    private final char[] password;

    /**
     * @param jksFilePath JKS文件路径
     * @param jksFilePwd JKS口令
     * @throws PKIException 文件读取失败, 口令错误或不是JKS时
     */
    public JKSEntity(String jksFilePath, String jksFilePwd) throws PKIException {
        if (jksFilePath == null) {
            throw new PKIException("JKSEntity failure: jksFilePath=null");
        }
        if (jksFilePwd == null) {
            throw new PKIException("JKSEntity failure: jksFilePwd=null");
        }
        this.password = jksFilePwd.toCharArray();
        FileInputStream in = null;
        try {
            in = new FileInputStream(jksFilePath);
            this.keyStore = load(in, this.password);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("JKSEntity failure: jksFilePath read failure", e);
        } finally {
            // Runs on success and on failure, so the file stream opened by this constructor is
            // always handed back for closing.
            FileHelper.closedStream(in, "JKSEntity closeFile failure");
        }
    }

    /**
     * 输入流由调用者关闭.
     * 
     * @param jksInputStream JKS数据流
     * @param jksFilePwd JKS口令
     * @throws PKIException 读取失败, 口令错误或不是JKS时
     */
    public JKSEntity(InputStream jksInputStream, String jksFilePwd) throws PKIException {
        if (jksInputStream == null) {
            throw new PKIException("JKSEntity failure: jksInputStream=null");
        }
        if (jksFilePwd == null) {
            throw new PKIException("JKSEntity failure: jksFilePwd=null");
        }
        this.password = jksFilePwd.toCharArray();
        // This stream is not closed here; it stays open for the caller.
        this.keyStore = load(jksInputStream, this.password);
    }

    private static KeyStore load(InputStream in, char[] password) throws PKIException {
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, password);
            return keyStore;
        } catch (Exception e) {
            throw new PKIException("JKSEntity failure: wrong password or invalid JKS data", e);
        }
    }

    /**
     * @param alias 别名
     * @return 别名下的证书, 无此证书时为null
     * @throws PKIException 读取或解析证书失败时
     */
    public X509Cert getCert(String alias) throws PKIException {
        Certificate cert;
        try {
            // KeyStore.getCertificate returns null for an unknown alias, which is passed on as
            // null. A PKIException from X509Cert parsing is rethrown as is.
            cert = this.keyStore.getCertificate(alias);
            if (cert == null) {
                return null;
            }
            return new X509Cert(cert.getEncoded());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("JKSEntity getCert failure: alias=" + alias, e);
        }
    }

    /**
     * @param alias 别名
     * @return 别名下的私钥, 无此私钥时为null
     * @throws PKIException 取私钥失败时
     */
    public PrivateKey getPrivateKey(String alias) throws PKIException {
        try {
            // getKey returns null for an unknown alias, and a secret-key entry is not a
            // PrivateKey, so both give null. A wrong entry password throws and is wrapped.
            Key key = this.keyStore.getKey(alias, this.password);
            if (key instanceof PrivateKey) {
                return (PrivateKey) key;
            }
            return null;
        } catch (Exception e) {
            throw new PKIException("JKSEntity getPrivateKey failure: alias=" + alias, e);
        }
    }
}
