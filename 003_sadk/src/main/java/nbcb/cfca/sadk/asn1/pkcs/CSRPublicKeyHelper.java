/*
 * Converts public keys between JCA PublicKey objects and their ASN.1 forms for PKCS#10 requests,
 * and builds or reads a temporary-public-key attribute carried beside a challenge password.
 * Encoding runs PublicKey → SubjectPublicKeyInfo → attribute SET; decoding runs attribute SET →
 * raw key bytes → PublicKey, choosing RSA or SM2 layout from the request's main key type. Key type
 * and size are found by class checks first; if those fail, the key is re-encoded and parsed
 * through buildPublicKeyFrom. All methods are static and keep no state, so they may be called in
 * any order.
 */
package nbcb.cfca.sadk.asn1.pkcs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.GMObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.common.X9ObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERPrintableString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSet;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECNamedDomainParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.util.PublicKeyFactory;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.ECCSuportedCurves;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.OpenBCRSAPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.Mechanisms;

/**
 * The CSRPublicKeyHelper is to hold some common methods for building CSR PublicKey or parsing Public Key
 */
abstract class CSRPublicKeyHelper {

    /**
     * To get the curve name from the mechanism.
     * The supported curve check will be done here.
     *
     * @param mechanism the mechanism
     * @return the String of curve name, like prime256v1
     * @throws PKIException if any errors occur.
     */
    static String buildCurveNameFrom(Mechanism mechanism) throws PKIException {
        // A null curve name is not an error: it falls back to prime256v1 without the
        // supported-curve check, while an explicit name must pass ECCSuportedCurves or the call
        // fails.
        String curveName = mechanism.getCurveName();

        if (curveName == null) {
            curveName = "prime256v1";
        } else { // check if curveName is supported
            if (!ECCSuportedCurves.isSupportedCurve(curveName)) {
                throw new PKIException("buildCurveNameFrom Failure: unsupported curveName: " +curveName);
            }
        }
        return curveName;
    }

    /**
     * Relies on PublicKey.getEncoded returning the X.509 SubjectPublicKeyInfo DER form; both a
     * null key and a null encoding raise IllegalArgumentException rather than PKIException, so
     * callers catching only PKIException will not see them.
     */
    static SubjectPublicKeyInfo buildSubjectPublicKeyInfoFrom(PublicKey publicKey) throws PKIException {
        if (publicKey == null) {
            throw new IllegalArgumentException("buildSubjectPublicKeyInfoFrom parameter invalid: publicKey ==null");
        }

        byte[] encoding = publicKey.getEncoded();
        if (encoding == null) {
            throw new IllegalArgumentException("buildSubjectPublicKeyInfoFrom parameter invalid: encoding of publicKey ==null");
        }
        return SubjectPublicKeyInfo.getInstance(encoding);
    }

