/*
 * Verifies a PKCS#7 SignedData signature for its first signer only, working from either an already
 * parsed SignedData or a file parser; each constructor sets exactly one of the two. Each verify
 * method gets the signing algorithms and signature value from the subclass, then checks the
 * authenticated attributes. When there are none, the signature is checked directly against a hash
 * of the content. When they exist, the signature is checked over the encoded attribute set, and
 * the content hash must then equal the attribute's message digest. Subclasses supply the hashing,
 * the signature value, the algorithms and whether the SM2 form is in use, and the signing time is
 * read from the same attributes and cached.
 */
package nbcb.cfca.sadk.signature.decoder;

import java.io.InputStream;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.asn1.parser.ASN1Node;
import nbcb.cfca.sadk.asn1.parser.PKCS7SignFileParser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.Attribute;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.AttributeTable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.CMSAttributes;
import nbcb.cfca.sadk.org.bouncycastle.asn1.cms.Time;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.AuthenticatedAttributesUtil;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignerInfo;
import nbcb.cfca.sadk.signature.sm2.SM2SignerInfo;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * PKCS#7 的签名结构解析和校验的抽象类
 *
 */
abstract class AbstractPKCS7Decoder {
	
	final String digestAlgorithm; //签名者摘要算法
	final SignedData signedData; //需要解析的签名数据，二选一
	final PKCS7SignFileParser signedFile; //需要解析的文件签名数据，二选一
	/**
	 * Performs every signature check, both over the encoded attribute set and over precomputed
	 * hashes.
	 */
	final Session session;
	final ASN1Encodable signerInfo; //第一个签名者信息
	
	/// 解析的签名时间
	String signTime = null;
	
	/**
	 * 数据签名校验
	 * @param session       指定的Session
	 * @param signedData    指定需要解析和校验的PKCS#7 SignedData结构数据
	 * @param isSM2Type     是否为SM2类型的PKCS#7 SignedData结构
	 * @throws PKIException
	 */
	public AbstractPKCS7Decoder(Session session, SignedData signedData, boolean isSM2Type) throws PKIException {
		this.session = session;
		this.signedData = signedData;
		this.signedFile = null;

		// This runs while this.signerInfo is still null, so getFirstSignerInfo parses the first
		// entry of the SignerInfo set instead of returning a cached one. All later calls reuse
		// this result.
		this.signerInfo = getFirstSignerInfo(isSM2Type);
		// SM2 structures are fixed to SM3 without reading the digest OID; otherwise the OID is
		// mapped to a name, and an unknown OID throws.
		this.digestAlgorithm = isSM2Type ? "SM3":getDigestAlgorithm(this.signerInfo);
	}

	/**
	 * 文件签名校验
	 * @param session       指定的Session
	 * @param signedFile    指定需要解析和校验的PKCS#7 SignedData结构数据
	 * @param isSM2Type     是否为SM2类型的PKCS#7 SignedData结构
	 * @throws PKIException
	 */
	public AbstractPKCS7Decoder(Session session, PKCS7SignFileParser signedFile, boolean isSM2Type) throws PKIException {
		this.session = session;
		this.signedData = null;
		this.signedFile = signedFile;

        // As in the other constructor, the signer is parsed from signedFile because signerInfo is
        // not yet assigned.
        this.signerInfo = getFirstSignerInfo(isSM2Type);
		this.digestAlgorithm = isSM2Type ? "SM3":getDigestAlgorithm(this.signerInfo);
	}

	/**
	 * 返回第一个SignerInfo的摘要算法名称
	 * @return 摘要算法名称，SM2类型时为SM3
	 * @throws PKIException
	 */
	public String getDigestAlgorithm()throws PKIException {
		return this.digestAlgorithm;
	}
	
	/**
	 * Selects SM2SignerInfo or SignerInfo parsing, and in the verify methods turns on the SM2
	 * dual-hash and fallback paths.
	 */
	abstract boolean isSM2Type();

	/**
	 * signature algorithm/hash algorithm
	 */
	static final class SignHashAlgorithm {
		/**
		 * Passed to the session for every signature check.
		 */
		final Mechanism signAlg;
		/**
		 * Passed to hashData to digest the content.
		 */
		final String hashAlg;

		SignHashAlgorithm(Mechanism signAlg, String hashAlg) {
			this.signAlg = signAlg;
			this.hashAlg = hashAlg;
		}
	}
	
