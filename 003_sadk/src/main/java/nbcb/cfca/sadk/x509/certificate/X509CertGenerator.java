/*
 * Builds a signed, DER-encoded X.509 v3 certificate from values supplied one at a time. Each
 * setter checks its argument, keeps a plain copy in a field, and pushes the ASN.1 form into one
 * shared V3TBSCertificateGenerator. Extensions are gathered in a table keyed by OID.
 * generateX509Cert first checks that the required copies are present, then calls
 * generateSignature, which builds and signs the to-be-signed structure and adapts the signature
 * encoding to SM2 or ECDSA. constructCertificate then wraps structure, algorithm and signature in
 * the outer sequence, so the setters must run before generation and signing must precede
 * construction.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERBitString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500NameStyle;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.style.BCStyle;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Extensions;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.TBSCertificate;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Time;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * 
 * <B>X.509证书生成器。</B><br/>
 * <br/>
 * <b>功能描述：</b><br/>
 * 将证书相关信息组合签名并生成证书。<br/>
 * <br/>
 * <b>使用示例：</b><br/>
 * 依次设置证书序列号、证书主题信息、证书颁发者、证书有效期起始日期、证书有效期结束日期、公钥、签名算法。（可选设置扩展信息项，颁发者/主体唯一标识）<br/>
 * <p style="background-color:#E8E8E8;">
 * &nbsp;X509CertGenerator x509CertGenerator = new X509CertGenerator();<br/>
 * &nbsp;x509CertGenerator.setSerialNumber(serialNumber);<br/>
 * &nbsp;x509CertGenerator.setSubject(subject);<font color="#FF0000">// 如果不设置DNStyle，默认采用BCStyle(X500)</font><br/>
 * &nbsp;x509CertGenerator.setNotBefore(notBefore);<br/>
 * &nbsp;x509CertGenerator.setNotAfter(notAfter);<br/>
 * &nbsp;x509CertGenerator.setIssuer(issuer);<font color="#FF0000">// 此处也可设置自己的Style</font><br/>
 * &nbsp;x509CertGenerator.setPublicKey(pubKey);<br/>
 * &nbsp;x509CertGenerator.setSignatureAlg(signAlgMech);<br/>
 * &nbsp;Extension extension = new Extension(oid,true,item);<br/>
 * &nbsp;x509CertGenerator.addExtension(extension);<font color="#FF0000">//添加扩展项</font><br/>
 * &nbsp;byte[] bytes = x509CertGenerator.generateX509Cert(priKey, session);// 最终调用签名实现生成X509证书<br/>
 * </p>
 * 
 */
public class X509CertGenerator {

	/**
	 * Resolved from the algorithm name in setSignatureAlg; it is passed to session.sign and also
	 * checked to choose how the raw signature is encoded.
	 */
	private Mechanism mechanism = null;									//证书签名算法
	/**
	 * Created once in the constructor and filled by every setter, so values persist between calls
	 * and a second generateX509Cert signs whatever the builder holds at that moment.
	 */
	private V3TBSCertificateGenerator tbsCertGen = null;
	/**
	 * The same AlgorithmIdentifier object goes into the to-be-signed part and the outer
	 * certificate sequence, which keeps the two algorithm fields identical.
	 */
	private AlgorithmIdentifier sigAlg = null;
	/**
	 * generateX509Cert checks these plain copies, including subject and issuer, to decide whether
	 * required values are missing; the builder itself is not queried.
	 */
	private String subject = null;										//证书主题信息
	private String issuer = null;										//证书发布者信息
	private BigInteger serialNumber = null;								//证书号
	private Date notBefore = null;										//证书起效日期
	private Date notAfter = null;										//证书失效日期
	private PublicKey pubKey = null;
	/**
	 * Written by generateSignature and read by constructCertificate.
	 */
	private DERBitString signature = null;
	/**
	 * Kept between the two private steps so the exact structure whose DER bytes were signed is the
	 * one embedded in the certificate.
	 */
	private TBSCertificate tbsCert = null;
	/**
	 * Keyed by extension OID, so adding a second extension with the same OID replaces the first
	 * rather than duplicating it.
	 */
	private Hashtable extensionSet = null;								//扩展项
	
