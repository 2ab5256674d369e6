/*
 * Builds and unpacks password-protected SM2 key-pair bundles, handed around as base64 text or
 * written to a file. generateKeyPair makes a new SM2 key pair on the shared session from
 * P12FileUtil and self-signs a throwaway certificate for it. It then packs the certificate and
 * private key through combineP12Data. generateP10 and combineP12 go the other way: they load a
 * bundle, decrypt it with the password and take out the private key. From there they either sign a
 * PKCS#10 request under a random subject or repack that key with a caller-supplied certificate.
 * combineP12Data is the one place that packs data, and it refuses any certificate that is null or
 * not SM2. Every public method wraps its step failures in a PKIException with a step-specific
 * message, logs it to the exception logger and rethrows.
 */
package nbcb.cfca.sadk.util.p12;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12_SM2;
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

public class P12FileSM2Impl implements P12FileFacade {

	/**
	 * 产生SM2密钥对
	 *
	 * @param algorithm
	 *            算法参数(未使用,固定为SM2)
	 * @param bitLength
	 *            密钥长度参数(未使用,固定为256)
	 * @param password
	 *            保护SM2密钥对打包数据的密码
	 * @return base64EncryptedKeyData base64编码的 SM2密钥对打包数据
	 * @throws PKIException
	 *             调用失败时抛出异常
	 */
	public String generateKeyPair(Mechanism algorithm, int bitLength,
			String password) throws PKIException {
		// The debug check keeps the string concatenation from running when debug logging is off;
		// this pattern repeats throughout the class.
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("SM2GenerateKeyPair>>>>>>Running: bitLength="
							+ bitLength);
		}
		try {
			// The session is opened once and shared by all calls. It is used for key generation
			// and self-signing.
			Session session = P12FileUtil.session();
			KeyPair keypair;
			try{
				 // The mechanism and length are fixed here. The caller's algorithm never reaches
				 // key generation, and bitLength only appears in the debug message above.
				 keypair = KeyUtil
						.generateKeyPair(new Mechanism("SM2"),256, session);
			}catch(PKIException ex){
				 throw new PKIException("SM2 KeyPair generate failure:",ex);
			}
			
			X509Cert cert;
			try{
				 // The bundle pairs a certificate with the private key, so a key without a
				 // CA-issued certificate needs a self-signed one. Its public key is also what
				 // generateP10 later reads back from the bundle's first certificate.
				 cert = P12FileUtil.signedMyselfCert(session, keypair, "SM2");
			}catch(Exception ex){
				 throw new PKIException("SM2 KeyPair signed myself failure",ex);
				
			}
			byte[] SM2Bytes;
			try {
				 // combineP12Data already logs its own failure before this wraps it again. It also
				 // rejects the certificate unless it is SM2.
				 SM2Bytes = combineP12Data(cert, keypair
						.getPrivate(), password);
			}catch(Exception ex){
				throw new PKIException("SM2 KeyPair failure",ex);
			}
			// The bundle is returned as base64 text. generateP10 and combineP12 pass the bytes of
			// this text, not decoded bytes, to PKCS12_SM2.load.
			String base64SM2Bytes = Base64.toBase64String(SM2Bytes);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("SM2GenerateKeyPair<<<<<<Finished: base64SM2Bytes="
								+ base64SM2Bytes);
			}
			return base64SM2Bytes;
		} catch (PKIException ex) {
			LoggerManager.exceptionLogger.error(
					"SM2GenerateKeyPair<<<<<<Failure", ex);
			throw ex;
		} catch (Throwable ex) {
			LoggerManager.exceptionLogger.error(
					"SM2GenerateKeyPair<<<<<<Failure", ex);
			throw new PKIException("SM2GenerateKeyPair Failure"
					,ex);
		}
	}

	/**
	 * 根据base64编码的 SM2密钥对打包数据,产生sm2 PKCS10数据
	 *
	 * @param base64EncryptedKeyData
	 *            base64编码的密钥对打包数据
	 * @param password
	 *            保护SM2密钥对打包数据的密码
	 * @return base64P10Text base64编码的 SM2 PKCS10数据
	 * @exception PKIException
	 *                调用失败时抛出异常
	 */
	public String generateP10(String base64EncryptedKeyData, String password)
			throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger
					.debug("SM2GenerateP10>>>>>>Running: base64EncryptedKeyData="
							+ base64EncryptedKeyData);
		}
		// Set only in the catch blocks, so the finally block logs the input again at error level
		// only when the call fails.
		boolean isFailed = false;
		try {
			// Null inputs are rejected before a session is fetched or anything is parsed. These
			// PKIExceptions go through the same catch and finally path as any later failure.
			if (base64EncryptedKeyData == null) {
				throw new PKIException(
						"SM2 P10 base64EncryptedKeyData should not be null");
			}

			if (password == null) {
				throw new PKIException("SM2 P10 password should not be null");
			}

			Session session = P12FileUtil.session();

			PKCS12_SM2 P10;
			try {
				// 导入私钥数据
				P10 = new PKCS12_SM2();
				// The base64 text's bytes are handed to the loader as they are, matching the form
				// generateKeyPair returns.
				P10.load(Strings.toByteArray(base64EncryptedKeyData));
				// Decryption must come before the key is read. A wrong password or malformed input
				// surfaces as the loading failure below.
				P10.decrypt(password);
			} catch (Exception ex) {
				throw new PKIException(
						"SM2 P10 loading failure ",ex);
			}

			PrivateKey privateKey = P10.getPrivateKey();
			try {
				privateKey = P10.getPrivateKey();
			} catch (Exception ex) {
				throw new PKIException(
						"SM2 P10 Fatched PrivateKey failure",ex);
			}

			PublicKey publicKey;
			try{
				// The public key comes from the first certificate in the bundle. An empty
				// certificate array throws here, and that exception is reported as the public-key
				// failure.
				publicKey = P10.getPublicCert()[0].getPublicKey();
			}catch (Exception ex) {
				throw new PKIException(
						"SM2 P10 Fatched PublicKey failure",ex);
			}
			
		
			// Each request gets a fresh subject. generateRandom turns 6 random bytes into exactly
			// 8 base64 characters (48 bits / 6 = 8, no padding), so the CN is "certRequisition"
			// plus an 8-character token.
			String testDN = String.format(
					"CN=certRequisition %s,O=CFCA SM2 AGENT,C=CN",
					P12FileUtil.generateRandom());
			X500Name subject = new X500Name(testDN);
			P10Request p10R = new P10Request(session);
			byte[] base64p10;
			try{
				base64p10 = p10R.generatePKCS10Request(
						new Mechanism("sm3WithSM2Encryption"), subject, null,
						publicKey, privateKey, session);
			}catch(PKIException ex) {
				throw new PKIException(
						"SM2 P10 Generated PKCS10 failure ",ex);
			}
			// The request bytes become a string without any base64 encoding here, so the result is
			// the text the request generator produced.
			String base64SM2P10Text = Strings.fromByteArray(base64p10);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("SM2GenerateP10<<<<<<Finished: base64SM2P10Text="
								+ base64SM2P10Text);
			}
			return base64SM2P10Text;
		} catch (PKIException ex) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"SM2GenerateP10<<<<<<Failure", ex);
			throw ex;
		} catch (Throwable ex) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"SM2GenerateP10<<<<<<Failure", ex);
			throw new PKIException("SM2GenerateP10 Failure"
					,ex);
		} finally {
			// Runs after the catch has already thrown, adding the failing input to the error log.
			if (isFailed) {
				if (LoggerManager.exceptionLogger.isErrorEnabled()) {
					LoggerManager.exceptionLogger
							.error("SM2GenerateP10>>>>>>Running: base64EncryptedKeyData="
									+ base64EncryptedKeyData);
				}
			}
		}
	}

	/**
	 * 根据base64编码的SM2密钥对打包数据解出私钥,根据该私钥及证书数据,产生SM2密钥对打包数据,如相应p12文件格式
	 *
	 * @param base64EncryptedKeyData
	 *            base64编码的密钥对打包数据
	 * @param base64CertData
	 *            base64编码SM2密钥对证书数据
	 * @param password
	 *            保护SM2密钥对打包数据的密码
	 * @return base64SM2P12Text base64编码的SM2密钥对打包的数据
	 * @throws PKIException
	 *             调用失败时抛出异常
	 */
	public String combineP12(String base64EncryptedKeyData,
			String base64CertData, String password) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SM2CombineP12>>>>>>Running");
			buffer.append("\n base64EncryptedKeyData: ");
			// SADKDebugger.dump formats each argument for the log instead of appending it
			// directly.
			buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
			buffer.append("\n base64CertData: ");
			buffer.append(SADKDebugger.dump(base64CertData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			PKCS12_SM2 P10;
			try {
				// 导入私钥数据
				P10 = new PKCS12_SM2();
				P10.load(Strings.toByteArray(base64EncryptedKeyData));
				P10.decrypt(password);
			} catch (Exception ex) {
				throw new PKIException(
						"SM2 Combine loading base64EncryptedKeyData failure ",ex);
			}

			PrivateKey privateKey = P10.getPrivateKey();
			try {
				privateKey = P10.getPrivateKey();
			} catch (Exception ex) {
				throw new PKIException(
						"SM2 Combine Fatched PrivateKey failure",ex);
			}

			X509Cert cert;
			try {
				// The certificate is parsed from the bytes of the base64 text. Only a PKIException
				// is caught here; anything else reaches the outer Throwable catch and becomes
				// "SM2CombineP12 Failure".
				cert = new X509Cert(Strings.toByteArray(base64CertData));
			} catch (PKIException ex) {
				throw new PKIException(
						"SM2 Combine Fatched base64CertData failure",ex);
			}
			// 合成sm2 p12密钥文件
			byte[] data;
			try {
				// The packing step checks that the certificate is SM2. The key is not checked
				// against the certificate here.
				data = combineP12Data(cert, privateKey, password);
			} catch (Exception ex) {
				throw new PKIException("SM2 Combine failure",ex);
			}
			String base64SM2P12Text = Base64.toBase64String(data);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("SM2CombineP12<<<<<<Finished: base64SM2P12Text="
								+ base64SM2P12Text);
			}
			return base64SM2P12Text;
		} catch (PKIException ex) {
			isFailed = true;
			LoggerManager.exceptionLogger
					.error("SM2CombineP12<<<<<<Failure", ex);
			throw ex;
		} catch (Throwable ex) {
			isFailed = true;
			LoggerManager.exceptionLogger
					.error("SM2CombineP12<<<<<<Failure", ex);
			throw new PKIException("SM2CombineP12 Failure"
					,ex);
		} finally {
			if (isFailed) {
				if (LoggerManager.exceptionLogger.isErrorEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("SM2CombineP12>>>>>>Running");
					buffer.append("\n base64EncryptedKeyData: ");
					buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
					buffer.append("\n base64CertData: ");
					buffer.append(SADKDebugger.dump(base64CertData));
					LoggerManager.exceptionLogger.error(buffer.toString());
				}
			}
		}
	}

	/**
	 * 根据X509证书对象、加密私钥对象,产生SM2密钥对打包数据文件,如P12格式文件
	 *
	 * @param x509Cert
	 *            X509证书的对象
	 * @param priKey
	 *            加密私钥Key的对象
	 * @param passWord
	 *            保护SM2密钥对打包数据的密码
	 * @param sm2FileName
	 *            SM2密钥对打包数据的文件名
	 * @return fileName SM2密钥对打包数据的文件名
	 * @throws PKIException
	 *             调用失败时抛出异常
	 */
	public String combineP12File(X509Cert x509Cert, PrivateKey priKey,
			String passWord, String sm2FileName) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SM2CombineP12File>>>>>>Running");
			buffer.append("\n x509Cert: ");
			buffer.append(SADKDebugger.dump(x509Cert));
			buffer.append("\n fileName: ");
			buffer.append(SADKDebugger.dump(sm2FileName));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// The file name is checked first, and packing runs before the write, so no file is
			// touched when either step fails.
			if (sm2FileName == null) {
				throw new PKIException("SM2File fileName should not be null");
			}
			byte[] encoding = combineP12Data(x509Cert, priKey, passWord);
			try {
				// The raw binary bundle is written, not base64 text. This differs from the strings
				// returned by the other methods.
				FileHelper.write(sm2FileName, encoding);
			} catch (IOException ex) {
				throw new PKIException(
						"SM2File write failure with IOException",ex);
			}
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("SM2CombineP12File<<<<<<Finished: sm2FileName="
								+ sm2FileName);
			}
			return sm2FileName;
		} catch (PKIException ex) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"SM2CombineP12File<<<<<<Failure", ex);
			throw ex;
		} catch (Throwable ex) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"SM2CombineP12File<<<<<<Failure", ex);
			throw new PKIException("SM2CombineP12File Failure"
					,ex);
		} finally {
			if (isFailed) {
				if (LoggerManager.exceptionLogger.isErrorEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("SM2CombineP12File>>>>>>Running");
					buffer.append("\n x509Cert: ");
					buffer.append(SADKDebugger.dump(x509Cert));
					buffer.append("\n fileName: ");
					buffer.append(SADKDebugger.dump(sm2FileName));
					LoggerManager.exceptionLogger.error(buffer.toString());
				}
			}
		}
	}

	/**
	 * 根据X509证书对象、加密私钥对象,产生SM2密钥对打包数据,如P12格式数据
	 *
	 * @param x509Cert
	 *            X509证书的对象
	 * @param priKey
	 *            加密私钥Key的对象
	 * @param password
	 *            保护SM2密钥对打包数据的密码
	 * @return 密钥对打包的数据
	 * @throws PKIException
	 *             调用失败时抛出异常
	 */
	public byte[] combineP12Data(X509Cert x509Cert, PrivateKey priKey,
			String password) throws PKIException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SM2CombineP12Data>>>>>>Running");
			buffer.append("\n x509Cert: ");
			buffer.append(SADKDebugger.dump(x509Cert));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try {
			// The null test comes first so that isSM2Cert is never called on a null certificate.
			// priKey and password are not checked here.
			if (x509Cert == null || x509Cert.isSM2Cert() == false) {
				throw new PKIException("x509Cert is not SM2Type");
			}
			// Returns the binary bundle. The string-returning callers base64-encode it, and
			// combineP12File writes it to disk as is.
			byte[] binaryP12Data = PKCS12_SM2.CombineSM2Data(x509Cert, priKey,
					password);
			if (LoggerManager.debugLogger.isDebugEnabled()) {
				LoggerManager.debugLogger
						.debug("SM2CombineP12Data<<<<<<Finished: binaryP12Data="
								+ SADKDebugger.dump(binaryP12Data));
			}
			return binaryP12Data;
		} catch (PKIException ex) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"SM2CombineP12Data<<<<<<Failure", ex);
			throw ex;
		} catch (Throwable ex) {
			isFailed = true;
			LoggerManager.exceptionLogger.error(
					"SM2CombineP12Data<<<<<<Failure", ex);
			throw new PKIException("SM2CombineP12Data Failure"
					,ex);
		} finally {
			if (isFailed) {
				if (LoggerManager.exceptionLogger.isErrorEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("SM2CombineP12Data>>>>>>Running");
					buffer.append("\n x509Cert: ");
					buffer.append(SADKDebugger.dump(x509Cert));
					LoggerManager.exceptionLogger.error(buffer.toString());
				}
			}
		}
	}
}
