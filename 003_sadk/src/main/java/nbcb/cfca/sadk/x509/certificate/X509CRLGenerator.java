/*
 * Builds and signs an X.509 version 2 certificate revocation list. The setters and addRevokeCert
 * calls fill a V2TBSCertListGenerator, while extensions wait in a Hashtable until signing.
 * generateCRL checks that the issuer, thisUpdate and signature algorithm are present, then calls
 * generateSignature and then constructCRL in that order. generateSignature builds the TBSCertList,
 * signs its DER bytes through the Session and stores both results in fields. constructCRL reads
 * those fields, wraps them with the algorithm identifier into a DER SEQUENCE and returns its
 * bytes.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERBitString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.TBSCertList;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Time;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.X509Extension;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.X509Extensions;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.X509Name;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * <b>功能描述</b><br>
 *     X509CRLGenerator.java类主要描述CRL的生成
 *
 */

public class X509CRLGenerator {

        /**
         * 撤销原因未设置(0)。
         */
        public static final int UNSPECIFIED = 0;

        /**
         * 证书私钥泄漏(1)。
         */
        public static final int KEY_COMPROMISE = 1;

        /**
         * CA私钥泄漏(2)。
         */
        public static final int CA_COMPROMISE = 2;

        /**
         * 从属关系变更(3)。
         */
        public static final int AFFILIATION_CHANGED = 3;

        /**
         * 证书取代(4)。
         */
        public static final int SUPERSEDED = 4;

        /**
         * 停止运营(5)。
         */
        public static final int CESSATION_OF_OPERATION = 5;

        /**
         * 证书暂时搁置(6)。
         */
        public static final int CERTIFICATE_HOLD = 6;

        /**
         * 从CRL中去除(8)。
         */
        public static final int REMOVE_FROM_CRL = 8;

        /**
         * 特权撤销(9)。
         */
        public static final int PRIVILEGE_WITHDRAWN = 9;

        /**
         * 属性授权(AA)泄漏(10)。
         */
        public static final int AA_COMPROMISE = 10;

        /**
         * key mechanism
         */
        private Mechanism mechanism = null;

        /**
         * TBSCertList generator
         */
        private V2TBSCertListGenerator tbsCRLGen = null;

        /**
         * signature algorithm
         */
        private AlgorithmIdentifier sigAlg = null;

        /**
         * TBSCertList
         */
        private TBSCertList tbsCRL = null;

        /**
         * signature bitstring
         */
        private DERBitString signature = null;

        /**
         * issuer name
         */
        private String issuerName = null;

        /**
         * this update time
         */
        private Date thisUpdate = null;

        /**
         * extension set
         */
        private Hashtable extensionSet = null;

        /**
         * Default Constructor
         */
        public X509CRLGenerator() {
            // One generator and one extension table are made per instance and never reset, so
            // revoked entries, issuer, times and extensions build up across calls; reuse for a
            // second, unrelated CRL would carry the earlier state along.
            this.tbsCRLGen = new V2TBSCertListGenerator();
            this.extensionSet = new Hashtable();
        }

        /**
         * 添加被撤销的证书，原因代码：未指定（0）。
         *
         * @param serialNumber 证书序列号
         * @param revokeTime   撤销时间
         */
        public void addRevokeCert(String serialNumber, Date revokeTime) {
            // The serial is read as hexadecimal, so "0A1F" becomes 2591 (10·256 + 1·16 + 15); a
            // non-hex or empty string throws NumberFormatException, a null throws
            // NullPointerException, and a leading '-' gives a negative serial.
            BigInteger bigIntSN = new BigInteger(serialNumber, 16);
            // Passes reason code 0 (UNSPECIFIED), so this overload records the same entry as
            // calling the three-argument form with UNSPECIFIED.
            this.tbsCRLGen.addCRLEntry(new ASN1Integer(bigIntSN), new Time(revokeTime), UNSPECIFIED);
        }

    /**
         * 添加被撤销的证书
         *
         * @param serialNumber 证书序列号
         * @param revokeTime   撤销时间
         * @param revokeReason 撤销原因
         */
        public void addRevokeCert(String serialNumber, Date revokeTime, int revokeReason) {
            // Same hexadecimal parsing and failure cases as the two-argument String overload;
            // revokeReason is passed through without any range check against the constants above.
            BigInteger bigIntSN = new BigInteger(serialNumber, 16);
            this.tbsCRLGen.addCRLEntry(new ASN1Integer(bigIntSN), new Time(revokeTime), revokeReason);
        }

