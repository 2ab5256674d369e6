package nbcb.cfca.sadk.util;

import java.security.PrivateKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.system.Environments;
import nbcb.cfca.sadk.util.p12.P12FileECCImpl;
import nbcb.cfca.sadk.util.p12.P12FileFacade;
import nbcb.cfca.sadk.util.p12.P12FileRSAImpl;
import nbcb.cfca.sadk.util.p12.P12FileSM2Impl;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * PFX证书文件工具类
 *
 */
public final class P12FileKit {

    /**
     * Created once in the static block below, so every static method shares the same three
     * facades.
     */
    static final P12FileKit INSTANCE;

    static {
        // initialize the runtime environment before first use
        Environments.environments();
        INSTANCE = new P12FileKit();
    }

    /**
     * The facades are set once in the constructor and never replaced, so ecc(), rsa() and sm2()
     * always return the same object for the life of the class.
     */
    final P12FileFacade eccFacade;
    final P12FileFacade rsaFacade;
    final P12FileFacade sm2Facade;

    /**
     * Private, so INSTANCE is the only instance.
     */
    private P12FileKit() {
        eccFacade = new P12FileECCImpl();
        rsaFacade = new P12FileRSAImpl();
        sm2Facade = new P12FileSM2Impl();
    }

    /**
     *产生国密算法的PFX证书文件
     * @param bitLength 产生的密钥对的长度
     * @param pwd 口令（指定获取SM2加密的密钥的口令）
     * @return PFX密钥文件，BASE64编码
     * @throws PKIException 当产生算法为不支持的算法时，抛出PKIException
     */
    public static String SM2GenerateKeyPair(int bitLength, String pwd)
            throws PKIException {
        // A Mechanism named "SM2" is built on each call and passed with bitLength and pwd; the SM2
        // facade decides which lengths it accepts.
        return INSTANCE.sm2Facade.generateKeyPair(new Mechanism("SM2"), bitLength, pwd);
    }

    /**
     *使用SM2私钥产生P10。
     * @param base64EncryptedKeyData PFX密钥数据，BASE64编码
     * @param pwd 口令
     * @return 返回P10数据
     * @throws PKIException 当生成P10错误时，抛出PKIException
     */
    public static String SM2GenerateP10(String base64EncryptedKeyData, String pwd)
            throws PKIException {
        // The input is expected to be PFX text such as SM2GenerateKeyPair returns, opened with the
        // same password.
        return INSTANCE.sm2Facade.generateP10(base64EncryptedKeyData, pwd);
    }

    /**
     *使用SM2私钥和SM2证书合成PFX数据
     * @param base64EncryptedKeyData PFX密钥数据
     * @param certificate 证书
     * @param oldPassWord 口令
     * @return 返回P12数据，BASE64编码
     * @throws PKIException 当进行证书合成出错时，抛出该异常
     */
    public static String SM2CombineP12(
            String base64EncryptedKeyData,
            String certificate, String oldPassWord)
            throws PKIException {
        // The third argument is passed on as the password, both to open the given PFX data and to
        // protect the combined result.
        return INSTANCE.sm2Facade.combineP12(base64EncryptedKeyData, certificate, oldPassWord);
    }

    /**
     *使用SM2私钥和SM2证书合成PFX文件，
     * 只需要数据时请使用{@link P12FileKit#SM2CombineP12Data(X509Cert, PrivateKey, String)}这个方法
     * @param cert 证书对象
     * @param priKey 私钥对象
     * @param newPassWord 新口令
     * @param p12FileName PFX文件名称
     * @return 返回P12文件名称
     * @throws PKIException 当进行证书成出错时，抛出该异常
     */
    public static String SM2CombineP12File(X509Cert cert,
                                           PrivateKey priKey, String newPassWord, String p12FileName)
            throws PKIException {
        // The file name returned is the one passed in.
        return INSTANCE.sm2Facade.combineP12File(cert, priKey, newPassWord, p12FileName);
    }

