package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Internal helper for building external key of RSA card key operations
 */
public final class RSACardKeyHelper {

    /**
     * Not instantiable
     */
    private RSACardKeyHelper() {
    }

    /**
     * build external public key from another public key
     *
     * @param publicKey
     *            the public key of RSA to be encapsulated
     * @return the rsa public key
     * @throws CryptoException
     *             while any error
     */
    public static RSAPublicKey buildPublicKey(final PublicKey publicKey)
            throws CryptoException {
        // Null is rejected up front so the instanceof chain below never sees it and the failure is
        // reported as a parameter error.
        if (publicKey == null) {
            throw new CryptoParameterException("RSACard buildExternalPublicKey failure with null publicKey");
        }

        RSAPublicKey pubKey;
        // A key that is already an RSACardPublicKey is returned as is, so wrapping an already
        // wrapped key never re-encodes it.
        if (publicKey instanceof RSACardPublicKey) {
            pubKey = (RSACardPublicKey) publicKey;
        } else if (publicKey instanceof RSAPublicKey) {
            // Any other RSAPublicKey is converted through modulus and public exponent only, so it
            // always becomes an external soft key with keyIndex -1.
            byte[] keyData = buildExternalKeyData((RSAPublicKey) publicKey);
            pubKey = RSACardPublicKey.buildExternalSoftKey(keyData);
        } else {
            // Non-RSA public keys are not converted; the message carries the concrete class to
            // show which key type was passed.
            throw new CryptoException("RSACard buildExternalPublicKey failure with not support key: " + publicKey.getClass());
        }

        return pubKey;
    }