        /**
         * 添加被撤销的证书，原因代码：未指定（0）。
         *
         * @param serialNumber 证书序列号
         * @param revokeTime   撤销时间
         */
        public void addRevokeCert(BigInteger serialNumber, Date revokeTime) {
            // Takes the serial as is, with no parsing or logging, and defaults the reason to
            // UNSPECIFIED.
            this.tbsCRLGen.addCRLEntry(new ASN1Integer(serialNumber), new Time(revokeTime), UNSPECIFIED);
        }

    /**
         * 添加被撤销的证书
         *
         * @param serialNumber 证书序列号
         * @param revokeTime   撤销时间
         * @param revokeReason 撤销原因
         */
        public void addRevokeCert(BigInteger serialNumber, Date revokeTime, int revokeReason) {

            // The message is only built when debug logging is on, so the dump of the serial costs
            // nothing otherwise.
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("addRevokeCert>>>>>>Running");
                buffer.append("\n serialNumber: ");
                buffer.append(SADKDebugger.dump(serialNumber));
                buffer.append("\n revokeTime: ");
                buffer.append(revokeTime);
                buffer.append("\n revokeReason: ");
                buffer.append(revokeReason);
                LoggerManager.debugLogger.debug(buffer.toString());
            }

            // Each call appends one entry to the generator; calling twice with the same serial
            // adds two entries, since nothing here checks for duplicates.
            this.tbsCRLGen.addCRLEntry(new ASN1Integer(serialNumber), new Time(revokeTime), revokeReason);

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("addRevokeCert<<<<<<Finished");
            }
        }

        /**
         * 设置证书撤销列表的颁发者
         *
         * @param issuerDN 颁发者
         */
        public void setIssuer(String issuerDN) {

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("setIssuer>>>>>>Running: issuerDN=" + issuerDN);
            }

            // Null is rejected here, but an empty string gets through and is only refused later by
            // generateCRL's issuer check.
            if (issuerDN == null) {
                throw new IllegalArgumentException("issuerDN not allowed null");
            }

            // The string copy is kept only so generateCRL can test that an issuer was set; the
            // X509Name given to the generator is what ends up in the encoded CRL.
            this.issuerName = issuerDN;
            X509Name x509Issuer = new X509Name(issuerDN);
            this.tbsCRLGen.setIssuer(x509Issuer);

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("setIssuer<<<<<<Finished");
            }
        }

        /**
         * 设置证书撤销列表所属的时间
         *
         * @param thisUpdate 证书撤销列表所属的时间
         */
        public void setThisUpdate(Date thisUpdate) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("setNextUpdate>>>>>>Running: thisUpdate=" + thisUpdate);
            }

            // thisUpdate is required, so null fails at once instead of surfacing later when the
            // CRL is generated.
            if (thisUpdate == null) {
                throw new IllegalArgumentException("thisUpdate not allowed null");
            }

            // Stored alongside the generator's own Time so generateCRL can check it without asking
            // the generator.
            this.thisUpdate = thisUpdate;
            this.tbsCRLGen.setThisUpdate(new Time(thisUpdate));

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("setNextUpdate<<<<<<Finished");
            }
        }

        /**
         * 设置下次更新时间
         *
         * @param nextUpdate 下次发布该证书撤销列表的时间
         */
        public void setNextUpdate(Date nextUpdate) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("setNextUpdate>>>>>>Running: nextUpdate=" + nextUpdate);
            }

            // A null nextUpdate is silently ignored, which keeps any value set by an earlier call;
            // generateCRL does not require nextUpdate at all.
            if (nextUpdate != null) {
                this.tbsCRLGen.setNextUpdate(new Time(nextUpdate));
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("setNextUpdate<<<<<<Finished");
            }
        }

        /**
         * 设置签名算法
         *
         * @param signatureAlgorithm 签名算法
         * @throws PKIException PKI异常
         */
        public void setSignatureAlg(String signatureAlgorithm) throws PKIException {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("setSignatureAlg>>>>>>Running: signatureAlgorithm=" + signatureAlgorithm);
            }

            try {
                // Thrown inside the try so the catch below logs it before passing it on unchanged.
                if (signatureAlgorithm == null) {
                    throw new PKIException(PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
                }

                // verify is sign mechanism
                this.mechanism = Mechanisms.signMechanismFrom(signatureAlgorithm);
                // The mechanism is assigned before this check, so an unsupported name leaves the
                // field null while sigAlg keeps whatever an earlier successful call stored.
                if (this.mechanism == null) {
                    throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + signatureAlgorithm);
                }

                // The identifier is built from the OID alone, without parameters, and the same
                // object is given to the TBS generator here and placed in the outer sequence by
                // constructCRL, so the two algorithm fields always match.
                ASN1ObjectIdentifier oid = Mechanism.getObjectIdentifier(signatureAlgorithm);
                this.sigAlg = new AlgorithmIdentifier(oid);
                this.tbsCRLGen.setSignature(this.sigAlg);

                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("setSignatureAlg<<<<<<Finished");
                }
            } catch (PKIException e) {
                LoggerManager.exceptionLogger.error("setSignatureAlg<<<<<<Failure", e);
                throw e;
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("setSignatureAlg<<<<<<Failure", e);
                throw new PKIException("setSignatureAlg Failure: " + e.getMessage(), e);
            }
        }

        /**
         * 添加所有扩展项到扩展项哈希表中
         *
         * @param extensions 扩展项列表
         * @throws PKIException PKI异常
         */
        public void addExtensions(Vector extensions) throws PKIException {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("addExtensions>>>>>>Running: extension=" + extensions);
            }

            // A null vector throws NullPointerException, and an element that is not an Extension
            // throws ClassCastException; elements before the failing one are already in the table.
            int size = extensions.size();
            for (int i = 0; i < size; i++) {
                Extension extension = (Extension) extensions.get(i);
                addExtension(extension);
            }

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("addExtension<<<<<<Finished");
            }
        }

        /**
         * 添加扩展项到扩展项哈希表中
         *
         * @param extension 扩展项
         * @throws PKIException PKI异常
         */
        public void addExtension(Extension extension) throws PKIException {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("addExtension>>>>>>Running: extension=" + SADKDebugger.dump(extension));
            }

            // Each extension is split into OID, criticality and value so it can be stored in the
            // older X509Extension form that X509Extensions accepts.
            ASN1ObjectIdentifier derOID = extension.getExtnId();
            boolean critical = extension.isCritical();
            // The cast requires the value to be a DEROctetString exactly; any other octet string
            // type throws ClassCastException.
            DEROctetString derOctet = (DEROctetString) extension.getExtnValue();

            // Keyed by OID, so adding an extension whose OID is already present replaces the
            // earlier one instead of adding a second.
            this.extensionSet.put(derOID, new X509Extension(critical, derOctet));

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("addExtension<<<<<<Finished");
            }
        }

        /**
         * 生成CRL
         *
         * @param privateKey 私钥
         * @param session    会话环境
         * @return CRL字节数据
         * @throws PKIException PKI异常
         */
        public byte[] generateCRL(PrivateKey privateKey, Session session) throws PKIException {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("generateCRL>>>>>>Running: session=" + SADKDebugger.dump(session));
            }

            try {
                // Only issuer, thisUpdate and the algorithm are required; a CRL with no revoked
                // entries and no nextUpdate is still produced.
                if (this.issuerName == null || this.issuerName.equals("")) {
                    throw new PKIException(PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
                }
                if (this.thisUpdate == null) {
                    throw new PKIException(PKIException.THIS_UPDATE_NULL, PKIException.THIS_UPDATE_NULL_DES);
                }
                if (this.sigAlg == null) {
                    throw new PKIException(PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
                }

                // Must run before constructCRL, because it writes the tbsCRL and signature fields
                // that constructCRL reads.
                this.generateSignature(privateKey, session);
                byte[] crlBytes = this.constructCRL();

                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("generateCRL<<<<<<Finished: crlBytes=" + SADKDebugger.dump(crlBytes));
                }

                return crlBytes;
            } catch (PKIException e) {
                LoggerManager.exceptionLogger.error("generateCRL<<<<<<Failure", e);
                throw e;
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("generateCRL<<<<<<Failure", e);
                throw new PKIException("generateCRL Failure: " + e.getMessage(), e);
            }
        }

        /**
         * 产生签名
         *
         * @param privateKey 私钥数据
         * @param session    会话环境
         * @throws PKIException
         */
        private void generateSignature(PrivateKey privateKey, Session session) throws PKIException {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("generateSignature::>>>>>>Running: session=" + SADKDebugger.dump(session));
            }

            try {
                // With an empty table no extensions are set, so the TBSCertList gets no extensions
                // field; the Hashtable does not keep insertion order, so the order of extensions
                // in the output need not match the order they were added.
                if (this.extensionSet.size() > 0) {
                    this.tbsCRLGen.setExtensions(new X509Extensions(this.extensionSet));
                }
                // The TBS object is kept in a field so constructCRL embeds the same structure
                // whose encoding is signed below.
                this.tbsCRL = this.tbsCRLGen.generateTBSCertList();

                byte[] bTBSCRL = null;
                try {
                    // These DER bytes are exactly what is signed; because DER encoding is
                    // deterministic, re-encoding the same tbsCRL in constructCRL yields identical
                    // bytes, so the signature stays valid.
                    bTBSCRL = ASN1Parser.parseDERObj2Bytes(this.tbsCRL.toASN1Primitive());
                } catch (Exception ex) {
                    throw new PKIException(PKIException.TBSCRL_BYTES, PKIException.TBSCRL_BYTES_DES, ex);
                }

                // sign tbsCertList
                byte[] signatureData = null;
                try {
                    // Uses the mechanism chosen in setSignatureAlg; any failure from the session,
                    // including a key that does not fit the mechanism, is reported as a SIGN
                    // error.
                    signatureData = session.sign(this.mechanism, privateKey, bTBSCRL);
                } catch (Exception ex) {
                    throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES, ex);
                }

                byte[] signatureBytes = null;

                //如果是SM2签名，转换成标准SM2签名格式
                if ("SM2".equalsIgnoreCase(privateKey.getAlgorithm()) || this.mechanism.getMechanismType().toUpperCase().contains("SM2")) {
                    ASN1SM2Signature asn1Value = new ASN1SM2Signature(signatureData);
                    signatureBytes = asn1Value.getEncoded();
                } else {
                    signatureBytes = signatureData;
                }

                // The whole byte array becomes the bit string content, so the signature value has
                // no unused trailing bits.
                this.signature = new DERBitString(signatureBytes);

                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("generateSignature::<<<<<<Finished: signatureData=" + SADKDebugger.dump(signatureData));
                }
            } catch (PKIException e) {
                LoggerManager.exceptionLogger.error("generateSignature::<<<<<<Failure", e);
                throw e;
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("generateSignature::<<<<<<Failure", e);
                throw new PKIException("generateSignature Failure: " + e.getMessage(), e);
            }
        }

        /**
         * 构造CRL
         *
         * @return CRL字节数据
         * @throws PKIException PKI异常
         */
        private byte[] constructCRL() throws PKIException {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("constructCRL::>>>>>>Running");
            }

            try {
                // construct ASN.1 structure
                ASN1EncodableVector v = new ASN1EncodableVector();
                // The three parts go in tbsCertList, signatureAlgorithm, signatureValue order, the
                // order a CertificateList sequence needs; swapping them yields bytes that a CRL
                // parser will not accept.
                v.add(this.tbsCRL);
                v.add(this.sigAlg);
                v.add(this.signature);
                DERSequence derSeq = new DERSequence(v);

                byte[] crlData = null;
                try {
                    // Any encoding failure is reported as a CRL_BYTES error, keeping it apart from
                    // a TBS encoding failure or a signing failure in generateSignature.
                    crlData = ASN1Parser.parseDERObj2Bytes(derSeq.toASN1Primitive());
                } catch (Exception ex) {
                    throw new PKIException(PKIException.CRL_BYTES, PKIException.CRL_BYTES_DES, ex);
                }

                if (LoggerManager.debugLogger.isDebugEnabled()) {
                    LoggerManager.debugLogger.debug("constructCRL::<<<<<<Finished: crlData=" + SADKDebugger.dump(crlData));
                }

                return crlData;
            } catch (PKIException e) {
                LoggerManager.exceptionLogger.error("constructCRL::<<<<<<Failure", e);
                throw e;
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("constructCRL::<<<<<<Failure", e);
                throw new PKIException("constructCRL Failure: " + e.getMessage(), e);
            }
        }

}
