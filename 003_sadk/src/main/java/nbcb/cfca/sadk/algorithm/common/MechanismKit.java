package nbcb.cfca.sadk.algorithm.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Signature algorithm names and their OIDs.
 */
public final class MechanismKit {

    private MechanismKit() {
    }

    /**
     * Signature algorithm name to its OID. A name is found whatever its case, with or without the
     * "Encryption" suffix and hyphens: "sha256WithRSAEncryption", "SHA256withRSA" and
     * "SHA-256WithRSA" find the same entry. Read only.
     */
    public static final Map<String, ASN1ObjectIdentifier> ALGOIDMap;

    /**
     * OID to the signature algorithm name as {@link #ALGOIDMap} holds it; the early SM2 arc reads
     * as the same algorithm.
     */
    static final Map<ASN1ObjectIdentifier, String> OIDALGMap;

    static {
        // Keys compare by their normalised form, so two names that normalise alike share one entry
        // and the later put wins.
        Map<String, ASN1ObjectIdentifier> algOids = new TreeMap<String, ASN1ObjectIdentifier>(new Comparator<String>() {
            public int compare(String name1, String name2) {
                return signatureKey(name1).compareTo(signatureKey(name2));
            }
        });
        algOids.put("md5WithRSAEncryption", PKCSObjectIdentifiers.md5WithRSAEncryption);
        algOids.put("sha1WithRSAEncryption", PKCSObjectIdentifiers.sha1WithRSAEncryption);
        algOids.put("sha256WithRSAEncryption", PKCSObjectIdentifiers.sha256WithRSAEncryption);
        algOids.put("sha384WithRSAEncryption", PKCSObjectIdentifiers.sha384WithRSAEncryption);
        algOids.put("sha512WithRSAEncryption", PKCSObjectIdentifiers.sha512WithRSAEncryption);
        // "sha1WithECDSAEncryption" normalises to "SHA1WITHECDSA".
        algOids.put("sha1WithECDSAEncryption", PKCSObjectIdentifiers.sha1WithECEncryption);
        algOids.put("sha256WithECDSAEncryption", PKCSObjectIdentifiers.sha256WithECEncryption);
        algOids.put("sha384WithECDSAEncryption", PKCSObjectIdentifiers.sha384WithECEncryption);
        algOids.put("sha512WithECDSAEncryption", PKCSObjectIdentifiers.sha512WithECEncryption);
        algOids.put("sm3WithSM2Encryption", GMObjectIdentifiers.SM3WithSM2Encryption);

        // Built from the sorted entries, so each OID maps back to the name as it was put.
        Map<ASN1ObjectIdentifier, String> oidAlgs = new HashMap<ASN1ObjectIdentifier, String>(16);
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : algOids.entrySet()) {
            oidAlgs.put(entry.getValue(), entry.getKey());
        }
        // The early-arc SM2 signature OID maps to the same name but gets no entry in ALGOIDMap.
        oidAlgs.put(new ASN1ObjectIdentifier("1.2.156.197.1.501"), "sm3WithSM2Encryption");

        // Read only; both maps are filled once, here.
        ALGOIDMap = Collections.unmodifiableMap(algOids);
        OIDALGMap = Collections.unmodifiableMap(oidAlgs);
    }

    // "sha256WithRSAEncryption" -> "SHA256WITHRSA"; null reads as "", which no entry has.
    private static String signatureKey(String name) {
        // TreeMap.get passes null to the comparator, so null must not throw.
        if (name == null) {
            return "";
        }
        // Locale.ROOT so a default locale such as Turkish cannot change how "i" is upper-cased.
        String key = name.toUpperCase(Locale.ROOT).replace("-", "");
        if (key.endsWith("ENCRYPTION")) {
            key = key.substring(0, key.length() - "ENCRYPTION".length());
        }
        return key;
    }
}
