/*
 * Holds the fields of one PKCS#10 request in decoded form: subject, public key, attributes,
 * signature mechanism, the signed bytes and the signature. One constructor parses them out of a
 * CertificationRequest and the other takes them directly from the caller. Both then derive
 * keyType, tempPublicKey and certReqType in that order, because the temporary key is read from the
 * attributes using the main key and the request type depends on whether a temporary key was found.
 * base64P10Data is the only non-final field and neither constructor sets it.
 */
package nbcb.cfca.sadk.asn1.pkcs;

import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequest;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.system.Mechanisms;

final class CSRMetadata
{
    
    /**
     * Request type when no temporary public key was found in the attributes.
     */
    public static final int CERT_REQ_TYPE_P10_SINGLE = 0;    
    /**
     * Request type when a temporary public key was found, giving two keys in one request.
     */
    public static final int CERT_REQ_TYPE_P10_DOUBLE = 1;    
    
    final X500Name subject;           //证书使用者
    final PublicKey publicKey;        //公钥
    final ASN1Set attributes;         //CSR附加信息，比如算法类型，临时公钥等
    final Mechanism mechanism;        //证书签名算法
    final byte[] sourceData;          //CSR源数据
    final byte[] signature;           //CSR签名值
    final String keyType;             //公钥算法类型
    final PublicKey tempPublicKey;    //临时公钥
    final int certReqType;            //p10类型，单公钥/双公钥
    /**
     * Left null by both constructors.
     */
    byte[] base64P10Data;             //Base64编码的P10数据


    CSRMetadata(CertificationRequest certficationRequest) throws PKIException
    {
        if(certficationRequest == null)
        {
            throw new PKIException("certficationRequest parameter certficationRequest=null ");
        }//end if
        //11、获得签名算法
        String signAlg = Mechanism.getSignatureAlgName(certficationRequest.getSignatureAlgorithm());
        if(!Mechanisms.isValid(signAlg))
        {
            throw new PKIException("certficationRequest signAlg invalid: "+certficationRequest.getSignatureAlgorithm());
        }//end if
        Mechanism mechanism = new Mechanism(signAlg);

        //12、得到SubjectPublicKeyInfo
        SubjectPublicKeyInfo subjectPublicKeyInfo = certficationRequest.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        
        //13、获得CertificationRequestInfo的attributes
        ASN1Set attributes = certficationRequest.getCertificationRequestInfo().getAttributes();
        
        //14、获得DN
        X500Name subject = certficationRequest.getCertificationRequestInfo().getSubject();
        
        //15、sourceData (CertificationRequestInfo的signature原文)
        byte[] sourceData = CSREncoder.buildCertificationRequestInfoData(certficationRequest.getCertificationRequestInfo());
        
        //16、signature
        byte[] signature = certficationRequest.getSignature().getBytes();
        
        //17、获得公钥
        PublicKey publicKey =  CSRPublicKeyHelper.buildPublicKeyFrom(subjectPublicKeyInfo);
        
        // Fields are assigned only after every step above has succeeded, so a failure leaves no
        // partly built object.
        this.subject = subject;
        this.publicKey = publicKey;
        this.attributes = attributes;
        this.mechanism = mechanism;
        this.sourceData = sourceData;
        this.signature = signature;
        this.keyType = CSRPublicKeyHelper.decodeP10PublicKeyType(this.publicKey);
        this.tempPublicKey = CSRPublicKeyHelper.buildTemporaryPublicKeyFromP10(this.attributes, this.publicKey);
        this.certReqType = this.buildP10Type(this.tempPublicKey);        
    }
    
    
    /**
     * Performs no null checks and stores the arrays by reference, so later changes to sourceData
     * or signature by the caller show through this object.
     */
    CSRMetadata(Mechanism mechanism, X500Name subject, PublicKey publicKey, ASN1Set attributes, byte[] sourceData, byte[] signature)
        throws PKIException
    {
        this.mechanism = mechanism;          
        this.subject   = subject;                    
        this.publicKey = publicKey;          
        this.attributes= attributes;             
        this.sourceData= sourceData;                
        this.signature = signature;                   
        this.keyType = CSRPublicKeyHelper.decodeP10PublicKeyType(this.publicKey);
        this.tempPublicKey = CSRPublicKeyHelper.buildTemporaryPublicKeyFromP10(this.attributes, this.publicKey);
        this.certReqType = this.buildP10Type(this.tempPublicKey);        

    }
    
    
    
    
    
    
    /**
     * A null temporary key gives CERT_REQ_TYPE_P10_SINGLE (0); any other key gives
     * CERT_REQ_TYPE_P10_DOUBLE (1).
     */
    private int buildP10Type(PublicKey tempPublicKey)
    {
        return tempPublicKey==null?CERT_REQ_TYPE_P10_SINGLE:CERT_REQ_TYPE_P10_DOUBLE;
    }    
    
    
    


    /**
     * Depends only on the signature mechanism, not on the key type, so it can differ from
     * isSM2KeyType.
     */
    public boolean isSM2SignType()
    {
        return Mechanisms.isSM2WithSM3(this.mechanism);
    }
        
        
        
        
    public boolean isSM2KeyType()
    {
        // Exact, case-sensitive comparison; a null keyType gives false instead of throwing.
        return "SM2".equals(this.keyType);
    }    
        
        
        
        
}//end of class CSRMetadata
