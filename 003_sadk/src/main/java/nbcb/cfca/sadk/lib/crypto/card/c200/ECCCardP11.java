/*
 * Front end for elliptic-curve operations on a card through the C200CardP11 layer. Each sign,
 * verify, encrypt and decrypt call logs its arguments when debug logging is on, checks them, and
 * then hands off to the C200CardP11 obtained for the given SM2CardInfo. The two conversion methods
 * turn JCA keys into card key types so callers can pass them to those operations. Key generation,
 * login, key-index checks and the idle test pass straight through to the same C200CardP11.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

final class ECCCardP11{

	/**
	 * Obtained once in the constructor and used by every call on this object.
	 */
	private C200CardP11 p11;

	public ECCCardP11(SM2CardInfo info) throws CardException{
		// A CardException from getInstance propagates, so no object exists without a p11.
		p11 = C200CardP11.getInstance(info);
	}

	/**
	 * 卡中私钥签名
	 * @param cardKey
	 * @param hashValue
	 * @return 签名R+S
	 * @throws CardException
	 */
	final byte[] ECCCardSign(ECCCardPrivateKey cardKey, byte[] hashValue) throws CardException {
		// The dump strings are built only when debug is enabled, so the normal path pays nothing
		// for them.
		if(LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2CardSign>>>>>>Running"); //方法入口
			buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey)); //参数 cardKey
			buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue)); //参数 hashValue
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		//校验arguments
		if(cardKey==null||!(cardKey instanceof ECCCardPrivateKey)) {
			throw new CardException("SM2CardSign<<<<<<Failure with invalid ECCardPrivateKey");//参数错误,失败返回
		}
		// Only a 32-byte digest is accepted, so hashing must already be done by the caller. For
		// example, a 20-byte digest fails here before reaching the card.
		if(hashValue==null||hashValue.length!=32) {
			throw new CardException("SM2CardSign<<<<<<Failure with invalid hashValue(Required 32)");//Hash结果错误//参数错误,失败返回
		}
		// Returns what the card layer produces. The doc comment says this is R followed by S,
		// which ECCHelper.encodeToStdAsn1 can wrap as DER.
		return p11.cardSign(cardKey,hashValue);
	}

	/**
	 * 卡中公钥验签
	 * @param cardKey
	 * @param hashValue
	 * @param signValue
	 * @return
	 * @throws CardException
	 */
	final boolean ECCCardVerify(ECCCardPublicKey cardKey, byte[] hashValue,
								byte[] signValue) throws CardException {
		if(LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2CardVerify>>>>>>Running"); //方法入口
			buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey)); //参数 cardKey
			buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue)); //参数 hashValue
			buffer.append("\n signValue: ").append(SADKDebugger.dump(signValue)); //参数 signValue
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		//校验arguments
		if(cardKey==null||!(cardKey instanceof ECCCardPublicKey)) {
			throw new CardException("SM2CardVerify<<<<<<Failure with invalid SM2CardPublicKey");//参数错误,失败返回
		}
		if(hashValue==null||hashValue.length!=32) {
			throw new CardException("SM2CardVerify<<<<<<Failure with invalid hashValue(Required 32)!");//Hash结果错误//参数错误,失败返回
		}
		// Only null is rejected here; the signature's length and format are left for cardVerify to
		// judge.
		if(signValue==null) {
			throw new CardException("SM2CardVerify<<<<<<Failure with invalid signValue!");//签名结果错误//参数错误,失败返回
		}
		return p11.cardVerify(cardKey,hashValue,signValue);
	}


	/**
	 * 卡中公钥加密
	 * @param cardKey
	 * @param sourceData
	 * @return
	 * @throws CardException
	 */
	final byte[] ECCCardEncrypt(ECCCardPublicKey cardKey, byte[] sourceData) throws CardException {
		if(LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM2CardEncrypt>>>>>>Running"); //方法入口
			buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey)); //参数 cardKey
			buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData)); //参数 sourceData
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		//校验arguments
		if(cardKey==null||!(cardKey instanceof ECCCardPublicKey)) {
			throw new CardException("SM2CardEncrypt<<<<<<Failure with invalid SM2CardPublicKey");//参数错误,失败返回
		}
		// Empty input is rejected as well as null, so at least one byte goes to the card.
		if(sourceData==null|| sourceData.length==0) {
			throw new CardException("SM2CardEncrypt Failure with invalid sourceData(Required > 0)!");//参数错误,失败返回
		}
		return p11.cardEncrypt(cardKey,sourceData);
	}

	/**
	 * 卡中私钥解密
	 * @param cardKey
	 * @param encryptData
	 * @return
	 * @throws CardException
	 */
	final byte[] ECCCardDecrypt(ECCCardPrivateKey cardKey, byte[] encryptData) throws CardException {
		if(LoggerManager.debugLogger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CardDecrypt>>>>>>Running"); //方法入口
			buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey)); //参数 cardKey
			buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData)); //参数 encryptData
			LoggerManager.debugLogger.debug(buffer.toString());
		}
		//校验arguments
		if(cardKey==null||!(cardKey instanceof ECCCardPrivateKey)) {
			throw new CardException("CardDecrypt<<<<<<Failure with invalid SM2CardPrivateKey");//参数错误,失败返回
		}
		// Ciphertext must be longer than 96 bytes: 96 bytes or fewer fail here, and 97 passes on
		// to the card.
		if(encryptData==null|| encryptData.length<=96) {
			throw new CardException("CardDecrypt<<<<<<Failure with invalid encryptData(Required > 96)!");//参数错误,失败返回
		}
		return p11.cardDecrypt(cardKey,encryptData);
	}

	/**
	 * 就是说，将BCPublicKey转换成这个ECCCardPublicKey
	 * 将PublicKey转化为ECCCardPublicKey类型
	 * @param pubKey
	 * @return
	 * @throws CardException
	 * @throws IOException
	 */
	final ECCCardPublicKey ECCardPublicKey(PublicKey pubKey) throws CardException, IOException {
		//校验arguments
		if(pubKey==null) {
			throw new CardException("ECCardPublicKey<<<<<<Required PublicKey");
		}

		ECCCardPublicKey cardKey = null;
		// An existing card public key is returned as the same object, not copied.
		if(pubKey instanceof ECCCardPublicKey) {
			cardKey = (ECCCardPublicKey)pubKey;//由ECCCardPublicKey转化过来
		}
		else {
			BCECPublicKey eccKey = null;
			if(!(pubKey instanceof BCECPublicKey)) {
				throw new CardException("ECCardPublicKey<<<<<<Required BCECPublicKey");
			}
			eccKey = (BCECPublicKey)pubKey;//BCECPublicKey强制转化进来
			//密钥对保存的时候，会被ECCardPublicKey包装一层并返回新的PublicKey
			KeyPair keypair = p11.getKeyPair(eccKey);
			if(keypair==null) {
				//直接构造新的BCECCardPublicKey
				cardKey = new ECCCardPublicKey(eccKey);
			}
			else {
				//由BCECCardPublicKey包装的BCECPublicKey
				cardKey = (ECCCardPublicKey)keypair.getPublic();
			}
		}
		return cardKey;
	}


	/**
	 * 将PrivateKey转化为ECCCardPrivateKey
	 * @param privKey
	 * @return
	 * @throws CardException
	 */
	final ECCCardPrivateKey ECCardPrivateKey(PrivateKey privKey) throws CardException {
		//校验arguments
		if(privKey==null) {
			throw new CardException("ECCardPrivateKey<<<<<<Failure: required PrivateKey");
		}
		ECCCardPrivateKey cardKey = null;
		// Only card private keys qualify; a software private key cannot be converted and raises
		// CardException.
		if(privKey instanceof ECCCardPrivateKey) {
			cardKey = (ECCCardPrivateKey)privKey;
		}
		else {
			throw new CardException("ECCardPrivateKey<<<<<<Required ECCardPrivateKey");
		}
		return cardKey;
	}

	/**
	 * 按给定的密钥属性在卡内生成密钥对
	 * @param genKeyAttribute
	 * @return
	 * @throws CardException
	 */
	public KeyPair generateKeyPair(GenKeyAttribute genKeyAttribute) throws CardException {
		return p11.generateKeyPair(genKeyAttribute);
	}

	/**
	 * Returns whatever long the card layer's login gives; its meaning is set there.
	 */
	public long loginSM2Card(String p11Password) throws CardException {
		return p11.loginSM2Card(p11Password);
	}

	public final boolean isECCKey(int intCKID){
		return p11.isECCKey(intCKID);
	}

	public boolean cardIdleTest() throws CardException{
		return p11.cardIdleTest();
	}
}
