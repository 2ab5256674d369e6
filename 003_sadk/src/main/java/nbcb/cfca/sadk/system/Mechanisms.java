package nbcb.cfca.sadk.system;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nbcb.cfca.sadk.algorithm.common.GMObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.MechanismKit;
import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.X9ObjectIdentifiers;
import nbcb.cfca.sadk.lib.crypto.jni.JNIDigest;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA256Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA384Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA512Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;

/**
 * Rules on mechanisms: which key type a mechanism belongs to, which signature algorithms are
 * supported, and the digest that goes with a signature algorithm or digest mechanism.
 *
 * <p>A signature algorithm is named as in {@link MechanismKit#ALGOIDMap} (case, hyphens and the
 * "Encryption" suffix do not matter); a digest as "MD5", "SHA1", "SHA256", "SHA384", "SHA512"
 * or "SM3" (case and hyphens do not matter); a key type as "SM2", "RSA" or "ECC" ("EC" and "ECDSA"
 * read as "ECC").
 */
public final class Mechanisms {

    private Mechanisms() {
    }

    public static final Mechanism M_SHA1_RSA = new Mechanism("sha1WithRSAEncryption");

    public static final Mechanism M_SM3_SM2 = new Mechanism("sm3WithSM2Encryption");

    private static final String SM3_SM2 = "sm3WithSM2Encryption";

    private static final String SM2 = "SM2";
    private static final String RSA = "RSA";
    private static final String ECC = "ECC";

    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA1";
    private static final String SHA256 = "SHA256";
    private static final String SHA384 = "SHA384";
    private static final String SHA512 = "SHA512";
    private static final String SM3 = "SM3";

    /** key type names (upper case) -> key type */
    private static final Map<String, String> KEY_TYPES = new HashMap<String, String>(8);
    /** signature algorithm -> key type */
    private static final Map<String, String> SIGN_KEY_TYPES = new HashMap<String, String>(16);
    /** signature algorithm -> digest */
    private static final Map<String, String> SIGN_DIGESTS = new HashMap<String, String>(16);
    /** digest -> RSA signature algorithm */
    private static final Map<String, String> DIGEST_RSA_SIGNS = new HashMap<String, String>(8);
    /** digest -> OID */
    private static final Map<String, ASN1ObjectIdentifier> DIGEST_OIDS = new HashMap<String, ASN1ObjectIdentifier>(8);
    /** OID -> digest */
    private static final Map<ASN1ObjectIdentifier, String> OID_DIGESTS = new HashMap<ASN1ObjectIdentifier, String>(8);
    /** digest -> native hash id */
    private static final Map<String, Integer> DIGEST_HASH_IDS = new HashMap<String, Integer>(8);

    static {
        // Keys are upper case because keyTypeOf upper-cases the name before the lookup. "EC" and
        // "ECDSA" resolve to the same type as "ECC".
        KEY_TYPES.put(SM2, SM2);
        KEY_TYPES.put(RSA, RSA);
        KEY_TYPES.put(ECC, ECC);
        KEY_TYPES.put("EC", ECC);
        KEY_TYPES.put("ECDSA", ECC);

        // These names must be the ones Mechanism.getSignatureAlgName returns, because
        // signAlgName's result is the key into SIGN_KEY_TYPES and SIGN_DIGESTS. A different
        // spelling makes the key type and digest lookups return null for that algorithm.
        sign("md5WithRSAEncryption", RSA, MD5);
        sign("sha1WithRSAEncryption", RSA, SHA1);
        sign("sha256WithRSAEncryption", RSA, SHA256);
        sign("sha384WithRSAEncryption", RSA, SHA384);
        sign("sha512WithRSAEncryption", RSA, SHA512);
        sign("sha1WithECDSAEncryption", ECC, SHA1);
        sign("sha256WithECDSAEncryption", ECC, SHA256);
        sign("sha384WithECDSAEncryption", ECC, SHA384);
        sign("sha512WithECDSAEncryption", ECC, SHA512);
        sign(SM3_SM2, SM2, SM3);

        // Digest names are upper case without hyphens, matching what digestName makes of a type
        // such as "sha-256".
        digest(MD5, PKCSObjectIdentifiers.md5, JNIDigest.NID_md5);
        digest(SHA1, OIWObjectIdentifiers.idSHA1, JNIDigest.NID_sha1);
        digest(SHA256, NISTObjectIdentifiers.id_sha256, JNIDigest.NID_sha256);
        digest(SHA384, NISTObjectIdentifiers.id_sha384, JNIDigest.NID_sha384);
        digest(SHA512, NISTObjectIdentifiers.id_sha512, JNIDigest.NID_sha512);
        digest(SM3, GMObjectIdentifiers.sm3, JNIDigest.NID_ChinaSM3);
    }

