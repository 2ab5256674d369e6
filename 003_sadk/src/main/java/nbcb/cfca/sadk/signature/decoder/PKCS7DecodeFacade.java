/*
 * Parses a PKCS#7 SignedData structure for signature verification. It reads the structure either
 * from an in-memory encoding, given as raw DER or Base64 text, or from a signature file read by
 * PKCS7SignFileParser. Both constructors find the certificate that matches the first SignerInfo.
 * They then choose an SM2, RSA or ECC decoder from that certificate's key type and read the
 * signature value and digest algorithm through it straight away. Every verify method passes its
 * input and the located certificate to that decoder. Exactly one of signedData and signedFile is
 * set per instance, and that decides whether getSourceData can return embedded content.
 */
package nbcb.cfca.sadk.signature.decoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.PKCS7SignFileParser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.SignedData;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.Certificate;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * @description PKCS7 SignedData 验签工具
 *
 */
public final class PKCS7DecodeFacade {

	/* 算法会话(使用BC软算法或JNI硬算法) */
	final Session session;
	/**
	 * Set only by the byte-array constructor; it is null when the facade was built from a file
	 * path.
	 */
	final SignedData signedData;
	/**
	 * Set only by the file-path constructor; it is null when the facade was built from bytes.
	 */
	final PKCS7SignFileParser signedFile;

	/* 签名摘要算法 */
	final String digestAlgorithm;
	/* 签名证书 */
	final X509Cert signCert;
	/* 签名值 */
	final byte[] signValue;

	/* 验签上下文 */
	final AbstractPKCS7Decoder decoder;

	/* P7 SignedData签名原文(serialization, 要进行序列化编码) 如果用ASN1序列化编码进行签名的话, 原文需要获取data字节 */
	byte[] sourceData = null;

	/**
	 * @param session 算法会话(使用BC软算法或JNI硬算法)
	 * @param signResult 签名结果SignedData
	 **/
	public PKCS7DecodeFacade(Session session, byte[] signResult) throws PKIException {
		// A null session falls back to the BouncyCastle software library, so this.session is never
		// null after this line.
		this.session = session == null ? BCSoftLib.INSTANCE() : session;

		/* 解析SignedData */
		if (signResult == null || signResult.length == 0) {
			throw new PKIException("PKCS7SignedData encoding required not  be null");
		}
		if (signResult.length < 1) {
			throw new PKIException("PKCS7SignedData encoding required length>0");
		}
		byte[] encoding = signResult;
		// When the first byte equals 77, the input is treated as Base64 text and decoded first;
		// any other first byte sends the input unchanged to the ASN.1 parser as binary DER.
		if (signResult[0] == 77) {
			try {
				encoding = Base64.decode(signResult);
			} catch (Exception e) {
				throw new PKIException("PKCS7SignedData encoding with invalid base64", e);
			}
		}
		ASN1Sequence seq; 
		SignedData signedData = null;
		try {
			// Parsing is done in two steps so that a malformed ASN.1 encoding and a well-formed
			// sequence that is not a SignedData ContentInfo produce different error messages.
			seq = ASN1Sequence.getInstance(encoding);
		} catch (Exception e) {
			throw new PKIException("PKCS7SignedData encoding with invalid asn1-encoding", e);
		}
		try {
			ContentInfo contentInfo = ContentInfo.getInstance(seq);
			// The outer ContentInfo's content must be the SignedData itself; the SignedData's own
			// inner ContentInfo holds the signed original, which getSourceData reads later.
			signedData = SignedData.getInstance(contentInfo.getContent());
		} catch (Exception e) {
			throw new PKIException("PKCS7SignedData encoding with invalid signedData-encoding", e);
		}

		/* 签名证书 */
		X509Cert signCert = getFirstSignerCert(signedData, null);
		/* 验签处理器 */
		AbstractPKCS7Decoder decoder = null;
		// SM2 is tested before RSA and ECC; a certificate whose key type matches none of the three
		// aborts construction.
		if (signCert.isSM2Cert()) {
			decoder = new PKCS7SM2Decoder(this.session, signedData, true);
		} else if (signCert.isRSACert()) {
			decoder = new PKCS7RSADecoder(this.session, signedData, false);
		} else if (signCert.isECCCert()) {
			decoder = new PKCS7ECCDecoder(this.session, signedData, false);
		} else {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, "PKCS7SignedData invalid signCertType");
		}