    /**
     * build external public key from external public key data
     *
     * @param pubKeyData
     *            the public key data to be encapsulated
     * @return the rsa public key
     * @throws CryptoException
     *             while any error
     */
    public static RSAPublicKey buildExternalPublicKey(final byte[] pubKeyData)
            throws CryptoException {
        if (pubKeyData == null) {
            throw new CryptoParameterException("RSACard buildExternalPublicKey failure with null pubKeyData");
        }

        try {
            // Any failure while parsing the key data is logged with a bounded dump of the input
            // and rethrown wrapped, so callers only see CryptoException.
            return RSACardPublicKey.buildExternalSoftKey(pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("RSACard buildExternalPublicKey failure with invalid pubKeyData: {}",
                        DataHelper.dump4KPartData(pubKeyData), e);
            }
            throw new CryptoException("RSACard buildExternalPublicKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * build public key for internal hard card operations
     *
     * @param keyIndex
     *            the index of key
     * @param keyUsage
     *            the key usage
     * @param pubKeyData
     *            the public key data to be encapsulated
     * @return the rsa public key
     * @throws CryptoException
     *             while any error
     */
    public static RSAPublicKey buildInternalPublicKey(final int keyIndex,
            final int keyUsage, final byte[] pubKeyData) throws CryptoException {
        // Internal keys need a positive index; zero and negatives are the values that
        // isInternalKey treats as external.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("RSACard buildInternalPublicKey failure with keyIndex=" + keyIndex);
        }
        if (pubKeyData == null) {
            throw new CryptoParameterException("RSACard buildInternalPublicKey failure with null pubKeyData");
        }

        try {
            return RSACardPublicKey.buildInternalHardKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("RSACard buildInternalPublicKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("RSACard buildInternalPublicKey failure with invalid pubKeyData", e);
        }

    }

    /**
     * build private key from another private key if can
     *
     * @param privateKey
     *            the private key to be converted
     * @return the converted private key of RSA
     * @throws CryptoException
     *             while any error
     */
    public static RSAPrivateKey buildPrivateKey(final PrivateKey privateKey)
            throws CryptoException {
        if (privateKey == null) {
            throw new CryptoParameterException("RSACard buildExternalPrivateKey failure with null privateKey");
        }

        // The external key definition can be returned transparently
        RSAPrivateKey privKey;
        // Both card key types are returned unchanged, so a key already bound to the card keeps its
        // index and usage.
        if (privateKey instanceof RSACardExternalPrivateKey) {
            privKey = (RSACardExternalPrivateKey) privateKey;
        } else if (privateKey instanceof RSACardInternalPrivateKey) {
            privKey = (RSACardInternalPrivateKey) privateKey;
        } else if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;

            // Only CRT keys within the card limits are converted; a CRT key outside them falls
            // back to being returned as a plain RSAPrivateKey rather than failing.
            boolean valid = isValidRSAPrivateCrtKey(crtKey);
            if (valid) {
                byte[] keyData = buildExternalKeyData(crtKey);

                privKey = new RSACardExternalPrivateKey(keyData);
            } else {
                privKey = (RSAPrivateKey) privateKey;
            }
        } else if (privateKey instanceof RSAPrivateKey) {
            // A non-CRT RSA private key cannot be packed into external key data, so it passes
            // through untouched.
            privKey = (RSAPrivateKey) privateKey;
        } else {
            // The same message is used for null and for non-RSA keys only by coincidence of
            // wording; this branch is reached only for non-RSA keys.
            throw new CryptoParameterException("RSACard buildExternalPrivateKey failure with not RSAPrivateKey");
        }

        return privKey;
    }

    /**
     * build external private key from external private key data
     *
     * @param priKeyData
     *            the private key data to be encapsulated
     * @return the rsa private key
     * @throws CryptoException
     *             while any error
     */
    public static RSAPrivateKey buildExternalPrivateKey(final byte[] priKeyData)
            throws CryptoException {
        if (priKeyData == null) {
            throw new CryptoParameterException("RSACard buildExternalPrivateKey failure with null priKeyData");
        }

        try {
            return new RSACardExternalPrivateKey(priKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("RSACard buildExternalPrivateKey failure with invalid priKeyData: {}",
                        DataHelper.dump4KPartData(priKeyData), e);
            }
            throw new CryptoException("RSACard buildExternalPrivateKey failure with invalid priKeyData", e);
        }
    }

    /**
     * build private key for internal hard card operations
     *
     * @param keyIndex
     *            the index of key
     * @param keyUsage
     *            the key usage
     * @param pubKeyData
     *            the public key data to be encapsulated
     * @return the rsa private key
     * @throws CryptoException
     *             while any error
     */
    public static RSAPrivateKey buildInternalPrivateKey(final int keyIndex,
            int keyUsage, final byte[] pubKeyData) throws CryptoException {
        // Same index rule as buildInternalPublicKey: the private key is addressed by a positive
        // card index and carries public key data only.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("RSACard buildInternalPrivateKey failure with keyIndex=" + keyIndex);
        }
        if (pubKeyData == null) {
            throw new CryptoParameterException("RSACard buildInternalPrivateKey failure with null pubKeyData");
        }

        try {
            return new RSACardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error("RSACard buildInternalPrivateKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("RSACard buildInternalPrivateKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * build external key data from another rsa public key
     *
     * @param publicKey
     *            the public key
     * @return the external public key data
     * @throws CryptoException
     *             while any error
     */
    private static byte[] buildExternalKeyData(final RSAPublicKey publicKey)
            throws CryptoException {
        if (publicKey == null) {
            throw new CryptoParameterException("RSACard buildExternalKeyData failure: missing publicKey");
        }

        // The public flag is false because this parameter object describes a public key.
        RSAKeyParameters params = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());

        RSACardRefPublicKeyParams keyParameters = new RSACardRefPublicKeyParams(params);
        // The clone keeps callers from changing the array held by the parameter object.
        return keyParameters.keyData.clone();
    }

    /**
     * build external key data from another rsa private key
     *
     * @param privateKey
     *            the private key
     * @return the external private key data
     * @throws CryptoException
     *             while any error
     */
    private static byte[] buildExternalKeyData(final RSAPrivateCrtKey privateKey)
            throws CryptoException {

        if (privateKey == null) {
            throw new CryptoParameterException("RSACard buildExternalKeyData failure: missing privateKey");
        }

        // All eight CRT components are copied, so a key whose getters return null fails earlier in
        // isValidRSAPrivateCrtKey rather than here.
        RSAPrivateCrtKeyParameters params = new RSAPrivateCrtKeyParameters(privateKey.getModulus(),
                privateKey.getPublicExponent(), privateKey.getPrivateExponent(),
                privateKey.getPrimeP(), privateKey.getPrimeQ(),
                privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(),
                privateKey.getCrtCoefficient());

        RSACardRefPrivateKeyParams keyParameters = new RSACardRefPrivateKeyParams(params);
        return keyParameters.keyData.clone();
    }


    /**
     * 并非可以任何情况下都可以把 RSAPrivateCrtKey 转换成卡内可用的外部密钥。
     * 比如模或私钥指数超过 4096 位，公钥指数超过 32 位，或者 CRT 分量超过模长的一半，或者 key 的信息丢失部分。
     *
     * @param crtKey
     *            the private key
     * @return whether the private key can be converted
     */
    private static boolean isValidRSAPrivateCrtKey(final RSAPrivateCrtKey crtKey) {
        boolean isValidRSAPrivateCrtKey;

        // A null key is reported as not convertible instead of throwing, which makes
        // buildPrivateKey fall back to passing it through.
        if (crtKey == null) {
            isValidRSAPrivateCrtKey = false;
        } else {
            // maximal bit-length of modulus n and private exponent d
            final int modulusBitsLengthLimited = 4096;
            // maximal bit-length of public exponent e
            final int exponentBitsLengthLimited = 32;

            // Delegation variables
            BigInteger n = crtKey.getModulus();
            BigInteger e = crtKey.getPublicExponent();

            // Calculate prime bits-length limited
            final int modulusBitsLength = ((7 + n.bitLength()) >> 3) << 3; // Round up the n.bitLength to the nearest 8 bits.
            // Example: a 2047-bit modulus rounds to 2048 bits, so p, q, dp, dq and qinv may each
            // be at most 1024 bits.
            final int othersBitsLength =  modulusBitsLength >> 1; // p, q, dp, dq, qinv: at most half of the modulus bits

            BigInteger d = crtKey.getPrivateExponent();

            // The checks short-circuit left to right; any component that is null or zero fails the
            // whole key.
            isValidRSAPrivateCrtKey = checkBitLength(n, modulusBitsLengthLimited) && checkBitLength(e, exponentBitsLengthLimited)
                    && checkBitLength(d, modulusBitsLengthLimited)
                    && checkBitLength(crtKey.getPrimeP(), othersBitsLength) && checkBitLength(crtKey.getPrimeQ(), othersBitsLength)
                    && checkBitLength(crtKey.getPrimeExponentP(), othersBitsLength) && checkBitLength(crtKey.getPrimeExponentQ(), othersBitsLength)
                    && checkBitLength(crtKey.getCrtCoefficient(), othersBitsLength);
        }

        return isValidRSAPrivateCrtKey;
    }

     /**
     * check whether the specified bigInteger could be the integer of bit-length pass checking.
     *
     * @param x
     *            the BigInteger to be checked
     * @param bitLengthLimited
     *            the bit-length limited inclusive
     * @return is this BigInteger pass checking
     */
    private static boolean checkBitLength(final BigInteger x, int bitLengthLimited) {
        boolean isValidParameter;

        if (x == null) {
            isValidParameter = false;
        } else {
            int bitLength = x.bitLength();

            // Zero has bit length 0, so a zero component is rejected as well as one above the
            // limit.
            isValidParameter = bitLength > 0 && bitLength <= bitLengthLimited;
        }

        return isValidParameter;
    }
}
