/*
 * Gives ECC card operations by handing each one to an ECCCardP11 built in initLib, so initLib must
 * succeed before anything else is called. Sign, verify, encrypt and decrypt each follow the same
 * path: log the inputs when debug is on, refuse to run before initLib, turn the Java key into the
 * card's key form through control, and refuse any key whose internal flag is false. Failures from
 * the card layer are logged to the exception logger and rethrown wrapped, so the original
 * exception stays as the cause. unInitLib does nothing.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardOperationException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.lib.crypto.card.IECCCard;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class C200ECCCard implements IECCCard
{
	/**
	 * Null until initLib succeeds; each successful initLib call replaces it with a new ECCCardP11
	 * built from the given SM2CardInfo.
	 */
	private ECCCardP11 control;

	/**
	 * Builds nothing; the object cannot do any card work until initLib has set control.
	 */
	public C200ECCCard() throws PKIException, CardException {
	}

	@Override
	public void initLib(Object param) throws CardException {
		if (param == null) {
			throw new CardException("missing SM2CardInfo");
		} else if (param instanceof SM2CardInfo) {
			control = new ECCCardP11((SM2CardInfo) param);
		} else {
			throw new CardException("required SM2CardInfo");
		}
	}

	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled())
			// 记录调用参数
			LoggerManager.debugLogger.debug(String.format("ECCGenerateKeyPair>>>>>>Running: isExport=%s,keyIndex=%s,keyUsage=%s", isExport, keyIndex, keyUsage));

		if (control == null) {
			throw new CardException("C200CardP11 not initLib");
		}
		KeyPair keypair = null;
		try {
			if(!control.isECCKey(keyIndex)) {
				// Thrown inside the try, so the caller gets it as the cause of the wrapped
				// ECCGenerateKeyPair failure, not directly.
				throw new CardException("generateKeyPair failure: keyIndex="+keyIndex+" is not ecc key!");
			}
			keypair = control.generateKeyPair(new GenKeyAttribute(isExport,keyIndex,keyUsage));
			//记录返回结果
			if (LoggerManager.debugLogger.isDebugEnabled())
				LoggerManager.debugLogger.debug("ECCGenerateKeyPair<<<<<<Finished: keypair="+SADKDebugger.dump(keypair));
		} catch (CardException e) {
			// The CardException branch comes before Throwable and handles it the same way. Both
			// log the error and wrap it, keeping the original as the cause.
			LoggerManager.exceptionLogger.error("ECCGenerateKeyPair<<<<<< failure", e);
			throw new CardException("ECCGenerateKeyPair<<<<<<Failure",e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("ECCGenerateKeyPair<<<<<< failure", e);
			throw new CardException("ECCGenerateKeyPair<<<<<<Failure",e);
		}

		return keypair;
	}

	@Override
	public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			// 记录调用参数
			StringBuilder buffer = new StringBuilder();
			buffer.append("ECCSignByHash>>>>>>Running");
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n sm3HashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("C200CardP11 not initLib");
		}
		if (hashValue == null || hashValue.length == 0) {
			throw new CardParameterException("ECCSignByHash<<<<<<missing hashValue");
		} else if (hashValue.length != 32) {
			throw new CardParameterException("ECCSignByHash<<<<<<invalid hashValue: "+SADKDebugger.dump(hashValue));
		}

		// 转换私钥格式
		ECCCardPrivateKey cardKey = control.ECCardPrivateKey(privateKey);
		// The key conversion just above runs outside any try, so whatever it throws reaches the
		// caller without the logging and wrapping used below.
		byte[] signData = null;
		// A key that is not internal is refused outright and is never signed with in software.
		if(!cardKey.internal){
			throw new CardOperationException("ECCSignByHash<<<<<<operation failure,cardkey is not internal");
		}else{
			try{
				// Any Exception or Error from the card sign call is logged, then wrapped in a
				// CardOperationException.
				signData = control.ECCCardSign(cardKey,hashValue);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("ECCSignByHash<<<<<< operation failure",e);
				throw new CardOperationException("ECCSignByHash<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("ECCSignByHash<<<<<< operation failure",e);
				throw new CardOperationException("ECCSignByHash<<<<<<operation failure",e);
			}

			if (LoggerManager.debugLogger.isDebugEnabled())
				LoggerManager.debugLogger.debug("ECCSignByHash<<<<<<Finished: signData="+SADKDebugger.dump(signData));
			return signData;
		}

	}

	@Override
	public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signData) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			// 记录调用参数
			StringBuilder buffer = new StringBuilder();
			buffer.append("ECCVerifyByHash>>>>>>Running");
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n sm3HashValue: ");
			buffer.append(SADKDebugger.dump(hashValue));
			buffer.append("\n signData: ");
			buffer.append(SADKDebugger.dump(signData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("C200CardP11 not initLib");
		}

		// 转换公钥格式
		ECCCardPublicKey cardKey = null;
		try {
			cardKey = control.ECCardPublicKey(publicKey);
		} catch (IOException e1) {
			throw new CardException("verifyByHash ECCardPublicKey failure",e1);
		}
		boolean verifyResult;
		// As with signing, only internal keys are verified on the card. Any other key gives a
		// CardOperationException.
		if(!cardKey.internal){
			throw new CardOperationException("ECCVerifyByHash<<<<<<operation failure,cardkey is not internal");
		}else{
			try{
				verifyResult = control.ECCCardVerify(cardKey, hashValue, signData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("ECCVerifyByHash<<<<<< operation failure", e);
				throw new CardOperationException("ECCVerifyByHash<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("ECCVerifyByHash<<<<<< operation failure", e);
				throw new CardOperationException("ECCVerifyByHash<<<<<<operation failure",e);
			}
			if (LoggerManager.debugLogger.isDebugEnabled())
				LoggerManager.debugLogger.debug("ECCVerifyByHash<<<<<<Finished: verifyResult="+verifyResult);
			return verifyResult;
		}
	}

	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			// 记录调用参数
			StringBuilder buffer = new StringBuilder();
			buffer.append("ECCEncrypt>>>>>>Running");
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("C200CardP11 not initLib");
		}

		// 转换公钥格式
		ECCCardPublicKey cardKey = null;
		try {
			cardKey = control.ECCardPublicKey(publicKey);
		} catch (IOException e1) {
			throw new CardException("encrypt ECCardPublicKey failure",e1);
		}

		byte[] encryptData = null;
		if(!cardKey.internal || cardKey.keyUsage != 1){
			throw new CardOperationException("ECCEncrypt<<<<<<operation failure,cardkey is not internal");
		}else{
			try{
				encryptData = control.ECCCardEncrypt(cardKey, sourceData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("ECCEncrypt<<<<<< operation failure", e);
				throw new CardOperationException("ECCEncrypt<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("ECCEncrypt<<<<<< operation failure", e);
				throw new CardOperationException("ECCEncrypt<<<<<<operation failure",e);
			}

			if (LoggerManager.debugLogger.isDebugEnabled())
				LoggerManager.debugLogger.debug("ECCEncrypt<<<<<<Finished: encryptData="+SADKDebugger.dump(encryptData));
			return encryptData;
		}

	}

	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			// 记录调用参数
			StringBuilder buffer = new StringBuilder();
			buffer.append("ECCDecrypt>>>>>>Running");
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("C200CardP11 not initLib");
		}
		// 转换私钥格式
		ECCCardPrivateKey cardKey = control.ECCardPrivateKey(privateKey);
		byte[] decryptData = null;
		if(!cardKey.internal){
			throw new CardOperationException("ECCDecrypt<<<<<<operation failure,cardkey is not internal");
		}else{
			try{
				decryptData = control.ECCCardDecrypt(cardKey, encryptData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("ECCDecrypt<<<<<< operation failure", e);
				throw new CardOperationException("ECCDecrypt<<<<<< operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("ECCDecrypt<<<<<< operation failure", e);
				throw new CardOperationException("ECCDecrypt<<<<<< operation failure",e);
			}

			if (LoggerManager.debugLogger.isDebugEnabled())
				LoggerManager.debugLogger.debug("ECCDecrypt<<<<<<Finished: decryptData="+SADKDebugger.dump(decryptData));
			return decryptData;
		}

	}

	@Override
	public void unInitLib(Object param) {

	}

	@Override
	public long loginSM2Card(String p11Password) throws CardException {
		return control.loginSM2Card(p11Password);
	}

	@Override
	public boolean checkIdleTest() throws CardException {
		return control.cardIdleTest();
	}

}
