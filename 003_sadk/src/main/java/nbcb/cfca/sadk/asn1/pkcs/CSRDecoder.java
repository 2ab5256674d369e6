package nbcb.cfca.sadk.asn1.pkcs;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERBitString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.CertificationRequest;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import nbcb.cfca.sadk.system.Mechanisms;
import nbcb.cfca.sadk.system.SM2OutputFormat;
import nbcb.cfca.sadk.util.Base64;

/**
 * Static helpers that decode PKCS#10 certification requests, given as DER or as its Base64 text
 * (the form CSREncoder writes), and read their parts. Every failure is reported as PKIException.
 */
abstract class CSRDecoder
{
    static final PKCS10CertificationRequest decodedCertificationRequest(byte[] p10Data)
        throws PKIException
    {
        if (p10Data == null)throw new PKIException("decodedCertificationRequest failed: p10Data==null");
        try
        {
            // Data that is not exactly one DER SEQUENCE is taken as the Base64 text.
            byte[] encoding = ASN1Parser.isDERSequence(p10Data) ? p10Data : Base64.decode(p10Data);
            // Read through CSRRequestInfo: BouncyCastle's own parser refuses the temporary public
            // key attributes.
            ASN1Sequence seq = ASN1Sequence.getInstance(encoding);
            // The request must hold at least three elements: info, algorithm and signature. Fewer,
            // or wrong types, end in the catch as invalid p10Data.
            CertificationRequest request = new CertificationRequest(CSRRequestInfo.read(seq.getObjectAt(0)),
                    AlgorithmIdentifier.getInstance(seq.getObjectAt(1)), DERBitString.getInstance(seq.getObjectAt(2)));
            return new PKCS10CertificationRequest(request);
        }
        catch(Exception e)
        {
            throw new PKIException("decodedCertificationRequest failed: invalid p10Data", e);
        }
    }//end of method decodedCertificationRequest()

    /**
     * Verifies the request's signature with the public key it carries, in the software library.
     * An SM2 signature is read in either form, ASN.1 or raw 64 bytes.
     */
    static final boolean isP10RequestSignatureValid(byte[] p10Data)
        throws PKIException
    {
        PKCS10CertificationRequest p10 = decodedCertificationRequest(p10Data);
        CSRMetadata metadata = new CSRMetadata(p10.toASN1Structure());
        byte[] signature = metadata.signature;
        if (Mechanisms.isSM2Type(metadata.mechanism))
        {
            try
            {
                // Whichever form the request stores, the library always receives the raw 64-byte
                // form. A signature that cannot be converted is reported, not verified.
                signature = SM2OutputFormat.sm2FormatSigned64Bytes(signature);
            }
            catch(Exception e)
            {
                throw new PKIException("isP10RequestSignatureValid failed: invalid SM2 signature", e);
            }
        }//end if
        // The signed bytes, key and mechanism all come from the request itself.
        return BCSoftLib.INSTANCE().verify(metadata.mechanism, metadata.publicKey, metadata.sourceData, signature);
    }//end of method isP10RequestSignatureValid()

    static final String getSubjectFromP10Request(byte[] p10Data)
        throws PKIException
    {
        // Each of these getters decodes the whole request again.
        return decodedCertificationRequest(p10Data).getSubject().toString();
    }//end of method getSubjectFromP10Request()

    /**
     * The mechanism name of the signature algorithm, e.g. "sm3WithSM2Encryption"; null when the
     * algorithm is not supported.
     */
    static final String getSignatureAlgorithmFromP10Request(byte[] p10Data)
        throws PKIException
    {
        return Mechanism.getSignatureAlgName(decodedCertificationRequest(p10Data).getSignatureAlgorithm());
    }//end of method getSignatureAlgorithmFromP10Request()

    /**
     * The signature bytes as the request stores them.
     */
    static final byte[] getSignatureFromP10Request(byte[] p10Data)
        throws PKIException
    {
        return decodedCertificationRequest(p10Data).getSignature();
    }//end of method getSignatureFromP10Request()

}//end of class CSRDecoder
