/*
 * Catalogs named elliptic curves, tying each constant to a numeric id, a name and an OID, with
 * domain parameters looked up by name through ECCurveParameters during class initialization. The
 * constructor derives the field bit length, the order bit length, an MD5 fingerprint of the
 * parameters and an ECParameterSpec. Once all constants exist, a static map indexes each one by
 * name, dotted OID, fingerprint and decimal id, so the string and parameter lookups go through one
 * table. The int lookup instead indexes the cached values array directly. isCardSupport marks the
 * subset of curves accepted for card operations.
 */
package nbcb.cfca.sadk.extend.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.anssi.ANSSIObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.ECCurveParameters;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

/**
 * ECC曲线ID及相关参数
 *
 */
public enum ECCCurveId {
    /**
     * Ids from 0x01 to 0x44 must stay contiguous and in declaration order, because
     * findECCCurveId(int) maps id n to VALUES[n-1]. Inserting or reordering a constant without
     * renumbering would make that lookup return the wrong curve.
     */
    NIST_P192                           (   0x01, "P-192",         SECObjectIdentifiers.secp192r1),
    NIST_K163                           (   0x02, "K-163",         SECObjectIdentifiers.sect163k1),
    NIST_B163                           (   0x03, "B-163",         SECObjectIdentifiers.sect163r2),
    NIST_P224                           (   0x04, "P-224",         SECObjectIdentifiers.secp224r1),
    NIST_K233                           (   0x05, "K-233",         SECObjectIdentifiers.sect233k1),
    NIST_B233                           (   0x06, "B-233",         SECObjectIdentifiers.sect233r1),
    NIST_P256                           (   0x07, "P-256",         SECObjectIdentifiers.secp256r1),
    NIST_K283                           (   0x08, "K-283",         SECObjectIdentifiers.sect283k1),
    NIST_B283                           (   0x09, "B-283",         SECObjectIdentifiers.sect283r1),
    NIST_P384                           (   0x0A, "P-384",         SECObjectIdentifiers.secp384r1),
    NIST_K409                           (   0x0B, "K-409",         SECObjectIdentifiers.sect409k1),
    NIST_B409                           (   0x0C, "B-409",         SECObjectIdentifiers.sect409r1),
    NIST_P521                           (   0x0D, "P-521",         SECObjectIdentifiers.secp521r1),
    NIST_K571                           (   0x0E, "K-571",         SECObjectIdentifiers.sect571k1),
    NIST_B571                           (   0x0F, "B-571",         SECObjectIdentifiers.sect571r1),
    //----------------------------------------------------------------------------------------
    SECP112R1                           (   0x10, "secp112r1",     SECObjectIdentifiers.secp112r1),
    SECP112R2                           (   0x11, "secp112r2",     SECObjectIdentifiers.secp112r2),
    SECP128R1                           (   0x12, "secp128r1",     SECObjectIdentifiers.secp128r1),
    SECP128R2                           (   0x13, "secp128r2",     SECObjectIdentifiers.secp128r2),
    SECP160K1                           (   0x14, "secp160k1",     SECObjectIdentifiers.secp160k1),
    SECP160R1                           (   0x15, "secp160r1",     SECObjectIdentifiers.secp160r1),
    SECP160R2                           (   0x16, "secp160r2",     SECObjectIdentifiers.secp160r2),
    SECP192K1                           (   0x17, "secp192k1",     SECObjectIdentifiers.secp192k1),
    SECP224K1                           (   0x18, "secp224k1",     SECObjectIdentifiers.secp224k1),
    SECP256K1                           (   0x19, "secp256k1",     SECObjectIdentifiers.secp256k1),
    //----------------------------------------------------------------------------------------
    SECT113R1                           (   0x1A, "sect113r1",     SECObjectIdentifiers.sect113r1),
    SECT113R2                           (   0x1B, "sect113r2",     SECObjectIdentifiers.sect113r2),
    SECT131R1                           (   0x1C, "sect131r1",     SECObjectIdentifiers.sect131r1),
    SECT131R2                           (   0x1D, "sect131r2",     SECObjectIdentifiers.sect131r2),
    SECT163R1                           (   0x1E, "sect163r1",     SECObjectIdentifiers.sect163r1),
    SECT193R1                           (   0x1F, "sect193r1",     SECObjectIdentifiers.sect193r1),
    SECT193R2                           (   0x20, "sect193r2",     SECObjectIdentifiers.sect193r2),
    SECT239K1                           (   0x21, "sect239k1",     SECObjectIdentifiers.sect239k1),
    //----------------------------------------------------------------------------------------
    ANSIX9P192V2                        (   0x22, "prime192v2",    X9ObjectIdentifiers.prime192v2),
    ANSIX9P192V3                        (   0x23, "prime192v3",    X9ObjectIdentifiers.prime192v3),
    ANSIX9P239V1                        (   0x24, "prime239v1",    X9ObjectIdentifiers.prime239v1),
    ANSIX9P239V2                        (   0x25, "prime239v2",    X9ObjectIdentifiers.prime239v2),
    ANSIX9P239V3                        (   0x26, "prime239v3",    X9ObjectIdentifiers.prime239v3),
    ANSIX9C2PNB163V1                    (   0x27, "c2pnb163v1",    X9ObjectIdentifiers.c2pnb163v1),
    ANSIX9C2PNB163V2                    (   0x28, "c2pnb163v2",    X9ObjectIdentifiers.c2pnb163v2),
    ANSIX9C2PNB163V3                    (   0x29, "c2pnb163v3",    X9ObjectIdentifiers.c2pnb163v3),
    ANSIX9C2PNB176V1                    (   0x2A, "c2pnb176w1",    X9ObjectIdentifiers.c2pnb176w1),
    ANSIX9C2TNB191V1                    (   0x2B, "c2tnb191v1",    X9ObjectIdentifiers.c2tnb191v1),
    ANSIX9C2TNB191V2                    (   0x2C, "c2tnb191v2",    X9ObjectIdentifiers.c2tnb191v2),
    ANSIX9C2TNB191V3                    (   0x2D, "c2tnb191v3",    X9ObjectIdentifiers.c2tnb191v3),
    ANSIX9C2PNB208W1                    (   0x2E, "c2pnb208w1",    X9ObjectIdentifiers.c2pnb208w1),
    ANSIX9C2TNB239V1                    (   0x2F, "c2tnb239v1",    X9ObjectIdentifiers.c2tnb239v1),
    ANSIX9C2TNB239V2                    (   0x30, "c2tnb239v2",    X9ObjectIdentifiers.c2tnb239v2),
    ANSIX9C2TNB239V3                    (   0x31, "c2tnb239v3",    X9ObjectIdentifiers.c2tnb239v3),
    ANSIX9C2PNB272W1                    (   0x32, "c2pnb272w1",    X9ObjectIdentifiers.c2pnb272w1),
    ANSIX9C2PNB304W1                    (   0x33, "c2pnb304w1",    X9ObjectIdentifiers.c2pnb304w1),
    ANSIX9C2TNB359V1                    (   0x34, "c2tnb359v1",    X9ObjectIdentifiers.c2tnb359v1),
    ANSIX9C2PNB368W1                    (   0x35, "c2pnb368w1",    X9ObjectIdentifiers.c2pnb368w1),
    ANSIX9C2TNB431R1                    (   0x36, "c2tnb431r1",    X9ObjectIdentifiers.c2tnb431r1),
    //----------------------------------------------------------------------------------------
    BRAINPOOLP160R1                     (   0x37, "brainpoolp160r1",    TeleTrusTObjectIdentifiers.brainpoolP160r1),
    BRAINPOOLP160T1                     (   0x38, "brainpoolp160t1",    TeleTrusTObjectIdentifiers.brainpoolP160t1),
    BRAINPOOLP192R1                     (   0x39, "brainpoolp192r1",    TeleTrusTObjectIdentifiers.brainpoolP192r1),
    BRAINPOOLP192T1                     (   0x3A, "brainpoolp192t1",    TeleTrusTObjectIdentifiers.brainpoolP192t1),
    BRAINPOOLP224R1                     (   0x3B, "brainpoolp224r1",    TeleTrusTObjectIdentifiers.brainpoolP224r1),
    BRAINPOOLP224T1                     (   0x3C, "brainpoolp224t1",    TeleTrusTObjectIdentifiers.brainpoolP224t1),
    BRAINPOOLP256R1                     (   0x3D, "brainpoolp256r1",    TeleTrusTObjectIdentifiers.brainpoolP256r1),
    BRAINPOOLP256T1                     (   0x3E, "brainpoolp256t1",    TeleTrusTObjectIdentifiers.brainpoolP256t1),
    BRAINPOOLP320R1                     (   0x3F, "brainpoolp320r1",    TeleTrusTObjectIdentifiers.brainpoolP320r1),
    BRAINPOOLP320T1                     (   0x40, "brainpoolp320t1",    TeleTrusTObjectIdentifiers.brainpoolP320t1),
    BRAINPOOLP384R1                     (   0x41, "brainpoolp384r1",    TeleTrusTObjectIdentifiers.brainpoolP384r1),
    BRAINPOOLP384T1                     (   0x42, "brainpoolp384t1",    TeleTrusTObjectIdentifiers.brainpoolP384t1),
    BRAINPOOLP512R1                     (   0x43, "brainpoolp512r1",    TeleTrusTObjectIdentifiers.brainpoolP512r1),
    BRAINPOOLP512T1                     (   0x44, "brainpoolp512t1",    TeleTrusTObjectIdentifiers.brainpoolP512t1),
    //----------------------------------------------------------------------------------------
    FRP256V1                            (   0x80000001, "frp256v1",    ANSSIObjectIdentifiers.FRP256v1),
    ;
    
    
    private final int curveId;                          // 曲线ID
    private final String curveName;                     // 曲线名称
    private final ASN1ObjectIdentifier curveOID;        // 曲线对象标识
    private final String curveHash;                     // 曲线参数的MD5哈希
    private final ECParameterSpec curveParams;          // BC曲线参数
    private final int curveBitLength;                   // 位长度
    private final int curveNBitLength;                  // 阶的位长度
    
    
    /**
     * Cached once because values() returns a fresh array on every call. Indexed lookups reuse this
     * copy instead.
     */
    private static final ECCCurveId[] VALUES = values();
    /**
     * Static fields of an enum are initialized after all of its constants, so every constant
     * already exists when the map is built. For the same reason, the constructor cannot use this
     * map.
     */
    private static final Map<String, ECCCurveId> ECC_CURVE_IDS = cacheECCCurveIds(VALUES);
    
