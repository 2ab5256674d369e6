/*
 * Signs and verifies data with one JCA Signature created at construction for the given provider
 * and algorithm. A subclass per algorithm converts keys and reshapes signature bytes on the way in
 * and out. Callers first call initSign or initVerify, then feed data with the update methods, then
 * call sign or verify; the Signature object and eccByteLength are shared across those calls.
 * createSigner picks the subclass from the mechanism type, while signByHash and verifyByHash are
 * separate subclass operations over a precomputed hash.
 */
package nbcb.cfca.sadk.lib.crypto.hard.signer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.lib.crypto.hard.generator.InternalPrivateKey;

public abstract class AbsSigner
{
    private static final int BUFFSIZE = 16384;
    
    final Provider  provider;
    final String    mType;
    final boolean   asn1Format;
    final Signature signature;
    /**
     * Byte length of the curve of the last signing key; 0 until initSign sets it, and ECCSigner
     * reads it to decide whether to re-encode signatures.
     */
    int             eccByteLength;
    
    protected AbsSigner(Provider provider, String mType, boolean asn1Format) throws Exception
    {
        this.eccByteLength = 0;
        this.provider   = provider;
        this.mType      = mType;
        this.asn1Format = asn1Format;
        this.signature  = Signature.getInstance(mType, provider);
    }

    public final void initSign(PrivateKey privateKey) throws Exception
    {
        if (privateKey == null)
        {
            throw new IllegalArgumentException("privateKey == null;");
        }
        
        PrivateKey jceKey = null;
        // An InternalPrivateKey is unwrapped here, so formatPrivateKey only sees other keys on
        // this path.
        if (privateKey instanceof InternalPrivateKey)
        {
            jceKey = ((InternalPrivateKey) privateKey).getInternalPrivateKey();
        }
        else
        {
            jceKey = formatPrivateKey(privateKey);
        }
        signature.initSign(jceKey);
        
        // Sized from the key actually handed to the Signature, and only after initSign succeeded.
        this.eccByteLength = setEccLength(jceKey);
    }

    public final void initVerify(PublicKey publicKey) throws Exception
    {
        if (publicKey == null)
        {
            throw new IllegalArgumentException("publicKey = null;");
        }
        signature.initVerify(formatPublicKey(publicKey));
    }

    public final void update(byte[] data) throws Exception
    {
        // Null or empty data is skipped, leaving the Signature state unchanged.
        if (data == null || data.length == 0)
        {
            return;
        }
        signature.update(data);
    }

    public final void update(InputStream sourceStream) throws Exception
    {
        if (sourceStream == null)
        {
            return;
        }

        byte[] buffer = new byte[BUFFSIZE];
        int    readLength = 0;
        // Reads the stream to its end in 16384-byte chunks; the stream is not closed here, so the
        // caller still owns it.
        BufferedInputStream sourceData = new BufferedInputStream(sourceStream);
        while ((readLength = sourceData.read(buffer)) > 0)
        {
            signature.update(buffer, 0, readLength);
        }
    }

    public final byte[] sign() throws Exception
    {
        // The subclass may rewrite the provider's signature bytes; ECCSigner re-encodes the DER
        // form.
        return formatOutputSignValue(signature.sign());
    }
    
    public final boolean verify(byte[] signData) throws Exception
    {
        // The given bytes pass through formatInputSignValue before reaching the provider.
        return signature.verify(formatInputSignValue(signData));
    }
    
    public abstract byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws Exception;
    
    public abstract boolean verifyByHash(PublicKey publicKey,final byte[] hashValue, final byte[] signData) throws Exception;
    
    public abstract int setEccLength(PrivateKey privateKey) throws Exception;
    
    abstract PrivateKey formatPrivateKey(PrivateKey privateKey) throws Exception;
    
    abstract PublicKey formatPublicKey(PublicKey publicKey) throws Exception;
    
    abstract byte[] formatInputSignValue(byte[] input) throws Exception;
    
    abstract byte[] formatOutputSignValue(byte[] signDataIn) throws Exception;
    
    public static AbsSigner createSigner(Provider provider, Mechanism mechanism, boolean asn1Format) throws Exception
    {
        if (mechanism == null)
        {
            throw new IllegalArgumentException("mechanism==null");
        }
        
        String mType = mechanism.getMechanismType();
        if (mType == null)
        {
            throw new IllegalArgumentException("mType==null");
        }
        
        mType = mType.toUpperCase();
        AbsSigner mSigner = null;
        // Same order as in key generation: SM2, then RSA, then EC, matched on the upper-cased
        // name, which is also what the subclass receives.
        if (mType.contains("SM2"))
        {
            mSigner = new SM2Signer(provider, mType, asn1Format);
        }
        else if (mType.contains("RSA"))
        {
            mSigner = new RSASigner(provider, mType, asn1Format);
        }
        else if (mType.contains("EC"))
        {
            mSigner = new ECCSigner(provider, mType, asn1Format);
        }
        else
        {
            throw new IllegalArgumentException("do not support mType==" + mType);
        }
        
        return mSigner;
    }
}
