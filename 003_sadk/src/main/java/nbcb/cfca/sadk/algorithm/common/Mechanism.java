package nbcb.cfca.sadk.algorithm.common;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.system.Mechanisms;

/**
 * An algorithm as the sessions take it: its type name and an optional parameter.
 *
 * <p>The type is a key type ("SM2", "RSA", "ECC"), a signature algorithm
 * ("sm3WithSM2Encryption", "sha256WithRSAEncryption", "sha256WithECDSAEncryption"), a digest
 * ("SM3", "SHA256"), a cipher ("RSA/ECB/PKCS1PADDING", "SM4/CBC/PKCS7Padding", "RC4") or a
 * symmetric key type ("SM4", "DESede"). The parameter is a {@link CBCParam} for a cipher with an
 * IV, or a {@link GenKeyAttribute} for key generation on a device; an ECC key generation may name
 * its curve.
 */
public class Mechanism {

    /**
     * The SM4 ECB cipher name.
     */
    public static final String SM4_ECB = "SM4/ECB/PKCS7Padding";

    private final String mechanismType;
    private final Object param;
    private final String curveName;

    public Mechanism(String mechanismType) {
        this(mechanismType, null, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this(mechanismType, param, null);
    }

    /**
     * Nothing is checked here; the type and parameter are only read when a session uses the
     * mechanism.
     */
    public Mechanism(String mechanismType, Object param, String curveName) {
        this.mechanismType = mechanismType;
        this.param = param;
        this.curveName = curveName;
    }

    public String getMechanismType() {
        return this.mechanismType;
    }

    public Object getParam() {
        return this.param;
    }

    public String getCurveName() {
        return this.curveName;
    }

    /**
     * A supported signature algorithm.
     */
    public static boolean isValid(Mechanism mechanism) {
        // Decided by Mechanisms, not by this class.
        return Mechanisms.isValid(mechanism);
    }

    /**
     * The OID of a signature algorithm name, null if not supported.
     */
    public static ASN1ObjectIdentifier getObjectIdentifier(String signAlgName) {
        // Found whatever the case, hyphens or "Encryption" suffix; a null name finds nothing and
        // does not throw.
        return MechanismKit.ALGOIDMap.get(signAlgName);
    }

    /**
     * The signature algorithm name of an AlgorithmIdentifier, e.g. "sha256WithRSAEncryption";
     * null if not supported.
     */
    public static String getSignatureAlgName(AlgorithmIdentifier signatureAlgorithm) {
        // A null identifier gives null rather than an exception.
        if (signatureAlgorithm == null) {
            return null;
        }
        // The early-arc OID 1.2.156.197.1.501 also reads as "sm3WithSM2Encryption".
        return MechanismKit.OIDALGMap.get(signatureAlgorithm.getAlgorithm());
    }

    @Override
    public String toString() {
        // E.g. "SM4/CBC/PKCS7Padding param=iv=" followed by the IV in hex; absent curve and
        // parameter are left out.
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.mechanismType);
        if (this.curveName != null) {
            buffer.append(" curveName=").append(this.curveName);
        }
        if (this.param != null) {
            buffer.append(" param=").append(this.param);
        }
        return buffer.toString();
    }
}
