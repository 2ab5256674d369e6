/*
 * Generates key pairs through a JCA KeyPairGenerator from a given provider, with createGenerator
 * choosing a subclass by mechanism type. generateKeyPair picks the path from the mechanism's
 * GenKeyAttribute. The exportable path sizes the generator with keyLength and lets the subclass
 * reformat the pair. The internal path packs the attribute's key index and usage into the size
 * value and has the subclass wrap the private key with that index. Provider, type and curve are
 * fixed at construction, and subclasses supply only the two per-algorithm hooks.
 */
package nbcb.cfca.sadk.lib.crypto.hard.generator;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;

import nbcb.cfca.sadk.algorithm.common.GenKeyAttribute;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.system.SADKDebugger;
import nbcb.cfca.sadk.system.logging.LoggerManager;

public abstract class AbsGenerator
{    
    final Provider   provider;
    final String     mType;
    /**
     * Only ECCGenerator gets a curve; createGenerator passes null for SM2 and RSA.
     */
    final ECCCurveId curveId;

    protected AbsGenerator(Provider provider, String mType, ECCCurveId curveId) throws Exception
    {
        this.provider = provider;
        this.mType    = mType;
        this.curveId  = curveId;
    }
    
    public final KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws Exception
    {
        // A mechanism without a param counts as exportable, so it takes the external path sized by
        // keyLength.
        boolean isExportable = isExportable(mechanism);
        return isExportable 
            ? generateKeyPairExternal(mechanism, keyLength)
            : generateKeyPairInternal(mechanism, keyLength);
    }
    
    private final KeyPair generateKeyPairInternal(Mechanism mechanism, int keyLength) throws Exception
    {        
        //1. mechanism
        if (mechanism == null)
        {
            throw new IllegalArgumentException("mechanism==null");
        }
        Object param = mechanism.getParam();
        if (param == null)
        {
            throw new IllegalArgumentException("mechanism#param==null");
        }
        if (!(param instanceof GenKeyAttribute))
        {
            throw new IllegalArgumentException("mechanism#param not GenKeyAttribute");
        }
        if (LoggerManager.debugLogger.isDebugEnabled())
        {
            LoggerManager.debugLogger.debug("GenerateKeyPair ::::::" + mechanism);
        }
        
        //2. generateKeyPair
        GenKeyAttribute attr      = (GenKeyAttribute) param;
        // The size comes from the attribute, not from keyLength; e.g. keyNum 3 with keyUsage 1
        // gives 0x00030000 | 0x80000000 = 0x80030000.
        int             bitLength = bitLength(attr.keyNum, attr.keyUsage);
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(mType, provider);
        // The packed value goes to the provider unchanged as the key size argument.
        keyPairGen.initialize(bitLength);
        // The subclass hook receives the attribute's keyNum as the key index along with the newly
        // generated pair.
        KeyPair keypair = checkKeyPairInternal(keyPairGen.generateKeyPair(), attr.keyNum);
        if (LoggerManager.debugLogger.isDebugEnabled())
        {
            LoggerManager.debugLogger.debug("GenerateKeyPair <<<<<<Finished: decryptData="+SADKDebugger.dump(keypair));
        }
        return keypair;
    }
    
    public KeyPair generateKeyPairExternal(Mechanism mechanism, int keyLength) throws Exception
    {
        //1. generateKeyPair
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(mType, provider);
        // Here keyLength is the plain key size; ECCGenerator overrides this method and initializes
        // with a named curve instead.
        keyPairGen.initialize(keyLength);
        KeyPair keypair = formatKeyPairExternal(keyPairGen.generateKeyPair());
        return keypair;
    }

    // key index is shifted left by 16 bits; keyUsage 1 sets the top bit
    private int bitLength(int keyNum, int keyUsage)
    {
        // Any keyUsage other than 1 leaves bit 31 clear; keyNum bits above 15 are shifted out,
        // e.g. keyNum 0x10000 gives 0.
        int kLength = keyNum << 16;
        if(1 == keyUsage)
        {
            kLength |= 0x80000000;
        }
        
        return kLength;
    }
    
    private boolean isExportable(Mechanism mechanism) throws Exception
    {
        if (mechanism == null)
        {
            throw new IllegalArgumentException("mechanism==null");
        }
        
        boolean isExport = true;
        Object  object = mechanism.getParam();
        if (object != null) {
            GenKeyAttribute attr = (GenKeyAttribute) object;
            isExport = attr.isExport;
        }
        return isExport;
    }
    
    /**
     * Hook for the internal path; SM2Generator, RSAGenerator and ECCGenerator all return a pair
     * whose private key is an InternalPrivateKey carrying keyIndex.
     */
    abstract KeyPair checkKeyPairInternal(KeyPair keyPair, int keyIndex) throws Exception;
    
    /**
     * Hook for the exportable path; RSA and SM2 return the pair unchanged, ECC converts both keys
     * to the SADK provider's form.
     */
    abstract KeyPair formatKeyPairExternal(KeyPair keyPair) throws Exception;
    
    public static AbsGenerator createGenerator(Provider provider, Mechanism mechanism) throws Exception
    {
        //1. check mechanism
        if (mechanism == null)
        {
            throw new IllegalArgumentException("mechanism==null");
        }
        
        //2. check mType
        String mType = mechanism.getMechanismType();
        if (mType == null)
        {
            throw new IllegalArgumentException("mType==null");
        }
        
        //3. create Generator
        mType = mType.toUpperCase();
        AbsGenerator generator = null;
        if(mType.contains("SM2"))
        {
            generator = new SM2Generator(provider, mType, null);
        }
        else if(mType.contains("RSA"))
        {
            generator = new RSAGenerator(provider, mType, null);
        }
        else if(mType.contains("EC"))
        {
            String curveName = mechanism.getCurveName();
            // No curve name defaults to NIST P-256; if findECCCurveId returns null, the
            // ECCGenerator constructor rejects it.
            ECCCurveId curveId = curveName == null ? ECCCurveId.NIST_P256 : ECCCurveId.findECCCurveId(curveName);
            generator = new ECCGenerator(provider, mType, curveId);
        }
        else
        {
            throw new IllegalArgumentException("do not support mType==" + mType);
        }
        
        return generator;
    }
}