    /**
     * build the attributes for PKCS10 with the temporary publicKey
     *
     * @param temporaryPublicKey Temporary PublicKey
     * @return the value of attributes field in PKCS10
     * @throws PKIException If any errors occur
     */
    static DERSet buildTemporaryPublicKeyP10Attributes(PublicKey temporaryPublicKey, String challengePassword,String keyType) throws PKIException {
        // Builds SET { SEQ { challengePassword OID, PrintableString }, SEQ { tempPublicKey OID,
        // OCTET STRING( SEQ { INTEGER 1, OCTET STRING keyData } ) } }, where keyData is the DER
        // RSAPublicKey for "RSA" or the fixed 136-byte block from buildTemporaryPublicKeySM2Data
        // for "SM2". All three arguments must be non-null, and keyType is matched
        // case-sensitively.
        if(temporaryPublicKey == null){
            throw new PKIException("buildTemporaryPublicKeyP10Attributes parameter invalid: temporaryPublicKey=null");
        }
        if(challengePassword == null) {
            throw new PKIException("buildTemporaryPublicKeyP10Attributes parameter invalid: challengePassword=null");
        }
        if(keyType == null) {
            throw new PKIException("buildTemporaryPublicKeyP10Attributes parameter invalid: keyType=null");
        }
        // The temporary key is parsed as SubjectPublicKeyInfo here, so its getEncoded must return
        // that form; the keyType string is trusted and not checked against the key's real
        // algorithm.
        SubjectPublicKeyInfo temporaryPublicKeyInfo = SubjectPublicKeyInfo.getInstance(temporaryPublicKey.getEncoded());

        //--- 1. challengePassword构造
        ASN1EncodableVector challengePasswordVector = new ASN1EncodableVector();
        DERPrintableString challengePasswordValue = new DERPrintableString(challengePassword);
        challengePasswordVector.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        challengePasswordVector.add(challengePasswordValue);
        DERSequence challengePasswordSeq = new DERSequence(challengePasswordVector);

        //--- 2. tempPublicKey构造
        ASN1EncodableVector tempPublicKeyVector = new ASN1EncodableVector();
        tempPublicKeyVector.add(PKCSObjectIdentifiers.pkcs_9_at_tempPublicKey);

        ASN1Integer derInt = new ASN1Integer(1L); //固定为 1，支持类型RSA、SM2
        DEROctetString tempOctetString = null;
        if("RSA".equals(keyType)) {
            try {
                // parsePublicKey decodes the BIT STRING content of the SubjectPublicKeyInfo, so
                // for RSA the octet string holds the bare RSAPublicKey SEQUENCE (modulus,
                // exponent) without the algorithm identifier.
                tempOctetString = new DEROctetString(temporaryPublicKeyInfo.parsePublicKey());
            } catch (IOException e) {
                throw new PKIException("buildTemporaryPublicKeyP10Attributes Failure: temporaryPublicKeyInfo to ASN1Object failure", e);
            }
        } else if("SM2".equals(keyType)) {
            byte[] sm2PublicKeyData = buildTemporaryPublicKeySM2Data(temporaryPublicKeyInfo);
            tempOctetString = new DEROctetString(sm2PublicKeyData);
        } else if("ECC".equals(keyType)) {
            // ECC temporary keys are rejected on purpose with their own message, apart from truly
            // unknown types.
            throw new PKIException("buildTemporaryPublicKeyP10Attributes do not support keyType=ECC ");
        } else {
            throw new PKIException("buildTemporaryPublicKeyP10Attributes do not support  keyType="+keyType);
        }

        //--把derInt ，和 temporaryPublicKey都按TLV形式编到一个sequence中。然后将sequence封装到一个Octstring中。
        ASN1EncodableVector intAndPublicKeyVector = new ASN1EncodableVector();
        intAndPublicKeyVector.add(derInt);
        intAndPublicKeyVector.add(tempOctetString);
        DERSequence tempPublicKeyInfoSeq = new DERSequence(intAndPublicKeyVector);
        DEROctetString intAndPublicKeyOctetString = null;
        try {
            // Wrapping the inner SEQUENCE in an OCTET STRING stores its DER bytes;
            // buildTemporaryPublicKeyDataFromP10 undoes this with ASN1Parser.parseOCT2SEQ.
            intAndPublicKeyOctetString = new DEROctetString(tempPublicKeyInfoSeq);
        } catch (IOException e) {
            throw new PKIException("buildTemporaryPublicKeyP10Attributes temporaryPublicKeyInfo to OctetString failure", e);
        }
        tempPublicKeyVector.add(intAndPublicKeyOctetString);

        //--把tempPublicKeyVector封装到sequence中---
        DERSequence tempPubKeySeq = new DERSequence(tempPublicKeyVector);

        //--把上面的challengePasswordSeq 和 tempPubKeySeq封装到一个set中。
        ASN1EncodableVector chaPasswordAndPubKeyVector = new ASN1EncodableVector();
        chaPasswordAndPubKeyVector.add(challengePasswordSeq);
        chaPasswordAndPubKeyVector.add(tempPubKeySeq);
        DERSet attributes = new DERSet(chaPasswordAndPubKeyVector);

        return attributes;
    }