    /**
     * Four keys are put per constant. If two constants ever produced the same key, the
     * later-declared one would win because put overwrites. The map is only written here, during
     * class initialization.
     */
    private static Map<String, ECCCurveId> cacheECCCurveIds(final ECCCurveId[] curveIds) {
        Map<String, ECCCurveId> mapping = new ConcurrentHashMap<String, ECCCurveId>(256);
        if (curveIds != null) {
            for (ECCCurveId value : curveIds) {
                mapping.put(value.getCurveName(), value);
                mapping.put(value.getCurveOID(), value);
                mapping.put(value.getCurveHash(), value);
                mapping.put(Integer.toString(value.getCurveId()), value);
            }
        }
        // mapping别名
        mapping.put("prime192v1", NIST_P192);
        mapping.put("prime256v1", NIST_P256);
        
        return mapping;
    }
    
    /**
     * Runs once per constant while the enum class initializes. An unknown name throws
     * IllegalArgumentException, which fails initialization of the whole enum, so every constant's
     * name must be known to ECCurveParameters.
     */
    private ECCCurveId(final int curveId, final String curveName, final ASN1ObjectIdentifier curveOID) {
        X9ECParameters ecP = ECCurveParameters.findX9ECParameters(curveName);
        if (ecP == null) {
            throw new IllegalArgumentException("unknown curve name: " + curveName);
        }
        
        this.curveId = curveId;
        this.curveName = curveName;
        this.curveOID = curveOID;
        // The fingerprint is the key findECCCurveId uses to recognize explicit parameters as this
        // named curve.
        this.curveHash = md5(ecP);
        // For binary curves this is the field degree m and for prime curves the bit size of p.
        // getCurveBytesLength is derived from it.
        this.curveBitLength = ecP.getCurve().getFieldSize();
        this.curveNBitLength = ecP.getN().bitLength();
        // Rebuilt from curve, G, N and H only, so any seed carried in the X9 parameters is not
        // kept.
        this.curveParams = new ECParameterSpec(ecP.getCurve(), ecP.getG(), ecP.getN(), ecP.getH());
    }
    
