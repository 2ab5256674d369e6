/*
 * Builds failure messages and writes error or warning logs for card key operations: sign, verify,
 * key-pair generation, encryption and decryption. The message builders return strings that callers
 * put into their exceptions. The warning methods write to LoggerManager.exceptionLogger, and each
 * first checks that its level is enabled, so the text is only assembled when it will be logged.
 * Keys appear through toString or dumpPublicKey, and byte inputs through
 * DataHelper.dump4KPartData. A null key is tolerated throughout: the builders skip the key fields
 * and the loggers print null.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import java.security.KeyPair;

import nbcb.cfca.sadk.extend.session.util.DataHelper;
import nbcb.cfca.sadk.extend.session.util.NumberHelper;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * ECC卡服务默认实现的日志输出工具
 */
public final class ECCCardLoggings {

    private ECCCardLoggings(){}


    /**
     * 为密码操作异常构造错误提示信息（签名失败）
     * @param eccKey 密码操作密钥
     * @param dataInput 输入原文
     */
    static String buildPrivateKeySignByHashFailedMessage(ECCCardKey eccKey,byte[] dataInput){
        // With a null key, the message holds only the data part. Otherwise the key index and the
        // dumpPublicKey text come before it.
        StringBuilder builder = new StringBuilder(128);
        if (eccKey !=null && eccKey.isInternalKey()){
            builder.append("ECCCard cardPrivateKeySignByHash");
        }else{
            builder.append("ECCCard cardPrivateKeySignByHash");
        }
        builder.append(" failure: ");
        if (eccKey !=null){
            builder.append(",keyIndex: ").append(eccKey.getKeyIndex());
            builder.append(",params: ").append(eccKey.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));
        return builder.toString();
    }


    /**
     * 为密码操作异常构造错误提示信息（验签失败）
     * @param eccKey 密码操作密钥
     * @param dataInput 输入原文
     * @param signature 输入签名
     */
    static String buildPublicKeyVerifyByHashFailedMessage(ECCCardKey eccKey,byte[] dataInput,byte[] signature){
        StringBuilder builder = new StringBuilder(128);
        // Internal keys get the internal operation name. Any other key, including null, gets the
        // external name.
        if (eccKey !=null && eccKey.isInternalKey()){
            builder.append("ECCCard cardPublicKeyInternalVerifyByHash");
        }else{
            builder.append("ECCCard cardPublicKeyExternalVerifyByHash");
        }
        builder.append(" failure: ");
        if (eccKey !=null){
            builder.append(",curveId: ").append(eccKey.getCurveId());
            builder.append(",keyIndex: ").append(eccKey.getKeyIndex());
            builder.append(",keyParams: ").append(eccKey.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));
        builder.append(",signature: ").append(DataHelper.dump4KPartData(signature));
        return builder.toString();
    }

    /**
     * 输出KeyPair生成失败的错误信息
     * @param builder 已构造部分的错误提示信息
     * @param keyPair 已生成的错误KeyPair
     * @return 更新后的错误提示信息
     */
    static StringBuilder buildKeyPairCheckFailed(StringBuilder builder, KeyPair keyPair) {
        // Appends to the caller's builder and returns that same builder, so calls can be chained.
        // Each half of the pair is printed through its toString; for ECCCardInternalPrivateKey
        // that shows the index, usage and coordinates.
        if (keyPair != null) {
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(keyPair.getPublic());
        } else {
            builder.append("\nkeyPair=null");
        }
        return builder;
    }

    /**
     * 输出生成密钥对失败的错误日志
     * @param isExport 是否为可导出密钥对
     * @param bitLength 指定密钥对模长
     * @param keyIndex 指定密钥索引
     * @param keyUsage 指定密钥有效范围
     * @param e 相关的Throwable
     */
    static void warningGenerateKeyPairFailed(boolean isExport, int bitLength, int keyIndex,int keyUsage, Throwable e) {
        // Logged at error level with the throwable attached. The fields describe the requested key
        // pair, because no key object exists yet.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard generateKeyPair failure: ");
            builder.append("isExport=").append(isExport);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * ECC算法密钥对采用摘要签名方法执行签名操作失败
     * @param eccKey 执行签名的私钥
     * @param hashValue 签名时输入参数（摘要值）
     * @param e 相关的Throwable
     */
    static void warningSignByHashFailed(ECCCardKey eccKey,byte[] hashValue,Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard signByHash failure: ");
            builder.append(" eccKey=").append(eccKey);
            // A null hash is printed as an empty string here instead of being passed to
            // dump4KPartData.
            builder.append(", hashValue=").append(hashValue == null ? "" : DataHelper.dump4KPartData(hashValue));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * ECC算法密钥对采用摘要签名方法执行验签操作失败（无异常发生）
     * @param eccKey 执行验签的密钥
     * @param hashValue 签名时输入的原文摘要
     * @param signValue 被验证的签名值
     * @param returnResult 错误代码
     */
    static void warningVerifyByHashFailed(ECCCardKey eccKey,byte[] hashValue,byte[] signValue,int returnResult) {
        // Used when verification returns a failing code without throwing. It logs at warn level
        // with no throwable and shows the code in hex through NumberHelper.hex.
        if (LoggerManager.exceptionLogger.isWarnEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard verifyByHash failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", hashValue=").append(DataHelper.dump4KPartData(hashValue));
            builder.append(", signValue=").append(DataHelper.dump4KPartData(signValue));
            builder.append(", returnResult=").append(NumberHelper.hex(returnResult));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.warn(warning);
        }
    }

    /**
     * ECC算法密钥对采用摘要签名方法执行验签操作失败（验签操作异常）
     * @param eccKey 执行验签的密钥
     * @param hashValue 签名时输入的原文摘要
     * @param signValue 被验证的签名值
     * @param e 验签操作异常
     */
    static void warningVerifyByHashFailed(ECCCardKey eccKey,byte[] hashValue,byte[] signValue,Throwable e) {
        // The throwing variant logs at error level with the exception attached and has no result
        // code to show.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard verifyByHash failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", hashValue=").append(DataHelper.dump4KPartData(hashValue));
            builder.append(", signValue=").append(DataHelper.dump4KPartData(signValue));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * ECC算法密钥对采用公钥加密操作失败
     * @param eccKey 密码操作密钥
     * @param sourceData 输入的原文数据
     * @param e 相关的Throwable
     */
    static void warningEncryptFailed(ECCCardKey eccKey,byte[] sourceData,Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard [PublicKeyOperation]encrypt failure: ");
            builder.append(" eccKey=").append(eccKey);
            // Null source data prints as an empty string, the same way as the null-hash case in
            // warningSignByHashFailed.
            builder.append(", sourceData=").append(sourceData == null ? "" : DataHelper.dump4KPartData(sourceData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * ECC算法密钥对采用私钥解密操作失败
     * @param eccKey 密码操作密钥
     * @param encryptData 输入的密文
     * @param e 相关的Throwable
     */
    static void warninDecryptFailed(ECCCardKey eccKey,byte[] encryptData,Throwable e) {
        // Mirror of warningEncryptFailed for decryption: null ciphertext prints as empty, and the
        // throwable is attached at error level.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard [PrivateKeyOperation]decrypt failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", encryptData=").append(encryptData == null ? "" : DataHelper.dump4KPartData(encryptData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

}
