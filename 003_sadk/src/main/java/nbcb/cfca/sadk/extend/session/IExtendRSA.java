package nbcb.cfca.sadk.extend.session;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;

/**
 * 密码机RSA算法操作
 *
 */
public interface IExtendRSA {

    /**
     * generate RSA key pair
     *
     * @param isInnerKey    store key place: false save outside, true inside
     * @param keyIndex      if the place is inner, the private key index must give
     * @param keyLength     RSA key length
     * @param keyUsage      key usage
     *
     * @return the generated key pair
     */
    KeyPair generateKeyPair(boolean isInnerKey, int keyIndex, final int keyLength, int keyUsage) throws CryptoException ;

    /**
     * generate signature with RSA private key
     *
     * @param key       private key
     * @param hash      signature data
     * @return signed data
     */
    byte[] signByHash(PrivateKey key, byte[] hash) throws CryptoException ;

    /**
     * verify signed data with RSA public key.
     *
     * @param key       public key
     * @param signValue signed data
     * @param hash      the original data
     * @return is signed data legal or not
     */
    boolean verifyByHash(PublicKey key, byte[] hash, byte[] signValue) throws CryptoException ;

    /**
     * encrypt data with RSA public key
     *
     * @param key       public key
     * @param data      the data to be encrypted
     *
     * @return the data encrypted
     */
    byte[] encrypt(PublicKey key, byte[] data) throws CryptoException ;

    /**
     * decrypt data with RSA private key
     *
     * @param key       private key
     * @param encData   the data to be decrypted
     *
     * @return the data decrypted
     */
    byte[] decrypt(PrivateKey key, byte[] encData) throws CryptoException ;

    /**
     * 保活测试
     *
     * @return 连接是否有效
     */
    boolean idleTest() throws CryptoException ;

    /**
     * 检查密钥索引是否有效
     *
     * @param keyIndex 密钥索引
     *
     * @return the given keyIndex
     *
     * @throws CryptoException 如果索引无效
     */
    int ensureKeyIndexValid(int keyIndex) throws CryptoException;
    
    /**
     * 哈希数据并构建摘要结构（DigestInfo）
     *
     * @param mechanism   哈希算法
     * @param data        待哈希数据
     *
     * @return 摘要结构
     *
     * @throws CryptoException 内部错误
     */
    byte[] hashDigestInfo(Mechanism mechanism, byte[] data) throws CryptoException;
    
    /**
     * 哈希数据并构建摘要结构（DigestInfo）
     *
     * @param mechanism   哈希算法
     * @param input       待哈希数据流
     *
     * @return 摘要结构
     *
     * @throws CryptoException 内部错误
     */
    byte[] hashDigestInfo(Mechanism mechanism, InputStream input) throws CryptoException;

    /**
     * 构建摘要结构（DigestInfo）
     *
     * @param mechanism   哈希算法
     * @param hash        哈希结果
     *
     * @return 摘要结构
     *
     * @throws CryptoException 内部错误
     */
    byte[] buildDigestInfo(Mechanism mechanism, byte[] hash) throws CryptoException;
}