    /**
     * Expects the BIT STRING content to be at least 65 bytes: one leading byte, which is skipped,
     * then 32 bytes of X and 32 bytes of Y.
     */
    static byte[] buildTemporaryPublicKeySM2Data(SubjectPublicKeyInfo temporaryPublicKeyInfo) {
        // Java zero-fills the array, so after the copies the layout is bytes 0-7 from the two
        // constants, 8-39 X, 40-71 zero, 72-103 Y, 104-135 zero; each coordinate sits in the first
        // half of a 64-byte slot.
        byte[] tempPublicKeyData = new byte[136];  //LV(256)+SM2PublicKey(32-32)

        byte[] temporaryPublicKeyData = temporaryPublicKeyInfo.getPublicKeyData().getBytes();
        byte[] temporaryPublicKeyX = new byte[32];
        byte[] temporaryPublicKeyY = new byte[32];

        // Offsets 1 and 33 assume an uncompressed point of exactly 32-byte coordinates; for a
        // 65-byte input, X comes from bytes 1-32 and Y from bytes 33-64.
        System.arraycopy(temporaryPublicKeyData, 1, temporaryPublicKeyX, 0, 32);
        System.arraycopy(temporaryPublicKeyData, 33, temporaryPublicKeyY, 0, 32);
        //LV的实现
        byte[] CONST1 = new byte[]{0, (byte)0xb4, 0, 0};
        byte[] CONST2 = new byte[]{0, 1, 0, 0};
        // buildTemporaryPublicKeyFromP10 reads X and Y back from offsets 8 and 72, so these
        // offsets must stay in step with that method.
        System.arraycopy(CONST1,        0, tempPublicKeyData, 0, 4);
        System.arraycopy(CONST2,        0, tempPublicKeyData, 4, 4);
        System.arraycopy(temporaryPublicKeyX, 0, tempPublicKeyData, 8, 32);
        System.arraycopy(temporaryPublicKeyY, 0, tempPublicKeyData, 72, 32);


        return tempPublicKeyData;
    }

    /**
     * This method is to build the temporary Public Key Data from the P10
     *
     * @param attributes the set of attributes of P10
     * @return byte[] data
     * @throws PKIException if any errors occur
     */
    static byte[] buildTemporaryPublicKeyDataFromP10(ASN1Set attributes) throws
        PKIException {
        byte[] tempPublicKeyBytes = null;
        // Only the attribute at index 1 is examined; if it is not the tempPublicKey attribute, or
        // there are fewer than two attributes, or attributes is null, the result is null rather
        // than an exception.
        if (attributes != null && attributes.size() >= 2) {
            // The cast and the later getObjectAt calls assume the well-formed shape produced by
            // buildTemporaryPublicKeyP10Attributes; other shapes raise runtime exceptions, not
            // PKIException.
            ASN1Sequence sequence = (ASN1Sequence) attributes.getObjectAt(1);
            ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(
                sequence.getObjectAt(0));
            if (PKCSObjectIdentifiers.pkcs_9_at_tempPublicKey.equals(oid)) {
                //tempPublicKey, DEROctStr
                ASN1OctetString asn1oct = ASN1OctetString.getInstance(sequence.getObjectAt(1));
                sequence = ASN1Parser.parseOCT2SEQ(asn1oct);

                //parse the Data of Sequence, get the second element(OctetString@1)
                tempPublicKeyBytes = ( (ASN1OctetString) sequence.getObjectAt(1)).getOctets();
            }
        }
        return tempPublicKeyBytes;
    }

