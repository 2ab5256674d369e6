/*
 * Maps digest and signature algorithm names to the byte length their hash must have, and rejects a
 * hash array whose length disagrees. Lookups go through a name table that the static initializer
 * fills once.
 */
package nbcb.cfca.sadk.lib.crypto.hard.format;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Expected digest length in bytes, keyed by algorithm name.
 */
public enum HashLengths {
    md5("MD5", 16),
    sha1("SHA-1", 20),
    sha256("SHA-256", 32),
    sha384("SHA-384", 48),
    sha512("SHA-512", 64),
    md5WithRSA("md5WithRSAEncryption", 16),
    sha1WithRSA("sha1WithRSAEncryption", 20),
    sha256WithRSA("sha256WithRSAEncryption", 32),
    sha384WithRSA("sha384WithRSAEncryption", 48),
    sha512WithRSA("sha512WithRSAEncryption", 64),
    sha1WithECDSA("sha1WithECDSAEncryption", 20),
    sha256WithECDSA("sha256WithECDSAEncryption", 32),
    sha384WithECDSA("sha384WithECDSAEncryption", 48),
    sha512WithECDSA("sha512WithECDSAEncryption", 64),
    sm3("SM3", 32),
    sm3WithSM2("sm3WithSM2Encryption", 32),
    sm3WithSM2Old("sm3WithSM2Encryption_OLD", 32),
    ;

    public final String algName;
    public final int hashLength;

    /**
     * Holds each algName and also its form with hyphens removed, so "SHA-256" and "SHA256" both
     * find sha256.
     */
    private static final Map<String, HashLengths> HASH_LENGTHS;

    HashLengths(String algName, int hashLength) {
        this.algName = algName;
        this.hashLength = hashLength;
    }

    static {
        HASH_LENGTHS = cacheHashLengths();
    }

    private static final Map<String, HashLengths> cacheHashLengths() {
        HashLengths[] values = values();
        // A capacity of twice the constant count leaves room for two keys per constant. Names
        // without a hyphen put the same key twice, and the second put just overwrites the first
        // with the same value.
        Map<String, HashLengths> mapping = new ConcurrentHashMap<String, HashLengths>(values.length << 1);
        for (HashLengths value : values) {
            mapping.put(value.algName, value);
            mapping.put( value.algName.replace("-", ""), value);
        }
        return mapping;
    }

    /**
     * A null array always fails. A name missing from the table skips the length check, so any
     * length passes for it. A null algName makes ConcurrentHashMap.get throw NullPointerException.
     * Example: "SHA-1" with a 32-byte array throws, since 32 != 20.
     */
    public static void checkHashLength(String algName, byte[] hashValue) throws Exception {
        if (hashValue == null) {
            throw new IllegalArgumentException("hashValue=null");
        }
        HashLengths hashLengths = HASH_LENGTHS.get(algName);
        if ((hashLengths != null) && (hashValue.length != hashLengths.hashLength)) {
            throw new IllegalArgumentException(String.format("hashLength=%d not match algName=%s", hashValue.length, algName));
        }
    }
}
