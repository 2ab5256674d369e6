package nbcb.cfca.sadk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCS7SignedData;
import nbcb.cfca.sadk.algorithm.common.PKCS7SignedFile;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.util.BigIntegerUtil;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.system.Environments;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

public class Signature {

	static {
		// Runs once when the class is initialised, so it completes before any constructor or
		// method of this class can run.
		Environments.environments();
	}

	/**
	 * Size limit in bytes for the file form of GetDataFrom: an output file shorter than 10240
	 * bytes is read into sourceData, and a file of 10240 bytes or more is not read.
	 */
	static final int sourceFileLoadLimitedLength = 10240;

	/**
	 * Set by GetDataFrom after a P7 verification and returned by getSignerCert. It stays null
	 * until a P7 verify method has reached GetDataFrom on this instance.
	 */
	private X509Cert signCert = null;

	/**
	 * Digest algorithm of the last P7 structure handed to GetDataFrom. The P1 methods and the
	 * static-style readers such as getDigestAlgorithmFromP7SignData never change it.
	 */
	private String digestAlgorithm = null;

	/**
	 * Signature bytes taken from the last P7 structure handed to GetDataFrom. getSignature returns
	 * this array itself, not a copy.
	 */
	private byte[] signature = null;

	/**
	 * Content from the last attached P7 verification, or from a small output file after
	 * p7VerifyFileAttach. The detached and by-hash verify paths pass false to GetDataFrom, which
	 * leaves the previous value in place rather than clearing it.
	 */
	private byte[] sourceData = null;

	/**
	 * Fixed at construction and read only by outputSignResult. When true, every sign method that
	 * returns bytes gives Base64 text; when false, it gives the binary DER or raw signature.
	 */
	private final boolean outputBase64SignResult ;

	/**
	 * The no-argument form keeps the Base64 output behaviour.
	 */
	public Signature(){
		outputBase64SignResult = true;
	}

	/**
	 * 是否输出Base64签名结果
	 */
	public Signature(boolean outputBase64SignResult){
		// Only the output encoding of the sign methods depends on this flag; verification accepts
		// its inputs the same way either way.
		this.outputBase64SignResult = outputBase64SignResult;
	}

