package nbcb.cfca.sadk.lib.crypto.card;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Contract for an RSA card backend. Note that generateKeyPair takes keyLength before keyIndex
 * here, unlike the SM2 and ECC interfaces.
 */
public interface IRSACard {

    /**
     * 初始化密码卡Lib<br>
     * 
     * @param initParams 密码卡初始化参数
     * @throws CardException if init fail
     */
    void initLib(Object initParams) throws CardException;

    /**
     * Argument order is (temporary, keyLength, keyIndex, publicExponent); swapping length and
     * index compiles without error.
     */
    KeyPair generateKeyPair(boolean temporary, int keyLength, int keyIndex, int publicExponent)
            throws CardException;

    /**
     * 对杂凑值签名
     * 
     * @param termperKey RSA私钥
     * @param hash
     * @return 签名值
     * @throws CardException if sign fail
     */
    byte[] signByHash(PrivateKey termperKey, byte[] hash) throws CardException;

    /**
     * 对杂凑值验签
     * 
     * @param publicKey RSA公钥
     * @param hash
     * @param signatureValue
     * @return true or false
     * @throws CardException if verify fail
     */
    boolean verifyByHash(PublicKey publicKey, byte[] hash, byte[] signatureValue)
            throws CardException;

    /**
     * 公钥加密
     * 
     * @param publicKey RSA公钥
     * @param content 待加密数据
     * @return 密文
     * @throws CardException if encrypt failed
     */
    byte[] encrypt(PublicKey publicKey, byte[] content) throws CardException;

    /**
     * Decrypts content with the given RSA private key.
     */
    byte[] decrypt(PrivateKey privateKey, byte[] content) throws CardException;

    /**
     * Releases what initLib set up. It declares no checked exception.
     */
    void unInitLib(Object initParams);

    /**
     * Idle health check of the card.
     */
    boolean checkIdleTest() throws CardException;
}