    /**
     * @return the curveId
     */
    public int getCurveId() {
        return curveId;
    }

    /**
     * @return the curveName
     */
    public String getCurveName() {
        return curveName;
    }

    /**
     * @return the curveOID
     */
    public String getCurveOID() {
        // Returns the dotted-decimal string, which is also the OID form stored as a map key.
        return curveOID.getId();
    }

    /**
     * @return the curveHash
     */
    public String getCurveHash() {
        return curveHash;
    }

    /**
     * @return the curveParams
     */
    public ECParameterSpec getCurveParams() {
        return curveParams;
    }

    /**
     * @return the curveBitLength
     */
    public int getCurveBitLength() {
        return curveBitLength;
    }
    /**
     * @return the curveNBitLength
     */
    public int getCurveNBitLength() {
        return curveNBitLength;
    }

    /**
     * @return the length of curve required bytes.
     */
    public int getCurveBytesLength() {
        // Rounds the field size up to whole bytes: P-256 gives (7+256)/8 = 32 and P-521 gives
        // (7+521)/8 = 66.
        return (7 + curveBitLength) / 8;
    }
    
    @Override
    public String toString() {
        // The id is printed as eight upper-case hex digits, for example 00000007 for P-256 and
        // 80000001 for FRP256V1. It is followed by field-order bit lengths, the fingerprint, the
        // name padded to 15 characters, and the OID.
        return String.format("%08X %s-%s %s %-15s %s",
                this.curveId, this.curveBitLength, this.curveNBitLength, this.curveHash, this.curveName, this.curveOID);
    }
    