	/**
	 * 读取pkcs7自带的签名证书
	 *
	 * @param p7SignedData
	 * @return X509Cert
	 * @throws PKIException
	 */
	public X509Cert getSignerX509CertFromP7SignData(byte[] p7SignedData)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("getSignerX509CertFromP7SignData>>>>>>Running");
		}
		try {
			// Parses without a session and reads the certificate straight from the parsed
			// structure. Unlike the P7 verify methods, this does not touch signCert or the other
			// instance fields.
			PKCS7SignedData pkcs7SignedData = GetPKCS7From(p7SignedData, null);
			X509Cert x509Cert = pkcs7SignedData.getSignerX509Cert();
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("getSignerX509CertFromP7SignData<<<<<<Finished");
			}
			return x509Cert;
		} catch (PKIException te) {
			// The exception is logged and then rethrown unchanged, so callers see the same
			// PKIException or runtime exception that parsing raised.
			LoggerManager.exceptionLogger
					.error("getSignerX509CertFromP7SignData<<<<Failure", te);
			throw te;
		} catch (RuntimeException e) {
			LoggerManager.exceptionLogger
					.error("getSignerX509CertFromP7SignData<<<<Failure", e);
			throw e;
		}
	}

	/**
	 * 读取pkcs7自带的明文数据
	 *
	 * @param p7SignedData
	 * @return byte[]
	 * @throws PKIException
	 */
	public byte[] getContentFromP7SignData(byte[] p7SignedData)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("getContentFromP7SignData>>>>>>Running");
		}
		try {
			// Returns whatever content the parsed P7 carries, without verifying the signature and
			// without storing it in sourceData.
			PKCS7SignedData pkcs7SignedData = GetPKCS7From(p7SignedData, null);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("getContentFromP7SignData<<<<<<Finished");
			}
			return pkcs7SignedData.getSourceData();
		} catch (PKIException te) {
			LoggerManager.exceptionLogger
					.error("getContentFromP7SignData<<<<Failure", te);
			throw te;
		} catch (RuntimeException e) {
			LoggerManager.exceptionLogger
					.error("getContentFromP7SignData<<<<Failure", e);
			throw e;
		}
	}

	/**
	 * 读取pkcs7的摘要算法
	 *
	 * @param p7SignedData
	 * @return String
	 * @throws PKIException
	 */
	public String getDigestAlgorithmFromP7SignData(byte[] p7SignedData)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("getDigestAlgorithmFromP7SignData>>>>>>Running");
		}
		try {
			// Reads the digest algorithm directly from the parsed structure. The digestAlgorithm
			// field, which only P7 verification fills, stays as it was.
			PKCS7SignedData pkcs7SignedData = GetPKCS7From(p7SignedData, null);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("getDigestAlgorithmFromP7SignData<<<<<<Finished");
			}
			return pkcs7SignedData.getDigestAlgorithm();
		} catch (PKIException te) {
			LoggerManager.exceptionLogger
					.error("getDigestAlgorithmFromP7SignData<<<<Failure", te);
			throw te;
		} catch (RuntimeException e) {
			LoggerManager.exceptionLogger
					.error("getDigestAlgorithmFromP7SignData<<<<Failure", e);
			throw e;
		}
	}

	/**
	 * 返回签名的原文,原文以字节流的形式返回.
	 *
	 * @return 以字节流的形式返回原文。
	 */
	public byte[] getSourceData() {
		// Returns the stored array itself, so a caller that changes its bytes changes what later
		// calls see on this instance.
		return sourceData;
	}

	/**
	 * 返回签名值
	 *
	 * @return 以字节数组的形式返回签名值。
	 */
	public byte[] getSignature() {
		// Null until a P7 verify method has run GetDataFrom; the P1 methods never set it.
		return signature;
	}

	/**
	 * 获取签名中的摘要算法
	 *
	 * @return 摘要算法
	 */
	public String getDigestAlgorithm() {
		// The debug line only reports the cached value. Nothing is computed here, so the answer
		// reflects the last P7 verification on this instance.
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("getDigestAlgorithm<<<<<<Finished: digestAlgorithm="
							+ SADKDebugger.dump(digestAlgorithm));
		}
		return digestAlgorithm;
	}

	/**
	 * 得到签名者的签名证书
	 *
	 * @return 签名证书
	 */
	public X509Cert getSignerCert() {
		// Same caching rule as getDigestAlgorithm: the certificate comes from the last GetDataFrom
		// call, not from any argument.
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("getSignerCert<<<<<<Finished: signCert="
							+ SADKDebugger.dump(signCert));
		}
		return signCert;
	}

	/**
	 * Turns a raw SM2 signature into DER, but only when signAlg contains SM2 (case-insensitive)
	 * and the input is exactly 64 bytes. Any other input, including null, is returned as it is.
	 * The first 32 bytes become r and the last 32 become s, each read as an unsigned integer and
	 * written as an ASN1Integer inside a DER SEQUENCE. As an example, when both r and s have their
	 * top bit set, DER adds a leading zero byte to each. Each INTEGER is then 1 tag + 1 length +
	 * 33 content = 35 bytes, and the sequence is 2 + 70 = 72 bytes, the largest size
	 * GetP1SignatureValue treats as raw DER. Encoding failures are logged and rethrown as
	 * PKIException.
	 */
	private byte[] SM2RStoASN1(byte[] signData, String signAlg)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("SM2RStoASN1::>>>>>>Running: signData="
							+ SADKDebugger.dump(signData));
		}
		boolean sm2Flag = isSM2(signAlg);
		byte[] outBytes = null;
		if (!sm2Flag || signData == null || signData.length != 64) {
			outBytes = signData;
		} else {
			try {
				byte[] R32Bytes = new byte[32];
				byte[] S32Bytes = new byte[32];
				System.arraycopy(signData, 0, R32Bytes, 0, 32);
				System.arraycopy(signData, 32, S32Bytes, 0, 32);
				ASN1EncodableVector rsV = new ASN1EncodableVector();
				rsV.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(R32Bytes)));
				rsV.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(S32Bytes)));
				DERSequence rsSequence = new DERSequence(rsV);
				outBytes = rsSequence.getEncoded();
			} catch (Exception e) {
				LoggerManager.exceptionLogger
						.error("SM2RStoASN1::<<<<<<Failure(SM2Signature Encoded Failure): signData="
								+ SADKDebugger.dump(signData), e);
				throw new PKIException("SM2Signature Encoded Failure", e);
			}
		}
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("SM2RStoASN1::<<<<<<Finished: outBytes="
							+ SADKDebugger.dump(outBytes));
		}
		return outBytes;
	}

	/**
	 * Reverse of SM2RStoASN1, used by GetP1SignatureValue. It reads the first two elements of a
	 * DER SEQUENCE as r and s and takes their positive values as 32-byte unsigned arrays. It
	 * copies 32 bytes of each into a 64-byte r||s buffer. Anything that goes wrong, such as input
	 * that is not a sequence, an element that is not an ASN1Integer, fewer than two elements, or
	 * an array shorter than 32, is caught and rethrown as PKIException "SM2Signature Decoded
	 * Failure".
	 */
	private byte[] SM2ASN1toRS(byte[] asn1SM2RSValue) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("SM2ASN1toRS::>>>>>>Running: asn1SM2RSValue="
							+ SADKDebugger.dump(asn1SM2RSValue));
		}
		try {
			ASN1Sequence sequence = ASN1Sequence.getInstance(asn1SM2RSValue);
			ASN1Integer R = (ASN1Integer) sequence.getObjectAt(0);
			ASN1Integer S = (ASN1Integer) sequence.getObjectAt(1);
			byte[] R32Bytes = BigIntegerUtil.asUnsigned32ByteArray(R
					.getPositiveValue());
			byte[] S32Bytes = BigIntegerUtil.asUnsigned32ByteArray(S
					.getPositiveValue());
			byte[] SM2RS64Bytes = new byte[64];
			System.arraycopy(R32Bytes, 0, SM2RS64Bytes, 0, 32);
			System.arraycopy(S32Bytes, 0, SM2RS64Bytes, 32, 32);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("SM2ASN1toRS::<<<<<<Finished: SM2RS64Bytes="
								+ SADKDebugger.dump(SM2RS64Bytes));
			}
			return SM2RS64Bytes;
		} catch (Exception e) {
			LoggerManager.exceptionLogger
					.error("SM2ASN1toRS::<<<<<<Failure(SM2Signature Decoded Failure): asn1SM2RSValue="
							+ SADKDebugger.dump(asn1SM2RSValue), e);
			throw new PKIException("SM2Signature Decoded Failure", e);
		}
	}

	/**
	 * P1的摘要签名
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param hashValue
	 *            hash原文摘要值
	 * @param privateKey
	 *            私钥
	 * @param session
	 *            PKCS11密码设备对象或者SoftSession
	 * @return 以Base64编码的P1 Signature
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public byte[] p1SignByHash(String signAlg, byte[] hashValue,
			PrivateKey privateKey, Session session) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p1SignByHash>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n hashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		// Set in both catch blocks so the finally block can add a full dump of the inputs after
		// the short failure line. On success it stays false and nothing extra is logged.
		boolean isFailed = false;
		try {
			// The session signs the supplied digest directly; this method does not hash anything.
			// The Mechanism is built from the caller's algorithm name.
			byte[] signData = session.signByHash(new Mechanism(signAlg),
					privateKey, hashValue);
			// For SM2 a 64-byte r||s result becomes a DER SEQUENCE; for RSA and other algorithms
			// the value passes through unchanged.
			byte[] binarySignValue = SM2RStoASN1(signData, signAlg);
			// Applies the Base64-or-binary choice fixed at construction.
			final byte[] base64SignValue = outputSignResult(binarySignValue);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("p1SignByHash<<<<<<Finished");
			}
			return base64SignValue;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1SignByHash<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1SignByHash<<<<<<Failure", re);
			// Any non-PKIException, including Errors, is wrapped with this method's name so
			// callers only need to handle PKIException.
			throw new PKIException("p1SignByHash Failure", re);
		} finally {
			// Runs on both paths but only logs when a catch block marked the call as failed and
			// error logging is enabled.
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p1SignByHash>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n hashValue: ");
				buffer.append(SADKDebugger.dump(hashValue));
				buffer.append("\n PrivateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}

	}

	/**
	 * P7的摘要签名
	 *
	 * @param signAlg
	 *            签名算法(e.g: SHA256WithRSA)
	 * @param hashValue
	 *            hash原文摘要值
	 * @param privateKey
	 *            密钥
	 * @param signCert
	 *            签名证书
	 * @param session
	 *            设备对象
	 * @return 以Base64编码的P7摘要签名
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public byte[] p7SignByHash(String signAlg, byte[] hashValue,
			PrivateKey privateKey, X509Cert signCert, Session session)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7SignByHash>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n hashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n signCert: ");
			buffer.append(SADKDebugger.dump(signCert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// The session is handed to PKCS7SignedData, which is used here only to wrap the
			// signature already produced below.
			PKCS7SignedData p7 = new PKCS7SignedData(session);
			// The signer certificate is the single certificate placed into the P7 structure.
			X509Cert[] certs = { signCert };

			Mechanism mechanism = new Mechanism(signAlg);
			// The raw session output goes straight into the P7 structure. SM2RStoASN1 is applied
			// only on the P1 signing paths.
			byte[] binarySignValue = (session.signByHash(new Mechanism(signAlg), privateKey,
					hashValue));
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
				.debug("p7SignByHash::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
			}
			// The first argument is false and both content arguments are null, so the package
			// carries the signature and certificate but no content.
			byte[] binaryP7SignedBytes = p7.packageSignedData(false, null, null,
					binarySignValue, mechanism, certs);
			// Same output encoding rule as the P1 methods.
			final byte[] base64P7SignedBytes = outputSignResult(binaryP7SignedBytes);

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("p7SignByHash<<<<<<Finished");
			}
			return base64P7SignedBytes;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p7SignByHash<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p7SignByHash<<<<<<Failure", re);
			throw new PKIException("p7SignByHash Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7SignByHash>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n hashValue: ");
				buffer.append(SADKDebugger.dump(hashValue));
				buffer.append("\n PrivateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n signCert: ");
				buffer.append(SADKDebugger.dump(signCert));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P1的摘要验签
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param hashValue
	 *            hash原文摘要值
	 * @param base64P1SignedData
	 *            待验签的值(P1格式,Base64或者二进制)
	 * @param publicKey
	 *            密钥(RSA[Mod,Exp]或者SM2[XY])
	 * @param session
	 *            设备对象
	 * @return boolean 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p1VerifyByHash(String signAlg, byte[] hashValue,
			byte[] base64P1SignedData, PublicKey publicKey, Session session)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p1VerifyByHash>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n hashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			buffer.append("\n base64P1SignedData: ");
			buffer.append(SADKDebugger.dump(base64P1SignedData));
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// Normalises the caller's P1 value into the binary form the session expects. Base64 or
			// DER input is decoded here, and an SM2 DER SEQUENCE is reduced to 64-byte r||s.
			byte[] binarySignValue = GetP1SignatureValue(publicKey, signAlg,
					base64P1SignedData);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
				.debug("p1VerifyByHash::::::: binarySignValue=" + SADKDebugger.dump(binarySignValue));
			}
			// Checks the signature against the given digest rather than hashing source data.
			boolean verifyResult = session.verifyByHash(new Mechanism(signAlg),
					publicKey, hashValue, binarySignValue);
			// A signature that does not verify is not an exception, but it still marks the call as
			// failed so the finally block dumps the inputs to the error log.
			if (false == verifyResult) {
				isFailed = true;
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p1VerifyByHash<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			return verifyResult;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1VerifyByHash<<<<<<Failure",
					te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger
					.error("p1VerifyByHash<<<<<<Failure", re);
			throw new PKIException("p1VerifyByHash Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p1VerifyByHash>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n hashValue: ");
				buffer.append(SADKDebugger.dump(hashValue));
				buffer.append("\n base64P1SignedData: ");
				buffer.append(SADKDebugger.dump(base64P1SignedData));
				buffer.append("\n publicKey: ");
				buffer.append(SADKDebugger.dump(publicKey));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P7的摘要验签
	 *
	 * @param hashValue
	 *            hash原文摘要值
	 * @param base64P7SignedData
	 *            P7的Base64的签名值
	 * @param session
	 *            设备对象
	 * @return 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p7VerifyByHash(byte[] hashValue, byte[] base64P7SignedData,
			Session session) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7VerifyByHash>>>>>>Running");
			buffer.append("\n hashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			buffer.append("\n base64P7SignedData: ");
			buffer.append(SADKDebugger.dump(base64P7SignedData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// The session passed here is kept by the parsed PKCS7SignedData for the verification
			// below.
			PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData,
					session);
			// Copies signer certificate, digest algorithm and signature into the instance fields
			// before verifying. These fields are therefore updated even when verification later
			// returns false. With false, sourceData is left as it was.
			GetDataFrom(pkcs7SignedData, false);
			// Compares the signature in the P7 against the caller's digest; the P7 content, if
			// any, is not hashed here.
			boolean verifyResult = (pkcs7SignedData
					.verifyP7SignedDataByHash(hashValue));
			if (false == verifyResult) {
				isFailed = true;
			}

			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7VerifyByHash<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			return verifyResult;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p7VerifyByHash<<<<<<Failure",
					te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger
					.error("p7VerifyByHash<<<<<<Failure", re);
			throw new PKIException("p7VerifyByHash Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7VerifyByHash>>>>>>Running");
				buffer.append("\n hashValue: ");
				buffer.append(SADKDebugger.dump(hashValue));
				buffer.append("\n base64P7SignedData: ");
				buffer.append(SADKDebugger.dump(base64P7SignedData));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P1格式的普通签名
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceData
	 *            待签名的原文
	 * @param privateKey
	 *            私钥
	 * @param session
	 *            PKCS11密码设备对象或者SoftSession
	 * @return 以Base64编码的P1 Signature
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public byte[] p1SignMessage(final String signAlg, final byte[] sourceData,
			final PrivateKey privateKey, Session session) throws PKIException {
		// The precondition runs before logging and outside the try block, so its failure is
		// neither wrapped in PKIException nor dumped by the finally block.
		Assert.notEmpty(sourceData, "sourceData must not be null or empty");
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p1SignMessage>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// The session hashes and signs the whole byte array in one call.
			byte[] signData = session.sign(new Mechanism(signAlg), privateKey, sourceData);
			// Shares the P1 post-processing with p1SignByHash: SM2 results become DER, then
			// outputSignResult picks the encoding.
			final byte[] binarySignValue = SM2RStoASN1(signData, signAlg);
			final byte[] base64SignValue = outputSignResult(binarySignValue);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("p1SignMessage<<<<<<Finished");
			}
			return base64SignValue;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1SignMessage<<<<<<Failure",
					te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger
					.error("p1SignMessage<<<<<<Failure", re);
			throw new PKIException("p1SignMessage Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p1SignMessage>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n sourceData: ");
				buffer.append(SADKDebugger.dump(sourceData));
				buffer.append("\n PrivateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P1格式的普通签名-文件
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceFilePath
	 *            待签名的原文文件的全路径名
	 * @param privateKey
	 *            私钥
	 * @param session
	 *            PKCS11密码设备对象或者SoftSession
	 * @return 以Base64编码的P1 Signature
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public byte[] p1SignFile(final String signAlg, final String sourceFilePath,
			final PrivateKey privateKey, Session session) throws PKIException {
		// The path check runs before the stream is opened and outside the try, so its failure
		// skips this method's error logging.
		Assert.hasFileLength(sourceFilePath);
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p1SignFile>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n PrivateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		InputStream fis = null;
		try {
			// Opened inside the try so a missing or unreadable file becomes a wrapped PKIException
			// through the Throwable catch.
			fis = new FileInputStream(sourceFilePath);
			// The session reads the stream to produce the signature.
			byte[] signData = session.sign(new Mechanism(signAlg), privateKey, fis);
			final byte[] binarySignValue = SM2RStoASN1(signData, signAlg);
			final byte[] base64SignValue = outputSignResult(binarySignValue);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("p1SignFile<<<<<<Finished");
			}
			return base64SignValue;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1SignFile<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1SignFile<<<<<<Failure", re);
			throw new PKIException("p1SignFile Failure", re);
		} finally {
			// The stream is closed whether signing succeeded or not. A close failure is thrown
			// from finally as a new PKIException, which in Java replaces the pending return value
			// or exception and skips the dump below.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					throw new PKIException("p1SignFile Failure", e);
				}
			}
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p1SignFile>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n sourceFilePath: ");
				buffer.append(SADKDebugger.dump(sourceFilePath));
				buffer.append("\n PrivateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P7格式的内含原文签名
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceData
	 *            待签名的原文
	 * @param privateKey
	 *            私钥(RSA 或者 SM2)
	 * @param signCert
	 *            签名证书
	 * @param session
	 *            PKCS11密码设备对象 或者SoftSession
	 * @return 以Base64编码的P7 Signature
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public byte[] p7SignMessageAttach(final String signAlg,
			final byte[] sourceData, final PrivateKey privateKey,
			final X509Cert signCert, Session session) throws PKIException {
		// Checked before any logging, outside the try block.
		Assert.notEmpty(sourceData, "sourceData must not be null or empty");
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7SignMessageAttach>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n signCert: ");
			buffer.append(SADKDebugger.dump(signCert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			PKCS7SignedData p7 = new PKCS7SignedData(session);
			X509Cert[] certs = { signCert };
			Mechanism mechanism = new Mechanism(signAlg);
			// The session hashes and signs the content; the Mechanism object is reused for the
			// packaging step so both use the same algorithm.
			byte[] binarySignValue = session.sign(mechanism, privateKey, sourceData);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignMessageAttach::::::: binarySignValue="
								+ SADKDebugger.dump(binarySignValue));
			}
			// Passing true with the content embeds sourceData in the P7 package. That flag is the
			// only argument that differs from p7SignMessageDetach.
			final byte[] binary7SignedBytes = p7.packageSignedData(true, null,
					sourceData, binarySignValue, mechanism, certs);
			final byte[] base64P7SignedBytes = outputSignResult(binary7SignedBytes);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignMessageAttach<<<<<<Finished");
			}
			return base64P7SignedBytes;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignMessageAttach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignMessageAttach<<<<<<Failure", re);
			throw new PKIException("p7SignMessageAttach Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7SignMessageAttach>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n sourceData: ");
				buffer.append(SADKDebugger.dump(sourceData));
				buffer.append("\n privateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n signCert: ");
				buffer.append(SADKDebugger.dump(signCert));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P7格式的分离原文签名
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceData
	 *            待签名的原文
	 * @param privateKey
	 *            私钥(RSA 或者 SM2)
	 * @param signCert
	 *            签名证书
	 * @param session
	 *            PKCS11密码设备对象 或者SoftSession
	 * @return 以Base64编码的P7 Signature
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public byte[] p7SignMessageDetach(final String signAlg,
			final byte[] sourceData, final PrivateKey privateKey,
			final X509Cert signCert, Session session) throws PKIException {
		// Same precondition as the attached variant, checked outside the try.
		Assert.notEmpty(sourceData, "sourceData must not be null or empty");
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7SignMessageDetach>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n signCert: ");
			buffer.append(SADKDebugger.dump(signCert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			PKCS7SignedData p7 = new PKCS7SignedData(session);
			X509Cert[] certs = { signCert };
			Mechanism mechanism = new Mechanism(signAlg);
			// The signature covers the full content even though the content is not embedded below.
			byte[] binarySignValue = session.sign(mechanism, privateKey, sourceData);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignMessageAttach::::::: binarySignValue="
								+ SADKDebugger.dump(binarySignValue));
			}
			// False as the first argument keeps the content out of the P7, so a verifier must
			// supply sourceData separately, as p7VerifyMessageDetach does.
			final byte[] binary7SignedBytes = p7.packageSignedData(false, null,
					sourceData, binarySignValue, mechanism, certs);
			final byte[] base64P7SignedBytes = outputSignResult(binary7SignedBytes);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignMessageAttach<<<<<<Finished");
			}
			return base64P7SignedBytes;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignMessageDetach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignMessageDetach<<<<<<Failure", re);
			throw new PKIException("p7SignMessageDetach Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7SignMessageDetach>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n sourceData: ");
				buffer.append(SADKDebugger.dump(sourceData));
				buffer.append("\n privateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n signCert: ");
				buffer.append(SADKDebugger.dump(signCert));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P7格式的内含原文文件签名
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceFilePath
	 *            待签名的原文文件的全路径名
	 * @param outSignedFilePath
	 *            P7签名输出文件全路径名
	 * @param privateKey
	 *            私钥(RSA 或者 SM2)
	 * @param signCert
	 *            签名证书
	 * @param session
	 *            PKCS11密码设备对象 或者SoftSession
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public void p7SignFileAttach(final String signAlg,
			final String sourceFilePath, final String outSignedFilePath,
			final PrivateKey privateKey, final X509Cert signCert,
			Session session) throws PKIException {
		// Validates the source path before anything is opened.
		Assert.hasFileLength(sourceFilePath);
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7SignFileAttach>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n outSignedFilePath: ");
			buffer.append(SADKDebugger.dump(outSignedFilePath));
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n signCert: ");
			buffer.append(SADKDebugger.dump(signCert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		FileInputStream fis = null;
		// Checked before the try, so a null certificate throws this PKIException without going
		// through the failure logging.
		if (null == signCert) {
			throw new PKIException("signCert is null");
		}
		try {
			// This stream is used only to compute the signature. The packaging call below is given
			// the source path rather than this stream.
			fis = new FileInputStream(sourceFilePath);
			PKCS7SignedFile p7 = new PKCS7SignedFile(session);
			X509Cert[] certs = { signCert };

			Mechanism mechanism = new Mechanism(signAlg);
			// The session consumes fis to produce the signature before the P7 file is written.
			byte[] binarySignValue = session.sign(mechanism, privateKey, fis);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignFileAttach::::::: binarySignValue="
								+ SADKDebugger.dump(binarySignValue));
			}
			// Writes the P7 output to outSignedFilePath; nothing is returned, so the only result
			// is the output file.
			p7.packageSignedFile(sourceFilePath, outSignedFilePath,
					binarySignValue, mechanism, certs);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignFileAttach<<<<<<Finished: outSignedFilePath="
								+ SADKDebugger.dump(outSignedFilePath));
			}
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignFileAttach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignFileAttach<<<<<<Failure", re);
			throw new PKIException("p7SignFileAttach Failure", re);
		} finally {
			// Closing happens in finally. As in p1SignFile, a close failure becomes a new
			// PKIException that replaces any exception already propagating.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					throw new PKIException("p7SignFileAttach Failure", e);
				}
			}
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7SignFileAttach>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n sourceFilePath: ");
				buffer.append(SADKDebugger.dump(sourceFilePath));
				buffer.append("\n outSignedFilePath: ");
				buffer.append(SADKDebugger.dump(outSignedFilePath));
				buffer.append("\n privateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n signCert: ");
				buffer.append(SADKDebugger.dump(signCert));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}

		}
	}

	/**
	 * P7格式的分离原文文件签名
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceFilePath
	 *            待签名的原文文件的全路径名
	 * @param privateKey
	 *            私钥(RSA 或者 SM2)
	 * @param signCert
	 *            签名证书
	 * @param session
	 *            PKCS11密码设备对象 或者SoftSession
	 * @return P7格式的分离原文文件签名
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public byte[] p7SignFileDetach(final String signAlg,
			final String sourceFilePath, final PrivateKey privateKey,
			final X509Cert signCert, Session session) throws PKIException {
		Assert.hasFileLength(sourceFilePath);
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7SignFileDetach>>>>>>Running");
			buffer.append("\n signAlg: ");
			buffer.append(SADKDebugger.dump(signAlg));
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n signCert: ");
			buffer.append(SADKDebugger.dump(signCert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		// A null certificate is rejected before the try, so no file is opened and no failure dump
		// is written.
		if (null == signCert) {
			throw new PKIException("signCert is null");
		}
		boolean isFailed = false;
		InputStream is = null;
		try {
			PKCS7SignedData p7 = new PKCS7SignedData(session);
			X509Cert[] certs = { signCert };
			Mechanism mechanism = new Mechanism(signAlg);
			is = new FileInputStream(sourceFilePath);
			// The signature is computed from the file stream opened just above.
			byte[] binarySignValue = session.sign(mechanism, privateKey, is);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignFileDetach::::::: binarySignValue="
								+ SADKDebugger.dump(binarySignValue));
			}
			// Both content arguments are null, so the output contains only the signature and
			// certificate. The file content must be supplied separately when verifying, as
			// p7VerifyFileDetach does.
			final byte[] binary7SignedBytes = p7.packageSignedData(false, null,
					null, binarySignValue, mechanism, certs);
			// Returned bytes follow the Base64-or-binary choice fixed at construction.
			final byte[] base64P7SignedBytes = outputSignResult(binary7SignedBytes);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7SignFileDetach<<<<<<Finished");
			}
			return base64P7SignedBytes;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignFileDetach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7SignFileDetach<<<<<<Failure", re);
			throw new PKIException("p7SignFileDetach Failure", re);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					throw new PKIException("p7SignFileDetach Failure", e);
				}
			}
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7SignFileDetach>>>>>>Running");
				buffer.append("\n signAlg: ");
				buffer.append(SADKDebugger.dump(signAlg));
				buffer.append("\n sourceFilePath: ");
				buffer.append(SADKDebugger.dump(sourceFilePath));
				buffer.append("\n privateKey: ");
				buffer.append(SADKDebugger.dump(privateKey));
				buffer.append("\n signCert: ");
				buffer.append(SADKDebugger.dump(signCert));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P1的原文验签
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceData
	 *            明文
	 * @param base64P1SignedData
	 *            以Base64编码的P1格式签名数据
	 * @param publicKey
	 *            密钥(RSA或者SM2)
	 * @param session
	 *            设备对象
	 * @return 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p1VerifyMessage(String signAlg, byte[] sourceData,
			byte[] base64P1SignedData, PublicKey publicKey, Session session)
			throws PKIException {
		// Precondition outside the try; an empty message is rejected before the signature is
		// decoded.
		Assert.notEmpty(sourceData, "sourceData must not be null or empty");
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p1VerifyMessage>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n base64P1SignedData: ");
			buffer.append(SADKDebugger.dump(base64P1SignedData));
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// Decodes or normalises the P1 signature before the session sees it. An unsupported
			// algorithm name or malformed signature fails here with PKIException.
			byte[] binarySignValue = GetP1SignatureValue(publicKey, signAlg,
					base64P1SignedData);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p1VerifyMessage::::::: binarySignValue="
								+ SADKDebugger.dump(binarySignValue));
			}
			// The session hashes sourceData itself and checks the decoded signature.
			boolean verifyResult = session.verify(new Mechanism(signAlg),
					publicKey, sourceData, binarySignValue);
			// A mismatch returns false and also triggers the input dump in finally.
			if (false == verifyResult) {
				isFailed = true;
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p1VerifyMessage<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			return verifyResult;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p1VerifyMessage<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p1VerifyMessage<<<<<<Failure", re);
			throw new PKIException("p1VerifyMessage Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p1VerifyMessage>>>>>>Running");
				buffer.append("\n sourceData: ");
				buffer.append(SADKDebugger.dump(sourceData));
				buffer.append("\n base64P1SignedData: ");
				buffer.append(SADKDebugger.dump(base64P1SignedData));
				buffer.append("\n publicKey: ");
				buffer.append(SADKDebugger.dump(publicKey));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P1的原文文件验签
	 *
	 * @param signAlg
	 *            signAlg 签名算法(e.g: SHA256WithRSA)
	 * @param sourceFilePath
	 *            原文文件的全路径名
	 * @param base64P1SignedData
	 *            以Base64编码的P1格式签名数据
	 * @param publicKey
	 *            密钥(RSA或者SM2)
	 * @param session
	 *            设备对象
	 * @return 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p1VerifyFile(String signAlg, String sourceFilePath,
			byte[] base64P1SignedData, PublicKey publicKey, Session session)
			throws PKIException {
		Assert.hasFileLength(sourceFilePath);
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p1VerifyMessage>>>>>>Running");
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n base64P1SignedData: ");
			buffer.append(SADKDebugger.dump(base64P1SignedData));
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		InputStream is = null;
		try {
			is = new FileInputStream(sourceFilePath);
			// The file is opened before the signature is decoded, so a bad signature still leaves
			// a stream to close in finally.
			byte[] binarySignValue = GetP1SignatureValue(publicKey, signAlg,
					base64P1SignedData);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p1VerifyFile::::::: binarySignValue="
								+ SADKDebugger.dump(binarySignValue));
			}
			// The session reads the file stream and compares it with the decoded signature.
			boolean verifyResult = session.verify(new Mechanism(signAlg),
					publicKey, is, binarySignValue);
			if (false == verifyResult) {
				isFailed = true;
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p1VerifyFile<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			// Returned only after the stream has been closed in finally; a close failure there
			// raises PKIException instead of this result.
			return verifyResult;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1VerifyFile<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error("p1VerifyFile<<<<<<Failure", re);
			throw new PKIException("p1VerifyFile Failure", re);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					throw new PKIException("p1VerifyFile Failure", e);
				}
			}
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p1VerifyMessage>>>>>>Running");
				buffer.append("\n sourceFilePath: ");
				buffer.append(SADKDebugger.dump(sourceFilePath));
				buffer.append("\n base64P1SignedData: ");
				buffer.append(SADKDebugger.dump(base64P1SignedData));
				buffer.append("\n publicKey: ");
				buffer.append(SADKDebugger.dump(publicKey));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}

		}
	}

	/**
	 * P7内含原文验签
	 *
	 * @param base64P7SignedData
	 *            以Base64编码的P7格式签名数据
	 * @param session
	 *            设备对象
	 * @return 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p7VerifyMessageAttach(byte[] base64P7SignedData,
			Session session) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7VerifyMessageAttach>>>>>>Running");
			buffer.append("\n base64P7SignedData: ");
			buffer.append(SADKDebugger.dump(base64P7SignedData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// Parses the caller's P7 data with this session attached for verification.
			PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData,
					session);
			// True makes GetDataFrom also copy the embedded content into sourceData, so
			// getSourceData returns it after this call.
			GetDataFrom(pkcs7SignedData, true);
			// Verifies against the content carried inside the P7 itself; no caller data is
			// involved.
			boolean verifyResult = (pkcs7SignedData.verifyP7SignedDataAttach());
			if (false == verifyResult) {
				isFailed = true;
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7VerifyMessageAttach<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			return verifyResult;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyMessageAttach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyMessageAttach<<<<<<Failure", re);
			throw new PKIException("p7VerifyMessageAttach Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7VerifyMessageAttach>>>>>>Running");
				buffer.append("\n base64P7SignedData: ");
				buffer.append(SADKDebugger.dump(base64P7SignedData));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}

		}
	}

	/**
	 * P7分离明文验签
	 *
	 * @param sourceData
	 *            明文
	 * @param base64P7SignedData
	 *            以Base64编码的P7格式签名数据
	 * @param session
	 *            设备对象
	 * @return 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p7VerifyMessageDetach(byte[] sourceData,
			byte[] base64P7SignedData, Session session) throws PKIException {
		Assert.notEmpty(sourceData, "sourceData must not be null or empty");
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7VerifyMessageDetach>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			buffer.append("\n base64P7SignedData: ");
			buffer.append(SADKDebugger.dump(base64P7SignedData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		boolean isFailed = false;
		try {
			// The P7 here is expected to carry no content; the caller's sourceData stands in for
			// it.
			PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData,
					session);
			// False leaves sourceData unchanged, since the content comes from the caller rather
			// than from the P7.
			GetDataFrom(pkcs7SignedData, false);
			// The caller's bytes are checked against the P7 signature.
			boolean verifyResult = (pkcs7SignedData
					.verifyP7SignedData(sourceData));
			if (false == verifyResult) {
				isFailed = true;
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7VerifyMessageDetach<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			return verifyResult;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyMessageDetach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyMessageDetach<<<<<<Failure", re);
			throw new PKIException("p7VerifyMessageDetach Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7VerifyMessageDetach>>>>>>Running");
				buffer.append("\n sourceData: ");
				buffer.append(SADKDebugger.dump(sourceData));
				buffer.append("\n base64P7SignedData: ");
				buffer.append(SADKDebugger.dump(base64P7SignedData));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P7内含原文验签-文件
	 *
	 * @param signedFilePath
	 *            签名文件的路径
	 * @param outSourceFilePath
	 *            原文输出文件的路径
	 * @param session
	 *            设备对象
	 * @return 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p7VerifyFileAttach(

	final String signedFilePath, final String outSourceFilePath,
			Session session) throws PKIException {
		Assert.hasFileLength(signedFilePath);
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7VerifyFileAttach>>>>>>Running");
			buffer.append("\n signedFilePath: ");
			buffer.append(SADKDebugger.dump(signedFilePath));
			buffer.append("\n outSourceFilePath: ");
			buffer.append(SADKDebugger.dump(outSourceFilePath));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// The whole file-level verification goes through PKCS7SignedFile rather than
			// PKCS7SignedData.
			PKCS7SignedFile pkcs7SignedFile = new PKCS7SignedFile(session);
			// Verifies the signed file and uses outSourceFilePath for the content output, as the
			// method's parameters describe.
			boolean verifyResult = (pkcs7SignedFile.verifyP7SignedFile(
					signedFilePath, outSourceFilePath));
			if (false == verifyResult) {
				isFailed = true;
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7VerifyFileAttach:::::: verifyResult="
								+ verifyResult);
			}
			// Runs after verification whatever its result, so the instance fields describe this
			// signed file even when it did not verify. Content under 10240 bytes is also loaded
			// into sourceData.
			GetDataFrom(pkcs7SignedFile, outSourceFilePath);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7VerifyFileAttach<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			return verifyResult;

		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyFileAttach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyFileAttach<<<<<<Failure", re);
			throw new PKIException("p7VerifyFileAttach Failure", re);
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7VerifyFileAttach>>>>>>Running");
				buffer.append("\n signedFilePath: ");
				buffer.append(SADKDebugger.dump(signedFilePath));
				buffer.append("\n outSourceFilePath: ");
				buffer.append(SADKDebugger.dump(outSourceFilePath));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * P7分离明文验签-文件
	 *
	 * @param sourceFilePath
	 *            原文文件的全路径名
	 * @param base64P7SignedData
	 *            以Base64编码的P7格式签名数据
	 * @param session
	 *            设备对象
	 * @return 验证通过返回true，否则返回false
	 * @throws PKIException
	 *             密码设备错误。
	 */
	public boolean p7VerifyFileDetach(String sourceFilePath,
			byte[] base64P7SignedData, Session session) throws PKIException {
		Assert.hasFileLength(sourceFilePath);
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7VerifyFileDetach>>>>>>Running");
			buffer.append("\n sourceFilePath: ");
			buffer.append(SADKDebugger.dump(sourceFilePath));
			buffer.append("\n base64P7SignedData: ");
			buffer.append(SADKDebugger.dump(base64P7SignedData));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		InputStream is = null;
		try {
			// The signature is parsed before the source file is opened, so parse errors never open
			// the file.
			PKCS7SignedData pkcs7SignedData = GetPKCS7From(base64P7SignedData,
					session);
			// Caches certificate, algorithm and signature; false leaves sourceData as it was
			// because the content stays in the file.
			GetDataFrom(pkcs7SignedData, false);
			is = new FileInputStream(sourceFilePath);
			// The content is streamed from the source file into the verification.
			boolean verifyResult = (pkcs7SignedData.verifyP7SignedData(is));
			if (false == verifyResult) {
				isFailed = true;
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("p7VerifyFileDetach<<<<<<Finished: verifyResult="
								+ verifyResult);
			}
			return verifyResult;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyFileDetach<<<<<<Failure", te);
			throw te;
		} catch (Throwable re) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"p7VerifyFileDetach<<<<<<Failure", re);
			throw new PKIException("p7VerifyFileDetach Failure", re);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					throw new PKIException("p7VerifyFileDetach Failure", e);
				}
			}
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("p7VerifyFileDetach>>>>>>Running");
				buffer.append("\n sourceFilePath: ");
				buffer.append(SADKDebugger.dump(sourceFilePath));
				buffer.append("\n base64P7SignedData: ");
				buffer.append(SADKDebugger.dump(base64P7SignedData));
				buffer.append("\n session: ");
				buffer.append(SADKDebugger.dump(session));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
	}

	/**
	 * 从P7签名数据中拿到签名时间
	 *
	 * @param base64P7SignedData
	 *            Base64编码的原始签名数据或者二进制
	 * @return String 签名时间字符串
	 * @throws PKIException
	 *             GetSignTime from PKCS7SignedData failed / base64P7SignedData
	 *             is null/length==0
	 */
	public String getTimeFromTimeStamp(byte[] base64P7SignedData)
			throws PKIException {
		String signTime = null;
		// Null or empty input is rejected before any parsing. This check comes first so that the
		// failure path below can read the first byte.
		if (base64P7SignedData == null || base64P7SignedData.length == 0) {
			throw new PKIException("base64P7SignedData is null/length==0");
		}
		try {
			// Uses the software library instance rather than a caller session, so the sign time
			// can be read without a device.
			PKCS7SignedData p7 = new PKCS7SignedData(BCSoftLib.INSTANCE());
			// A parse failure and a failure to read the sign time both reach the catch block
			// below.
			p7.loadBase64(base64P7SignedData);
			signTime = p7.getSignTime();
		} catch (Exception e) {
			// *** 如果异常则需要记录日志
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				// A first byte equal to the DER SEQUENCE tag marks the input as binary DER.
				final int derSequeceTag = 0x30;// DER编码的SEQUENCE标签,即二进制数据
				// Binary input is Base64-encoded for the log, and anything else is logged as text.
				// For example, input starting with byte 0x30 is logged as Base64, and input
				// starting with a letter is logged as it is.
				String signDataText = (base64P7SignedData[0] == derSequeceTag) ? Base64
						.toBase64String(base64P7SignedData) : Strings
						.fromByteArray(base64P7SignedData);
				LoggerManager.exceptionLogger.error(
						"GetSignTime from PKCS7SignedData failed, PKCS7SignedData={}",
						signDataText, e);
			}
			// Every failure here becomes one PKIException, with the original exception as the
			// cause.
			throw new PKIException("GetSignTime from PKCS7SignedData failed", e);
		}
		return signTime;
	}

	/**
	 * 获取RSA(Base64/DER)或者SM2(DER)的签名值
	 *
	 * @param publicKey
	 *            密钥(RSA或者SM2)
	 * @param signAlg
	 *            set signature algorithm
	 * @param signedData
	 *            Base64以或者DER二进制编码的签名数据
	 * @return RSA/SM2的签名值
	 * @throws PKIException
	 *             密码设备错误。
	 */
	@SuppressWarnings("all")
	private byte[] GetP1SignatureValue(final PublicKey publicKey,
			final String signAlg, final byte[] signedData) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("GetP1SignatureValue::>>>>>>Running");
			buffer.append("\n signAlg: " + signAlg);
			buffer.append("\n signedData: ");
			buffer.append(SADKDebugger.dump(signedData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		byte[] outSignatureBytes = null;
		try {
			// The three required inputs are checked inside the try, so these PKIExceptions go
			// through the failure logging below.
			if (publicKey == null) {
				throw new PKIException("Required parameters publicKey");
			}

			if (signAlg == null) {
				throw new PKIException("Required parameters signAlg");
			}

			if (signedData == null || signedData.length == 0) {
				throw new PKIException("Required parameters signedData");
			}

			// Upper-casing makes the RSA, SM2 and EC tests case-insensitive. They are tried in
			// order, so the first branch that matches decides how the input is read.
			String algorithm = signAlg.toUpperCase();
			int baseLength;
			// RSA input is treated as binary when its length is a whole multiple of the signature
			// size, and as Base64 otherwise.
			if (algorithm.indexOf("RSA") >= 0) {
				if (publicKey instanceof RSAPublicKey) {
					// Signature size is the modulus length rounded up to whole bytes. For a
					// 2048-bit key, (7 + 2048) / 8 = 256. A 256-byte input gives 256 % 256 = 0 and
					// is used as binary, while its 344-character Base64 form gives 344 % 256 = 88
					// and is decoded.
					baseLength = (7 + ((RSAPublicKey) publicKey).getModulus()
							.bitLength()) / 8;
				} else {
					// Without an RSAPublicKey the modulus is unknown, so lengths are tested
					// against 64 instead.
					baseLength = 64;
				}
				// 如果是2048位rsa的pkcs1的资源包大小是256字节
				if (signedData.length % baseLength == 0) {
					// 二进制,直接用
					outSignatureBytes = signedData;
				} else {
					// base64需要先解码
					outSignatureBytes = Base64.decode(signedData);
				}
			} else if (isSM2(algorithm)) {
				// An SM2 value shorter than 64 bytes cannot be raw r||s, raw DER or Base64 of
				// either, and is rejected up front.
				if (signedData.length < 64) {
					throw new PKIException(
							"Invalid signatureValue:  signedData shortage="
									+ SADKDebugger.dump(signedData));
				}
				// Classification order: exactly 64 bytes is raw r||s; at most 72 bytes and a DER
				// SEQUENCE is DER r,s (72 is the largest DER form, see SM2RStoASN1); anything else
				// is Base64-decoded. For example, the 88-character Base64 form of a 64-byte value
				// decodes to 64 bytes and is used directly.
				if (signedData.length == 64) {
					outSignatureBytes = signedData;
				} else if (signedData.length <= 72
						&& ASN1Parser.isDERSequence(signedData)) {
					outSignatureBytes = SM2ASN1toRS(signedData);
				} else {
					// After decoding, the value is accepted either as raw 64 bytes or as a DER
					// SEQUENCE, with no 72-byte limit on the decoded DER.
					byte[] encoding = Base64.decode(signedData);
					if (encoding.length == 64) {
						outSignatureBytes = encoding;
					} else if (ASN1Parser.isDERSequence(encoding)) {
						outSignatureBytes = SM2ASN1toRS(encoding);
					} else {
						throw new PKIException(
								"Invalid signatureValue: required binary or base64, signedData="
										+ SADKDebugger.dump(signedData));
					}
				}
			} else if (isECC(algorithm)) {
				// The EC branch accepts only Base64 input, which is decoded and passed on with no
				// length or DER checks.
				outSignatureBytes = Base64.decode(signedData);
			} else {
				// Any name without RSA, SM2 or EC is rejected here.
				throw new PKIException("Invalid signatureAlgorithm: " + signAlg);
			}
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"GetP1SignatureValue::<<<<Failure", te);
			throw te;
		} catch (Exception e) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"GetP1SignatureValue::<<<<Failure,"
							+ "Invalid base64SignatureValue="
							+ SADKDebugger.dump(signedData), e);
			// Non-PKIException failures, such as a Base64 decode error, become a PKIException
			// whose message names the signature value. The original exception is logged above but
			// not attached as cause.
			throw new PKIException("Invalid base64SignatureValue");
		} finally {
			// Dumps the algorithm and signature bytes only on the failure paths above.
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("GetP1SignatureValue::>>>>>>Running");
				buffer.append("\n signAlg: " + signAlg);
				buffer.append("\n signedData: ");
				buffer.append(SADKDebugger.dump(signedData));
				LoggerManager.exceptionLogger.error(buffer.toString());
			}
		}
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("GetP1SignatureValue::<<<<<<Finished: outSignatureBytes="
							+ SADKDebugger.dump(outSignatureBytes));
		}
		return outSignatureBytes;
	}

	/**
	 * Builds a PKCS7SignedData bound to the given session, which may be null for the read-only
	 * helpers, and loads the caller's bytes into it with loadBase64. Only PKIException is caught
	 * and logged here; runtime exceptions pass straight through to the caller's own handlers. The
	 * caller gets the parsed object and decides what to read or verify, so this method never
	 * touches the instance fields.
	 */
	private PKCS7SignedData GetPKCS7From(final byte[] p7SignedData,
			Session session) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("GetPKCS7From::>>>>>>Running: p7SignedData="
							+ SADKDebugger.dump(p7SignedData));
		}
		boolean isFailed = false;
		try {
			PKCS7SignedData pkcs7SignedData = new PKCS7SignedData(session);
			pkcs7SignedData.loadBase64(p7SignedData);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("GetPKCS7From::<<<<<<Finished");
			}
			return pkcs7SignedData;
		} catch (PKIException te) {
			isFailed = true;
			LoggerManager.exceptionLogger
					.error("GetPKCS7From::<<<<<<Failure: p7SignedData="
							+ SADKDebugger.dump(p7SignedData), te);
			throw te;
		} finally {
			if (isFailed&&LoggerManager.exceptionLogger.isErrorEnabled()) {
				LoggerManager.exceptionLogger
						.error("GetPKCS7From::>>>>>>Running: p7SignedData="
								+ SADKDebugger.dump(p7SignedData));
			}
		}
	}

	/**
	 * Copies signer certificate, digest algorithm and signature from a parsed P7 into this
	 * instance's fields, each followed by a debug dump. The content is copied only when
	 * readSourceFlag is true; otherwise sourceData keeps whatever an earlier call stored. The P7
	 * verify methods call this before verifying, so the fields are set even when verification then
	 * returns false. Exceptions from the getters propagate to the calling method's handlers.
	 */
	private void GetDataFrom(PKCS7SignedData pkcs7SignedData,
			boolean readSourceFlag) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::>>>>>>Running");
		}
		this.signCert = pkcs7SignedData.getSignerX509Cert();
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::::::::signCert="
					+ SADKDebugger.dump(signCert));
		}
		this.digestAlgorithm = pkcs7SignedData.getDigestAlgorithm();
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::::::::digestAlgorithm="
					+ SADKDebugger.dump(digestAlgorithm));
		}
		this.signature = pkcs7SignedData.getSignature();
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::::::::signature="
					+ SADKDebugger.dump(signature));
		}
		if (readSourceFlag) {
			this.sourceData = pkcs7SignedData.getSourceData();
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger.debug("GetDataFrom::::::::sourceData="
						+ SADKDebugger.dump(sourceData));
			}
		}
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::<<<<<<Finished");
		}
	}

	/**
	 * File counterpart of the method above, called by p7VerifyFileAttach after verification. It
	 * fills signCert, digestAlgorithm and signature from the PKCS7SignedFile. It then tries to
	 * load the content from outSourceFilePath. A null path, a missing or non-regular file, or a
	 * file of 10240 bytes or more leaves sourceData unchanged. Any exception while reading is
	 * swallowed, so this step never fails the verification.
	 */
	private void GetDataFrom(PKCS7SignedFile pkcs7SignedFile,
			String outSourceFilePath) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::>>>>>>Running");
		}
		this.signCert = pkcs7SignedFile.getSignerX509Cert();
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::::::::signCert="
					+ SADKDebugger.dump(signCert));
		}
		this.digestAlgorithm = pkcs7SignedFile.getDigestAlgorithm();
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::::::::digestAlgorithm="
					+ SADKDebugger.dump(digestAlgorithm));
		}
		this.signature = pkcs7SignedFile.getSignature();
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::::::::signature="
					+ SADKDebugger.dump(signature));
		}
		// 如果原文输出文件大小小于10k，就直接读入到sourceData
		if (null != outSourceFilePath) {
			// Read problems are ignored here because the content is only a convenience copy; the
			// verification result has already been decided.
			try {
				File sourceFilePath = new File(outSourceFilePath);
				if (sourceFilePath.exists() && sourceFilePath.isFile()) {
					long fileLength = sourceFilePath.length();
					// Strictly less than the limit: a 10239-byte file is read and a 10240-byte
					// file is not.
					if (fileLength < sourceFileLoadLimitedLength) {
						this.sourceData = FileHelper.read(sourceFilePath
								.getAbsolutePath());
						if (LoggerManager.debugLogger.isDebugEnabled()) {
							LoggerManager.debugLogger
									.debug("GetDataFrom::::::::sourceData="
											+ SADKDebugger.dump(sourceData));
						}
					}
				}
			} catch (Exception ignore) {

			}
		}

		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("GetDataFrom::<<<<<<Finished");
		}
	}

	/**
	 * 对签名结果进行格式化
	 * @param binarySignValue 二进制签名值
	 * @return 如果是{@code outputBase64SignResult}=true, 则输出base64编码的签名值, 否则输出二进制签名值
	 */
	final byte[] outputSignResult(byte[] binarySignValue) {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("outputSignResult::>>>>>>Running: binarySignValue="
							+ SADKDebugger.dump(binarySignValue));
		}
		byte[] signValueResult = null;
		// The flag is final, so every sign call on one instance uses the same encoding. When
		// false, the input array is returned itself rather than copied.
		if (outputBase64SignResult) {
			signValueResult = Base64.encode(binarySignValue);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("outputSignResult::<<<<<<Finished: base64SignValue="
								+ SADKDebugger.dumpBase64(signValueResult));
			}
		} else {
			signValueResult = binarySignValue;
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("outputSignResult::<<<<<<Finished: binarySignValue="
								+ SADKDebugger.dump(signValueResult));
			}
		}
		return signValueResult;
	}

	/**
	 * Case-insensitive substring test for SM2, with null giving false. For example, "SM3withSM2"
	 * upper-cases to "SM3WITHSM2" and matches, while "SHA256WithRSA" does not. Used both to choose
	 * SM2 signature encoding when signing and to choose how GetP1SignatureValue reads an SM2
	 * value.
	 */
	final boolean isSM2(String signAlg) {
		boolean sm2Flag = false;
		if (signAlg != null) {
			sm2Flag = (signAlg.toUpperCase().indexOf("SM2") >= 0);
		}
		return sm2Flag;
	}

	/**
	 * Case-insensitive substring test for EC, with null giving false. For example,
	 * "SHA256withECDSA" becomes "SHA256WITHECDSA" and matches. Because GetP1SignatureValue tests
	 * RSA and SM2 first, this test only decides names that matched neither.
	 */
	final boolean isECC(String signAlg) {
		boolean eccFlag = false;
		if (signAlg != null) {
			eccFlag = (signAlg.toUpperCase().indexOf("EC") >= 0);
		}
		return eccFlag;
	}

}
