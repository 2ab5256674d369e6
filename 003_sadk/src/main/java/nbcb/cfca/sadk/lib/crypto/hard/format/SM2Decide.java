/*
 * Decides whether a mechanism counts as SM2, and which SM2 signature algorithm name a provider
 * supports.
 */
package nbcb.cfca.sadk.lib.crypto.hard.format;

import java.security.Provider;
import java.security.Signature;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public class SM2Decide {


    private SM2Decide() {
        // nop
    }


    public static boolean isSM2Type(Mechanism mechanism) {
        return (mechanism != null) && isSM2Type(mechanism.getMechanismType());
    }

    /**
     * Uses a case-insensitive substring match, so "sm3WithSM2Encryption" and "SM2" both count as
     * SM2. A null name is false.
     */
    public static boolean isSM2Type(String mType) {
        return (mType != null) && (mType.toUpperCase().indexOf("SM2") != -1);
    }

    /**
     * 获取可用的SM2SignByHash算法名，均未找到时返回SM2
     */
    public static String getSignByHashName(Provider provider) {
        // "SM2" is preferred; "SimuSM2" is tried only when the provider offers no "SM2" signature.
        String signByHash = findSM2SignByHashAlgorithm(provider, "SM2");
        if (signByHash == null) {
            signByHash = findSM2SignByHashAlgorithm(provider, "SimuSM2");
        }

        // When neither name is available, the error is logged and "SM2" is still returned, so a
        // later Signature.getInstance with this name fails there instead.
        if (signByHash == null) {
            LoggerManager.exceptionLogger.error("HardLib constructor error in GetSignature without SM2/SimuSM2 for SM2SignByHash ");
            signByHash = "SM2";
        }
        return signByHash;
    }

    private static String findSM2SignByHashAlgorithm(Provider provider, String algorithm) {
        String algorithmName = null;
        try {
            // Only probes availability: the created Signature is discarded, and any exception
            // means the algorithm is unsupported.
            Signature.getInstance(algorithm, provider);
            algorithmName = algorithm;
        } catch (Exception e) {
            algorithmName = null;
        }

        return algorithmName;
    }
}
