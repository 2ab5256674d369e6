package nbcb.cfca.sadk.lib.crypto.card;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Contract for an SM2 card backend. Beyond the ECC operations it adds reading the device
 * encryption public key and importing key pairs to an index.
 */
public interface ISM2Card {

    /**
     * 初始化密码卡Lib<br>
     * 
     * @param initParams 密码卡初始化参数
     * @throws CardException if init fail
     */
    void initLib(Object initParams) throws CardException;

    /**
     * 产生SM2密钥对
     * 
     * @param isTemporary - true:产生临时密钥<br>
     *            false:生成密钥并存储到指定索引
     * @param keyIndex 密钥索引
     * @param keyLength 密钥长度
     * @return 密钥对
     * @throws CardException if generate key pair failed
     */
    KeyPair generateKeyPair(boolean isTemporary, int keyIndex, int keyLength)
            throws CardException;

    /**
     * 对杂凑值签名
     * 
     * @param privateKey 签名私钥
     * @param hash
     * @return 签名值
     * @throws CardException if sign fail
     */
    byte[] signByHash(PrivateKey privateKey, byte[] hash) throws CardException;

    /**
     * 对杂凑值验签
     * 
     * @param publicKey 验签公钥
     * @param hash
     * @param signatureValue
     * @return true or false
     * @throws CardException if verify fail
     */
    boolean verifyByHash(PublicKey publicKey, byte[] hash, byte[] signatureValue) throws CardException;

    /**
     * Encrypts content with the given SM2 public key.
     */
    byte[] encrypt(PublicKey publicKey, byte[] content) throws CardException;

    /**
     * Decrypts content with the given SM2 private key.
     */
    byte[] decrypt(PrivateKey privateKey, byte[] content) throws CardException;

    /**
     * Releases what initLib set up. It declares no checked exception.
     */
    void unInitLib(Object initParams);

    /**
     * 登录密码卡
     * 
     * @param password 密码卡用户密码
     * @return 登录结果
     * @throws CardException
     */
    long loginSM2Card(String password) throws CardException;

    /**
     * 读取密码器中的SM2加密公钥
     * 
     * @return 加密公钥
     * @throws CardException if read export key fail
     */
    PublicKey expoertEncPublicKey() throws CardException;

    /**
     * 导入SM2密钥对
     * 
     * @param param 密钥对编码
     * @param keyIndex 密钥索引
     * @return true : success
     * @throws CardException if import fail
     */
    boolean importSM2KeyPair(byte[] param, int keyIndex) throws CardException;

    /**
     * Idle health check of the card.
     */
    boolean checkIdleTest() throws CardException;
}
