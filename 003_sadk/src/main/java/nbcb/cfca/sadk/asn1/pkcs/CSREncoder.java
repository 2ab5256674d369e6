/*
 * Turns the parts of a PKCS#10 certificate request into ASN.1 structures and encoded bytes, and
 * encodes the request info for signing. The methods chain from subject, attributes and public key
 * to a CertificationRequestInfo, then with a signature mechanism and signature bytes to a
 * CertificationRequest, and finally to Base64 text of its DER form.
 * buildCertificationRequestInfoData gives the DER bytes of the request info, which are the bytes
 * the signature covers. Callers therefore encode and sign the info first and pass the resulting
 * signature into the request builders.
 */
package nbcb.cfca.sadk.asn1.pkcs;

import java.io.IOException;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.MechanismKit;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERBitString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERNull;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequest;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import nbcb.cfca.sadk.util.Base64;

/**
 * Holds only static helpers and is abstract and package-private, so it is used without an instance
 * from this package.
 */
abstract class CSREncoder
{
    /**
     * Builds the request info from subject, attributes and key, wraps it with the signature, and
     * returns Base64 bytes, not raw DER.
     */
    static final byte[] buildCertificationRequestData(Mechanism mechanism, X500Name subject, ASN1Set attributes, PublicKey publicKey, byte[] signature)
        throws PKIException
    {
        //encode CertificationRequest
        CertificationRequest certRequest = CSREncoder.buildCertificationRequest(mechanism, subject, attributes, publicKey, signature);
        //encode CertificationRequest to byte stream  
        return CSREncoder.buildCertificationRequestData(certRequest);
    }//end of method buildCertificationRequestData() ;
    
    /**
     * Same as the overload above, but for a request info the caller has already built and signed.
     */
    static final byte[] buildCertificationRequestData(Mechanism mechanism, CertificationRequestInfo certRequestInfo, byte[] signature)
        throws PKIException
    {
        //encode CertificationRequest
        CertificationRequest certRequest = CSREncoder.buildCertificationRequest(mechanism, certRequestInfo, signature);
        //encode CertificationRequest to byte stream
        return CSREncoder.buildCertificationRequestData(certRequest);
    }//end of method buildCertificationRequestData() ;
    
    
    
    
    
        
    static final byte[] buildCertificationRequestData(CertificationRequest certRequest)
        throws PKIException
    {
        // A null request is rejected with PKIException before any encoding is tried.
        if (certRequest == null)throw new PKIException("buildCertificationRequestData  failed: certRequest==null");
        // The wrapper gives access to the request's encoded bytes through getEncoded.
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);
        byte[] encoding;
        byte[] base64P10Bytes = null;
        try
        {
            encoding = p10.getEncoded();
        }
        catch(IOException e)
        {
            // The IOException is wrapped so every failure here reaches callers as a PKIException.
            throw new PKIException("buildCertificationRequestData encoding asn1 failure", e);
        }