    /**
     * Only RSA algorithms go into DIGEST_RSA_SIGNS. A second RSA entry for the same digest would
     * replace the first.
     */
    private static void sign(String signAlg, String keyType, String digest) {
        SIGN_KEY_TYPES.put(signAlg, keyType);
        SIGN_DIGESTS.put(signAlg, digest);
        if (RSA.equals(keyType)) {
            DIGEST_RSA_SIGNS.put(digest, signAlg);
        }
    }

    /**
     * Both directions are filled from one call, so name -> OID and OID -> name always agree, and
     * every digest with an OID also has a hash id.
     */
    private static void digest(String digest, ASN1ObjectIdentifier oid, int hashID) {
        DIGEST_OIDS.put(digest, oid);
        OID_DIGESTS.put(oid, digest);
        DIGEST_HASH_IDS.put(digest, Integer.valueOf(hashID));
    }

    // The supported signature algorithm's own name, null if the name is none.
    private static String signAlgName(String name) {
        // A null name, or one missing from ALGOIDMap, gives null before any AlgorithmIdentifier is
        // built.
        ASN1ObjectIdentifier oid = (name == null) ? null : MechanismKit.ALGOIDMap.get(name);
        return (oid == null) ? null : Mechanism.getSignatureAlgName(new AlgorithmIdentifier(oid));
    }

    private static String signAlgName(Mechanism mechanism) {
        return (mechanism == null) ? null : signAlgName(mechanism.getMechanismType());
    }

    // The digest a signature algorithm or digest mechanism uses, null if none.
    private static String digestName(Mechanism mechanism) {
        if (mechanism == null || mechanism.getMechanismType() == null) {
            return null;
        }
        // The type is tried as a signature algorithm first; only when it is not one is it read as
        // a digest name.
        String signAlg = signAlgName(mechanism);
        if (signAlg != null) {
            return SIGN_DIGESTS.get(signAlg);
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale. For example,
        // "sha-256" becomes "SHA256".
        String name = mechanism.getMechanismType().toUpperCase(Locale.ROOT).replace("-", "");
        return DIGEST_OIDS.containsKey(name) ? name : null;
    }

    // "SM2", "RSA" or "ECC" for a key type name or a signature algorithm, null otherwise.
    private static String keyTypeOf(String name) {
        if (name == null) {
            return null;
        }
        // Key type names are matched first. Any other name goes through the signature algorithm
        // lookup.
        String keyType = KEY_TYPES.get(name.toUpperCase(Locale.ROOT));
        if (keyType == null) {
            String signAlg = signAlgName(name);
            keyType = (signAlg == null) ? null : SIGN_KEY_TYPES.get(signAlg);
        }
        return keyType;
    }

    /**
     * The key type of a key type or signature mechanism: "SM2", "RSA" or "ECC"; null otherwise.
     */
    public static String getKeyType(Mechanism mechanism) {
        return (mechanism == null) ? null : keyTypeOf(mechanism.getMechanismType());
    }

    /**
     * SM2 key type or SM2 signature.
     */
    public static boolean isSM2Type(Mechanism mechanism) {
        return SM2.equals(getKeyType(mechanism));
    }

    /**
     * RSA key type or RSA signature.
     */
    public static boolean isRSAType(Mechanism mechanism) {
        return RSA.equals(getKeyType(mechanism));
    }

    /**
     * ECC key type or ECDSA signature.
     */
    public static boolean isECDSA(Mechanism mechanism) {
        return ECC.equals(getKeyType(mechanism));
    }

    /**
     * An ECC key algorithm name ("ECC", "EC", "ECDSA") or an ECDSA signature algorithm name.
     */
    public static boolean isECDSA(String algorithm) {
        return ECC.equals(keyTypeOf(algorithm));
    }

    /**
     * The SM2 signature with SM3.
     */
    public static boolean isSM2WithSM3(Mechanism mechanism) {
        return SM3_SM2.equals(signAlgName(mechanism));
    }

    /**
     * A supported signature algorithm.
     */
    public static boolean isValid(Mechanism mechanism) {
        return signAlgName(mechanism) != null;
    }

    /**
     * A supported signature algorithm name.
     */
    public static boolean isValid(String signAlg) {
        return signAlgName(signAlg) != null;
    }

    /**
     * The signature mechanism of a signature algorithm name, null if not supported.
     */
    public static Mechanism signMechanismFrom(String signAlg) {
        String name = signAlgName(signAlg);
        return (name == null) ? null : new Mechanism(name);
    }

    /**
     * The RSA signature mechanism that uses a digest, null if there is none.
     */
    public static Mechanism signMechanismRSAFrom(ASN1ObjectIdentifier digestAlgorithm) {
        String digest = getDigestAlgorithmName(digestAlgorithm);
        String signAlg = (digest == null) ? null : DIGEST_RSA_SIGNS.get(digest);
        return (signAlg == null) ? null : new Mechanism(signAlg);
    }

    /**
     * The digest name of a digest OID, e.g. "SHA256"; null if not supported.
     */
    public static String getDigestAlgorithmName(ASN1ObjectIdentifier digestAlgorithm) {
        return (digestAlgorithm == null) ? null : OID_DIGESTS.get(digestAlgorithm);
    }

    /**
     * The digest AlgorithmIdentifier (NULL parameters) of a signature or digest mechanism, null if
     * not supported.
     */
    public static AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism) {
        String digest = digestName(mechanism);
        if (digest == null) {
            return null;
        }
        // Each call builds a new identifier with explicit NULL parameters.
        return new AlgorithmIdentifier(DIGEST_OIDS.get(digest), DERNull.INSTANCE);
    }

