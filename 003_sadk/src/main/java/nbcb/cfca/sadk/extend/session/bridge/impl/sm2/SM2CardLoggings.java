/*
 * Builds the diagnostic text the SM2Card bridge reports when key generation, signing,
 * verification, encryption or decryption fails. The two message builders return strings for
 * callers to put into exceptions. The warning methods write straight to
 * LoggerManager.exceptionLogger, checking the level first so hex dumps and key toString calls are
 * skipped when that level is off. Input buffers are dumped through DataHelper.dump4KPartData, and
 * keys through their toString or dumpPublicKey.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.sm2;

import java.security.KeyPair;

import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * SM2Card输出大量日志文本辅助类
 *
 */
public final class SM2CardLoggings {
    private SM2CardLoggings() {
    }

    /**
     * 构造私钥SM3杂凑后签名失败的错误消息
     *
     * @param sm2Key     SM2私钥
     * @param dataInput  输入数据
     * @return 错误信息
     */
    static String buildPrivateKeySignByHashFailedMessage(SM2CardKey sm2Key, byte[] dataInput) {
        // Capacity 128 only presizes the buffer; longer messages simply grow it.
        StringBuilder builder = new StringBuilder(128);
        if (sm2Key != null && sm2Key.isInternalKey()) {
            builder.append("SM2Card cardPrivateKeySignByHash");
        } else {
            builder.append("SM2Card cardPrivateKeySignByHash");
        }
        builder.append(" failure: ");

        // A null key is allowed: only the input dump is then appended, so the message still shows
        // the data that failed.
        if (sm2Key != null) {
            builder.append(",keyIndex: ").append(sm2Key.getKeyIndex());
            // dumpPublicKey gives the X|Y|Z hex text for SM2CardPublicKey and internal private
            // keys, and the fixed text SM2CardInvalidKey for the placeholder key.
            builder.append(",params: ").append(sm2Key.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));
        return builder.toString();
    }

    /**
     * 构造公钥SM3杂凑后验签名失败的错误消息
     *
     * @param sm2Key     SM2公钥
     * @param dataInput  输入数据
     * @return 错误信息
     */
    static String buildPublicKeyVerifyByHashFailedMessage(SM2CardKey sm2Key, byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        if (sm2Key != null && sm2Key.isInternalKey()) {
            builder.append("SM2Card cardPublicKeyVerifyByHash");
        } else {
            builder.append("SM2Card cardPublicKeyVerifyByHash");
        }
        builder.append(" failure: ");

        if (sm2Key != null) {
            builder.append(",keyIndex: ").append(sm2Key.getKeyIndex());
            builder.append(",params: ").append(sm2Key.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));
        return builder.toString();
    }

    /**
     * Appends each half of the pair on its own line through its toString, or writes keyPair=null
     * for a null pair. It returns the same builder so the caller can keep appending.
     */
    static StringBuilder buildKeyPairCheckFailed(StringBuilder builder, KeyPair keyPair) {
        if (keyPair != null) {
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(keyPair.getPublic());
        } else {
            builder.append("\nkeyPair=null");
        }
        return builder;
    }

    static void warningGenerateKeyPairFailed(boolean isExport, int bitLength, int keyIndex, int keyUsage, Throwable e) {
        // The level is checked before any text is built, so nothing is formatted when error
        // logging is off.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card generateKeyPair failure: ");
            builder.append("isExport=").append(isExport);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * A null hash is written as an empty string and is never passed to the dump helper.
     */
    static void warningSignByHashFailed(SM2CardKey sm2Key, byte[] sm3HashValue, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card signByHash failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", sm3HashValue=").append(sm3HashValue == null ? "" : DataHelper.dump4KPartData(sm3HashValue));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * This overload reports a verification that returned a result code rather than throwing,
     * logged at warn level with the code in hex. The Throwable overload below logs at error level
     * instead.
     */
    static void warningVerifyByHashFailed(SM2CardKey sm2Key, byte[] sm3HashValue, byte[] sm2SignValue, int returnResult) {
        if (LoggerManager.exceptionLogger.isWarnEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card verifyByHash failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", sm3HashValue=").append(DataHelper.dump4KPartData(sm3HashValue));
            builder.append(", sm2SignValue=").append(DataHelper.dump4KPartData(sm2SignValue));
            builder.append(", returnResult=").append(NumberHelper.hex(returnResult));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.warn(warning);
        }
    }

    /**
     * Same text as the result-code overload minus the code, with the thrown cause attached at
     * error level.
     */
    static void warningVerifyByHashFailed(SM2CardKey sm2Key, byte[] sm3HashValue, byte[] sm2SignValue, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card verifyByHash failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", sm3HashValue=").append(DataHelper.dump4KPartData(sm3HashValue));
            builder.append(", sm2SignValue=").append(DataHelper.dump4KPartData(sm2SignValue));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    static void warningEncryptFailed(SM2CardKey sm2Key, byte[] sourceData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card [PublicKeyOperation]encrypt failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            // A null source is written as an empty string and is never passed to the dump helper.
            builder.append(", sourceData=").append(sourceData == null ? "" : DataHelper.dump4KPartData(sourceData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * Mirrors warningEncryptFailed for decryption with a private key; a null encryptData is logged
     * as an empty string.
     */
    static void warninDecryptFailed(SM2CardKey sm2Key, byte[] encryptData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card [PrivateKeyOperation]decrypt failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", encryptData=").append(encryptData == null ? "" : DataHelper.dump4KPartData(encryptData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

}
