/*
 * Checks the arguments of SM2 signing, verification, encryption and decryption on a card, then
 * forwards each call to a C200CardP11 obtained from the card info when this object is built. Sign
 * and decrypt accept only an SM2CardPrivateKey, and verify and encrypt accept only an
 * SM2CardPublicKey. Each of these four logs its inputs when debug logging is on, rejects a wrong
 * key type or bad data with CardException, and only then calls the card. The two conversion
 * methods turn plain SM2 keys into card keys, preferring the pair the card holds for the same
 * public key. The remaining methods pass their calls straight to the same p11 object.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

final class SM2CardP11 {

    /**
     * Set only in the constructor; every card operation in this class goes through this object.
     */
    private C200CardP11 p11 = null;


    public SM2CardP11(SM2CardInfo info) throws CardException {
        this.p11 = C200CardP11.getInstance(info);
    }


    /**
     * 卡内SM2私钥签名32字节的杂凑值
     *
     * @param cardKey
     * @param hashValue
     * @return
     * @throws CardException
     */
    byte[] SM2CardSign(SM2CardKey cardKey, byte[] hashValue) throws CardException {
        // The log is built before any check, so calls rejected below still leave their inputs in
        // the debug output.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2CardSign>>>>>>Running");
            buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey));
            buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // A public card key or a plain SM2 key fails here, as does null, before the card is
        // touched.
        if (cardKey == null || !(cardKey instanceof SM2CardPrivateKey)) {
            throw new CardException("SM2CardSign<<<<<<Failure with invalid SM2CardPrivateKey");
        }

        // The hash must be exactly 32 bytes: 31 or 33 bytes are both rejected.
        if (hashValue == null || hashValue.length != 32) {
            throw new CardException("SM2CardSign<<<<<<Failure with invalid hashValue(Required 32)");
        }

        return p11.cardSign(cardKey, hashValue);
    }


    /**
     * 卡内SM2公钥验证签名数据
     *
     * @param cardKey
     * @param hashValue
     * @param signValue
     * @return
     * @throws CardException
     */
    boolean SM2CardVerify(SM2CardKey cardKey, byte[] hashValue, byte[] signValue) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2CardVerify>>>>>>Running");
            buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey));
            buffer.append("\n hashValue: ").append(SADKDebugger.dump(hashValue));
            buffer.append("\n signValue: ").append(SADKDebugger.dump(signValue));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // Verification needs the public half; passing the private card key throws here.
        if (cardKey == null || !(cardKey instanceof SM2CardPublicKey)) {
            throw new CardException("SM2CardVerify<<<<<<Failure with invalid SM2CardPublicKey");
        }

        if (hashValue == null || hashValue.length != 32) {
            throw new CardException("SM2CardVerify<<<<<<Failure with invalid hashValue(Required 32)!");
        }

        // Only null is checked for the signature; its length and format are left to
        // p11.cardVerify.
        if (signValue == null) {
            throw new CardException("SM2CardVerify<<<<<<Failure with invalid signValue!");
        }


        return p11.cardVerify(cardKey, hashValue, signValue);
    }


    /**
     * 卡内SM2公钥加密数据
     *
     * @param cardKey
     * @param sourceData
     * @return
     * @throws CardException
     */
    byte[] SM2CardEncrypt(SM2CardKey cardKey, byte[] sourceData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2CardEncrypt>>>>>>Running");
            buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey));
            buffer.append("\n sourceData: ").append(SADKDebugger.dump(sourceData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        if (cardKey == null || !(cardKey instanceof SM2CardPublicKey)) {
            throw new CardException("SM2CardEncrypt<<<<<<Failure with invalid SM2CardPublicKey");
        }

        // Empty input is rejected as well as null, so at least one byte is always sent for
        // encryption.
        if (sourceData == null || sourceData.length == 0) {
            throw new CardException("SM2CardEncrypt Failure with invalid sourceData(Required > 0)!");
        }


        return p11.cardEncrypt(cardKey, sourceData);
    }


    /***
     * 卡内SM2私钥解密数据
     *
     * @param cardKey
     * @param encryptData
     * @return
     * @throws CardException
     */
    byte[] SM2CardDecrypt(SM2CardKey cardKey, byte[] encryptData) throws CardException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SM2CardDecrypt>>>>>>Running");
            buffer.append("\n cardKey: ").append(SADKDebugger.dump(cardKey));
            buffer.append("\n encryptData: ").append(SADKDebugger.dump(encryptData));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        if (cardKey == null || !(cardKey instanceof SM2CardPrivateKey)) {
            throw new CardException("SM2CardDecrypt<<<<<<Failure with invalid SM2CardPrivateKey");
        }

        // The bound is strict: 96 bytes are rejected and 97 bytes pass on to the card.
        if (encryptData == null || encryptData.length <= 96) {
            throw new CardException("SM2CardDecrypt<<<<<<Failure with invalid encryptData(Required > 96)!");
        }

        return p11.cardDecrypt(cardKey, encryptData);
    }


    /**
     * 将SM2公钥转换为卡内公钥，卡内无对应密钥对时以该公钥构造
     */
    SM2CardPublicKey SM2CardPublicKey(PublicKey pubKey) throws CardException {
        if (pubKey == null) {
            throw new CardException("SM2CardPublicKey<<<<<<Required PublicKey");
        }
        // A key that is already a card key is returned as is, with no lookup on the card.
        if (pubKey instanceof SM2CardPublicKey) {
            return (SM2CardPublicKey) pubKey;
        }

        if (!(pubKey instanceof SM2PublicKey)) {
            throw new CardException("SM2CardPublicKey<<<<<<Required SM2PublicKey");
        }

        SM2PublicKey sm2Key = (SM2PublicKey) pubKey;
        // The card is searched by the public key; when it holds no matching pair, the key is
        // wrapped locally instead.
        KeyPair keypair = p11.getKeyPair(sm2Key);

        SM2CardPublicKey cardKey = null;
        if (keypair == null) {
            cardKey = new SM2CardPublicKey(sm2Key);
        } else {
            // The public half of a pair found on the card is expected to be an SM2CardPublicKey;
            // any other type makes this cast throw ClassCastException.
            cardKey = (SM2CardPublicKey) keypair.getPublic();
        }

        return cardKey;
    }


    /**
     * 将SM2私钥转换为卡内私钥，卡内无对应密钥对时以其公钥构造
     */
    SM2CardPrivateKey SM2CardPrivateKey(PrivateKey privKey) throws CardException {
        if (privKey == null) {
            throw new CardException("SM2CardPrivateKey<<<<<<Failure: required PrivateKey");
        }

        if (privKey instanceof SM2CardPrivateKey) {
            return (SM2CardPrivateKey) privKey;
        }

        if (!(privKey instanceof SM2PrivateKey)) {
            throw new CardException("SM2CardPrivateKey<<<<<<Required SM2PrivateKey");
        }
        SM2PrivateKey sm2Key = (SM2PrivateKey) privKey;
        // The lookup below is keyed by the public key, so a private key without one cannot be
        // matched and is rejected.
        if (sm2Key.getSM2PublicKey() == null) {
            throw new CardException("SM2CardPrivateKey<<<<<<Invalid SM2PrivateKey");
        }

        KeyPair keypair = p11.getKeyPair(sm2Key.getSM2PublicKey());


        SM2CardPrivateKey cardKey = null;
        if (keypair == null) {
            // With no pair on the card, the new key is built from the public half only, as its
            // constructor shows.
            cardKey = new SM2CardPrivateKey(sm2Key);
        } else {
            cardKey = (SM2CardPrivateKey) keypair.getPrivate();
        }
        return cardKey;
    }


    /**
     * 登录SM2卡
     *
     * @return long
     * @throws CardException CardException
     */
    public long loginSM2Card(String p11Password) throws CardException {
        return p11.loginSM2Card(p11Password);
    }


    public boolean SM2CardExternalVerify(SM2CardPublicKey cardKey, byte[] sm3HashValue, byte[] signData) throws CardException {
        return p11.SM2CardExternalVerify(cardKey, sm3HashValue, signData);
    }


    public KeyPair generateKeyPair(final GenKeyAttribute attr) throws CardException {
        return p11.generateKeyPair(attr);
    }


    public byte[] SM2CardExternalEncrypt(SM2CardPublicKey cardKey, byte[] sourceData) throws CardException {
        return p11.SM2CardExternalEncrypt(cardKey, sourceData);
    }


    /**
     * 导出加密公钥
     *
     * @return
     * @throws CardException
     */
    PublicKey expoertEncPublicKey() throws CardException {
        return p11.expoertEncPublicKey();
    }

    /**
     * 导入SM2密钥对
     *
     * @param encryptKeyData
     * @param CKID
     * @return
     */
    boolean importSM2KeyPair(byte[] encryptKeyData, int CKID) throws CardException {
        return p11.importSM2KeyPair(encryptKeyData, CKID);
    }

    public boolean checkIdleTest() throws CardException{
        return p11.cardIdleTest();
    }

}
