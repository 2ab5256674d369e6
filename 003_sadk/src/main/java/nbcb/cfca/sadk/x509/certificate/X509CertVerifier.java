package nbcb.cfca.sadk.x509.certificate;

import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.CRLDistPoint;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.DistributionPoint;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class X509CertVerifier {

    private static Map<String, PublicKey> validTrustCerts = new ConcurrentHashMap<String, PublicKey>();

    private static final int maxTrustCerts = 20000;

    /**
     * 将trustCertPath指定可信证书文件中的公钥用来进行证书链验证
     *
     * @param trustCertPath 证书文件路径
     * @throws PKIException 用户传入文件的内容不合法时
     */
    public static void updateTrustCertsMap(String trustCertPath) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[trustCertPath]>>>>>>Running: trustCert="
                    + validTrustCerts.size() + ", trustCerPath=" + trustCertPath);
        }

        X509Cert trustCer = null;
        try {
            trustCer = new X509Cert(trustCertPath);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("updateTrustCertsMap[trustCertPath]<<<<<<Failure: trustCertPath="
                    + trustCertPath);
            throw new PKIException("updateTrustCertsMap Failure with invalid content trustCertPath=" + trustCertPath);
        }
        try {
            updateTrustCertsMap(trustCer);
        } finally {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("updateTrustCertsMap[trustCertPath]<<<<<<Finished: trustCert="
                        + validTrustCerts.size());
            }
        }
    }

    /**
     * 将trustCert数组中的数字证书作为可信证书用来进行证书链验证
     *
     * @param trustCerts 可信证书
     * @throws PKIException 可信证书数量超出上限时
     */
    public static void updateTrustCertsMap(X509Cert[] trustCerts) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[X509Certs]>>>>>>Running: trustCert="
                    + validTrustCerts.size());
        }

        if (trustCerts != null) {
            for (int i = 0; i < trustCerts.length; i++) {
                updateTrustCertsMap(trustCerts[i]);
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[X509Certs]<<<<<<Finished: trustCert="
                    + validTrustCerts.size());
        }
    }

    /**
     * 将trustCert数字证书作为可信证书用来进行证书链验证
     *
     * @param trustCert 可信证书
     * @throws PKIException 可信证书数量超出上限时
     */
    public static void updateTrustCertsMap(X509Cert trustCert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("updateTrustCertsMap[X509Cert]>>>>>>Running: trustCert=" + validTrustCerts.size());
            buffer.append(SADKDebugger.dump(trustCert));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        if (isValidAlgorithm(trustCert)) {
            X509CertVerifier.updateTrustCertsMapBySubjectName(trustCert);
            X509CertVerifier.updateTrustCertsMapByKeyIdentifier(trustCert);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[X509Cert]<<<<<<Finished: trustCerts="
                    + validTrustCerts.size());
        }
    }

    /**
     * 清空可信证书
     */
    public static void clearTrustCertsMap() {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("clearTrustCertsMap>>>>>>Running: trustCerts=" + validTrustCerts.size());
        }

        validTrustCerts.clear();

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("clearTrustCertsMap<<<<<<Finished: trustCerts=" + validTrustCerts.size());
        }
    }

    /**
     * 利用trustCerts验证当前cert的签名的正确性。
     *
     * @param cert 数字证书
     * @return 验证签名成功返回true
     * @throws PKIException
     */
    public static boolean validateCertSign(X509Cert cert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("validateCertSign>>>>>>Running: cert=" + cert);
        }

        try {
            if (cert == null) {
                throw new PKIException("validateCertSign Failure: null not allowed for parameter@cert");
            }

            PublicKey pubKey = findTrustPublicKey(cert);
            if (pubKey == null) {
                throw new PKIException("validateCertSign Failure: can not get the user issuer's cert");
            }

            boolean verifyResult = cert.verify(pubKey);

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("validateCertSign<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("validateCertSign<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("validateCertSign<<<<<<Failure", e);
            throw new PKIException("validateCertSign Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 验证证书是否在有效期内
     *
     * @param cert 数字证书
     * @return 证书在有效期内返回true
     * @throws SecurityException cert为null时
     */
    public static boolean verifyCertDate(X509Cert cert) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertDate>>>>>>Running: cert=" + cert);
        }

        if (cert == null) {
            throw new SecurityException("verifyCertDate Failure: null not allowed for parameter@cert");
        }

        Date current = new Date();
        boolean okay = true;
        if (current.before(cert.getNotBefore()) || current.after(cert.getNotAfter())) {
            okay = false;
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertDate<<<<<<Finished: okay=" + okay);
        }
        return okay;
    }

    /**
     * 通过CRL文件验证用户证书是否被吊销.
     *
     * @param cert    数字证书
     * @param crlPath crlFile文件路径
     * @return 证书未被吊销返回true,证书已被吊销返回false
     * @throws PKIException
     */
    public static boolean verifyCertByCRLOutLine(X509Cert cert, String crlPath) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertByCRLOutLine>>>>>>Running: crlPath=" + crlPath + ",cert=" + cert);
        }

        if (cert == null) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verifyCertByCRLOutLine<<<<<<Finished: Required parameter cert");
            }
            throw new PKIException("verifyCertByCRLOutLine Failure: Required parameter cert");
        }

        boolean isValid = false;
        try {
            X509CRLFile crlFile = new X509CRLFile(crlPath, false);
            if (crlFile.isRevoke(cert.getSerialNumber())) {
                isValid = false;
            } else {
                isValid = true;
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyCertByCRLOutLine<<<<<<Failure: decodedX509CRLFile ", e);
            throw new PKIException("verifyCertByCRLOutLine Failure when decoded X509CRLFile: " + e.getMessage(), e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertByCRLOutLine<<<<<<Finished: isValid=" + isValid);
        }
        return isValid;
    }

    /**
     * 获取数字证书中包含的CRL目录信息ldap地址
     *
     * @param cert 数字证书或用户证书
     * @return CRL颁发点中的ldap地址，并不验证证书的有效性
     * @throws PKIException
     */
    public static String getCRLPointName(X509Cert cert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("getCRLPointName>>>>>>Running: cert=" + cert);
        }

        String crl = null;
        try {
            CRLDistPoint crlDistExt = cert.getCRLDistributionPoints();
            if (crlDistExt == null || crlDistExt.getDistributionPoints() == null) {
                throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
            }
            int crlDistCount = crlDistExt.getDistributionPoints().length;
            for (int i = 0; i < crlDistCount; i++) {
                DistributionPoint crlName = crlDistExt.getDistributionPoints()[i];
                String crlPointName = crlName.getDistributionPoint().toString();
                if (crlPointName.indexOf("ldap://") != -1) {
                    crl = crlPointName;
                }
            }
            if (crl == null) {
                throw new PKIException("850904", "用户证书中没有CRL的目录信息");
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCRLPointName<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCRLPointName<<<<<<Failure", e);
            throw new PKIException("getCRLPointName Failure", e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("getCRLPointName<<<<<<Finished: crl=" + crl);
        }
        return crl;
    }

    /**
     * 通过目录服务器验证用户证书是否被吊销.
     *
     * @param cert 数字证书
     * @return 用户证书没被废除时返回true, 否则返回false
     * @throws PKIException
     */
    public static boolean verifyCertByLDAP(X509Cert cert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertByLDAP>>>>>>Running: cert=" + cert);
        }

        try {
            String crlPointName = getCRLPointName(cert);
            if (crlPointName == null) {
                throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
            }
            int ldapIndex = crlPointName.indexOf("ldap://");
            crlPointName = crlPointName.substring(ldapIndex + 7, crlPointName.length());
            ldapIndex = crlPointName.indexOf(":");
            int slashIndex = crlPointName.indexOf("/");
            if (ldapIndex == -1 || (slashIndex != -1 && slashIndex < ldapIndex)) {
                // no port given: use the standard LDAP port
                crlPointName = crlPointName.substring(0, slashIndex) + ":389" + crlPointName.substring(slashIndex);
                ldapIndex = crlPointName.indexOf(":");
            }
            String ip = crlPointName.substring(0, ldapIndex);
            crlPointName = crlPointName.substring(ldapIndex + 1, crlPointName.length());
            ldapIndex = crlPointName.indexOf("/");
            String port = crlPointName.substring(0, ldapIndex);
            crlPointName = crlPointName.substring(ldapIndex + 1, crlPointName.length());
            ldapIndex = crlPointName.indexOf("?");
            String dn = crlPointName.substring(0, ldapIndex);
            String cn = crlPointName.substring((crlPointName.indexOf("=") + 1), crlPointName.indexOf(","));
            X509CRL x509Crl = null;
            try {
                x509Crl = downloadCRL(ip, port, dn, cn);
            } catch (Throwable ex) {
                throw new PKIException("850905", "从目录服务器下载CRL失败", ex);
            }
            if (x509Crl == null) {
                throw new PKIException("850905", "从目录服务器下载CRL失败");
            }
            // The CRL must be signed by a trusted issuer of the certificate (updateTrustCertsMap).
            PublicKey issuerKey = findTrustPublicKey(cert);
            if (issuerKey == null || !x509Crl.verify(issuerKey)) {
                throw new PKIException("verifyCertByLDAP Failure: the CRL is not signed by a trusted issuer");
            }

            boolean passed = !x509Crl.isRevoke(cert.getSerialNumber());

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verifyCertByLDAP<<<<<<Finished: passed=" + passed);
            }
            return passed;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("verifyCertByLDAP<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyCertByLDAP<<<<<<Failure", e);
            throw new PKIException("verifyCertByLDAP Failure", e);
        }
    }

    private static X509CRL downloadCRL(String ip, String port, String dn, String cn) throws Exception {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("downloadCRL::>>>>>>Running");
            buffer.append("\n ip: " + ip);
            buffer.append("\n port: " + port);
            buffer.append("\n dn: " + dn);
            buffer.append("\n cn: " + cn);

            LoggerManager.debugLogger.debug(buffer.toString());
        }

        String ldapUrl = "ldap://" + ip + ":" + port;
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("downloadCRL::::::::ldapUrl=" + ldapUrl);
        }
        try {
            DirContext ctx = null;

            //  Create Property object for DirContext connecting to JNDI
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapUrl);
            env.put("java.naming.ldap.attributes.binary", "certificateRevocationList");

            try {
                ctx = new InitialDirContext(env);
            } catch (NamingException e) {
                throw new Exception("downloadCRL Failure when InitialDirContext: " + e.getMessage(), e);
            }

            // Create search constraints for searching all of directory
            SearchControls tConstraints = new SearchControls();
            tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration tResults = null;
            // Create search filter by cn
            String filter = "(&(objectclass=cRLDistributionPoint)(cn=" + escapeFilterValue(cn) + "))";

            String[] attrs = {"certificateRevocationList;binary"};

            X509CRL crl = null;
            try {
                tResults = ctx.search(dn, filter, attrs, tConstraints);
                if (tResults != null && tResults.hasMore()) {
                    while (tResults.hasMore()) {
                        SearchResult tSearchRel = (SearchResult) tResults.next();
                        Attributes allAttrs = tSearchRel.getAttributes();
                        Attribute attCRL = allAttrs.get("certificateRevocationList;binary");
                        byte[] bCRL = (byte[]) attCRL.get(0);
                        crl = new X509CRL(bCRL);
                        bCRL = null;
                        attCRL = null;
                    }
                }
                ctx.close();
            } catch (Throwable e) {
                throw new Exception("downloadCRL Failure when download: " + e.getMessage(), e);
            }

            return crl;
        } finally {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("downloadCRL::::::::ldapUrl=" + ldapUrl);
            }
        }
    }

    // Escapes characters that have special meaning in an LDAP search filter
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' || ch == '*' || ch == '(' || ch == ')' || ch == '\u0000') {
                escaped.append(String.format("\\%02x", (int) ch));
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    private static boolean isValidAlgorithm(X509Cert trustCert) {
        String keyTypeAlgorithmIdECC = "1.2.840.10045.2.1";
        String keyTypeAlgorithmIdRSA = "1.2.840.113549.1.1.1";

        boolean isValid = false;

        if (trustCert != null) {
            try {
                String publicKeyAlgorithmOID = trustCert.getPublicKeyAlgorithmOID();
                isValid = keyTypeAlgorithmIdECC.equals(publicKeyAlgorithmOID) || keyTypeAlgorithmIdRSA.equals(publicKeyAlgorithmOID);
            } catch (Exception e) {
                isValid = false;
                LoggerManager.exceptionLogger.error("isValidAlgorithm::<<<<<<Failure: " + SADKDebugger.dump(trustCert), e);
            }
        }

        return isValid;
    }

    private static void updateTrustCertsMapBySubjectName(X509Cert trustCert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapBySubjectName::>>>>>>Running: trustCerts=" + validTrustCerts.size());
        }


        if (trustCert != null) {
            if (validTrustCerts.size() > maxTrustCerts) {
                LoggerManager.exceptionLogger.error("updateTrustCertsMapBySubjectName::<<<<<<Failure: validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
                throw new PKIException("updateTrustCertsMap Failure with validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
            }
            try {
                validTrustCerts.put(trustCert.getSubject(), trustCert.getPublicKey());
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("updateTrustCertsMapBySubjectName::<<<<<<Failure: " + SADKDebugger.dump(trustCert), e);
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapBySubjectName::<<<<<<Finished: trustCert=" + validTrustCerts.size());
        }

    }

    private static void updateTrustCertsMapByKeyIdentifier(X509Cert trustCert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapByKeyIdentifier::>>>>>>Running: trustCerts=" + validTrustCerts.size());
        }

        if (trustCert != null) {

            if (validTrustCerts.size() > maxTrustCerts) {
                LoggerManager.exceptionLogger.error("updateTrustCertsMapByKeyIdentifier::<<<<<<Failure: validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
                throw new PKIException("updateTrustCertsMap Failure with validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
            }
            try {
                SubjectKeyIdentifier subjectKey = trustCert.getSubjectKeyIdentifier();
                if (subjectKey != null) {
                    String id = Hex.toHexString(subjectKey.getKeyIdentifier());
                    validTrustCerts.put(id, trustCert.getPublicKey());
                }
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("updateTrustCertsMapByKeyIdentifier::<<<<<<Failure: " + SADKDebugger.dump(trustCert), e);
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapByKeyIdentifier::<<<<<<Finished: trustCert=" + validTrustCerts.size());
        }

    }

    private static PublicKey findTrustPublicKey(X509Cert cert) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("findTrustPublicKey::>>>>>>Running: cert=" + SADKDebugger.dump(cert));
        }
        PublicKey pubKey = null;
        try {
            if (cert.getAuthorityKeyIdentifier() != null) {
                String id = Hex.toHexString(cert.getAuthorityKeyIdentifier().getKeyIdentifier());
                pubKey = validTrustCerts.get(id);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("findTrustPublicKey::<<<<<<Failure find AuthorityKeyIdentifier: " + SADKDebugger.dump(cert), e);
        }

        if (pubKey == null) {
            pubKey = validTrustCerts.get(cert.getIssuer());
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("findTrustPublicKey::<<<<<<Finished: PublicKey=" + SADKDebugger.dump(pubKey));
        }

        return pubKey;
    }

}
