/*
 * Classifies a Mechanism so a caller can pick the SM2, RSA or ECC card operation. Type and sign
 * checks delegate to Mechanisms, and the sign checks add Mechanisms.isValid on top of the type
 * test. Encrypt checks compare the mechanism type string exactly against one constant each and
 * return false for null.
 */
package nbcb.cfca.sadk.extend.session;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.system.Mechanisms;

/**
 * 按算法机制选择ExtendLib的SM2/RSA/ECC卡: 密钥类型或签名算法(如sha256WithRSAEncryption)归入类型与签名,
 * 加密机制"SM2"、"RSA/ECB/PKCS1PADDING"、"ECC"归入加密。null机制不属于任何一类。
 */
final class ExtendLibHelper {

    private static final String SM2_ENCRYPT = "SM2";
    private static final String RSA_ENCRYPT = "RSA/ECB/PKCS1PADDING";
    private static final String ECC_ENCRYPT = "ECC";

    private ExtendLibHelper() {
    }

    /** SM2密钥类型或SM2签名算法 */
    static boolean isSM2Type(Mechanism mechanism) {
        return Mechanisms.isSM2Type(mechanism);
    }

    /** sm3WithSM2Encryption */
    static boolean isSM2SignType(Mechanism mechanism) {
        return Mechanisms.isSM2WithSM3(mechanism);
    }

    static boolean isSM2EncryptType(Mechanism mechanism) {
        return isEncryptType(mechanism, SM2_ENCRYPT);
    }

    /** RSA密钥类型或RSA签名算法 */
    static boolean isRSAType(Mechanism mechanism) {
        return Mechanisms.isRSAType(mechanism);
    }

    /** 以RSA签名的算法, 如sha256WithRSAEncryption */
    static boolean isRSASignType(Mechanism mechanism) {
        // Mechanisms.isValid narrows the bare RSA type test, so only mechanisms it accepts count
        // as signing.
        return Mechanisms.isValid(mechanism) && Mechanisms.isRSAType(mechanism);
    }

    static boolean isRSAEncryptType(Mechanism mechanism) {
        return isEncryptType(mechanism, RSA_ENCRYPT);
    }

    /** ECC密钥类型(ECC、EC、ECDSA)或ECDSA签名算法 */
    static boolean isECCType(Mechanism mechanism) {
        return Mechanisms.isECDSA(mechanism);
    }

    /** 以ECDSA签名的算法, 如sha256WithECDSAEncryption */
    static boolean isECCSignType(Mechanism mechanism) {
        return Mechanisms.isValid(mechanism) && Mechanisms.isECDSA(mechanism);
    }

    static boolean isECCEncryptType(Mechanism mechanism) {
        return isEncryptType(mechanism, ECC_ENCRYPT);
    }

    private static boolean isEncryptType(Mechanism mechanism, String encryptType) {
        // The comparison is exact and case-sensitive, so "rsa/ecb/pkcs1padding" does not match.
        // Because the constant is the receiver, a null type string gives false instead of
        // throwing.
        return mechanism != null && encryptType.equals(mechanism.getMechanismType());
    }
}