	/**
	 * Result of verifyAuthAttr, in one of three states: no attributes (noneAuthAttr true,
	 * hashValue null), attributes whose signature verified, or attributes whose signature failed.
	 */
	static final class AuthAttrVerifyResult {
		/**
		 * Message digest taken from the attributes; the content hash must equal it.
		 */
		final byte[] hashValue;
		final boolean noneAuthAttr;
		final boolean signValid;

		AuthAttrVerifyResult(byte[] hashValue, boolean noneAuthAttr, boolean signValid) {
			this.hashValue = hashValue;
			this.noneAuthAttr = noneAuthAttr;
			this.signValid = signValid;
		}

		static AuthAttrVerifyResult haveAuthAttr(byte[] hashValue, boolean signValid) {
			return new AuthAttrVerifyResult(hashValue, false, signValid);
		}

		static AuthAttrVerifyResult noneAuthAttr() {
			return new AuthAttrVerifyResult(null, true, false);
		}

	}

	/**
	 * 获取签名值.
	 * @return  签名值
	 * @throws PKIException
	 */
	abstract byte[] getSignValue() throws PKIException;
	
	/**
	 * Supplies the signing mechanism and hash name used by all four verify methods.
	 */
	abstract SignHashAlgorithm getSignHashAlgorithm()throws PKIException;
	
	/**
	 * 验签
	 * 
	 * @param sourceData 原始数据
	 * @param signCert   签名证书
	 * @return true：成功/false：失败
	 * @throws PKIException
	 */
	final boolean verifySignerInfo(byte[] sourceData, X509Cert signCert) throws PKIException {
		final SignHashAlgorithm algorithm = getSignHashAlgorithm();
		final byte[] signature = getSignValue();
		final PublicKey pubKey = signCert.getPublicKey();
		// The attribute signature is checked first, and its result picks one of the three branches
		// below.
		final AuthAttrVerifyResult verifyResult = verifyAuthAttr(algorithm.signAlg, pubKey, signature);
		
		boolean finalResult = false;

		if (verifyResult.noneAuthAttr) { //没有AuthAttr，直接对原始数据hash后验签
			// With no attributes, the signature covers the content hash itself, and the public key
			// is handed to hashData, unlike the attribute branch, which passes null.
			byte[] sourceHash = hashData(algorithm.hashAlg, sourceData, pubKey);
			finalResult = verifyByHash(algorithm.signAlg, sourceHash, pubKey, signature);
			// For SM2 only, when compatibility is enabled, a failed check is retried on a hash
			// computed with a null key. A signature made over that second hash fails the first
			// check and passes the retry.
			if (!finalResult && isSM2Type() && CompatibleAlgorithm.isCompatibleSM2WithoutZ()) {
				sourceHash = hashData(algorithm.hashAlg, sourceData, null);
				finalResult = verifyByHash(algorithm.signAlg, sourceHash, pubKey, signature);
			}

		} else if (verifyResult.signValid) { //有AuthAttr，则对原始数据hash后对比hash值（在验证authAttr时已验证过该值合法）
			// The attribute signature has already verified, so only the content hash has to match
			// the message digest; the content itself gets no signature check.
			byte[] sourceHash = hashData(algorithm.hashAlg, sourceData, null);
			finalResult = compareHashValue(sourceHash, verifyResult);
		} else {
			// Reached only when attributes exist but their signature failed, so the result here is
			// always false.
			finalResult = verifyResult.signValid;
		}
		
		return finalResult;
	}
	
	/**
	 * 通过指定文件，与签名数据独立，进行验签，验签结果
	 * @param sourceData    验签的明文数据
	 * @param signCert      用于验签的签名证书
	 * @return  true：验签成功/false：验签失败
	 * @throws PKIException
	 */
	boolean verifySignerInfoByFile(InputStream sourceData, X509Cert signCert) throws PKIException {
		final SignHashAlgorithm algorithm = getSignHashAlgorithm();
		final byte[] signature = getSignValue();
		final PublicKey pubKey = signCert.getPublicKey();
		final AuthAttrVerifyResult verifyResult = verifyAuthAttr(algorithm.signAlg, pubKey, signature);
		
		boolean finalResult = false;

		if (verifyResult.noneAuthAttr) { //没有AuthAttr，直接对原始数据hash后验签
			if (isSM2Type()) {
				// SM2 computes both hash variants while reading the stream once, and the private
				// verifyByHash overload tries each of them.
				SM3DualHash.SM3DualHashResult hashResult = SM3DualHash.sm2HashFile((SM2PublicKey) pubKey, sourceData, this.session);
				finalResult = verifyByHash(algorithm.signAlg, hashResult, pubKey, signature);
			} else {
				byte[] sourceHash = hashData(algorithm.hashAlg, sourceData, pubKey);
				finalResult = verifyByHash(algorithm.signAlg, sourceHash, pubKey, signature);
			}
		} else if (verifyResult.signValid) { //有AuthAttr，则对原始数据hash后对比hash值（在验证authAttr时已验证过该值合法）
			// When attributes are present, the hash is made with a null key for both SM2 and
			// non-SM2.
			byte[] sourceHash = hashData(algorithm.hashAlg, sourceData, null);
			finalResult = compareHashValue(sourceHash, verifyResult);
		} else {
			finalResult = verifyResult.signValid;
		}
		
		return finalResult;
	}
	
