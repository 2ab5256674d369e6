/*
 * Converts key material into the card key types. Encoded X.509 or PKCS#8 bytes are parsed with an
 * EC KeyFactory from SADKProvider and then wrapped. Existing key objects are returned as they are
 * or wrapped, depending on their class. Decoding failures become CryptoParameterException, and an
 * unsupported key class gives plain CryptoException. dumpPublicKey formats public coordinates as
 * text for messages.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.jcajce.provider.SADKProvider;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * ECC密码计算算法辅助根据SoftKeyData构造密钥对象的工具类
 */
public final class ECCCardKeyHelper {

    private ECCCardKeyHelper(){}


    /**
     * 以X509格式的算法原码构造ECDSA公钥对象
     *
     * @param x509SoftKeyData X509格式算法原码
     * @return 相应的公钥对象
     * @throws CryptoException 密码操作异常
     */
    public static PublicKey decodeECPublicKey(byte[] x509SoftKeyData) throws CryptoException {
        if (x509SoftKeyData == null) {
            throw new CryptoParameterException("ECCCard decodeECPublicKey failure with null publicKey");
        }
        try {
            // The factory result is cast straight to BCECPublicKey, so this depends on the SADK
            // provider returning that class. Any other type would raise an uncaught
            // ClassCastException.
            KeyFactory kf = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
            //X509
            X509EncodedKeySpec x509spec = new X509EncodedKeySpec(x509SoftKeyData);
            PublicKey pubKey = kf.generatePublic(x509spec);
            return new ECCCardPublicKey((BCECPublicKey) pubKey);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoParameterException("ECCCard decodeECPublicKey failure with NoSuchAlgorithm", e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoParameterException("ECCCard decodeECPublicKey failure with InvalidKeySpec", e);
        }
    }

    /**
     * 以PKCS8格式的算法原码构造ECDSA私钥对象
     *
     * @param pkcs8SoftKeyData PKCS8格式算法原码
     * @return 相应的私钥对象
     * @throws CryptoException 密码操作异常
     */
    public static PrivateKey decodeECPrivateKey(byte[] pkcs8SoftKeyData) throws CryptoException {

        if (pkcs8SoftKeyData == null) {
            throw new CryptoParameterException("ECCCard decodeECPrivateKey failure with null privateKey");
        }
        try {
            // Same flow as decodeECPublicKey, except that the parsed key is cast to BCECPrivateKey
            // and wrapped as ECCCardExternalPrivateKey.
            KeyFactory kf = KeyFactory.getInstance("EC", SADKProvider.INSTANCE());
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8SoftKeyData);
            PrivateKey privKey = kf.generatePrivate(keySpec);
            return new ECCCardExternalPrivateKey((BCECPrivateKey) privKey);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoParameterException("ECCCard decodeECPrivateKey failure with NoSuchAlgorithm", e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoParameterException("ECCCard decodeECPrivateKey failure with InvalidKeySpec", e);
        }
    }

    /**
     * 将公钥对象转换为ECC卡公钥对象
     *
     * @param publicKey 公钥参数
     * @return ECC卡公钥对象
     * @throws CryptoException 密码操作异常
     */
    public static PublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {
        if (publicKey == null) {
            throw new CryptoParameterException("ECCCard buildExternalPublicKey failure with null publicKey");
        }
        // The order of checks matters. ECCCardPublicKey is itself a BCECPublicKey, so it must be
        // tested first, or a card key would be wrapped a second time. An existing card key is
        // returned as the same object.
        BCECPublicKey pubKey;
        if (publicKey instanceof ECCCardPublicKey) {
            pubKey = (ECCCardPublicKey) publicKey;
        } else if (publicKey instanceof BCECPublicKey) {
            pubKey = new ECCCardPublicKey((BCECPublicKey) publicKey);
        } else {
            throw new CryptoException("ECCCard buildExternalPublicKey failure with not support key: " + publicKey.getClass());
        }
        return pubKey;
    }

    /**
     * 将私钥对象转换为ECC卡私钥对象（内部私钥与ECC卡外部私钥原样返回）
     *
     * @param privateKey 私钥参数
     * @return ECC卡私钥对象
     * @throws CryptoException 密码操作异常
     */
    public static PrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {
        // A null input fails as a parameter error, while an unsupported class fails with plain
        // CryptoException, so callers can tell the two apart.
        if (privateKey == null) {
            throw new CryptoParameterException("ECCCard buildExternalPrivateKey failure with null privateKey");
        }
        PrivateKey privKey;
        // Internal and external card keys come back unchanged. Only a bare BCECPrivateKey gets
        // wrapped as a new external card key.
        if (privateKey instanceof ECCCardInternalPrivateKey) {
            privKey = (ECCCardInternalPrivateKey) privateKey;
        } else if (privateKey instanceof ECCCardExternalPrivateKey) {
            privKey = (ECCCardExternalPrivateKey) privateKey;
        } else if (privateKey instanceof BCECPrivateKey) {
            privKey = new ECCCardExternalPrivateKey((BCECPrivateKey) privateKey);
        } else {
            throw new CryptoException("ECCCard buildExternalPrivateKey failure with not support key: " + privateKey.getClass());
        }
        return privKey;
    }

    /**
     * Produces the label "X|Y|H=" followed by the three hex strings joined with "|", in the order
     * X, Y, H.
     */
    public static String dumpPublicKey(byte[] pubX, byte[] pubY, byte[] pubH) {
        return String.format("X|Y|H=%s|%s|%s",
                DataHelper.toHexString(pubX),
                DataHelper.toHexString(pubY),
                DataHelper.toHexString(pubH));
    }
}