	/**
	 * 默认构造函数。
	 * 
	 */
	public X509CertGenerator() {
		this.tbsCertGen = new V3TBSCertificateGenerator();
		this.extensionSet = new Hashtable();
	}
	
	/**
     * 设置证书序列号。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     *
	 * @param serialNumber  (必填) 证书序列号(十六进制字符串)
	 * @throws PKIException 
	 */
	public void setSerialNumber(String serialNumber) throws PKIException {
		if (serialNumber == null) {
		    throw new PKIException(
				PKIException.SN_NULL, PKIException.SN_NULL_DES);
		}
		// Parsed in base 16, e.g. "1A2B" becomes 6699; an empty or non-hex string makes the
		// BigInteger constructor throw NumberFormatException, which is not converted to
		// PKIException here.
		this.setSerialNumber(new BigInteger(serialNumber, 16));
	}
	
	/**
     * 设置证书序列号。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     *
	 * @param serialNumber  (必填) 证书序列号
	 * @throws PKIException 
	 */
	public void setSerialNumber(BigInteger serialNumber) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
	        LoggerManager.debugLogger.debug("setSerialNumber>>>>>>Running: "
	            + "serialNumber=" + SADKDebugger.dump(serialNumber));
	    }
	    
		if (serialNumber == null) {
			throw new PKIException(PKIException.SN_NULL, PKIException.SN_NULL_DES);
		}
		
		// Kept only so generateX509Cert can confirm a serial number was given.
		this.serialNumber =  serialNumber;
		
		tbsCertGen.setSerialNumber(new ASN1Integer(serialNumber));
        
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "setSerialNumber<<<<<<Finished");
        }
	}
	
	/**
     * 设置证书主题信息。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     *
	 * @param subjectDN  (必填) 证书主题信息
	 * @throws PKIException 
	 */
	public void setSubject(String subjectDN) throws PKIException {
	    // Without an explicit style the DN string is parsed with BCStyle.
	    this.setSubject(BCStyle.INSTANCE, subjectDN);
	}
	
	/**
     * 设置证书主题信息。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     *
	 * @param subjectDN  (必填) 证书主题信息
	 * @throws PKIException 
	 */
	public void setSubject(X500NameStyle style, String subjectDN) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setSubject>>>>>>Running: "
            + "subjectDN=" + subjectDN
            + ",style=" + style);
        }
	    
	    if (style == null) {
		    throw new PKIException("style is null");
		}
	    
		// Trimming rejects whitespace-only names too, e.g. "  " trims to length 0 and raises
		// SUBJECT_NULL.
		if (subjectDN == null || subjectDN.trim().length() == 0) {
		    throw new PKIException(
		        PKIException.SUBJECT_NULL, PKIException.SUBJECT_NULL_DES);
		}
		
		this.subject = subjectDN;
		// The style decides how attribute names in the string map to OIDs when X500Name parses it;
		// a string the style cannot parse fails here before the field is used by the builder.
		tbsCertGen.setSubject(new X500Name(style, subjectDN));
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "setSubject<<<<<<Finished");
        }
	}
	
	/**
     * 设置证书颁发者。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param issuerDN  (必填) 证书颁发者
	 * @throws PKIException 
	 */
	public void setIssuer(String issuerDN) throws PKIException {
	    // Same default style as setSubject, so both names are parsed consistently unless a caller
	    // passes a style.
	    this.setIssuer(BCStyle.INSTANCE, issuerDN);
		
	}
	
	/**
     * 设置证书颁发者。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param issuerDN  (必填) 证书颁发者
	 * @throws PKIException 
	 */
	public void setIssuer(X500NameStyle style, String issuerDN) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setIssuer>>>>>>Running: "
            + "issuerDN=" + issuerDN
            + ",style=" + style);
        }
	    
		if (style == null) {
		    throw new PKIException("style is null");
		}
		
	    // Same blank test as the subject: null, empty or whitespace-only names raise ISSUER_NULL.
	    if (issuerDN == null || issuerDN.trim().length() == 0) {
			throw new PKIException(
		        PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
		}
		
		this.issuer = issuerDN;
		tbsCertGen.setIssuer(new X500Name(style, issuerDN));
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "setIssuer<<<<<<Finished");
        }
	}
	
	/**
     * 设置证书有效期起始日期。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param notBefore (必填) 证书有效期起始日期
	 * @throws PKIException 
	 */
	public void setNotBefore(Date notBefore) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setNotBefore>>>>>>Running: "
            + "notBefore=" + notBefore);
        }
	    
	    if (notBefore == null) {
			throw new PKIException(
			    PKIException.NOT_BEFORE_NULL, PKIException.NOT_BEFORE_NULL_DES);
		}
	    
		this.notBefore = notBefore;
		// The Date is wrapped in an ASN.1 Time for the validity start.
		tbsCertGen.setStartDate(new Time(notBefore));
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "setNotBefore<<<<<<Finished");
        }
	}
	
	/**
     * 设置证书有效期结束日期。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param notAfter  (必填) 证书有效期结束日期
	 * @throws PKIException 
	 */
	public void setNotAfter(Date notAfter) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setNotAfter>>>>>>Running: "
            + "notAfter=" + notAfter);
        }
	    
	    if (notAfter == null) {
			throw new PKIException(
			    PKIException.NOT_AFTER_NULL, PKIException.NOT_AFTER_NULL_DES);
		}
	    
		this.notAfter = notAfter;
		// The Date is wrapped in an ASN.1 Time for the validity end.
		tbsCertGen.setEndDate(new Time(notAfter));
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "setNotAfter<<<<<<Finished");
        }
	}
	
	/**
     * 设置证书公钥。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param publicKey  (必填) 证书公钥
	 * @throws PKIException 
	 */
	public void setPublicKey(PublicKey publicKey) throws PKIException { 
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setPublicKey>>>>>>Running: "
            + "publicKey=" + SADKDebugger.dump(publicKey));
        }
	    
		// A PKIException is logged and rethrown unchanged; any other Throwable is logged and
		// wrapped in a PKIException carrying its message.
		try {
			if (publicKey == null) {
				throw new PKIException(
				    PKIException.PUB_KEY_NULL, PKIException.PUB_KEY_NULL_DES);
			}
		
			// The field is set before the encoding is parsed, so if parsing fails the field holds
			// the new key while the builder keeps any earlier key info.
			this.pubKey = publicKey;
			SubjectPublicKeyInfo spki = null;
			
			try {
			    // The key's standard encoding is read back as a SubjectPublicKeyInfo structure; a
			    // missing or unparsable encoding surfaces as a KEY_SPKI parser error.
			    spki = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
            } catch (Exception ex) {
                throw new PKIException(
                    PKIException.PARSER + PKIException.KEY_SPKI,
                    PKIException.KEY_SPKI_DES, ex);
            }
			tbsCertGen.setSubjectPublicKeyInfo(spki);
			
		} catch (PKIException e) {
		    LoggerManager.exceptionLogger.error(
		        "setPublicKey<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                "setPublicKey<<<<<<Failure", e);
            throw new PKIException(
                "setPublicKey Failure: " + e.getMessage(), e);
        }
	}
	
	/**
     * 设置证书签名算法。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     *
	 * @param signatureAlgorithm  (必填) 签名算法
	 * @throws PKIException 
	 */
	public void setSignatureAlg(String signatureAlgorithm) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setSignatureAlg>>>>>>Running: "
            + "signatureAlgorithm=" + signatureAlgorithm);
        }
	    
		try {
			if (signatureAlgorithm == null) {
				throw new PKIException(PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
			}
			
			// A null result means the name is not a supported signature algorithm and is reported
			// as NONSUPPORT_SIGALG together with the name.
			this.mechanism = Mechanisms.signMechanismFrom(signatureAlgorithm);
			if (this.mechanism == null) {
				throw new PKIException(
				    PKIException.NONSUPPORT_SIGALG, 
				    PKIException.NONSUPPORT_SIGALG_DES + ": " + signatureAlgorithm);
			}

			// The OID comes from the same algorithm name, and the parameters are always DERNull.
			ASN1ObjectIdentifier oid = Mechanism.getObjectIdentifier(signatureAlgorithm);
			this.sigAlg = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
			tbsCertGen.setSignature(this.sigAlg);
			
			if (LoggerManager.debugLogger.isDebugEnabled()) {
	            LoggerManager.debugLogger.debug(
	                "setSignatureAlg<<<<<<Finished");
	        }	
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error(
                "setSignatureAlg<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                "setSignatureAlg<<<<<<Failure", e);
            throw new PKIException(
                "setSignatureAlg Failure: " + e.getMessage(), e);
        }
	}
	
	/**
     * 设置证书颁发者唯一标识。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>为null时不设置。
     * 
	 * @param issuerUniqueID  (可选) 证书颁发者唯一标识
	 */
	public void setIssuerUniqueID(byte[] issuerUniqueID) {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setIssuerUniqueID>>>>>>Running: "
            + "issuerUniqueID=" + SADKDebugger.dump(issuerUniqueID));
        }
	    
		// A null ID is skipped, so any value set by an earlier call stays in the builder.
		if (issuerUniqueID != null) {
			tbsCertGen.setIssuerUniqueID(new DERBitString(issuerUniqueID));
		}
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "setIssuerUniqueID<<<<<<Finished");
        }	
	}
	
	/**
     * 设置证书主体唯一标识。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>为null时不设置。
     * 
	 * @param subjectUniqueID  (可选) 证书主体唯一标识。
	 */
	public void setSubjectUniqueID(byte[] subjectUniqueID) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "setSubjectUniqueID>>>>>>Running: "
            + "subjectUniqueID=" + SADKDebugger.dump(subjectUniqueID));
        }
	    
		// As with the issuer ID, null leaves the builder unchanged.
		if (subjectUniqueID != null) {
			tbsCertGen.setSubjectUniqueID(new DERBitString(subjectUniqueID));
		}
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "setSubjectUniqueID<<<<<<Finished");
        }	
	}
	
	/**
     * 添加扩展项。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param extension  (必填) 扩展项。
	 * @throws PKIException 
	 */
	public void addExtension(Extension extension) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "addExtension>>>>>>Running: "
            + "extension=" + SADKDebugger.dump(extension));
        }
	    
		// A null extension fails here with a NullPointerException instead of a PKIException.
		ASN1ObjectIdentifier derOID = extension.getExtnId();
		
		// 不判断是否存在，如果存在则覆盖，系统保存同一OID的扩展项只能有一个
		extensionSet.put(derOID, extension);
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "addExtension<<<<<<Finished");
        }	
	}
	
	/**
	 * 将已添加的扩展项组合为Extensions。
	 * 
	 * @return 扩展项集合
	 */
	private Extensions generaterExtensions() {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "generaterExtensions::>>>>>>Running: ");
        }
	    
		Extensions extensions = null;
		// The constructor always creates the table, so this branch runs whenever the method is
		// called; generateSignature only calls it when at least one extension exists.
		if (extensionSet != null) {
			// Hashtable iteration order is unspecified, so extensions may appear in the
			// certificate in a different order from the addExtension calls.
			Iterator itor = extensionSet.entrySet().iterator();

			Vector v = new Vector();
			while (itor.hasNext()) {
				Map.Entry entryt = (Map.Entry)itor.next();
				v.add(entryt.getValue());
			}
			
			// The values are copied into a typed array because the Extensions constructor takes
			// Extension[].
			Extension[] extensionArray = new Extension[v.size()];
			v.toArray(extensionArray);
			extensions = new Extensions(extensionArray);
		}
		
		if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
                "generaterExtensions::<<<<<<Finished: "
                + "extensions=" + SADKDebugger.dump(extensions));
        }	
		return extensions;
	}
	
	/**
     * 生成证书(包含签名操作)。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param privateKey  (必填) 私钥
	 * @param session  (必填) 会话
	 * @return  证书信息
	 * @throws PKIException 
	 */
	public byte[] generateX509Cert(PrivateKey privateKey, Session session) throws PKIException {
	    if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug(
            "generateX509Cert>>>>>>Running: "
            + "session=" + SADKDebugger.dump(session));
        }
	    
		try {
			/*
			 * Verify
			 */
			if (issuer == null || issuer.trim().length() == 0) {
				throw new PKIException(
				    PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
			}
			
			if (subject == null || subject.trim().length() == 0) {
				throw new PKIException(
				    PKIException.SUBJECT_NULL, PKIException.SUBJECT_NULL_DES);
			}
			
			if (pubKey == null) {
				throw new PKIException(
				    PKIException.PUB_KEY_NULL, PKIException.PUB_KEY_NULL_DES);
			}
			
			// The algorithm is checked through sigAlg, which setSignatureAlg assigns only after
			// the mechanism has been resolved.
			if (sigAlg == null) {
				throw new PKIException(
				    PKIException.SIG_ALG_NULL, PKIException.SIG_ALG_NULL_DES);
			}
			
			if (serialNumber == null) {
				throw new PKIException(
				    PKIException.SN_NULL, PKIException.SN_NULL_DES);
			}
			
			if (notBefore == null) {
				throw new PKIException(
				    PKIException.NOT_BEFORE_NULL, PKIException.NOT_BEFORE_NULL_DES);
			}
			
			if (notAfter == null) {
				throw new PKIException(
				    PKIException.NOT_AFTER_NULL, PKIException.NOT_AFTER_NULL_DES);
			}
		
			/*
			 * Generate signature and construct certificate
			 */
		    generateSignature(privateKey, session);
			// Must follow generateSignature, which assigns the tbsCert and signature fields this
			// step reads.
			byte[] certBytes = constructCertificate();
			
			if (LoggerManager.debugLogger.isDebugEnabled()) {
	            LoggerManager.debugLogger.debug(
	            "generateX509Cert<<<<<<Finished: "
	            + "certBytes=" + SADKDebugger.dump(certBytes));
	        }
			return certBytes;
			
		} catch (PKIException e) {
		    LoggerManager.exceptionLogger.error(
                "generateX509Cert<<<<<<Failure", e);
		    // Errors from generateSignature arrive already wrapped as "generateSignature failure",
		    // so the original error code is found in the cause.
		    throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                "generateX509Cert<<<<<<Failure", e);
            throw new PKIException(
                "generateX509Cert Failure: " + e.getMessage(), e);
        }
	}
	
	/**
     * 生成证书信息部分的签名。
     * 
     * <br/><br/><b>校验说明：</b><br/>
     * <li>不能为null。
     * 
	 * @param privateKey  (必填) 私钥
	 * @param session    (必填) 会话
	 * @throws PKIException 
	 */
	private void generateSignature(PrivateKey privateKey, Session session) throws PKIException{
		try {
			// Extensions are only placed in the builder when at least one was added, so a
			// certificate without them has no extensions field.
			if (extensionSet.size() >0) {
				tbsCertGen.setExtensions(generaterExtensions());
			}
			// Assembles the to-be-signed structure from everything the setters put into the
			// builder.
			tbsCert = tbsCertGen.generateTBSCertificate();
			
			/*
			 * Sign
			 */
			byte[] bTBSCert = null;
			try {
			    // These DER bytes are exactly what gets signed, and the same tbsCert object is
			    // later embedded, so the signed bytes match the certificate content.
			    bTBSCert = ASN1Parser.parseDERObj2Bytes(tbsCert);
            } catch (Exception ex) {
                throw new PKIException(
                    PKIException.TBSCERT_BYTES, PKIException.TBSCERT_BYTES_DES, ex);
            }
			
			byte[] signatureData = null;
			try {
			    // The session performs the signing with the mechanism chosen by setSignatureAlg;
			    // any failure becomes a SIGN error.
			    signatureData = session.sign(mechanism, privateKey, bTBSCert);
            } catch (Exception ex) {
                throw new PKIException(
                    PKIException.SIGN, PKIException.SIGN_DES, ex);
            }
			
			byte[] signatureBytes = null;
			// SM2 is chosen if either the key algorithm is "SM2" (case-insensitive) or the
			// mechanism type contains "SM2"; the session output is then re-encoded through
			// ASN1SM2Signature before it goes into the certificate.
			if ("SM2".equalsIgnoreCase(privateKey.getAlgorithm())
					|| mechanism.getMechanismType().toUpperCase().contains("SM2")) {
				ASN1SM2Signature asn1Value = new ASN1SM2Signature(signatureData);
				signatureBytes = asn1Value.getEncoded();
			} else {
				// For ECDSA the session output must already be a DER sequence of r and s;
				// checkECCSignValue validates it and returns the same bytes.
				if (Mechanisms.isECDSA(privateKey.getAlgorithm())
						|| Mechanisms.isECDSA(mechanism)) {
					signatureBytes = checkECCSignValue(signatureData);
				} else {
					// For any other algorithm the session output is used byte for byte.
					signatureBytes = signatureData;
				}
			}
			
			// The chosen bytes become the BIT STRING that constructCertificate places last in the
			// certificate.
			signature = new DERBitString(signatureBytes);
			
		} catch (PKIException e) {
			// Both branches wrap the failure, so even a PKIException with its own code reaches
			// callers only as the cause of this one.
			throw new PKIException("generateSignature failure", e);
		} catch (Throwable e) {
			throw new PKIException("generateSignature failure", e);
		}
	}
	
	/**
	 * 组合各部分生成证书。
	 * 
	 * @return DER编码的证书数据
	 * @throws PKIException 
	 */
	private byte[] constructCertificate() throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
		    LoggerManager.debugLogger.debug(
			"constructCertificate::>>>>>>Running");
		}
		
		try {
			// The outer certificate is a SEQUENCE of to-be-signed structure, signature algorithm
			// and signature value, in that order.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(tbsCert);
			// Reuses the identifier already embedded in the to-be-signed part so both algorithm
			// fields agree.
			v.add(this.sigAlg);
			v.add(signature);
			DERSequence derSeq = new DERSequence(v);
			
			byte[] certData = null;
			try {
			    // DER encoding of the whole sequence is the method's result; an encoding failure
			    // is reported as CERT_BYTES.
			    certData = ASN1Parser.parseDERObj2Bytes(derSeq);
            } catch (Exception ex) {
                throw new PKIException(
                    PKIException.CERT_BYTES, PKIException.CERT_BYTES_DES, ex);
            }
			
			if (LoggerManager.debugLogger.isDebugEnabled()) {
	            LoggerManager.debugLogger.debug(
	            "constructCertificate::<<<<<<Finished: "
	            + "certData=" + SADKDebugger.dump(certData));
	        }
			return certData;
			
		} catch (PKIException e) {
		    LoggerManager.exceptionLogger.error(
                "constructCertificate::<<<<<<Failure", e);
		    throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                "constructCertificate::<<<<<<Failure", e);
            throw new PKIException(
                "constructCertificate Failure: " + e.getMessage(), e);
        }
	}
	
	/**
     * 校验ECC签名数据是否为ASN.1 DER编码的r+s。
     * 
     * <p> 判断:
     * <li>1、解码 ASN.1的 长度为2(r+s)</li>
     * <li>2、ASN.1 R 段有效</li>
     * <li>3、ASN.1 S 段有效</li>
     * 
     * <p> 如果以上验证通过, 原样返回签名数据; 否则抛出异常。</p>
     * 
     * @param signValue  ECC 签名数据
     * @return 校验通过的签名数据
     * @throws Exception 
     */
    private byte[] checkECCSignValue(byte[] signValue) throws Exception {
    	ASN1Integer r;
		ASN1Integer s;
		try {
			// Input that is not a DER sequence throws here and is rewrapped as a decode failure.
			ASN1Sequence seq = ASN1Sequence.getInstance(signValue);
			@SuppressWarnings("rawtypes")
			Enumeration values = seq.getObjects();
			// The size is checked before any element is read, so a sequence of 1 or 3 elements is
			// rejected with this message rather than failing inside nextElement.
			if (seq.size() != 2) {
				throw new Exception("ECCSignValue required 2-Node: R+S");
			}
			// A non-integer element causes a ClassCastException, which the catch below also turns
			// into a decode failure.
			r = (ASN1Integer) values.nextElement();
			s = (ASN1Integer) values.nextElement();
    	} catch (Exception e) {
    		throw new Exception("ECCSignValue decode failed when decodeRS", e);
    	}
    	
		if (r == null || s == null) {
			throw new Exception("ECCSignValue required R+S");
		}
		
		// The input is returned unchanged; it is only validated, never re-encoded.
		return signValue;
    }
}
