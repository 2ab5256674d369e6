/*
 * Guards stream encrypt and decrypt. A null key is refused, and so is any key whose getAlgorithm()
 * is EC, ECDSA or ECC, ignoring case. Unlike EncryptTypeDetector, which inspects the mechanism and
 * lets null through, this checks the key itself.
 */
package nbcb.cfca.sadk.lib.crypto;

import java.security.Key;

import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * 流加解密的密钥类型检测: 密钥不可为空, 且不可是ECC密钥(ECC禁止直接加解密)。
 */
public final class StreamEncryptChecker {

    private StreamEncryptChecker() {
    }

    public static void checkAllowedKeyType(Key key) throws PKIException {
        if (key == null) {
            throw new PKIException("stream encrypt/decrypt failure with missing key");
        }
        String algorithm = key.getAlgorithm();
        if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)
                || "ECC".equalsIgnoreCase(algorithm)) {
            throw new PKIException("stream encrypt/decrypt failure: ECC key is not allowed, key="
                    + key.getClass().getName());
        }
    }
}
