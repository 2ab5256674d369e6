package nbcb.cfca.sadk.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;

import javax.crypto.spec.SecretKeySpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12;
import nbcb.cfca.sadk.asn1.pkcs.PKCS12_SM2;
import nbcb.cfca.sadk.entity.JKSEntity;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sec.ECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.openssl.PEMParser;
import nbcb.cfca.sadk.org.bouncycastle.util.io.pem.PemObject;
import nbcb.cfca.sadk.system.Environments;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * This file defines util class,it will decode SM2/PFX/JKS files to PrivateKey,it also generates and decodes
 * keypairs, symmetric keys and SM2 keys for developers.
 * 
 *
 */

public class KeyUtil {

	static {
		// Runs the library environment setup once, when the class loads, before any key is parsed
		// or generated.
		Environments.environments();
	}
	
	private static final String PRIVATEKEY = "PRIVATE KEY";
	private static final String PUBLICKEY = "PUBLIC KEY";
	private static final int notPemFormat = 0;
	private static final int isPemFormat = 1;
	
	/**
	 * get the private key from a CFCA SM2 file.
	 * @param sm2FilePath The absolute path of SM2FilePath.
	 * @param sm2FilePwd The password of the SM2File.
	 * @return The encapsulated object of PrivateFile.
	 * @throws PKIException
	 */
	public static SM2PrivateKey getPrivateKeyFromSM2(String sm2FilePath, String sm2FilePwd) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromSM2>>>>>>Running");
			buffer.append("\n sm2FilePath: ");buffer.append(SADKDebugger.dump(sm2FilePath));
			buffer.append("\n sm2FilePwd: hidden ");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try{
			// Argument checks run inside the try block, so they are logged as failures just like
			// errors in parsing.
			if(sm2FilePath == null) throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FilePath should not be null");
			if(sm2FilePwd == null) throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FilePwd should not be null");
			//read file
			byte[] encoding = null;
			try{
				encoding = FileHelper.read(sm2FilePath);
			}catch(Exception e){
				throw new PKIException("getPrivateKeyFromSM2 Failure when readSM2File", e);
			}
			
			SM2PrivateKey privateKey = getPrivateKeyFromSM2(encoding,sm2FilePwd);
			if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromSM2<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
	        return privateKey;
		}catch(PKIException e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromSM2<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromSM2<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromSM2 Failure: "+e.getMessage(), e);
		}finally{
			// The arguments are logged a second time, with the password hidden, but only when the
			// call failed. This ties the error entry to its inputs even when debug logging is off.
			if(isFailed){
				if(LoggerManager.exceptionLogger.isErrorEnabled()){
					StringBuffer buffer = new StringBuffer();
					buffer.append("getPrivateKeyFromSM2>>>>>>Running");
					buffer.append("\n sm2FilePath: ");buffer.append(SADKDebugger.dump(sm2FilePath));
					buffer.append("\n sm2FilePwd: hidden ");
					LoggerManager.exceptionLogger.error(buffer.toString());
				}
			}
		}
	}

	/**
	 * get the private key from a CFCA SM2 InputStream.
	 * @param sm2FileInputStream The InputStream of SM2File stream.
	 * @param sm2FilePwd The password of the SM2File.
	 * @return The encapsulated object of PrivateFile.
	 * @throws PKIException
	 */
	public static SM2PrivateKey getPrivateKeyFromSM2(InputStream sm2FileInputStream, String sm2FilePwd) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromSM2>>>>>>Running");
			buffer.append("\n sm2FileInputStream: ");buffer.append(SADKDebugger.dump(sm2FileInputStream));
			buffer.append("\n sm2FilePwd: hidden ");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try{
			if(sm2FileInputStream == null) throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream should not be null");
			int dLength = 0;
			try{
				// available() is checked against the size limit first. The bytes are then read
				// until the end of the stream.
				dLength = sm2FileInputStream.available();
			}catch(IOException e){
				throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream invalid", e);
			}
			// Streams reporting more than 1024000 bytes are refused before the buffer is
			// allocated.
			if(dLength > 1024000) throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream too large");
			
			byte[] encoding = null;
			try{
				encoding = FileHelper.read(sm2FileInputStream);
			}catch(Exception e){
				throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FileInputStream read failure", e);
			}
	        
			SM2PrivateKey privateKey = getPrivateKeyFromSM2(encoding,sm2FilePwd);
			if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromSM2<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
	        return privateKey;
		}catch(PKIException e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromSM2<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromSM2<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromSM2 Failure: "+e.getMessage(), e);
		}finally{
			if(isFailed){
				if(LoggerManager.exceptionLogger.isErrorEnabled()){
					StringBuffer buffer = new StringBuffer();
					buffer.append("getPrivateKeyFromSM2>>>>>>Running");
					buffer.append("\n sm2FileInputStream: ");buffer.append(SADKDebugger.dump(sm2FileInputStream));
					buffer.append("\n sm2FilePwd: hidden ");
					LoggerManager.exceptionLogger.error(buffer.toString());
				}
			}
		}
	}
	
	/**
	 * get the private key from a CFCA SM2 data.
	 * @param sm2FileData The data of SM2File.
	 * @param sm2FilePwd The password of the SM2File.
	 * @return The encapsulated object of PrivateFile.
	 * @throws PKIException
	 */
	public static SM2PrivateKey getPrivateKeyFromSM2(byte[] sm2FileData, String sm2FilePwd) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromSM2>>>>>>Running");
			buffer.append("\n sm2FileData: ");buffer.append(SADKDebugger.dump(sm2FileData));
			buffer.append("\n sm2FilePwd: hidden ");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try{
			if(sm2FileData == null) throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FileData should not be null");
			if(sm2FilePwd == null) throw new PKIException("getPrivateKeyFromSM2 Failure: SM2File sm2FilePwd should not be null");
			//解析
			PKCS12_SM2 pkcs12 = new PKCS12_SM2(sm2FileData);
			// Both the PKCS12_SM2 parse and the password-based decryption can fail. A PKIException
			// is rethrown as is, and any other Throwable is wrapped in a new PKIException.
			SM2PrivateKey privateKey = pkcs12.getPrivateKey(sm2FilePwd);
			if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromSM2<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		}catch(PKIException e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromSM2<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromSM2<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromSM2 Failure: "+e.getMessage(), e);
		}finally{
			if(isFailed){
				if(LoggerManager.exceptionLogger.isErrorEnabled()){
					StringBuffer buffer = new StringBuffer();
					buffer.append("getPrivateKeyFromSM2>>>>>>Running");
					buffer.append("\n sm2FileData: ");buffer.append(SADKDebugger.dump(sm2FileData));
					buffer.append("\n sm2FilePwd: hidden ");
					LoggerManager.exceptionLogger.error(buffer.toString());
				}
			}
		}
	}

	/**
	 * get the private key from a CFCA PFX file.
	 * @param pfxFilePath The absolute path of PFXFilePath.
	 * @param pfxFilePwd The password of the PFXFile.
	 * @return The encapsulated object of PrivateKey.
	 * @throws PKIException
	 */
	public static PrivateKey getPrivateKeyFromPFX(String pfxFilePath, String pfxFilePwd) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromPFX>>>>>>Running");
			buffer.append("\n pfxFilePath: ");buffer.append(SADKDebugger.dump(pfxFilePath));
			buffer.append("\n pfxFilePwd: hidden");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		boolean isFailed = false;
		try{
			// Only the path is checked here. A null password is caught by the byte[] overload
			// after the file has been read.
			if(pfxFilePath == null) throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile pfxFilePath should not be null");
			//读取
			byte[] encoding = null;
			try{
				encoding = FileHelper.read(pfxFilePath);
			}catch(Exception e){
				throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile read failure",e);
			}
			PrivateKey privateKey = getPrivateKeyFromPFX(encoding,pfxFilePwd);
			if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;

		}catch(PKIException e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			isFailed = true;
			LoggerManager.exceptionLogger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromPFX Failure: "+e.getMessage(), e);
		}finally{
			if(isFailed){
				if(LoggerManager.exceptionLogger.isErrorEnabled()){
					StringBuffer buffer = new StringBuffer();
					buffer.append("getPrivateKeyFromPFX>>>>>>Running");
					buffer.append("\n pfxFilePath: ");buffer.append(SADKDebugger.dump(pfxFilePath));
					buffer.append("\n pfxFilePwd: hidden");
					LoggerManager.exceptionLogger.error(buffer.toString());
				}
			}
		}
	}

	/**
	 * get the private key from a CFCA PFX InputStream.
	 * @param pfxFileInputStream The InputStream of PFXFile stream.
	 * @param pfxFilePwd The password of the PFXFile.
	 * @return The encapsulated object of PrivateKey.
	 * @throws PKIException
	 */
	public static PrivateKey getPrivateKeyFromPFX(InputStream pfxFileInputStream, String pfxFilePwd) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromPFX>>>>>>Running");
			buffer.append("\n pfxFileInputStream: ");buffer.append(SADKDebugger.dump(pfxFileInputStream));
			buffer.append("\n pfxFilePwd: hidden");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
			if(pfxFileInputStream == null) throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream should not be null");
			int dLength = 0;
			try{
				// The same rules as the SM2 stream overload apply here: the 1024000-byte cap is
				// checked against available() first, and the stream is then read to its end.
				dLength = pfxFileInputStream.available();
			}catch(IOException e){
				throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream invalid", e);
			}
			if(dLength > 1024000) throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream too large");
			
			byte[] encoding = null;
			try{
				encoding = FileHelper.read(pfxFileInputStream);
			}catch(Exception e){
				throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile pfxFileInputStream read failure", e);
			}
	        
			PrivateKey privateKey = getPrivateKeyFromPFX(encoding,pfxFilePwd);
			if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		}catch(PKIException e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromPFX Failure: "+e.getMessage(), e);
		}
	}
	
	/**
	 * get the private key from a CFCA PFX data.
	 * @param pfxFileData The data of PFXFile.
	 * @param pfxFilePwd The password of the PFXFile.
	 * @return The encapsulated object of PrivateKey.
	 * @throws PKIException
	 */
	public static PrivateKey getPrivateKeyFromPFX(byte[] pfxFileData, String pfxFilePwd) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromPFX>>>>>>Running");
			buffer.append("\n pfxFileData: ");buffer.append(SADKDebugger.dump(pfxFileData));
			buffer.append("\n pfxFilePwd: hidden");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		
		try{
			if(pfxFileData == null) throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile pfxFileData should not be null");
			if(pfxFilePwd == null) throw new PKIException("getPrivateKeyFromPFX Failure: PFXFile pfxFilePwd should not be null");
			// parse
			PKCS12 pkcs12 = new PKCS12(pfxFileData);
			// The password is handed over as a char array, as the PKCS12 decrypt call expects.
			PrivateKey privateKey = pkcs12.decrypt(pfxFilePwd.toCharArray());
			if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
			return privateKey;
		}catch(PKIException e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromPFX<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromPFX Failure: "+e.getMessage(), e);
		}
	}
	
	/**
	 * get the private key from a CFCA JKSFile.
	 * @param jksFilePath The absolute path of JKSFilePath.
	 * @param jksFilePwd The password of the JKSFile.
	 * @param alias The alias of JKSFile.
	 * @return The encapsulated object of PrivateKey.
	 * @throws PKIException
	 */
	public static PrivateKey getPrivateKeyFromJKS(String jksFilePath, String jksFilePwd, String alias) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromJKS>>>>>>Running");
			buffer.append("\n jksFilePath: ");buffer.append(SADKDebugger.dump(jksFilePath));
			buffer.append("\n jksFilePwd: hidden");
			buffer.append("\n alias: ");buffer.append(SADKDebugger.dump(alias));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
			if(jksFilePath == null) throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile jksFilePath should not be null");
			if(jksFilePwd == null) throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile jksFilePwd should not be null");
			if(alias == null) throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile alias should not be null");
			
			JKSEntity ks = null;
			try{
				ks = new JKSEntity(jksFilePath, jksFilePwd);
				java.security.PrivateKey privateKey = ks.getPrivateKey(alias);
				// The debug text names getPrivateKeyFromPFX even though this method is the JKS
				// loader.
				if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
				return privateKey;
			}catch(PKIException e){
				// A PKIException from JKSEntity passes through unchanged. Other exceptions are
				// wrapped with a parse-failure message before the outer handlers log them.
				throw e;
			}catch(Exception e){
				throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile Parsed Failure", e);
			}
		}catch(PKIException e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromJKS Failure: "+e.getMessage(), e);
		}
	}
	
	/**
	 * get the private key from a CFCA JKSFile.
	 * @param jksInputStream The InputStream of JKSFile.
	 * @param jksFilePwd The password of the JKSFile.
	 * @param alias The alias of JKSFile.
	 * @return The encapsulated object of PrivateKey.
	 * @throws PKIException
	 */
	public static PrivateKey getPrivateKeyFromJKS(InputStream jksInputStream, String jksFilePwd, String alias) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getPrivateKeyFromJKS>>>>>>Running");
			buffer.append("\n jksInputStream: ");buffer.append(SADKDebugger.dump(jksInputStream));
			buffer.append("\n jksFilePwd: hidden");
			buffer.append("\n alias: ");buffer.append(SADKDebugger.dump(alias));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
			if(jksInputStream == null) throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile jksInputStream should not be null");
			if(jksFilePwd == null) throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile jksFilePwd should not be null");
			if(alias == null) throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile alias should not be null");
			
			JKSEntity ks = null;
			try{
				ks = new JKSEntity(jksInputStream, jksFilePwd);
				java.security.PrivateKey privateKey = ks.getPrivateKey(alias);
				if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getPrivateKeyFromPFX<<<<<<Finished: privateKey="+SADKDebugger.dump(privateKey));
				return privateKey;
			}catch(PKIException e){
				throw e;
			}catch(Exception e){
				throw new PKIException("getPrivateKeyFromJKS Failure: JKSFile Parsed Failure", e);
			}
		}catch(PKIException e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("getPrivateKeyFromJKS<<<<<<Failure",e);
			throw new PKIException("getPrivateKeyFromJKS Failure: "+e.getMessage(), e);
		}
	}
	
	/**
	 *
	 * generate a keypair according to mechanism type and bitLength
	 * <br>for SM2 the bitLength is always 256
	 *
	 * @param keypairType the mechanism of keypair
	 * @param bitLength the bitlength of keypair
	 * @param session the session of generating keypair
	 * @return the KeyPair generated
	 * @throws PKIException
	 */
	public static KeyPair generateKeyPair(Mechanism keypairType,int bitLength, Session session) throws PKIException{
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKeyPair>>>>>>Running");
			buffer.append(" Mechanism: ").append(keypairType);
			buffer.append(" bitLength: ").append(bitLength);
			buffer.append(" session: ").append(session);
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
			// For SM2 the requested length is ignored and 256 is always used. Any other mechanism
			// takes bitLength as given.
			if ("SM2".equals(keypairType.getMechanismType())) {
				bitLength = 256;
			}
	        // Key generation is left entirely to the session passed in. A null keypairType or
	        // session ends up in the Throwable branch as a PKIException.
	        KeyPair keypair = session.generateKeyPair(keypairType,bitLength);
	        if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("generateKeyPair<<<<<<Finished: keypair="+SADKDebugger.dump(keypair));
	        return keypair;
		}catch(PKIException e){
			// The failure log repeats the mechanism, the length actually used (256 for SM2) and
			// the session.
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKeyPair<<<<<<Failure");
			buffer.append(" Mechanism: ").append(keypairType);
			buffer.append(" bitLength: ").append(bitLength);
			buffer.append(" session: ").append(session);
			LoggerManager.exceptionLogger.error(buffer.toString(),e);
			throw e;
		}catch(Throwable e){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKeyPair<<<<<<Failure");
			buffer.append(" Mechanism: ").append(keypairType);
			buffer.append(" bitLength: ").append(bitLength);
			buffer.append(" session: ").append(session);
			LoggerManager.exceptionLogger.error(buffer.toString(),e);
			throw new PKIException("generateKeyPair Failure",e);
		}
	}
	
	/**
	 * generate symmetric key
	 * @param symmetricKeyType the mechanism of the symmetric key
	 * @param session generate session
	 * @return symmetric key
	 * @throws PKIException throws if some error when generate symmetric key
	 */
	public static Key generateKey(Mechanism symmetricKeyType, Session session) throws PKIException{
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKey>>>>>>Running");
			buffer.append("\n Mechanism: ");buffer.append(SADKDebugger.dump(symmetricKeyType));
			buffer.append("\n session: ");buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
			Key symmetricKey = session.generateKey(symmetricKeyType);
			if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("generateKey<<<<<<Finished: symmetricKey="+SADKDebugger.dump(symmetricKey));
	        return symmetricKey;
		}catch(PKIException e){
			LoggerManager.exceptionLogger.error("generateKey<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("generateKey<<<<<<Failure",e);
			throw new PKIException("generateKey Failure: "+e.getMessage(),e);
		}
	}
	
	/**
	 * generate symmetric key from given key data
	 * @param symmetricKeyType the mechanism of the symmetric key
	 * @param keyData data of the key
	 * @param session generate session
	 * @return the symmetric key
	 * @throws PKIException throws when error occur when generate symmetric key
	 */
	public static Key generateKey(Mechanism symmetricKeyType, byte[] keyData, Session session) throws PKIException{
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKey>>>>>>Running");
			buffer.append("\n Mechanism: ");buffer.append(SADKDebugger.dump(symmetricKeyType));
			buffer.append("\n keyData: hidden");
			buffer.append("\n session: ");buffer.append(SADKDebugger.dump(session));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
	        // The key data goes to the session unchecked. The session-free overload below is the
	        // one that enforces key lengths.
	        Key symmetricKey = session.generateKey(symmetricKeyType,keyData);
	        if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("generateKey<<<<<<Finished: symmetricKey="+SADKDebugger.dump(symmetricKey));
	        return symmetricKey;
		}catch(PKIException e){
			LoggerManager.exceptionLogger.error("generateKey<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("generateKey<<<<<<Failure",e);
			throw new PKIException("generateKey Failure: "+e.getMessage(),e);
		}
	}
	
	/**
	 *
	 * generate SM2 Public key from public key pubX and pubY.
	 *
	 * @param pubX the data of public key pubX in SM2 algorithm
	 * @param pubY the data of public key pubY in SM2 algorithm
	 * @return the public key after generate.
	 */
	public static SM2PublicKey getSM2PublicKey(byte[] pubX, byte[] pubY) {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getSM2PublicKey>>>>>>Running");
			buffer.append("\n pubX: ");buffer.append(SADKDebugger.dump(pubX));
			buffer.append("\n pubY: ");buffer.append(SADKDebugger.dump(pubY));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
	        SM2PublicKey publicKey = new SM2PublicKey(pubX,pubY);
	        if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getSM2PublicKey<<<<<<Finished: SM2PublicKey="+SADKDebugger.dump(publicKey));
	        return publicKey;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("getSM2PublicKey<<<<<<Failure",e);
			// These constructors declare no checked exception, so failures surface as an unchecked
			// SecurityException rather than a PKIException.
			throw new SecurityException("getSM2PublicKey Failure: "+e.getMessage(),e);
		}
	}
	
	/**
	 * generate SM2 PrivateKey from private keys da、pubX、pubY,
	 * @param da the data of private key da in SM2 algorithm
	 * @param pubX the data of public key pubX in SM2 algorithm
	 * @param pubY the data of public key pubY in SM2 algorithm
	 * @return the private key after generate.
	 */
	public static SM2PrivateKey getSM2PrivateKey(byte[] da, byte[] pubX, byte[] pubY) {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("getSM2PrivateKey>>>>>>Running");
			// The private scalar is never written to the debug log.
			buffer.append("\n da: hidden");
			buffer.append("\n pubX: ");buffer.append(SADKDebugger.dump(pubX));
			buffer.append("\n pubY: ");buffer.append(SADKDebugger.dump(pubY));
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
	        SM2PrivateKey privateKey = new SM2PrivateKey(da,pubX,pubY);
	        if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("getSM2PrivateKey<<<<<<Finished: SM2PrivateKey="+SADKDebugger.dump(privateKey));
	        return privateKey;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("getSM2PrivateKey<<<<<<Failure",e);
			throw new SecurityException("getSM2PrivateKey Failure: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Accepts DER, PEM with a "PUBLIC KEY" header, or bare Base64, and builds the key from the
	 * resulting DER bytes. Null or empty input fails at once.
	 */
	public static SM2PublicKey getSM2PublicKey(byte[] encoding) throws PKIException {
		if(encoding == null || encoding.length == 0){
			throw new PKIException("missing encoding forSM2PublicKey");
		}
   	    try{
   	    	byte[] derEncodedBytes = getKeyBytes(encoding, PUBLICKEY);
   	    	SM2PublicKey publicKey = new SM2PublicKey(derEncodedBytes);
			return publicKey;
		}catch(Exception e){
			LoggerManager.exceptionLogger.error("getSM2PublicKey failed:"+SADKDebugger.dump(encoding),e);
			throw new PKIException("getSM2PublicKey failed:",e);
		}
    }

    /**
     * Accepts DER, PEM with a "PRIVATE KEY" header, or bare Base64. Null or empty input is
     * rejected before any parsing.
     */
    public static SM2PrivateKey getSM2PrivateKey(byte[] encoding) throws PKIException {
    	if (encoding == null || encoding.length == 0) {
    		throw new PKIException("missing encoding SM2PrivateKey");
		}
    	try {
    		byte[] derEncodedBytes = getKeyBytes(encoding, PRIVATEKEY);
			SM2PrivateKey privateKey = getPrivateKeyFrom(derEncodedBytes);
	        return privateKey;
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("getSM2PrivateKey failed",e);
			throw new PKIException("getSM2PrivateKey failed:",e);
		}
    }

	/**
	 * build a symmetric key directly from the key data
	 *
	 * @param keyType
	 *            support：DES3/SM4/RC4
	 * @param keyData
	 *            DES3 24 Bytes、SM4 16 Bytes、RC4 16 Bytes
	 * @return from Key type
	 * @throws PKIException
	 */
	public static Key generateKey(Mechanism keyType, byte[] keyData) throws PKIException {
		if(LoggerManager.debugLogger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKey>>>>>>Running");
			buffer.append("\n Mechanism: ");buffer.append(SADKDebugger.dump(keyType));
			buffer.append("\n keyData: hidden");
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		try{
			// Only DESede, SM4 and RC4 are accepted. DESede needs exactly 24 bytes, and SM4 and
			// RC4 need exactly 16. Anything else throws a PKIException.
			String type = keyType.getMechanismType();
			Key symmetricKey = null;
			if ("DESede".equals(type)) {
				// A null keyData fails here with a NullPointerException, which the Throwable
				// handler wraps in a PKIException.
				if(keyData.length!=24)throw new PKIException("generateKey Failure: DES3 KEY must be 24 bytes");
				// The key is built locally with SecretKeySpec, with no session involved, and is
				// named by the mechanism type string.
				symmetricKey = new SecretKeySpec(keyData, type);
			}else if ("SM4".equals(type)) {
				if(keyData.length!=16)throw new PKIException("generateKey Failure: SM4 KEY must be 16 bytes");
				symmetricKey = new SecretKeySpec(keyData, type);
			}else if (type.equals("RC4")) {
				if(keyData.length!=16)throw new PKIException("generateKey Failure: RC4 KEY must be 16 bytes");
				symmetricKey = new SecretKeySpec(keyData, type);
			}else{
				throw new PKIException("generateKey Failure: do not support this key type:"+type);
			}
	        if(LoggerManager.debugLogger.isDebugEnabled()) LoggerManager.debugLogger.debug("generateKey<<<<<<Finished: symmetricKey="+SADKDebugger.dump(symmetricKey));
	        return symmetricKey;
		}catch(PKIException e){
			LoggerManager.exceptionLogger.error("generateKey<<<<<<Failure",e);
			throw e;
		}catch(Throwable e){
			LoggerManager.exceptionLogger.error("generateKey<<<<<<Failure",e);
			throw new PKIException("generateKey Failure: "+e.getMessage(),e);
		}
	}
	
	/**
     * generate a BufferedReader for input byte[]
     *
     * @param encoding
     *            the data of keypair
     * @return the BufferedReader generated
     * @throws PKIException
     */
	public static BufferedReader getBufferedReader(byte[] encoding) throws PKIException {
		// Null or empty input is refused, so the readers built here always have at least one byte
		// to read.
		if(encoding == null || encoding.length == 0){
			throw new PKIException("missing encoding");
		}
		BufferedReader br = null;
		try{
			ByteArrayInputStream is = new ByteArrayInputStream(encoding);
			// The bytes are decoded as UTF-8 text. The caller owns the returned reader and must
			// close it.
			InputStreamReader isr = new InputStreamReader(is, "UTF8");
			br = new BufferedReader(isr);
		}catch(Exception e){
			LoggerManager.exceptionLogger.error("getBufferedReader Failure: ",e);
			throw new PKIException("getBufferedReader Failure: "+e.getMessage(),e);
		}
		return br;
	}

    /**
     * Check if the first non-blank line of the encoding contains the PEM keywords
     *
     * @param encoding
     *            the data of keypair
     * @param keywords
     *            the keywords of keypair
     * @return int isPemFormat if is pem,or notPemFormat if not
     * @throws PKIException
     */
	private static int getKeyFormat(byte[] encoding, String keywords) throws PKIException {
		BufferedReader br = null;
		int format = notPemFormat;
		// Unlike the public methods, bad arguments here throw IllegalArgumentException. That is
		// caught below and rethrown as a PKIException.
		if (encoding == null) {
			throw new IllegalArgumentException("encoding is missing");
		}
		if (keywords == null) {
			throw new IllegalArgumentException("keywords is missing");
		}

		try {
			br = getBufferedReader(encoding);
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().equals("")) {
					continue;
				}

				// Only the first non-blank line is checked. A keyword that shows up on a later
				// line still leaves the result as notPemFormat.
				if (line.contains(keywords)) {
					format = isPemFormat;
				}
				// The loop stops after the first non-blank line whether or not it matched. Empty
				// or whitespace-only input returns notPemFormat.
				break;
			}

		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("getKeyFormat failed:",e);
			throw new PKIException("getKeyFormat failed:",e);
		} finally {
			// Close failures are ignored, since the format result has already been decided.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}

		return format;
	}

	private static SM2PrivateKey getPrivateKeyFrom(byte[] encoding) {
		SM2PrivateKey privateKey;
		// The element at index 1 decides how the bytes are read. If it is a nested sequence, the
		// whole encoding goes to SM2PrivateKey. Otherwise the data is read as an EC private key
		// structure, and only its key value is kept.
		ASN1Sequence seq = ASN1Sequence.getInstance(encoding);
		// A sequence with fewer than two elements has no element at index 1 to inspect, so it is
		// rejected before getObjectAt.
		if (seq.size() < 2) {
			throw new SecurityException("encoding not valid");
		}
		ASN1Encodable asn1Value = seq.getObjectAt(1);
		if (asn1Value instanceof ASN1Sequence) {
			privateKey = new SM2PrivateKey(encoding);
		}else{
			ECPrivateKey key = ECPrivateKey.getInstance(encoding);
			// This path carries no public point, so null is passed for both public coordinates.
			privateKey = new SM2PrivateKey(key.getKey(), null, null);
		}
		return privateKey;
	}

	private static byte[] getKeyBytes(byte[] encoding,String keywords) throws Exception {
		byte[] derEncodedBytes;
		BufferedReader bufferReader = null;
		try{
			// A raw DER sequence is passed through as is. Otherwise the bytes are treated as text:
			// PEM if the first non-blank line holds the keyword, else bare Base64.
			if(ASN1Parser.isDERSequence(encoding)){
				derEncodedBytes = encoding;
			}else{
				// The format is probed on its own reader, which getKeyFormat closes. A second
				// reader is then opened so the PEM parser starts from the beginning of the data.
				int format = getKeyFormat(encoding,keywords);
				bufferReader = getBufferedReader(encoding);
				if(format == notPemFormat){
					derEncodedBytes = Base64.decode(encoding);
				}else{
					PEMParser parser = new PEMParser(bufferReader);
			        PemObject pem = parser.readPemObject();
			        derEncodedBytes = pem.getContent();
			        parser.close();
			        // The parser closed the reader along with itself, so the reference is cleared
			        // to keep the finally block from closing it again.
			        bufferReader = null;
				}
			}
		} catch (Exception e) {
			// Every failure, including a failed Base64 decode or a PEM block that cannot be read,
			// leaves as a plain Exception. Both public callers wrap it in a PKIException.
			throw new Exception("getKeyBytes failed:",e);
		}finally{
			try {
				if (bufferReader != null){
					bufferReader.close();
				}
			} catch (Exception e) {
				
			}
		}
		return derEncodedBytes;
	}
}
