/*
 * Describes one symmetric cipher setup made of a transformation name, a key and an optional IV,
 * and uses static tables to map names to ASN.1 OIDs, block sizes and numeric type codes. The
 * constructor reads those tables once and fixes the derived Mechanism and AlgorithmIdentifier.
 * buildCipherParameters then turns the key and IV into engine parameters. generateSecretKey picks
 * key and IV lengths from the name, fills both from one random buffer and returns a new instance.
 */
package nbcb.cfca.sadk.algorithm.util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.common.ext.MechanismExt;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import nbcb.cfca.sadk.system.SecureRandoms;

public final class SymmetricParams {

    /**
     * Numeric type code per name; names missing here get nidType 0 in the constructor, the same
     * value stored for SM4 ECB and OFB.
     */
    private static final Map<String, Integer> MECH_NIDTYPE = new HashMap<String, Integer>(8);
    /**
     * Block size in bytes, read only by getBlockSize; RC4 is a stream cipher and maps to 0.
     */
    private static final Map<String, Integer> MECH_BLOCKSIZE = new HashMap<String, Integer>(8);
    /**
     * Name to OID. generateSecretKey accepts only these keys, but the PBE names then fail its name
     * checks.
     */
    private static final Map<String, ASN1ObjectIdentifier> ENVELOPE_MECH_OID = new HashMap<String, ASN1ObjectIdentifier>(16);
    /**
     * Reverse lookup from OID to name, filled in the static block.
     */
    private static final Map<ASN1ObjectIdentifier, String> ENVELOPE_OID_MECH = new HashMap<ASN1ObjectIdentifier, String>(16);