	/**
	 * 通过hash值进行验签
	 * @param sourceHash    原始数据的摘要值
	 * @param signCert      用于验签的签名证书
	 * @return  true：验签成功/false：验签失败
	 * @throws PKIException
	 */
	boolean verifySignerInfoByHash(byte[] sourceHash, X509Cert signCert) throws PKIException {
		final SignHashAlgorithm algorithm = getSignHashAlgorithm();
		final byte[] signature = getSignValue();
		final PublicKey pubKey = signCert.getPublicKey();
		final AuthAttrVerifyResult verifyResult = verifyAuthAttr(algorithm.signAlg, pubKey, signature);
		
		boolean finalResult = false;
		
		if (verifyResult.noneAuthAttr) { //没有AuthAttr，直接对原始sourceHash验签
			// The caller's hash goes straight to the session, so it must already be in the form
			// hashData would produce for this signer.
			finalResult = verifyByHash(algorithm.signAlg, sourceHash, pubKey, signature);
		} else if (verifyResult.signValid) { //有AuthAttr，则直接对比hash值（在验证authAttr时已验证过该值合法）
			finalResult = compareHashValue(sourceHash, verifyResult);
		} else {
			finalResult = verifyResult.signValid;
		}
		
		return finalResult;
	}

	/**
	 * 验证p7签名
	 * @param sourceFileOutputPath 源文件输出路径
	 * @param cert  签名证书
	 * @return 验证通过与否
	 * @throws PKIException P7签名数据验证异常
	 */
	boolean verifyP7SignedFile(String sourceFileOutputPath, X509Cert cert) throws PKIException {

		// Requires the file constructor, because signedFile is read below and is null when the
		// decoder is built from SignedData.
		final SignHashAlgorithm algorithm = getSignHashAlgorithm();
		final byte[] signature = getSignValue();
		final PublicKey pubKey = cert.getPublicKey();
		final AuthAttrVerifyResult verifyResult = verifyAuthAttr(algorithm.signAlg, pubKey, signature);
		
		// 抽取原文
		ASN1Node sourceNode = signedFile.getSourceData_node().childNodes.get(1).childNodes.get(0);
		// The content is child 0 of child 1 of the source data node; when that node wraps exactly
		// one child, that child is used as the content instead.
		if(sourceNode.childNodes.size() == 1) {
			sourceNode = sourceNode.childNodes.get(0);
		}

		boolean finalResult = false;
		
        if (verifyResult.noneAuthAttr){ //没有AuthAttr，直接对原始数据hash后验签
        	if (isSM2Type()) {
        		// Hashes the content node, passing sourceFileOutputPath along, and returns both
        		// SM3 variants.
        		SM3DualHash.SM3DualHashResult dualHashResult = SM3DualHash.sm2HashFile((SM2PublicKey) pubKey, sourceNode, sourceFileOutputPath, this.session);
        		finalResult = verifyByHash(algorithm.signAlg, dualHashResult, pubKey, signature);
        	} else {
        		// Unlike verifySignerInfo, the no-attribute path here passes a null key to
        		// hashData.
        		byte[] sourceHash = hashData(algorithm.hashAlg, sourceNode, null, sourceFileOutputPath);
                finalResult = verifyByHash(algorithm.signAlg, sourceHash, pubKey, signature);
        	}
        } else if (verifyResult.signValid){
        	byte[] sourceHash = hashData(algorithm.hashAlg, sourceNode, null, sourceFileOutputPath);
        	finalResult = compareHashValue(sourceHash, verifyResult);
        } else {
        	finalResult = verifyResult.signValid;  	
        }

		return finalResult;
	}