        // encoding base64 p10 bytes
        try
        {
            // The result is the Base64 text of the DER encoding; callers who need binary DER must
            // decode it again.
            base64P10Bytes = Base64.encode(encoding);
        }
        catch(Exception e)
        {
            throw new PKIException("buildCertificationRequestData encoding base64 failure", e);
        }
        return base64P10Bytes;
    }//end of method buildCertificationRequestData() ;
    
    
    static final CertificationRequest buildCertificationRequest(Mechanism mechanism, X500Name subject, ASN1Set attributes, PublicKey publicKey, byte[] signature)
        throws PKIException
    {

        //encode CertificationRequestInfo
        CertificationRequestInfo certRequestInfo = CSREncoder.buildCertificationRequestInfo(subject, attributes, publicKey);

        //encode CertificationRequest
        return CSREncoder.buildCertificationRequest(mechanism, certRequestInfo, signature);
    }//end of method buildCertificationRequest() ;
    
    
    
    
    
    /**
     * All three arguments are required; the signature bytes are placed into the request as given
     * and are not checked against the info.
     */
    static final CertificationRequest buildCertificationRequest(Mechanism mechanism, CertificationRequestInfo certRequestInfo, byte[] signature)
        throws PKIException
    {
        if (mechanism == null)throw new PKIException("buildCertificationRequest  failed: mechanism==null");
        if (certRequestInfo == null)throw new PKIException("buildCertificationRequest  failed: certRequestInfo==null");
        if (signature == null)throw new PKIException("buildCertificationRequest  failed: signature==null");
        //build AlgorithmIdentifier for the signature
        ASN1ObjectIdentifier algorithm = MechanismKit.ALGOIDMap.get(mechanism.getMechanismType());
        // A null lookup means the mechanism type string is not a key in ALGOIDMap; the message
        // names the rejected type.
        if (algorithm == null)throw new PKIException("buildCertificationRequest  failed: mechanism inalid->"+mechanism.getMechanismType());
        // Parameters are encoded as an ASN.1 NULL, matching
        // buildCertificationRequestSignatureAlgorithm.
        AlgorithmIdentifier signAlgID = new AlgorithmIdentifier(algorithm, DERNull.INSTANCE);
        //build CertificationRequest

        return new CertificationRequest(certRequestInfo, signAlgID, new DERBitString(signature));
    }//end of method buildCertificationRequest() ;
    
    
    
    /**
     * Produces the exact bytes that are signed and later verified for this request; CSRMetadata
     * stores them as sourceData.
     */
    static final byte[] buildCertificationRequestInfoData(CertificationRequestInfo certRequestInfo)
        throws PKIException
    {
        if (certRequestInfo == null)throw new PKIException("buildCertificationRequestInfoData  failed: certRequestInfo==null");
        byte[] asn1P10Bytes = null;
        //encode CertificationRequestInfo to asn.1 bytes 
        try
        {
            // Asking for "DER" forces the distinguished encoding, so info parsed from a BER input
            // still yields the canonical bytes that a signature is computed over.
            asn1P10Bytes = certRequestInfo.getEncoded("DER");
        }
        catch(Exception e)
        {
            throw new PKIException("buildCertificationRequestInfoData encoding asn1 failure", e);
        }
        return asn1P10Bytes;
    }//end of method buildCertificationRequestInfoData() ;
    
    
    
    
    
    
    
    
    /**
     * Attributes may be null and are passed through unchanged; only subject and key are required.
     */
    static final CertificationRequestInfo buildCertificationRequestInfo(X500Name subject, ASN1Set attributes, PublicKey publicKey)
        throws PKIException
    {
        if (subject == null)throw new PKIException("buildCertificationRequestInfo  failed: subject==null");
        if (publicKey == null)throw new PKIException("buildCertificationRequestInfo  failed: publicKey==null");
        SubjectPublicKeyInfo pubInfo;
        try
        {
            // Relies on the key's encoded form being a SubjectPublicKeyInfo; a key whose
            // getEncoded returns null or some other format fails here and is reported as a
            // PKIException.
            pubInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        }
        catch(Exception e)
        {
            throw new PKIException("buildCertificationRequestInfo  failed when convert publicKey to SubjectPublicKeyInfo", e);
        }
        return new CSRRequestInfo(subject, pubInfo, attributes);
    }//end of method buildCertificationRequestInfo() ;
    



    
    
    /**
     * Variant for requests that may carry a temporary public key; it converts the main key through
     * CSRPublicKeyHelper rather than parsing getEncoded directly.
     */
    static final CertificationRequestInfo buildCertificationRequestInfo(X500Name subject, PublicKey publicKey, PublicKey tempPublicKey,
                                                            String challengePassword, String keyType)
        throws PKIException
    {
        //check subject
        if(subject == null)
        {
            throw new PKIException("buildCertificationRequestInfo parameter invalid: subject=null");
        }//end if
        //check publicKey
        if(publicKey == null)
        {
            throw new PKIException("buildCertificationRequestInfo parameter invalid: publicKey=null");
        }//end if
        //build SubjectPublicKeyInfo
        SubjectPublicKeyInfo publicKeyInfo = CSRPublicKeyHelper.buildSubjectPublicKeyInfoFrom(publicKey);
        //encoding Temporary PublicKeys
        ASN1Set attributes = null;
        // With no temporary key the attribute set stays null, and challengePassword and keyType
        // are then ignored.
        if(tempPublicKey != null)
        {
            attributes = CSRPublicKeyHelper.buildTemporaryPublicKeyP10Attributes(tempPublicKey, challengePassword, keyType);
        }//end if
        //build CertificationRequestInfo
        return new CSRRequestInfo(subject, publicKeyInfo, attributes);
    }//end of method buildCertificationRequestInfo()

    





    /**
     * Does the same OID lookup as buildCertificationRequest but returns only the
     * AlgorithmIdentifier, for callers that need it before a signature exists.
     */
    static final AlgorithmIdentifier buildCertificationRequestSignatureAlgorithm(Mechanism mechanism)
        throws PKIException
    {
        //check mechanism
        if(mechanism == null)
        {
            throw new PKIException("buildCertificationRequestSignatureAlgorithm parameter invalid: mechanism=null");
        }//end if
        //parse mechanism to signAlgName
        String signAlgName = mechanism.getMechanismType();
        //get signatureAlgorithm ASN1ObjectIdentifier
        ASN1ObjectIdentifier signatureAlgorithmOID = MechanismKit.ALGOIDMap.get(signAlgName);
        // An unknown mechanism type fails here instead of yielding an identifier with no OID.
        if(signatureAlgorithmOID ==null)
        {
            throw new PKIException("buildCertificationRequestSignatureAlgorithm parameter invalid: mechanism not support->"+mechanism.getMechanismType());
        }//end if
        //encoding signatureAlgorithm
        return new AlgorithmIdentifier(signatureAlgorithmOID, DERNull.INSTANCE);
    }// end of method buildCertificationRequestSignatureAlgorithm

}//end of class CSREncoder