    static {
        //对称算法-NIDType支持
        MECH_NIDTYPE.put(MechanismExt.SM4.SM4_CBC, 923);
        MECH_NIDTYPE.put(MechanismExt.SM4.SM4_ECB, 0);
        MECH_NIDTYPE.put(MechanismExt.SM4.SM4_OFB, 0);
        MECH_NIDTYPE.put("DESede/CBC/PKCS7Padding", 44);
        MECH_NIDTYPE.put("DESede/ECB/PKCS7Padding", 33);
        MECH_NIDTYPE.put("RC4", 5);
        //对称算法-块大小支持
        MECH_BLOCKSIZE.put(MechanismExt.SM4.SM4_CBC, 16);
        MECH_BLOCKSIZE.put(MechanismExt.SM4.SM4_ECB, 16);
        MECH_BLOCKSIZE.put(MechanismExt.SM4.SM4_OFB, 16);
        MECH_BLOCKSIZE.put("AES/CBC/PKCS7Padding", 16);
        MECH_BLOCKSIZE.put("AES/ECB/PKCS7Padding", 16);
        MECH_BLOCKSIZE.put("DESede/CBC/PKCS7Padding", 8);
        MECH_BLOCKSIZE.put("DESede/ECB/PKCS7Padding", 8);
        MECH_BLOCKSIZE.put("RC4", 0);
        //对称算法-模式支持
        ENVELOPE_MECH_OID.put(MechanismExt.SM4.SM4_CBC, PKCSObjectIdentifiers.SM4_CBC);
        ENVELOPE_MECH_OID.put(MechanismExt.SM4.SM4_ECB, PKCSObjectIdentifiers.SM4_ECB);
        ENVELOPE_MECH_OID.put(MechanismExt.SM4.SM4_OFB, PKCSObjectIdentifiers.SM4_OFB);
        ENVELOPE_MECH_OID.put("AES/ECB/PKCS7Padding", NISTObjectIdentifiers.id_aes256_ECB);
        ENVELOPE_MECH_OID.put("AES/CBC/PKCS7Padding", NISTObjectIdentifiers.id_aes256_CBC);
        ENVELOPE_MECH_OID.put("DESede/CBC/PKCS7Padding", PKCSObjectIdentifiers.des3CBCEncryption);
        ENVELOPE_MECH_OID.put("DESede/ECB/PKCS7Padding", PKCSObjectIdentifiers.des3Encryption);
        ENVELOPE_MECH_OID.put("RC4", PKCSObjectIdentifiers.rc4Encryption);
        ENVELOPE_MECH_OID.put("PBEWithMD5AndDES", PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC);
        ENVELOPE_MECH_OID.put("PBEWithSHA1AndDES", PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC);
        ENVELOPE_MECH_OID.put("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC);
        ENVELOPE_MECH_OID.put("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC);

        // Added before the loop, so any forward entry with an equal OID replaces it; otherwise
        // this is a second OID that decodes to the SM4 CBC name.
        ENVELOPE_OID_MECH.put(PKCSObjectIdentifiers.SMS_CBC, MechanismExt.SM4.SM4_CBC);
        Set<Map.Entry<String, ASN1ObjectIdentifier>> envelopeMechOids = ENVELOPE_MECH_OID.entrySet();
        // Copies every forward pair in reverse, so each OID in ENVELOPE_MECH_OID decodes back to a
        // name.
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : envelopeMechOids) {
            ENVELOPE_OID_MECH.put(entry.getValue(), entry.getKey());
        }

        // The 128-bit AES OIDs decode to the same names as the 256-bit ones, but encoding those
        // names still yields the 256-bit OIDs.
        ENVELOPE_OID_MECH.put(NISTObjectIdentifiers.id_aes128_ECB,"AES/ECB/PKCS7Padding");
        ENVELOPE_OID_MECH.put(NISTObjectIdentifiers.id_aes128_CBC,"AES/CBC/PKCS7Padding");
    }

    public final String mechanismType;
    public final int nidType;
    public final byte[] symmetricKey;
    public final byte[] iv;
    public final Mechanism mechanism;
    public final AlgorithmIdentifier algorithmId;


    public static SymmetricParams build(String mechanismType, byte[] symmetricKey, byte[] iv){
        return new SymmetricParams(mechanismType, symmetricKey, iv);
    }

    SymmetricParams(String mechanismType, byte[] symmetricKey) {
        this(mechanismType, symmetricKey, null);
    }

    /**
     * Unknown names are accepted: oid stays null, so algorithmId is null, and nidType falls back
     * to 0. The IV alone decides both parameters: with one, the Mechanism gets a CBCParam and the
     * AlgorithmIdentifier an octet string of the IV; without one, they get null and an ASN.1 NULL.
     * Key and IV arrays are kept as passed in.
     */
    public SymmetricParams(String mechanismType, byte[] symmetricKey, byte[] iv){
        ASN1ObjectIdentifier oid = ENVELOPE_MECH_OID.get(mechanismType);
        Integer encType = MECH_NIDTYPE.get(mechanismType);
        this.mechanismType = mechanismType;
        this.nidType = encType == null ? 0 : encType;
        this.symmetricKey = symmetricKey;
        this.iv = iv;
        this.mechanism = new Mechanism(mechanismType, iv == null ? null : new CBCParam(iv));
        ASN1Encodable param = iv == null ? DERNull.INSTANCE : new DEROctetString(iv);
        this.algorithmId = oid == null ? null : new AlgorithmIdentifier(oid, param);
    }

    /**
     * A null key fails in both cases. true wraps key and IV for IV-taking modes and fails on a
     * null IV, while false uses only the key and ignores any stored IV.
     */
    CipherParameters buildCipherParameters(boolean forIV) throws PKIException {
        if (symmetricKey == null) {
            throw new PKIException("symmetricBlockEncryptInit symmetricKey required not null!");
        }
        CipherParameters params = null;
        if (forIV) {
            // 分组对称算法 且有IV 的分组 为CBC与OFB模式
            if (this.iv == null) {
                throw new PKIException("symmetricBlockEncryptInit iv required not null!");
            }
            params = new ParametersWithIV(
                    new KeyParameter(symmetricKey), this.iv);
        } else {
            params = new KeyParameter(symmetricKey);
        }
        return params;
    }


    public static String getSymmetricAlgorithmName(ASN1ObjectIdentifier symmetricAlgorithm) {
        return ENVELOPE_OID_MECH.get(symmetricAlgorithm);
    }

    public static ASN1ObjectIdentifier getSymmetricAlgorithmOID(String symmetricAlgorithm) {
        return ENVELOPE_MECH_OID.get(symmetricAlgorithm);
    }

    /**
     * The name must be a key of ENVELOPE_MECH_OID and also match one of the branches below, tested
     * in order.
     */
    public static SymmetricParams generateSecretKey(String symmetricAlgorithm) throws PKIException {
        if (symmetricAlgorithm == null) {
            throw new PKIException("required symmetricAlgorithm");
        }

        ASN1ObjectIdentifier tOID = ENVELOPE_MECH_OID.get(symmetricAlgorithm);
        if (tOID == null) {
            throw new PKIException("invalid [PKCS7Enveloped]symmetricAlgorithm: " + symmetricAlgorithm);
        }

        // Branches match by substring on this upper-cased copy, while the original spelling is
        // what gets stored.
        String contentEncryptionAlg = symmetricAlgorithm.toUpperCase();
        int ivLength = 0;
        int keyLength = 0;

        if (contentEncryptionAlg.indexOf("RC4") != -1) {
            ivLength = 0;
            keyLength = 16;
        } else if (contentEncryptionAlg.indexOf("SM4") != -1) {
            // For example "SM4/OFB/PKCS7PADDING" has OFB at index 4, so it gets a 16-byte IV; ECB
            // gets none.
            ivLength = MechanismExt.SM4.isNeedIV(contentEncryptionAlg) ? 16 : 0;
            keyLength = 16;
        } else if (contentEncryptionAlg.indexOf("DESEDE") != -1) {
            ivLength = contentEncryptionAlg.indexOf("CBC") == -1 ? 0 : 8;
            keyLength = 24;
        } else if (contentEncryptionAlg.indexOf("AES") != -1) {
            ivLength = contentEncryptionAlg.indexOf("CBC") == -1 ? 0 : 16;
            keyLength = 32;
        } else {
            throw new PKIException("invalid symmetricAlgorithm: " + symmetricAlgorithm);
        }

        // One random draw covers both; for AES CBC, 48 bytes are drawn, the first 32 become the
        // key and the last 16 the IV.
        byte[] buffer = new byte[ivLength + keyLength];
        SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
        random.nextBytes(buffer);

        byte[] key = new byte[keyLength];
        System.arraycopy(buffer, 0, key, 0, key.length);

        // Stays null for RC4 and the ECB modes, giving the new instance an ASN.1 NULL parameter.
        byte[] iv = null;
        if (ivLength > 0) {
            iv = new byte[ivLength];
            System.arraycopy(buffer, key.length, iv, 0, iv.length);
        }

        return new SymmetricParams(symmetricAlgorithm, key, iv);
    }

    /**
     * Unlike the constructor, an unlisted name, such as any PBE name, is an error here rather than
     * a default.
     */
    public static int getBlockSize(String mechanismType) throws PKIException {
        Integer value = MECH_BLOCKSIZE.get(mechanismType);
        if (value == null){
            throw new PKIException("GetBlockSize@do not support mechanismType="+mechanismType);
        }
        return value;
    }
}