	abstract byte[] hashData(String hashAlg, byte[] sourceData, PublicKey pubKey) throws PKIException;
	abstract byte[] hashData(String hashAlg, InputStream sourceData, PublicKey pubKey) throws PKIException;
	abstract byte[] hashData(String hashAlg, ASN1Node sourceNode, PublicKey pubKey, String sourceFileOutputPath) throws PKIException;
	
	/**
	 * 验证认证属性
	 * @param signAlg   签名算法
	 * @param pubKey    签名公钥
	 * @param signature 签名值
	 * @return  返回认证属性验证结果
	 * @throws PKIException
	 */
	final AuthAttrVerifyResult verifyAuthAttr(Mechanism signAlg, final PublicKey pubKey, byte[] signature) throws PKIException {
		//获取签名属性列表
		final ASN1Set authAttributes = getAuthenticatedAttributes();
		AuthAttrVerifyResult verifyResult = null;

		// Missing attributes are not an error; the result just sends callers to a direct hash
		// check.
		if (authAttributes != null) { //authAttr if-exists
			try {
				// The signature is verified over the encoded SET of attributes, and the message
				// digest is then read from that same set.
				byte[] bAuthAttries = authAttributes.getEncoded();
				boolean signValid = session.verify(signAlg, pubKey, bAuthAttries, signature);
				byte[] hashValue = AuthenticatedAttributesUtil.getMessageDigest(authAttributes);
				verifyResult = AuthAttrVerifyResult.haveAuthAttr(hashValue, signValid);
			} catch(Exception e) {
				// Any exception, whether from encoding, verifying or reading the digest, surfaces
				// as PKIException rather than as a false result.
				throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "signAuthAttr verify failed", e);
			}
		} else {
		    verifyResult = AuthAttrVerifyResult.noneAuthAttr();
		}

