/*
 * Gives SM2 card operations over an SM2CardP11 that initLib builds, plus a DummySM2Card that
 * handles private keys not held on the card. After the key is converted through control, the
 * internal flag picks the path. Internal keys use the card functions. Non-internal private keys go
 * to the dummy for signing and decrypting, and non-internal public keys go to control's external
 * verify and encrypt methods. Encryption uses the card only for internal keys whose keyUsage is 1.
 * Card-layer failures are logged and wrapped in CardOperationException. The class also exports an
 * encryption public key and imports a key pair.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardOperationException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.lib.crypto.card.ISM2Card;
import nbcb.cfca.sadk.lib.crypto.card.dummy.DummySM2Card;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class C200SM2Card implements ISM2Card
{
	/**
	 * Null until initLib succeeds; each successful initLib call replaces it with a new SM2CardP11
	 * built from the given SM2CardInfo.
	 */
	private SM2CardP11 control;
	/**
	 * Created with the object and independent of initLib. It signs and decrypts for private keys
	 * whose converted form is not internal.
	 */
	final DummySM2Card dummy = new DummySM2Card();

	public C200SM2Card() throws PKIException, CardException {
	}

	@Override
	public void initLib(Object param) throws CardException {
		if (param == null) {
			throw new CardException("missing SM2CardInfo");
		} else if (param instanceof SM2CardInfo) {
			control = new SM2CardP11((SM2CardInfo) param);
		} else {
			throw new CardException("required SM2CardInfo");
		}
	}

	@Override
	public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CardException {
		// 记录调用参数
		LoggerManager.debugLogger.debug(String.format("SM2GenerateKeyPair>>>>>>Running: isExport=%s,keyIndex=%s,keyUsage=%s", isExport, keyIndex, keyUsage));

		if (control == null) {
			throw new CardException("SM2CardP11 not initLib");
		}
		KeyPair keypair = null;
		// Whatever the card layer throws is logged and rethrown as a CardException, with the
		// original as the cause.
		try {
			keypair = control.generateKeyPair(new GenKeyAttribute(isExport,keyIndex,keyUsage));
			//记录返回结果
			if (LoggerManager.debugLogger.isDebugEnabled())
				LoggerManager.debugLogger.debug("SM2GenerateKeyPair<<<<<<Finished: keypair="+SADKDebugger.dump(keypair));
		} catch (CardException e) {
			LoggerManager.exceptionLogger.error("SM2GenerateKeyPair<<<<<<Failure", e);
			throw new CardException("SM2GenerateKeyPair<<<<<<Failure",e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("SM2GenerateKeyPair<<<<<<Failure", e);
			throw new CardException("SM2GenerateKeyPair<<<<<<Failure",e);
		}

		return keypair;
	}

	@Override
	public byte[] signByHash(PrivateKey privateKey, byte[] sm3HashValue) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			// 记录调用参数
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2SignByHash>>>>>>Running");
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n sm3HashValue: ");
			buffer.append(SADKDebugger.dump(sm3HashValue));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("SM2CardP11 not initLib");
		}
		if (sm3HashValue == null || sm3HashValue.length == 0) {
			throw new CardParameterException("SM2SignByHash<<<<<<missing hashValue");
		} else if (sm3HashValue.length != 32) {
			throw new CardParameterException("SM2SignByHash<<<<<<invalid hashValue: "+SADKDebugger.dump(sm3HashValue));
		}

		// 转换私钥格式
		SM2CardPrivateKey cardKey = control.SM2CardPrivateKey(privateKey);
		byte[] signData = null;
		// Internal keys are signed on the card. Other keys go to the dummy with the original
		// PrivateKey, and that call is outside any try, so its exceptions reach the caller without
		// being wrapped.
		if(cardKey.internal){
			try{
				signData = control.SM2CardSign(cardKey, sm3HashValue);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("SM2SignByHash<<<<<<Failure", e);
				throw new CardOperationException("SM2SignByHash<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("SM2SignByHash<<<<<<Failure", e);
				throw new CardOperationException("SM2SignByHash<<<<<<operation failure",e);
			}
		}else{
			signData = dummy.signByHash(privateKey, sm3HashValue);
		}

		if (LoggerManager.debugLogger.isDebugEnabled())
			LoggerManager.debugLogger.debug("SM2SignByHash<<<<<<Finished: signData="+SADKDebugger.dump(signData));
		return signData;
	}

	@Override
	public boolean verifyByHash(PublicKey publicKey, byte[] sm3HashValue, byte[] signData) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			// 记录调用参数
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2VerifyByHash>>>>>>Running");
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n sm3HashValue: ");
			buffer.append(SADKDebugger.dump(sm3HashValue));
			buffer.append("\n signData: ");
			buffer.append(SADKDebugger.dump(signData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("SM2CardP11 not initLib");
		}

		// 转换公钥格式
		SM2CardPublicKey cardKey = control.SM2CardPublicKey(publicKey);
		boolean verifyResult;
		if(cardKey.internal){
			try{
				verifyResult = control.SM2CardVerify(cardKey, sm3HashValue, signData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("SM2VerifyByHash<<<<<<Failure", e);
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("SM2VerifyByHash<<<<<<Failure", e);
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}
		}else{
			try{
				// A key that is not internal is still verified through control, not through the
				// dummy.
				verifyResult = control.SM2CardExternalVerify(cardKey, sm3HashValue, signData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("SM2VerifyByHash<<<<<<operation failure", e);
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("SM2VerifyByHash<<<<<<operation failure", e);
				throw new CardOperationException("SM2VerifyByHash<<<<<<operation failure",e);
			}
		}

		if (LoggerManager.debugLogger.isDebugEnabled())
			LoggerManager.debugLogger.debug("SM2VerifyByHash<<<<<<Finished: verifyResult="+verifyResult);
		return verifyResult;
	}

	@Override
	public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			// 记录调用参数
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2Encrypt>>>>>>Running");
			buffer.append("\n publicKey: ");
			buffer.append(SADKDebugger.dump(publicKey));
			buffer.append("\n sourceData: ");
			buffer.append(SADKDebugger.dump(sourceData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("SM2CardP11 not initLib");
		}

		// 转换公钥格式
		SM2CardPublicKey cardKey = control.SM2CardPublicKey(publicKey);
		byte[] encryptData = null;
		if(cardKey.internal && cardKey.keyUsage == 1){
			try{
				encryptData = control.SM2CardEncrypt(cardKey, sourceData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("SM2Encrypt<<<<<<operation failure", e);
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("SM2Encrypt<<<<<<operation failure", e);
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}
		}else{
			try{
				encryptData = control.SM2CardExternalEncrypt(cardKey, sourceData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("SM2Encrypt<<<<<<operation failure", e);
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("SM2Encrypt<<<<<<operation failure", e);
				throw new CardOperationException("SM2Encrypt<<<<<<operation failure",e);
			}
		}

		// 记录返回结果
		if (LoggerManager.debugLogger.isDebugEnabled())
			LoggerManager.debugLogger.debug("SM2Encrypt<<<<<<Finished: encryptData="+SADKDebugger.dump(encryptData));
		return encryptData;
	}

	@Override
	public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException {
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2Decrypt>>>>>>Running");
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n encryptData: ");
			buffer.append(SADKDebugger.dump(encryptData));
			LoggerManager.debugLogger.debug(buffer.toString());
		}

		if (control == null) {
			throw new CardException("SM2CardP11 not initLib");
		}
		// 转换私钥格式
		SM2CardPrivateKey cardKey = control.SM2CardPrivateKey(privateKey);
		byte[] decryptData = null;
		if(cardKey.internal){
			try{
				decryptData = control.SM2CardDecrypt(cardKey, encryptData);
			}catch(Exception e){
				LoggerManager.exceptionLogger.error("SM2Decrypt<<<<<<operation failure", e);
				throw new CardOperationException("SM2Decrypt<<<<<< operation failure",e);
			}catch(Throwable e){
				LoggerManager.exceptionLogger.error("SM2Decrypt<<<<<<operation failure", e);
				throw new CardOperationException("SM2Decrypt<<<<<< operation failure",e);
			}
		}else{
			decryptData = dummy.decrypt(privateKey, encryptData);
		}

		if (LoggerManager.debugLogger.isDebugEnabled())
			LoggerManager.debugLogger.debug("SM2Encrypt<<<<<<Finished: decryptData="+SADKDebugger.dump(decryptData));
		return decryptData;
	}

	@Override
	public void unInitLib(Object param) {

	}

	@Override
	public long loginSM2Card(String p11Password) throws CardException {
		return control.loginSM2Card(p11Password);
	}

	@Override
	public PublicKey expoertEncPublicKey() throws CardException {
		PublicKey encPubKey = null;
		try {
			encPubKey=control.expoertEncPublicKey();
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("expoertEncPublicKey<<<<<<operation failure", e);
			throw new CardOperationException("expoertEncPublicKey<<<<<< operation failure",e);
		}
		return encPubKey;
	}

	@Override
	public boolean importSM2KeyPair(byte [] encryptKeyData,int CKID) throws CardException {

		boolean result = false;
		try {
			result = control.importSM2KeyPair(encryptKeyData, CKID);
		} catch (Exception e) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("importSM2KeyPair>>>>>>Running");
			buffer.append("\n encryptKeyData: ");
			buffer.append(SADKDebugger.dump(encryptKeyData));
			buffer.append("\n CKID: "+CKID);
			LoggerManager.exceptionLogger.error(buffer.toString());
			throw new CardOperationException("importSM2KeyPair<<<<<< operation failure",e);
		}
		return result;
	}

	@Override
	public boolean checkIdleTest() throws CardException {
		return control.checkIdleTest();
	}
}
