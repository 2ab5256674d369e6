package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Builder for RSA cards logging warning
 */
public final class RSACardLoggings {

    private RSACardLoggings() {
    }

    /**
     * build warning message for private key operation
     *
     * @param rsaKey
     *            the rsa key
     * @param dataInput
     *            the input data of private key for RSA operation
     * @return the warning message for private key operation
     */
    static String buildPrivateKeyOperationRSAFailedMessage(final RSACardKey rsaKey, final byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        // Both branches append the same text, so the message does not reveal whether the key is
        // internal or external.
        if (rsaKey != null && rsaKey.isInternalKey()) {
            builder.append("RSACard cardPrivateKeyOperationRSA");
        } else {
            builder.append("RSACard cardPrivateKeyOperationRSA");
        }
        builder.append(" failure: ");
        // A null key still yields a message with the input dump, so callers may pass null without
        // a check.
        if (rsaKey != null) {
            builder.append(",keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append(",params: ").append(rsaKey.dumpPublicKey());
        }
        // Input is dumped through dump4KPartData, which keeps the message bounded for large
        // inputs.
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));

        // build the error warning;
        return builder.toString();
    }

    /**
     * build warning message for public key operation
     *
     * @param rsaKey
     *            the rsa key
     * @param dataInput
     *            the input data of public key for RSA operation
     * @return the warning message for public key operation
     */
    static String buildPublicKeyOperationRSAFailedMessage(final RSACardKey rsaKey, final byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        if (rsaKey != null && rsaKey.isInternalKey()) {
            builder.append("RSACard cardPublicKeyOperationRSA");
        } else {
            builder.append("RSACard cardPublicKeyOperationRSA");
        }
        builder.append(" failure: ");
        if (rsaKey != null) {
            builder.append(",keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append(",params: ").append(rsaKey.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));

        return builder.toString();
    }

    /**
     * build key pair check failed
     *
     * @param builder
     *            the builder for warning message
     *
     * @param keyPair
     *            the key pair
     * @return same builder for message builder
     */
    static StringBuilder buildKeyPairCheckFailed(final StringBuilder builder, final KeyPair keyPair) {
        if (keyPair != null) {
            // This cast assumes the pair holds an RSA public key; another key type would throw
            // ClassCastException while building the message.
            RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(pubKey);
            // The modulus is printed in hex so it can be compared directly with the hex key dumps
            // elsewhere in these messages.
            builder.append("\nmodule: ").append(pubKey.getModulus().toString(16));
        } else {
            builder.append("\nkeyPair=null");
        }

        return builder;
    }


    /**
     * log generate key pair failed
     *
     * @param isExport
     *            the flag of export key pair
     * @param bitLength
     *            the bit length of the new key pair
     * @param keyIndex
     *            the key index for storage
     * @param keyUsage
     *            the key usage for internal definition
     * @param e
     *            the throwable
     */
    static void warningGenerateKeyPairFailed(final boolean isExport, final int bitLength, final int keyIndex,
                                             final int keyUsage, final Throwable e) {
        // The message is built only when error logging is enabled, so the dump cost is not paid
        // otherwise.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard generateKeyPair failure: ");
            builder.append("isExport=").append(isExport);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);

            String warning = builder.toString();

            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * log signature by hash failed
     *
     * @param privateKey
     *            the private key for signature
     * @param hashWithAlgorithm
     *            the encoded hash with pkcs1 padding formatted
     * @param e
     *            the throwable
     */
    static void warningSignByHashFailed(final RSACardKey privateKey, final byte[] hashWithAlgorithm,
                                        final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard signByHash failure: ");
            builder.append(" privateKey=").append(privateKey);
            // Null hash data is logged as an empty string instead of being passed to the dump.
            builder.append(", hashWithAlgorithm=").append(hashWithAlgorithm == null ? "" :
                    DataHelper.dump4KPartData(hashWithAlgorithm));

            String warning = builder.toString();

            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * log verification by hash failed
     *
     * @param publicKey
     *            the public key for verification
     * @param hashWithAlgorithm
     *            the encoded hash with pkcs1 padding formatted
     * @param e
     *            the throwable
     */
    static void warningVerifyByHashFailed(final RSACardKey publicKey, final byte[] hashWithAlgorithm,
                                          final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard verifyByHash failure: ");
            builder.append(" publicKey=").append(publicKey);
            // Unlike the other warnings, the hash is dumped without a null guard.
            builder.append(", hashWithAlgorithm=").append(DataHelper.dump4KPartData(hashWithAlgorithm));

            String warning = builder.toString();

            LoggerManager.exceptionLogger.error(warning, e);
        }

    }

    /**
     * log encryption failed
     *
     * @param publicKey
     *            the public key for encryption
     * @param sourceData
     *            the data to be encrypted
     * @param e
     *            the throwable
     */
    static void warningEncryptFailed(final RSACardKey publicKey, final byte[] sourceData, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard [PublicKeyOperation]encrypt failure: ");
            builder.append(" publicKey=").append(publicKey);
            // Null source data is logged as empty, matching the sign warning.
            builder.append(", sourceData=").append(sourceData == null ? "" : DataHelper.dump4KPartData(sourceData));

            String warning = builder.toString();

            LoggerManager.exceptionLogger.error(warning, e);
        }

    }

    /**
     * log decrypt failed
     *
     * @param privateKey
     *            the private key for decrypt
     * @param encryptData
     *            the data to be decrypted
     * @param e
     *            the throwable
     */
    static void warninDecryptFailed(final RSACardKey privateKey, final byte[] encryptData, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard [PrivateKeyOperation]decrypt failure: ");
            builder.append(" privateKey=").append(privateKey);
            builder.append(", encryptData=").append(encryptData == null ? "" : DataHelper.dump4KPartData(encryptData));

            String warning = builder.toString();

            LoggerManager.exceptionLogger.error(warning, e);
        }

    }

}