    /**
     * Feeds the BigInteger byte arrays of A, B, N and H, in that order, into MD5 and hex-encodes
     * the digest. G and the field modulus are not included, so matching rests on those four values
     * alone. A null input returns null, and any exception returns the fixed text "encodingFailed"
     * instead of throwing.
     */
    public static String md5(X9ECParameters ecP) {
        String hashHex = null;
        if (ecP != null) {
            try {
                Digest engine = new MD5Digest();
                byte[] encoding = null;
                // E=[A, B, N, H]
                encoding = ecP.getCurve().getA().toBigInteger().toByteArray();
                engine.update(encoding, 0, encoding.length);
                encoding = ecP.getCurve().getB().toBigInteger().toByteArray();
                engine.update(encoding, 0, encoding.length);
                encoding = ecP.getN().toByteArray();
                engine.update(encoding, 0, encoding.length);
                encoding = ecP.getH().toByteArray();
                engine.update(encoding, 0, encoding.length);
                
                byte[] hashValue = new byte[engine.getDigestSize()];
                engine.doFinal(hashValue, 0);
                hashHex = Hex.toHexString(hashValue);
            } catch (Exception e) {
                hashHex = "encodingFailed";
            }
        }
        return hashHex;
    }
    /**
     * Rewraps the spec as X9ECParameters so it produces the same fingerprint as the constructor
     * computed. A null spec yields null.
     */
    public static String md5(ECParameterSpec parameters) {
        String hashHex = null;
        if (parameters != null) {
            hashHex = md5(new X9ECParameters(parameters.getCurve(), parameters.getG(), parameters.getN(), parameters.getH()));
        }
        return hashHex;
    }
    
    public static final ECCCurveId findECCCurveId(final int curveId) {
        ECCCurveId curve = null;
        // Accepts only 1 through BRAINPOOLP512T1's id, 0x44 = 68, for array indexing. For example,
        // id 7 reads VALUES[6], which is NIST_P256. Zero, other negatives and values above 68
        // return null unless they equal FRP256V1's id.
        if (0 < curveId && curveId <= ECCCurveId.BRAINPOOLP512T1.curveId) {
            curve = VALUES[curveId-1];
        } else if (curveId == ECCCurveId.FRP256V1.curveId){
            curve = ECCCurveId.FRP256V1;
        }
        return curve;
    }
    public static final ECCCurveId findECCCurveId(final String curveName) {
        ECCCurveId curve = null;
        if (curveName != null) {
            // Exact, case-sensitive match against any stored key form. For example, "P-256",
            // "1.2.840.10045.3.1.7" as returned by getCurveOID, the decimal text "7", the
            // fingerprint or the alias "prime256v1" all resolve, but "p-256" does not.
            curve = ECC_CURVE_IDS.get(curveName);
        }
        return curve;
    }
    public static final ECCCurveId findECCCurveId(final X9ECParameters curveParam) {
        ECCCurveId curve = null;
        if (curveParam != null) {
            // Matches by parameter fingerprint alone, so explicit parameters equal in A, B, N and
            // H resolve to the named constant whatever OID they came with. An unrecognized set
            // returns null.
            curve = ECC_CURVE_IDS.get(md5(curveParam));
        }
        return curve;
    }
    public static final ECCCurveId findECCCurveId(final ECParameterSpec curveParam) {
        ECCCurveId curve = null;
        if (curveParam != null) {
            // Same path as the X9 overload, done inline. It yields the same fingerprint the
            // constructor stored for the matching curve.
            X9ECParameters ecP = new X9ECParameters(curveParam.getCurve(), curveParam.getG(), curveParam.getN(), curveParam.getH());
            curve = ECC_CURVE_IDS.get(md5(ecP));
        }
        return curve;
    }
    
    
    // 支持的商用密码卡ECC曲线参数ID
    public static final boolean isCardSupport(final ECCCurveId curveId) {
        // Defaults to false, so null and any curve not listed below are reported as unsupported.
        boolean isCardSupportEC = false;
        if (curveId != null) {
            // The card subset is exactly these seven constants. Adding card support for another
            // curve means adding its case here.
            switch (curveId) {
                case NIST_P192:
                case NIST_P224:
                case NIST_P256:
                case NIST_P384:
                case NIST_P521:
                case BRAINPOOLP256R1:
                case FRP256V1:
                    isCardSupportEC = true;
                    break;

                default:
                    break;
            }
        }
        return isCardSupportEC;
    }
}
