/*
 * Wraps a hash value in the DER-encoded DigestInfo that a PKCS#1 v1.5 signature signs. The
 * mechanism can be given as an object or as a name, and Mechanisms maps it to the
 * AlgorithmIdentifier of its digest.
 */
package nbcb.cfca.sadk.algorithm.util;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.DigestInfo;
import nbcb.cfca.sadk.system.Mechanisms;

/**
 * 将摘要值编码为PKCS#1 v1.5签名所用的DigestInfo: SEQUENCE { digestAlgorithm, OCTET STRING hash }。
 */
public final class HashEncoderUtil {

    private HashEncoderUtil() {
    }

    /**
     * @param mechanism 签名算法(如sha256WithRSAEncryption)或摘要算法(如SHA256)
     * @param hashValue 摘要值
     * @return DigestInfo的DER编码
     */
    public static byte[] derEncoder(Mechanism mechanism, byte[] hashValue) throws PKIException {
        if (hashValue == null) {
            throw new PKIException("derEncoder failure with missing hashValue");
        }
        // A null result means Mechanisms knows no digest for this mechanism, so the failure is
        // reported here rather than inside DigestInfo.
        AlgorithmIdentifier digestAlgorithm = Mechanisms.getDigestAlgIdentifier(mechanism);
        if (digestAlgorithm == null) {
            throw new PKIException("derEncoder failure with invalid mechanism=" + mechanism);
        }
        try {
            // Any encoding exception becomes a PKIException that keeps the cause; the hash bytes
            // go into the OCTET STRING unchanged.
            return new DigestInfo(digestAlgorithm, hashValue).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("derEncoder failure with exception: " + e.getMessage(), e);
        }
    }

    /**
     * @param mechanismType 签名算法名或摘要算法名(大小写不限)
     */
    public static byte[] derEncoder(String mechanismType, byte[] hashValue) throws PKIException {
        return derEncoder(new Mechanism(mechanismType), hashValue);
    }
}