    /**
     * The native hash id of a signature or digest mechanism, 0 if there is none.
     */
    public static int getHashID(Mechanism mechanism) {
        String digest = digestName(mechanism);
        // digestName only returns names registered through digest(), which also fills
        // DIGEST_HASH_IDS, so the unboxing never meets null.
        return (digest == null) ? 0 : DIGEST_HASH_IDS.get(digest).intValue();
    }

    /**
     * A new digest engine for a signature or digest mechanism, null if not supported.
     */
    public static Digest getDigest(Mechanism mechanism) {
        String digest = digestName(mechanism);
        // With the constant first, a null digest falls through every branch to return null.
        if (MD5.equals(digest)) {
            return new MD5Digest();
        } else if (SHA1.equals(digest)) {
            return new SHA1Digest();
        } else if (SHA256.equals(digest)) {
            return new SHA256Digest();
        } else if (SHA384.equals(digest)) {
            return new SHA384Digest();
        } else if (SHA512.equals(digest)) {
            return new SHA512Digest();
        } else if (SM3.equals(digest)) {
            return new SM3Digest();
        }
        return null;
    }

    /**
     * An SM2 public key: the SM2 algorithm OID, or id_ecPublicKey on the SM2 named curve (either
     * arc).
     */
    public static boolean isSM2PublicKey(AlgorithmIdentifier algorithm) {
        if (algorithm == null) {
            return false;
        }
        ASN1ObjectIdentifier oid = algorithm.getAlgorithm();
        // Either SM2 algorithm OID alone marks the key as SM2, whatever its parameters.
        if (GMObjectIdentifiers.sm2.equals(oid) || GMObjectIdentifiers.sm2_old.equals(oid)) {
            return true;
        }
        ASN1Encodable parameters = algorithm.getParameters();
        // For id_ecPublicKey, the curve OID in the parameters decides. Absent parameters give
        // false.
        return X9ObjectIdentifiers.id_ecPublicKey.equals(oid)
                && (X9ObjectIdentifiers.sm2PubKey.equals(parameters) || X9ObjectIdentifiers.sm2PubKey_OLD.equals(parameters));
    }

    /**
     * An RSA public key (rsaEncryption).
     */
    public static boolean isRSAPublicKey(AlgorithmIdentifier algorithm) {
        return algorithm != null && PKCSObjectIdentifiers.rsaEncryption.equals(algorithm.getAlgorithm());
    }

    /**
     * An EC public key (id_ecPublicKey) that is not SM2.
     */
    public static boolean isECCPublicKey(AlgorithmIdentifier algorithm) {
        // Keys on the SM2 curve are excluded, so isECCPublicKey and isSM2PublicKey are never both
        // true.
        return algorithm != null && X9ObjectIdentifiers.id_ecPublicKey.equals(algorithm.getAlgorithm())
                && !isSM2PublicKey(algorithm);
    }
}