		return verifyResult;
	}

	/**
	 * 比较hash值. 兼容sm3/sm2的补丁方法.
	 * @param hashResult    哈希结果
	 * @param verifyResult  认证属性验证结果
	 * @return  true：比较结果为相等
	 * @throws PKIException
	 */
	final boolean dualCompareHashValue(SM3DualHash.SM3DualHashResult hashResult, AuthAttrVerifyResult verifyResult) throws PKIException {
		// The standard hash is tried first, and the alternative only when the result marks it as
		// supported. For example, if hashValue mismatches but hashWithoutZ matches, the result is
		// true.
		boolean finalResult = compareHashValue(hashResult.hashValue, verifyResult);
		if(!finalResult && hashResult.supportedWithoutZ) {
			finalResult = compareHashValue(hashResult.hashWithoutZ, verifyResult);
		}
		return finalResult;
	}

	final boolean compareHashValue(byte[] sourceHash, AuthAttrVerifyResult verifyResult) throws PKIException {
		// Arrays.equals is true when both arrays are null, and false when only one is null or the
		// lengths differ.
		boolean finalResult = Arrays.equals(sourceHash, verifyResult.hashValue);
		if (!finalResult){
			// A mismatch is logged but not thrown, so the caller just gets false.
			LoggerManager.exceptionLogger.error("the sourceHash is not equals with hashValue in authAttributes!");
		}
		return finalResult;
	}

	final boolean verifyByHash(Mechanism signAlg, byte[] sourceHash, PublicKey pubKey, byte[] signature) throws PKIException {
		try {
			// A signature check that throws becomes PKIException, while a plain mismatch returns
			// false.
			return session.verifyByHash(signAlg, pubKey, sourceHash, signature);
		} catch(Exception e) {
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "signature verify failed", e);
		}
	}

	private boolean verifyByHash(Mechanism signAlg, SM3DualHash.SM3DualHashResult dualHashResult, PublicKey pubKey, byte[] signature) throws PKIException {
		try {
			// Short-circuits: the second check runs only if the first fails and the alternative
			// hash is supported.
			return session.verifyByHash(signAlg, pubKey, dualHashResult.hashValue, signature) ||
					(dualHashResult.supportedWithoutZ && session.verifyByHash(signAlg, pubKey, dualHashResult.hashWithoutZ, signature));
		} catch(Exception e) {
			throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, "signature verify failed", e);
		}
	}

	/**
	 * 返回解析的签名时间
	 * 
	 * @return 签名属性（SignedAttributes）中signingTime属性的时间，格式为yyyy-MM-dd HH:mm:ss；没有时返回null
	 * @throws PKIException
	 */
	public final String getSignTime() throws PKIException {
		// Only a found time is cached. With no attributes or no signingTime, signTime stays null
		// and the lookup repeats on every call.
		if (signTime == null) {
			final ASN1Set signedAttributeSet = getAuthenticatedAttributes();

			if (signedAttributeSet != null) {
				final AttributeTable attributeTable = new AttributeTable(signedAttributeSet);
				final Attribute signTimeAttr = attributeTable.get(CMSAttributes.signingTime);

				final boolean hasSignTime = hasSignTime(signTimeAttr);
				if (hasSignTime) {
					// Only the first value of the signingTime attribute is used; Time accepts
					// either UTCTime or GeneralizedTime.
					final Time time = Time.getInstance(signTimeAttr.getAttrValues().getObjectAt(0).toASN1Primitive());
					final Date signTimeDate = time.getDate();
					// Formatted in the JVM default time zone, since no zone is set on the
					// formatter.
					final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					signTime = format.format(signTimeDate);
				}
			}
		}
		return signTime;
	}
	
	/**
	 * 获得认证属性
	 * @return 认证属性集合，没有时为null
	 * @throws PKIException
	 */
	private final ASN1Set getAuthenticatedAttributes() throws PKIException {
	    // After construction this returns the cached signerInfo, so the set is not parsed again.
	    final ASN1Encodable signerInfo = getFirstSignerInfo(isSM2Type());
	    ASN1Set signedAttributeSet = null;
	    if (signerInfo instanceof SignerInfo) {
	    	signedAttributeSet = ((SignerInfo) signerInfo).getAuthenticatedAttributes();
	    } else if (signerInfo instanceof SM2SignerInfo) {
	    	signedAttributeSet = ((SM2SignerInfo) signerInfo).getAuthenticatedAttributes();
	    } else {
	    	// Any type other than SignerInfo or SM2SignerInfo is treated as a parse error.
	    	throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, "signedAttribute invalid");
	    }
	    return signedAttributeSet;
	}
	 
	/**
	 * 判断签名属性是否有签名时间
	 * @param signTimeAttr
	 * @return
	 */
	private final boolean hasSignTime(Attribute signTimeAttr) {
		boolean hasSignTime = false;
		if (signTimeAttr != null) {
			// An attribute that is present but has an empty value set counts as absent.
			hasSignTime = signTimeAttr.getAttrValues() != null && signTimeAttr.getAttrValues().size() > 0;
		}
		return hasSignTime;
	}
	
	 /**
	  * 获取第一个SignerInfo.
	  * @param isSM2Type 是否为SM2类型
	  * @return
	  * @throws PKIException
	  */
	private final ASN1Encodable getFirstSignerInfo(boolean isSM2Type) throws PKIException {
        ASN1Encodable signerInfoResult = null;
        // Once the field is set, the cached value is returned and the isSM2Type argument is
        // ignored.
        if (this.signerInfo == null) {
            ASN1Set signerInfos = null;
            if (signedData == null && signedFile == null) {
                throw new PKIException("can not get SignerInfo object: signedData/signedFile==null");
            }
            if (signedData != null) {
                signerInfos = signedData.getSignerInfos();
            } else {
                try {
                    ASN1Node singerinfo_node = signedFile.getSingerinfo_node();
                    // The file parser's raw node data is decoded into a SET, and any decoding
                    // failure becomes PKIException.
                    signerInfos = ASN1Set.getInstance(singerinfo_node.getData());
                } catch (Exception e) {
                    throw new PKIException("signedFile get signerInfo object failed", e);
                }
            }
            if (signerInfos.size() == 0) {
                throw new PKIException("can not get SignerInfo object: signerInfos==0");
            }

            // Only the first signer is ever used; any further signers are ignored.
            ASN1Encodable signer = signerInfos.getObjectAt(0);
            if(isSM2Type) {
            	signerInfoResult = SM2SignerInfo.getInstance(signer);
            } else {
            	signerInfoResult = SignerInfo.getInstance(signer);
            }

        } else {
            signerInfoResult = this.signerInfo;
        }
        return signerInfoResult;
	}

	public static String getDigestAlgorithm(ASN1Encodable signerInfo) throws PKIException {
		// Parses the input as a standard SignerInfo; the constructors call this only for non-SM2
		// types.
		final ASN1ObjectIdentifier digestId = SignerInfo.getInstance(signerInfo).getDigestAlgorithm().getAlgorithm();
		final String digestAlgorithm = Mechanisms.getDigestAlgorithmName(digestId);
		// A null name means the OID has no known mapping, which is reported as an unsupported
		// algorithm.
		if (digestAlgorithm == null) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "do not support digestId=" + digestId);
		}
		return digestAlgorithm;
	}
}
