package nbcb.cfca.sadk.extend.session;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;

/**
 * 密码机ECC算法操作
 *
 */
public interface IExtendECC {
    
    /**
     * generate ECC key pair
     *
     * @param isInnerKey    key store place: false is out of safe module, true is inner
     * @param keyIndex      if the place is inner, the private key index must give
     * @param keyLength     ECC param key length
     * @param keyUsage      key usage
     *
     * @return  <code>KeyPair</code>
     */
    KeyPair generateKeyPair(boolean isInnerKey, int keyIndex, final int keyLength, int keyUsage) throws CryptoException ;

    /**
     * generate signature with ECC private key
     *
     * @param privateKey    private key
     * @param hash            signature data
     * @return signed data
     */
    byte[] signByHash(PrivateKey privateKey, byte[] hash) throws CryptoException ;

    /**
     * verify signed data with ECC public key.
     *
     * @param publicKey       public key
     * @param signature     signed data
     * @param hash             the original data
     * @return is signed data legal or not
     */
    boolean verifyByHash(PublicKey publicKey, byte[] hash, byte[] signature) throws CryptoException ;

    /**
     * encrypt data with ECC public key
     *
     * @param publicKey public key
     * @param data      the data to be encrypted
     * @param param     extra parameter
     *
     * @return the data encrypted
     */
    byte[] encrypt(PublicKey publicKey, byte[] data, AlgorithmParameterSpec param) throws CryptoException ;

    /**
     * decrypt data with ECC private key
     *
     * @param privateKey private key
     * @param data       the data to be decrypted
     * @param param      extra parameter
     * @return the data decrypted
     */
    byte[] decrypt(PrivateKey privateKey, byte[] data, AlgorithmParameterSpec param) throws CryptoException ;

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
     * 哈希数据
     *
     * @param mechanism   哈希算法
     * @param data        待哈希数据
     *
     * @return 哈希结果
     *
     * @throws CryptoException 内部错误
     */
    byte[] hash(Mechanism mechanism, byte[] data) throws CryptoException;

    /**
     * 哈希数据
     *
     * @param mechanism   哈希算法
     * @param input       待哈希数据
     *
     * @return 哈希结果
     *
     * @throws CryptoException 内部错误
     */
    byte[] hash(Mechanism mechanism, InputStream input) throws CryptoException;
}