    /**
     *使用SM2私钥和SM2证书合成PFX二进制数据
     * @param cert 证书对象
     * @param priKey 私钥对象
     * @param newPassWord 新口令
     * @return 返回P12文件数据
     * @throws PKIException 当进行证书合成出错时，抛出该异常
     */
    public static byte[] SM2CombineP12Data(X509Cert cert,
                                           PrivateKey priKey, String newPassWord)
            throws PKIException {
        return INSTANCE.sm2Facade.combineP12Data(cert, priKey, newPassWord);
    }

    /**
     *产生RSA算法的PFX证书文件
     * @param bitLength 产生的密钥对的长度
     * @param pwd 口令（指定获取RSA加密的密钥的口令）
     * @return PFX密钥文件，BASE64编码
     * @throws PKIException 当产生算法为不支持的算法时，抛出PKIException
     */
    public static String RSAGenerateKeyPair(int bitLength, String pwd)
            throws PKIException {
        // A Mechanism named "RSA" is built on each call; how bitLength is checked rests with the
        // RSA facade.
        return INSTANCE.rsaFacade.generateKeyPair(new Mechanism("RSA"), bitLength, pwd);
    }

    /**
     * 使用RSA私钥产生P10。
     * @param base64EncryptedKeyData PFX密钥数据，BASE64编码
     * @param pwd 口令
     * @return 返回P10数据
     * @throws PKIException 生成P10证书请求出错，抛出该错误
     */
    public static String RSAGenerateP10(String base64EncryptedKeyData, String pwd)
            throws PKIException {
        return INSTANCE.rsaFacade.generateP10(base64EncryptedKeyData, pwd);
    }

    /**
     *使用RSA私钥和证书合成PFX数据
     * @param base64EncryptedKeyData PFX密钥数据
     * @param certificate 生成的证书BASE64编码
     * @param oldPassWord 口令
     * @return 返回P12数据，BASE64编码
     * @throws PKIException 当进行证书合成出错时，抛出该异常
     */
    public static String RSACombineP12(
            String base64EncryptedKeyData,
            String certificate, String oldPassWord)
            throws PKIException {
        // The password is passed on unchanged, so the new PFX keeps the old password.
        return INSTANCE.rsaFacade.combineP12(base64EncryptedKeyData, certificate, oldPassWord);
    }

    /**
     *使用RSA私钥和证书合成PFX文件，
     * 只需要数据时请使用{@link P12FileKit#RSACombineP12Data(X509Cert, PrivateKey, String)}这个方法
     * @param cert RSA证书对象
     * @param priKey RSA私钥对象
     * @param newPassWord 新口令
     * @param p12FileName PFX文件名称
     * @return 返回P12文件名称
     * @throws PKIException 当进行证书成出错时，抛出该异常
     */
    public static String RSACombineP12File(X509Cert cert,
                                           PrivateKey priKey, String newPassWord, String p12FileName)
            throws PKIException {
        return INSTANCE.rsaFacade.combineP12File(cert, priKey, newPassWord, p12FileName);
    }

    /**
     *使用RSA私钥和证书合成PFX二进制数据
     * @param cert 证书对象
     * @param priKey 私钥对象
     * @param newPassWord 新口令
     * @return 返回P12文件二进制数据
     * @throws PKIException 当进行证书合成出错时，抛出该异常
     */
    public static byte[] RSACombineP12Data(X509Cert cert,
                                           PrivateKey priKey, String newPassWord)
            throws PKIException {
        return INSTANCE.rsaFacade.combineP12Data(cert, priKey, newPassWord);
    }

    /**
     * 获取ECC算法P12类
     * @return P12FileECCImpl
     */
    public static P12FileFacade ecc() {
        // This class has no static ECC shortcuts, so ECC callers go through this facade directly.
        return INSTANCE.eccFacade;
    }

    /**
     * 获取RSA算法P12类
     * @return P12FileRSAImpl
     */
    public static P12FileFacade rsa() {
        return INSTANCE.rsaFacade;
    }

    /**
     * 获取SM2算法P12类
     * @return P12FileSM2Impl
     */
    public static P12FileFacade sm2() {
        return INSTANCE.sm2Facade;
    }
}
