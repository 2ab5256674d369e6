/*
 * ECDSA signing and verification on top of AbsSigner. Keys are converted to the provider's EC
 * form, and incoming signatures are passed through unchanged. Outgoing signatures are rebuilt
 * through ECCSignature whenever a curve byte length is known. Hash-only operations use the
 * provider's NoneWithECDSA after checking the hash length for the configured algorithm.
 */
package nbcb.cfca.sadk.lib.crypto.hard.signer;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;

import nbcb.cfca.sadk.lib.crypto.hard.format.ECCFormatKey;
import nbcb.cfca.sadk.lib.crypto.hard.format.HashLengths;
import nbcb.cfca.sadk.lib.crypto.hard.generator.InternalPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public final class ECCSigner extends AbsSigner
{
    private final String signByHashName;
    
    public ECCSigner(Provider provider, String mType, boolean asn1Format) throws Exception
    {
        // the algorithm name is upper-cased and stripped of "ENCRYPTION"
        super(provider, mType.toUpperCase().replace("ENCRYPTION", ""), asn1Format);
        // NoneWithECDSA signs the given bytes as they are without hashing them, so signByHash and
        // verifyByHash check the hash length first.
        this.signByHashName = "NoneWithECDSA";
    }

    @Override
    PrivateKey formatPrivateKey(PrivateKey privateKey) throws Exception
    {
        PrivateKey jceKey = null;
        // signByHash passes keys straight here, so this branch unwraps InternalPrivateKey on that
        // path.
        if (privateKey instanceof InternalPrivateKey){
            jceKey = ((InternalPrivateKey) privateKey).getInternalPrivateKey();
        }else{
            jceKey = ECCFormatKey.convertToProviderECCPrivateKey(provider, privateKey);
        }
        return jceKey;
    }
    
    @Override
    PublicKey formatPublicKey(PublicKey publicKey) throws Exception
    {
        return ECCFormatKey.convertToProviderECCPublicKey(provider, publicKey);
    }
    
    @Override
    byte[] formatInputSignValue(byte[] input) throws Exception
    {
        return input;
    }
    
    @Override
    byte[] formatOutputSignValue(byte[] signDataIn) throws Exception
    {
        byte[] signDataOut = signDataIn;
        // eccByteLength stays 0 until initSign has run with a key setEccLength can size, and until
        // then the provider's bytes are returned as is.
        if (eccByteLength != 0)
        {
            ECCSignature signature = new ECCSignature(signDataIn, eccByteLength);
            signDataOut = signature.asn1Encoded();
            // Differing lengths mean the re-encoding changed the bytes; both forms are logged at
            // info level.
            if (signDataIn.length != signDataOut.length)
            {
                if (LoggerManager.systemLogger.isInfoEnabled())
                {
                    StringBuilder builder = new StringBuilder(256);
                    builder.append("formatOutputSignValue: eccByteLength=").append(eccByteLength);
                    builder.append(",signDataIn=").append(Hex.toHexString(signDataIn));
                    builder.append(",signDataOut=").append(Hex.toHexString(signDataOut));
                    LoggerManager.systemLogger.info(builder.toString());
                }
            }
        }
        return signDataOut;
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws Exception
    {
        HashLengths.checkHashLength(mType, hashValue);
        Signature signature = Signature.getInstance(signByHashName, provider);
        signature.initSign(formatPrivateKey(privateKey));
        signature.update(hashValue);
        byte[] signData = signature.sign();
        // Re-encoding uses eccByteLength from the last initSign, not from this privateKey.
        return formatOutputSignValue(signData);
    }
    
    @Override
    public boolean verifyByHash(PublicKey publicKey,final byte[] hashValue, final byte[] signData) throws Exception
    {
        HashLengths.checkHashLength(mType, hashValue);
        Signature signature = Signature.getInstance(signByHashName, provider);
        signature.initVerify(formatPublicKey(publicKey));
        signature.update(hashValue);
        return signature.verify(formatInputSignValue(signData));
    }
    
    @Override
    public int setEccLength(PrivateKey privateKey) throws Exception
    {
        int eccLength = 0;
        if (privateKey instanceof InternalPrivateKey){
            eccLength = ((InternalPrivateKey) privateKey).eccLength();
        }else if (privateKey instanceof ECKey){
            // Field size in bits for a plain EC key; an InternalPrivateKey uses its curve's bit
            // length instead.
            eccLength = ((ECKey) privateKey).getParams().getCurve().getField().getFieldSize();
        }
        // Rounds bits up to bytes: 256 gives 32, 521 gives 66, and any other key type gives 0.
        return (eccLength + 7) / 8;
    }
}