    /**
     * The SM2 test runs before the ECC test, so an algorithm identifier accepted by both becomes
     * an SM2PublicKey; an unsupported algorithm fails with the hex of the whole
     * SubjectPublicKeyInfo in the message to help diagnosis.
     */
    static PublicKey buildPublicKeyFrom(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException {
        if (subjectPublicKeyInfo == null) {
            throw new IllegalArgumentException("buildPublicKeyFrom parameter invalid: subjectPublicKeyInfo ==null");
        }

        PublicKey publicKey = null;
        AlgorithmIdentifier algorithm = subjectPublicKeyInfo.getAlgorithm();
        if (Mechanisms.isSM2PublicKey(algorithm)) {
            publicKey = buildSM2PublicKeyFrom(subjectPublicKeyInfo);
        } else if (Mechanisms.isRSAPublicKey(algorithm)) {
            publicKey = buildRSAPublicKeyFrom(subjectPublicKeyInfo);
        } else if (Mechanisms.isECCPublicKey(algorithm)) {
            publicKey = buildECCPublicKeyFrom(subjectPublicKeyInfo);
        } else {
            String encoding;
            try {
                encoding = Hex.toHexString(subjectPublicKeyInfo.getEncoded());
            } catch (IOException ioe) {
                throw new PKIException("buildPublicKeyFrom failure when get subjectPublicKeyInfo asn1-encoding");
            }
            throw new PKIException("buildPublicKeyFrom failure: can not support this key type: " + encoding);
        }
        return publicKey;
    }

    private static PublicKey buildECCPublicKeyFrom(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException {
        if (subjectPublicKeyInfo == null) {
            throw new PKIException("buildECCPublicKeyFrom parameter invalid: subjectPublicKeyInfo ==null");
        }

        ECPublicKeyParameters params;
        try {
            // PublicKeyFactory picks the parameter class from the algorithm OID; for the ECC
            // branch the result is assumed to be ECPublicKeyParameters.
            params = (ECPublicKeyParameters) PublicKeyFactory.createKey(
                subjectPublicKeyInfo);
        } catch (IOException e) {
            throw new PKIException("buildECCPublicKeyFrom convert to ECPublicKeyParameters failed", e);
        }

        BCECPublicKey publicKey = null;

        // ECNamedDomainParameters extends ECDomainParameters, so the named test must come first;
        // swapping the branches would lose the curve OID and yield a key with explicit parameters
        // only.
        if (params.getParameters() instanceof ECNamedDomainParameters) {
            ECNamedDomainParameters domainParams = (ECNamedDomainParameters) params.getParameters();
            // The curve OID string becomes the spec name, keeping the named-curve form when the
            // key is encoded again.
            ECNamedCurveParameterSpec spec = new ECNamedCurveParameterSpec(domainParams.getName().getId(), domainParams.getCurve(),
                    domainParams.getG(), domainParams.getN(), domainParams.getH(), domainParams.getSeed());
            publicKey = new BCECPublicKey("EC", params, spec, BouncyCastleProvider.CONFIGURATION);
        } else if(params.getParameters() instanceof ECDomainParameters) {
            ECDomainParameters domainParams = (ECDomainParameters)params.getParameters();
            ECParameterSpec spec = new ECParameterSpec(domainParams.getCurve(),
                    domainParams.getG(), domainParams.getN(), domainParams.getH(),
                    domainParams.getSeed());
            publicKey = new BCECPublicKey("EC", params, spec, BouncyCastleProvider.CONFIGURATION);
        }else {
            throw new PKIException("buildECCPublicKeyFrom invalid algorithm&parameters: " + params.getParameters());
        }
        return publicKey;
    }

    private static PublicKey buildSM2PublicKeyFrom(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException {
        if (subjectPublicKeyInfo == null) {
            throw new PKIException("buildSM2PublicKeyFrom parameter invalid: subjectPublicKeyInfo ==null");
        }

        byte[] publicKeyData = subjectPublicKeyInfo.getPublicKeyData().getBytes();
        // Only the length is checked here; the 65 bytes are passed unchanged to SM2PublicKey,
        // which receives the point in one leading byte plus 32-byte X and Y form.
        if (publicKeyData.length != 65) {
            throw new PKIException("buildSM2PublicKeyFrom Failure: PublicKeyData[bitstring] required 65-bytes and start" +
                " with 0x04");
        }
        return new SM2PublicKey(publicKeyData);
    }

    private static PublicKey buildRSAPublicKeyFrom(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException {
        if (subjectPublicKeyInfo == null) {
            throw new PKIException("buildRSAPublicKeyFrom parameter invalid: subjectPublicKeyInfo ==null");
        }
        RSAKeyParameters param;
        try {
            // OpenBCRSAPublicKey wraps the modulus and exponent from the parsed key parameters.
            param = (RSAKeyParameters) PublicKeyFactory.createKey(
                subjectPublicKeyInfo);
        } catch (IOException e) {
            throw new PKIException("buildRSAPublicKeyFrom convert to RSAKeyParameters failed", e);
        }
        return new OpenBCRSAPublicKey(param);
    }

    static PublicKey buildTemporaryPublicKeyFromP10(ASN1Set attributes, PublicKey publicKey) throws PKIException {

        PublicKey temporaryPublicKey = null;
        // A null result from the attribute parse makes this method return null, so callers must
        // treat null as "no temporary key".
        byte[] temporaryPublickeyData = buildTemporaryPublicKeyDataFromP10(attributes);

        if (temporaryPublickeyData != null) {
            // The temporary key's format is not self-describing, so the type of the request's main
            // public key decides how the bytes are read.
            String keyType = decodeP10PublicKeyType(publicKey);
            if ("RSA".equals(keyType)) {
                // For RSA the bytes are the DER RSAPublicKey stored by the RSA branch of
                // buildTemporaryPublicKeyP10Attributes; a public (not private) RSAKeyParameters is
                // built from modulus and exponent.
                RSAPublicKey rsaPubKey = RSAPublicKey.getInstance(temporaryPublickeyData);
                RSAKeyParameters rsaKeyParams = new RSAKeyParameters(false, rsaPubKey.getModulus(), rsaPubKey.getPublicExponent());
                temporaryPublicKey =  new OpenBCRSAPublicKey(rsaKeyParams);

            } else if ("SM2".equals(keyType)) {
                byte[] tempPublicKeyX = new byte[32];
                byte[] tempPublicKeyY = new byte[32];
                // Reverses buildTemporaryPublicKeySM2Data: X from bytes 8-39 and Y from bytes
                // 72-103 of the 136-byte block, with no length check beyond the array bounds.
                System.arraycopy(temporaryPublickeyData, 8, tempPublicKeyX, 0, 32);
                System.arraycopy(temporaryPublickeyData, 72, tempPublicKeyY, 0, 32);
                temporaryPublicKey =  new SM2PublicKey(tempPublicKeyX, tempPublicKeyY);

            }  else if ("ECC".equals(keyType)) {
                // now can not support this ---
            } else {
                // publicKey cannot be null here, because decodeP10PublicKeyType would already have
                // thrown for it.
                throw new PKIException("buildTemporaryPublicKeyFromP10 failed: do not supprt PublicKey-->" + publicKey.getClass());
            }
        }
        return temporaryPublicKey;
    }




    /**
     * A result of 0 from the first pass means the class was not recognized; the key is then
     * rebuilt through its encoding, e.g. a foreign RSA key class becomes OpenBCRSAPublicKey and is
     * measured again. Still 0 after that gives a PKIException, so the returned size is always
     * positive.
     */
    static int buildP10PublicKeySize(PublicKey publicKey) throws PKIException {
        if (publicKey == null) {
            throw new PKIException("buildP10PublicKeySize parameter invalid: publicKey ==null");
        }

        int keySize = buildP10RecognizablePublicKeySize(publicKey);
        if (keySize == 0) { // key type not recongnizable
            // Convert PublicKey into SubjectPublicKeyInfo
            SubjectPublicKeyInfo subjectPublicKeyInfo = buildSubjectPublicKeyInfoFrom(publicKey);
            // Convert subjectPublicKeyInfo to PublicKey
            PublicKey localPublicKey = buildPublicKeyFrom(subjectPublicKeyInfo);
            keySize = buildP10RecognizablePublicKeySize(localPublicKey);
        }
        if (keySize == 0) {
            throw new PKIException("buildP10PublicKeySize parameter invalid keyType: " + publicKey.getClass());
        }
        return keySize;
    }

    /**
     * Returns bits: 256 for SM2, the modulus bit length for RSA (a 2048-bit modulus gives 2048),
     * the field size for EC (prime256v1 gives 256), and 0 for anything unrecognized rather than
     * throwing.
     */
    private static int buildP10RecognizablePublicKeySize(PublicKey publicKey)
            throws PKIException {
        if (publicKey == null) {
            throw new PKIException("buildP10PublicKeySize parameter invalid: publicKey ==null");

        }
        int keySize = 0;
        if (publicKey instanceof SM2PublicKey) {
            keySize = 256;

        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey bcPublicKey =
                    (java.security.interfaces.RSAPublicKey) publicKey;
            BigInteger n = bcPublicKey.getModulus();
            keySize = n.bitLength();

        } else if (publicKey instanceof BCECPublicKey) {
            BCECPublicKey bcPublicKey = (BCECPublicKey) publicKey;
            keySize = bcPublicKey.getQ().getCurve().getFieldSize();
        } else if ("SM2".equalsIgnoreCase(publicKey.getAlgorithm())){
            keySize = 256;
        }


        return keySize;
    }

    /**
     * Classifies by the algorithm OID: rsaEncryption gives "RSA", the two SM2 OIDs give "SM2", and
     * id_ecPublicKey gives "SM2" or "ECC" depending on its curve parameters; any other OID is
     * rejected.
     */
    static String buildP10PublicKeyType(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException {
        if (subjectPublicKeyInfo == null) {
            throw new PKIException("buildP10PublicKeyType parameter invalid: subjectPublicKeyInfo ==null");
        }
        String keyType;

        AlgorithmIdentifier keyAlgorithm = subjectPublicKeyInfo.getAlgorithm();
        ASN1ObjectIdentifier oidAlgorithm = keyAlgorithm.getAlgorithm();
        if (PKCSObjectIdentifiers.rsaEncryption.equals(oidAlgorithm)) {
            keyType = "RSA";
        } else if (GMObjectIdentifiers.sm2.equals(oidAlgorithm) ||
                GMObjectIdentifiers.sm2_old.equals(oidAlgorithm)) {
            keyType = "SM2";
        } else if (X9ObjectIdentifiers.id_ecPublicKey.equals(oidAlgorithm)) {
            // The parameters are either a SEQUENCE of explicit curve data or a curve OID; both
            // forms are compared against SM2 below.
            ASN1Primitive parameters = keyAlgorithm.getParameters().toASN1Primitive();

            boolean isConstructed = parameters instanceof ASN1Sequence;
            boolean smFlag;// sm2
            if (isConstructed) { // explicit curve parameters, compared with sm2
                ECParameterSpec smParams = SM2Params.sm2ParameterSpec;
                X9ECParameters params = X9ECParameters.getInstance(DERSequence.getInstance(parameters));
                // Explicit parameters count as SM2 only when both the base point G and the curve
                // equal the built-in SM2 parameter spec.
                smFlag = params.getG().equals(smParams.getG()) && params.getCurve().equals(smParams.getCurve());
            } else {
                // In the non-SEQUENCE case the parameters are compared as an OID with the two SM2
                // curve identifiers; any other named curve gives "ECC".
                smFlag = parameters.equals(X9ObjectIdentifiers.sm2PubKey)
                        || parameters.equals(X9ObjectIdentifiers.sm2PubKey_OLD);
            }
            keyType = smFlag ? "SM2" : "ECC";
        } else {
            throw new PKIException("buildP10PublicKeyType parameter invalid oidAlgorithm: " + oidAlgorithm.getId());
        }
        return keyType;
    }

    /**
     * Class checks come before algorithm-name checks, so a key whose class is recognized is typed
     * by its class even if getAlgorithm says otherwise.
     */
    static String decodeP10PublicKeyType(PublicKey publicKey) throws PKIException {
        if (publicKey == null) {
            throw new PKIException("buildP10PublicKeyType parameter invalid: publicKey ==null");
        }
        String keyType;
        String keyAlgorithm = publicKey.getAlgorithm();
        if (publicKey instanceof SM2PublicKey) {
            keyType = "SM2";
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            keyType = "RSA";
        } else if (publicKey instanceof BCECPublicKey) {
            keyType = "ECC";
        } else if ("SM2".equalsIgnoreCase(keyAlgorithm)) {
            keyType = "SM2";
        } else if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
            keyType = "RSA";
        } else if ("ECC".equalsIgnoreCase(keyAlgorithm)) {
            keyType = "SM2";
        } else { // obtain the SubjectPublicKeyInfo from the PublicKey object
            SubjectPublicKeyInfo subjectPublicKeyInfo = buildSubjectPublicKeyInfoFrom(publicKey);
            keyType = buildP10PublicKeyType(subjectPublicKeyInfo);
        }
        return keyType;
    }

}
