/*
 * Converts JCA RSA keys into the C200RSAKey forms. Keys already of a C200 class are returned
 * unchanged. Other RSA CRT private keys and RSA public keys are encoded into card key data through
 * RSARefPrivateKeyParams or RSARefPublicKeyParams and wrapped as software keys. Private keys that
 * fail the size checks, or that lack CRT parameters, map to C200RSAInvalidKey.INSTANCE. Keys that
 * are not RSA raise CardException.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * 隐藏RSA硬件密钥的实际实现 <br>
 *
 *
 */
public final class C200RSAKeyUtil {

    private C200RSAKeyUtil(){}

    /**
     * 如果privateKey是 {@link C200InternalRSAPrivateKey} ,{@link C200ExternalRSAPrivateKey}
     *  则直接转型返回 ,  C200RSACard 不支持的密钥将被返回{@link C200RSAInvalidKey#INSTANCE} ,
     *  否则将privateKey 转成 {@link C200ExternalRSAPrivateKey}
     */
    public static C200RSAKey buildC200RSAPrivateKey(PrivateKey privateKey) throws CardException {

        final C200RSAKey privKey;

        // The C200 classes are tested before the generic RSA interfaces. C200InternalRSAPrivateKey
        // implements RSAPrivateKey, so testing it later would turn a hardware key into the invalid
        // marker.
        if( privateKey instanceof C200ExternalRSAPrivateKey ){
            privKey = (C200ExternalRSAPrivateKey) privateKey;
        }
        else if( privateKey instanceof C200InternalRSAPrivateKey ){
            privKey = (C200InternalRSAPrivateKey) privateKey;
        }
        else if( privateKey instanceof RSAPrivateCrtKey ){

            final RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
            boolean valid = isValidRSAPrivateCrtKey(crtKey);

            // Only keys within the size limits are encoded. Others fall back to the marker instead
            // of throwing, so the caller receives an invalid key rather than an exception.
            if( valid ){
                byte[] keyData = buildExternalKeyData(crtKey);
                privKey = new C200ExternalRSAPrivateKey(keyData);
            }else{
                privKey = C200RSAInvalidKey.INSTANCE;
            }

        }else if( privateKey instanceof RSAPrivateKey ){

            // buildExternalKeyData needs the CRT parameters, so a plain RSAPrivateKey maps to the
            // marker instead of raising an error.
            privKey = C200RSAInvalidKey.INSTANCE;
        }
        else{
            throw new CardException("C200RSACard decrypt failure: not support key: "+privateKey.getClass());
        }
        return privKey;
    }

    /**
     * 如果publicKey是 {@link C200RSAPublicKey},则直接转型返回, 否则将publicKey 转成 本类型的公钥
     */
    public static C200RSAKey buildC200RSAPublicKey(PublicKey publicKey) throws CardException {

        final C200RSAKey pubKey;
        // Checked first so an existing C200 key keeps its keyIndex. The conversion below always
        // produces index -1, a software key.
        if( publicKey instanceof C200RSAPublicKey ) {
            pubKey = (C200RSAPublicKey)publicKey;
        }
        else if(publicKey instanceof RSAPublicKey ){
            // 外部的软RSA公钥
            byte[] keyData = buildExternalKeyData((RSAPublicKey) publicKey);
            pubKey = C200RSAPublicKey.buildExtervalSoftKey(keyData);
        }
        else{
            throw new CardException("C200RSACard verifyByHash failure: not support key: "+publicKey.getClass());
        }
        return pubKey;
    }

    /** 将公钥{@link RSAPublicKey}的模,公钥指数转换成 {@code keyData} */
    private static byte[] buildExternalKeyData(RSAPublicKey publicKey) throws CardException {
        if( publicKey == null ){
            throw new CardParameterException("buildExternalKeyData failure: missing publicKey");
        }
        // In Bouncy Castle, false marks these parameters as public.
        RSAKeyParameters params = new RSAKeyParameters(false,publicKey.getModulus(),publicKey.getPublicExponent());
        RSARefPublicKeyParams keyParameters = new RSARefPublicKeyParams(params);

        // Returns a clone so the caller's array is separate from the one held by keyParameters.
        return  keyParameters.keyData.clone();
    }