		this.signedData = signedData;
		this.signedFile = null;
		this.decoder = decoder;
		// Reading the signature value here means a malformed SignerInfo fails at construction
		// rather than at verification time.
		this.signValue = decoder.getSignValue();
		this.digestAlgorithm = decoder.getDigestAlgorithm();
		this.signCert = signCert;
	}

	/**
	 * @param session 算法会话(使用BC软算法或JNI硬算法)
	 * @param signFilePath 签名文件
	 **/
	public PKCS7DecodeFacade(Session session, String signFilePath) throws PKIException {
		this.session = session == null ? BCSoftLib.INSTANCE() : session;
		/* 解析SignedFile */
		if (signFilePath == null) {
			throw new PKIException("PKCS7SignedFile signFilePath==null");
		}
		File signFile = new File(signFilePath);
		// The path must name an existing regular file; a directory passes this check but fails the
		// next one.
		if (!signFile.exists()) {
			throw new PKIException("PKCS7SignedFile noexists: " + signFile.getAbsolutePath());
		}
		if (!signFile.isFile()) {
			throw new PKIException("PKCS7SignedFile is not file: " + signFile.getAbsolutePath());
		}
		PKCS7SignFileParser signedFile;
		try {
			// The whole file is parsed up front, and any parser exception is wrapped so that
			// callers only see PKIException.
			signedFile = new PKCS7SignFileParser(signFile);
			signedFile.parser();
		} catch (Exception e) {
			throw new PKIException("PKCS7SignedFile is invalid", e);
		}

		/* 签名证书 */
		X509Cert signCert = getFirstSignerCert(null, signedFile);
		/* 验签处理器 */
		AbstractPKCS7Decoder decoder = null;
		if (signCert.isSM2Cert()) {
			decoder = new PKCS7SM2Decoder(this.session, signedFile, true);
		} else if (signCert.isRSACert()) {
			decoder = new PKCS7RSADecoder(this.session, signedFile, false);
		} else if (signCert.isECCCert()) {
			decoder = new PKCS7ECCDecoder(this.session, signedFile, false);
		} else {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, "PKCS7SignedData invalid signCertType");
		}

		this.signedFile = signedFile;
		// signedData stays null for file-based instances, so getSourceData returns null for them.
		this.signedData = null;
		this.decoder = decoder;
		this.signValue = decoder.getSignValue();
		this.digestAlgorithm = decoder.getDigestAlgorithm();
		this.signCert = signCert;
	}

	/**
	 * 获取SignedData
	 * 
	 * @return SignedData
	 */
	public final SignedData getSignedData() {
		return signedData;
	}

	/**
	 * 获取P7 SignedData签名原文(附加签名的情况)
	 */
	public final byte[] getSourceData() throws PKIException {
		// The embedded original is computed on the first call and cached in sourceData; for a
		// file-based instance signedData is null, so this returns null.
		if (sourceData == null && signedData != null) {
			final ContentInfo contentInfo = signedData.getContentInfo();
			final ASN1Encodable contentNode = contentInfo.getContent();
			// A null content node means the signature carries no embedded original, so there is
			// nothing to verify against.
			if (contentNode == null) {
				throw new PKIException("no sourceData to be verify.");
			}
			byte[] sourceData = null;
			// For the data, sm2Data and TSTInfo content types, the content is an OCTET STRING and
			// its raw bytes are the original; for any other type, the DER encoding of the whole
			// content node is used.
			if (isP7DataType(contentInfo.getContentType())) {
				final ASN1OctetString dataOctet = (ASN1OctetString) contentNode;
				sourceData = dataOctet.getOctets();
			} else {
				try {
					sourceData = contentNode.toASN1Primitive().getEncoded();
				} catch (IOException e) {
					throw new PKIException("sourceData obtain failed", e);
				}
			}
			this.sourceData = sourceData;
		}
		return this.sourceData;
	}

	/**
	 * 获取签名证书
	 * 
	 * @param signedData 签名数据signedData
	 * @param signedFile 签名文件
	 * 
	 * @return 签名证书
	 * 
	 * @throws PKIException
	 **/
	private final X509Cert getFirstSignerCert(SignedData signedData, PKCS7SignFileParser signedFile) throws PKIException {
		ASN1Set signerCerts = null;
		ASN1Set signerInfos = null;
		// Only one source is used: the decoded SignedData if given, otherwise the nodes of the
		// parsed file.
		if (signedData != null) {
			signerCerts = signedData.getCertificates();
			signerInfos = signedData.getSignerInfos();
		} else if (signedFile != null) {
			try {
				// In the file, the certificates field is an implicitly tagged SET, so the tagged
				// object is unwrapped with explicit set to false; the signer-infos node is a plain
				// SET.
				signerCerts = ASN1Set.getInstance(DERTaggedObject.getInstance(signedFile.getCertificate_node().getData()), false);
				signerInfos = ASN1Set.getInstance(signedFile.getSingerinfo_node().getData());
			} catch (Exception e) {
				throw new PKIException("PKCS7SignedFile decode signedData/signedFile failed");
			}
		} else {
			throw new PKIException("invalid signedData/signedFile");
		}
		if (signerCerts.size() == 0) {
			throw new PKIException("no signerCerts on signedData/signedFile");
		}
		if (signerInfos.size() == 0) {
			throw new PKIException("no signerInfos on signedData/signedFile");
		}
		// Only the first SignerInfo is used; its element at index 1 is read as the
		// IssuerAndSerialNumber that identifies the signing certificate.
		ASN1Sequence signerInfo = ASN1Sequence.getInstance(signerInfos.getObjectAt(0));
		IssuerAndSerialNumber firstSignerIssuerAndSN = IssuerAndSerialNumber.getInstance(signerInfo.getObjectAt(1));
		X509Cert firstSignerCert = null;
		int size = signerCerts.size();
		for (int i = 0; i < size; i++) {
			Certificate cert = Certificate.getInstance(signerCerts.getObjectAt(i));
			// Each certificate's issuer and positive serial number are rebuilt into an
			// IssuerAndSerialNumber so they compare structurally with the signer's; the first
			// match wins, and any later duplicate is ignored.
			IssuerAndSerialNumber certIssuerAndSN = new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getPositiveValue());
			// 定位签名证书
			if (certIssuerAndSN.equals(firstSignerIssuerAndSN)) {
				firstSignerCert = new X509Cert(cert);
				break;
			}
		}
		// If no certificate in the set matches the signer, construction fails instead of verifying
		// with some other certificate's key.
		if (firstSignerCert == null) {
			throw new PKIException("no signing cert on signedData/signedFile");
		}
		return firstSignerCert;
	}

	/************************************** SignedData相关 **************************************/

	/**
	 * 获取签名证书
	 * 
	 * @return 签名证书
	 */
	public final X509Cert getSignerX509Cert() throws PKIException {
		return signCert;
	}

	/**
	 * 获取签名
	 * 
	 *
	 * @return 签名值
	 */
	public byte[] getSignature() throws PKIException {
		return signValue;
	}

	/**
	 * 获取签名摘要算法
	 * 
	 * @return 签名摘要算法
	 */
	public String getDigestAlgorithm() throws PKIException {
		// This reads from the decoder on each call rather than returning the digestAlgorithm field
		// cached at construction.
		return decoder.getDigestAlgorithm();
	}

	/**
	 * 获取签名时间
	 * 
	 * @return 签名时间
	 */
	public final String getSignTime() throws PKIException {
		return decoder.getSignTime();
	}

	/**
	 * 对SignedData数据验证签名(附加签名的情况)
	 * 
	 * @return true签名正确 / false签名错误
	 */
	public final boolean verifyP7SignedDataAttach() throws PKIException {
		// Verifies the embedded original returned by getSourceData; if the signature has no
		// embedded content, getSourceData throws PKIException before the decoder is reached.
		byte[] sourceData = this.getSourceData();
		return decoder.verifySignerInfo(sourceData, signCert);
	}

	/************************************** 合离签名相关 **************************************/

	/**
	 * 对签名文件验签(原文以流的方式读取)
	 * 
	 * @param sourceFileStream 源文件
	 * 
	 * @return true签名正确 / false签名错误
	 */
	public boolean verifyP7SignedData(InputStream sourceFileStream) throws PKIException {
		// Used for detached signatures: the decoder hashes the caller's stream and checks the
		// result against the certificate located at construction.
		return decoder.verifySignerInfoByFile(sourceFileStream, signCert);
	}

	/**
	 * 对签名文档验证
	 * 
	 * @param sourceData 原文
	 * 
	 * @return true签名正确 / false签名错误
	 */
	public boolean verifyP7SignedData(byte[] sourceData) throws PKIException {
		return decoder.verifySignerInfo(sourceData, signCert);
	}

	/**
	 * 根据原文摘要值验证签名数据
	 * 
	 * @param sourceHash 原文摘要值(原文Hash)
	 * @return true签名正确 / false签名错误
	 */
	public boolean verifyP7SignedDataByHash(byte[] sourceHash) throws PKIException {
		// The caller supplies an already computed digest, so it must hash the original with the
		// algorithm reported by getDigestAlgorithm.
		return decoder.verifySignerInfoByHash(sourceHash, signCert);
	}

	/**
	 * 对附加原文的签名文件验签
	 * 
	 * @param saveSrcFilePath 签名源文件保存路径
	 * 
	 * @return true签名正确 / false签名错误
	 */
	public final boolean verifyP7SignedFileAttach(String saveSrcFilePath) throws PKIException {
		// Passes the save path for the attached original, together with the signing certificate,
		// to the decoder.
		return decoder.verifyP7SignedFile(saveSrcFilePath, signCert);
	}

	/**
	 * Returns true for the three content types whose content is a raw OCTET STRING; a null
	 * identifier gives false.
	 */
	public static boolean isP7DataType(ASN1ObjectIdentifier contentType) {
		return PKCSObjectIdentifiers.data.equals(contentType) || PKCSObjectIdentifiers.sm2Data.equals(contentType)
				|| PKCSObjectIdentifiers.id_ct_TSTInfo.equals(contentType);
	}

}
