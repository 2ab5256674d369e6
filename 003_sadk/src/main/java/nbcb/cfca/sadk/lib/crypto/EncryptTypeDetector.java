/*
 * Rejects encryption with any mechanism whose type contains "ECC" anywhere in the string, in any
 * letter case. A null mechanism or a null type passes, so the caller's own checks decide those
 * cases.
 */
package nbcb.cfca.sadk.lib.crypto;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * 安全约束: 禁止以ECC密钥直接加解密。
 */
public final class EncryptTypeDetector {

    private EncryptTypeDetector() {
    }

    /**
     * 加密算法是ECC时抛出异常; 其余(包括null, 由调用者另行校验)放行。
     */
    public static void forbidECCEncrypt(Mechanism mechanism) throws PKIException {
        if (mechanism == null || mechanism.getMechanismType() == null) {
            return;
        }
        if (mechanism.getMechanismType().toUpperCase().indexOf("ECC") != -1) {
            throw new PKIException("encrypt/decrypt failure: ECC encryption is forbidden, mechanism="
                    + mechanism.getMechanismType());
        }
    }
}