    /** 将私钥{@link RSAPrivateCrtKey}的各CRT参数转换成 {@code keyData} */
    private static byte[] buildExternalKeyData( RSAPrivateCrtKey privateKey) throws CardException {
        if( privateKey == null ){
            throw new CardParameterException("buildExternalKeyData failure: missing privateKey");
        }

        // Arguments follow the Bouncy Castle constructor order n, e, d, p, q, dP, dQ, qInv. Each
        // JCA getter maps to one of them.
        RSAPrivateCrtKeyParameters params = new RSAPrivateCrtKeyParameters(
                privateKey.getModulus(),privateKey.getPublicExponent(),privateKey.getPrivateExponent(),
                privateKey.getPrimeP(),privateKey.getPrimeQ(),
                privateKey.getPrimeExponentP(),privateKey.getPrimeExponentQ(),privateKey.getCrtCoefficient());

        RSARefPrivateKeyParams keyParameters = new RSARefPrivateKeyParams( params );
        return keyParameters.keyData.clone();
    }

    /** 是否是有效的{@link RSAPrivateCrtKey} ? */
    private final static boolean isValidRSAPrivateCrtKey(RSAPrivateCrtKey crtKey){

        boolean isValidRSAPrivateCrtKey;

        if( crtKey == null ){
            isValidRSAPrivateCrtKey = false;
        }
        else {

            final int modulusBitsLengthLimited = C200RSACardConstval.MODULUS_BITLENGTH_MAX;
            // EXPONENT_LENGTH_MAX is in bytes, so the public exponent may use at most 4 << 3 = 32
            // bits. The common value 65537 needs 17.
            final int exponentBitsLengthLimited = C200RSACardConstval.EXPONENT_LENGTH_MAX << 3;

            final BigInteger n = crtKey.getModulus();
            final BigInteger e = crtKey.getPublicExponent();

            // Rounds n up to whole bytes, as BigIntegers.parseModulusBitLength does: a 1020-bit n
            // gives (7+1020)>>3<<3 = 1024.
            int modulusBitsLength = (7 + n.bitLength()) >> 3 << 3;
            // p, q and the CRT values must fit in half the rounded modulus, for example 1024 bits
            // each for a 2048-bit key.
            int othersBitsLength = modulusBitsLength >> 1;

            final BigInteger d = crtKey.getPrivateExponent();

            // The checks stop at the first failing component. Any null or zero component makes the
            // key invalid.
            isValidRSAPrivateCrtKey = checkBitLength(n, modulusBitsLengthLimited)
                    && checkBitLength(e, exponentBitsLengthLimited)
                    && checkBitLength(d, modulusBitsLengthLimited)
                    && checkBitLength(crtKey.getPrimeP(), othersBitsLength)
                    && checkBitLength(crtKey.getPrimeQ(), othersBitsLength)
                    && checkBitLength(crtKey.getPrimeExponentP(), othersBitsLength)
                    && checkBitLength(crtKey.getPrimeExponentQ(), othersBitsLength)
                    && checkBitLength(crtKey.getCrtCoefficient(), othersBitsLength);
        }

        return isValidRSAPrivateCrtKey;
    }

    /** 是否是有效的RSA CRT 参数 ? */
    private final static boolean checkBitLength(BigInteger x, int bitLengthLimited){

        boolean isValidParameter ;
        if( x == null){
            isValidParameter = false;
        }else{
            int bitLength = x.bitLength();
            // Zero has bitLength 0 and is rejected. The limit is inclusive, so a value of exactly
            // bitLengthLimited bits passes.
            isValidParameter =  bitLength > 0 && bitLength <= bitLengthLimited ;
        }
        return isValidParameter;
    }
}
