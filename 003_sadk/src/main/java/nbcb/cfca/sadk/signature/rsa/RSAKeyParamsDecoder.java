/*
 * Converts JCA RSA public and private keys into BouncyCastle RSAKeyParameters for the lightweight
 * engines. Keys that already expose RSA interfaces are read through their getters; any other key
 * is parsed from its encoded form with BouncyCastle's key factories. A key that cannot be parsed
 * as RSA, such as an SM2 key, is logged and rethrown as a generic Exception.
 */
package nbcb.cfca.sadk.signature.rsa;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.util.PrivateKeyFactory;
import nbcb.cfca.sadk.org.bouncycastle.crypto.util.PublicKeyFactory;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * RSA公私钥BC格式的生成的统一方法
 */
public final class RSAKeyParamsDecoder {

    /**
     * Static helpers only.
     */
    private RSAKeyParamsDecoder(){}

    /**
     * Produces public (non-private) parameters from the modulus and public exponent; a null key
     * throws.
     */
    public static RSAKeyParameters generatePublicKeyParameter(PublicKey publicKey) throws Exception {
        if(null == publicKey){
            throw new Exception("the publicKey is null,can not generate PublicKeyParameter!!!");
        }

        RSAKeyParameters params = null;

        // JCA RSA keys are read directly, which avoids encoding and parsing them again.
        if( publicKey instanceof RSAPublicKey) {
            RSAPublicKey pubKey = (RSAPublicKey) publicKey;

            params = new RSAKeyParameters(
                    false,
                    pubKey.getModulus(),
                    pubKey.getPublicExponent());
        }else {
            // 定义数组为空
            byte[] encoding = null;

            try {
                // 公钥
                encoding =  publicKey.getEncoded();

                // Other keys are parsed as an X.509 SubjectPublicKeyInfo. The cast below throws
                // for non-RSA key types, which the catch turns into the invalid-format error.
                SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(encoding);

                //最终返回BC的公钥格式参数 ：RSAKeyParameters类型
                params = (RSAKeyParameters)PublicKeyFactory.createKey(pubKeyInfo);
            } catch (Exception e) {
                //密钥不合法的情况：例如SM2PublicKey
                LoggerManager.exceptionLogger.error(
                        "the publicKey invalid format,can not generate PublicKeyParameter: {}",
                        Hex.toHexString(encoding), e);
                // The log entry carries the hex of the encoding; the thrown Exception keeps the
                // cause.
                throw new Exception("the publicKey invalid format,can not generate PublicKeyParameter ", e);
            }
        }
        return params;
    }

    /**
     * Produces private parameters; CRT form is used when the key carries usable prime factors.
     */
    public static RSAKeyParameters generatePrivateKeyParameter(PrivateKey privateKey) throws Exception {
        if(null == privateKey){
            throw new Exception("the privateKey is null,can not decrypt");
        }

        RSAKeyParameters params = null;

        // This check must come before the plain RSAPrivateKey branch, because a CRT key also
        // matches that interface.
        if( privateKey instanceof RSAPrivateCrtKey){
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) privateKey;

            // 素数为0时不使用CRT参数
            BigInteger primeP = k.getPrimeP();
            BigInteger primeQ = k.getPrimeQ();
            // A CRT key that reports p or q as zero lacks real CRT values, so only the modulus and
            // private exponent are used.
            if(BigInteger.ZERO.equals(primeP)|| BigInteger.ZERO.equals(primeQ)){
                params = new RSAKeyParameters(
                        true,
                        k.getModulus(),
                        k.getPrivateExponent());
            }else{
                // Full CRT parameters, in the order n, e, d, p, q, dP, dQ, qInv that the
                // constructor expects.
                params = new RSAPrivateCrtKeyParameters(
                        k.getModulus(),	// n
                        k.getPublicExponent(), // e
                        k.getPrivateExponent(),	// d
                        primeP,		// p
                        primeQ,		// q
                        k.getPrimeExponentP(), // dP
                        k.getPrimeExponentQ(), // dQ
                        k.getCrtCoefficient()); // qInv
            }
        }else if(privateKey instanceof RSAPrivateKey){
            // Without CRT data only the modulus and private exponent are available.
            RSAPrivateKey k = (RSAPrivateKey) privateKey;

            params = new RSAKeyParameters(
                    true,
                    k.getModulus(),
                    k.getPrivateExponent());
        }
        else {
            //私钥不是JCE的RSA私钥类型时，使用BC提供的方法进行解析
            byte[] encoding = null;
            try {
                // 取私钥 PKCS#8 格式
                encoding = privateKey.getEncoded();
                //最终返回BC的私钥格式参数 ：RSAKeyParameters类型
                params = (RSAKeyParameters) PrivateKeyFactory.createKey(encoding);
            } catch (Exception e) {
                //密钥不合法的情况：例如SM2PrivateKey
                LoggerManager.exceptionLogger.error(
                        "the privateKey invalid format,can not generate PrivateKeyParameter: {}",
                        privateKey.getAlgorithm(), e);
                // Only the key's algorithm name is logged here, not its encoding.
                throw new Exception("the privateKey invalid format,can not generate PrivateKeyParameter ", e);
            }
        }

        // Never null on return: each branch either sets params or throws.
        return params;
    }

}
