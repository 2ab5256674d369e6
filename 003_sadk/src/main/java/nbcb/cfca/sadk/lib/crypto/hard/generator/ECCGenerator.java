/*
 * Generates ECDSA key pairs for a fixed curve, always asking the provider for the ECDSA algorithm
 * whatever mechanism type it was created with. For internal pairs the public key is converted to
 * the SADK provider's form and checked against the key index and curve, and the private key is
 * wrapped with both. Exportable pairs are generated on a named NIST curve, and both keys are
 * converted to the SADK provider's form.
 */
package nbcb.cfca.sadk.lib.crypto.hard.generator;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.extend.session.ECCCurveId;
import nbcb.cfca.sadk.jcajce.provider.SADKProvider;
import nbcb.cfca.sadk.lib.crypto.hard.format.ECCFormatKey;

public class ECCGenerator extends AbsGenerator
{    
    public ECCGenerator(Provider provider, String mType, ECCCurveId curveId) throws Exception
    {
        // The caller's mType is ignored; the null-curve check can only come after super, since the
        // super call must be first.
        super(provider, "ECDSA", curveId);
        if (curveId==null)
        {
            throw new IllegalArgumentException("curveId==null");
        }
    }
    
    @Override
    KeyPair checkKeyPairInternal(KeyPair keyPair, int keyIndex) throws Exception
    {
        PublicKey  pubKey = ECCFormatKey.convertToProviderECCPublicKey(SADKProvider.INSTANCE(), keyPair.getPublic());
        // The converted public key, not the raw one, is what gets checked and returned.
        ECCFormatKey.checkECCKey(pubKey, keyIndex, curveId);
    
        PrivateKey prvkey = InternalPrivateKey.from(keyPair.getPrivate(), curveId, keyIndex);
        return new KeyPair(pubKey, prvkey);
    }
    
    @Override
    KeyPair formatKeyPairExternal(KeyPair keyPair) throws Exception
    {
        PublicKey  pubKey = ECCFormatKey.convertToProviderECCPublicKey(SADKProvider.INSTANCE(), keyPair.getPublic());
        PrivateKey prvkey = ECCFormatKey.convertToProviderECCPrivateKey(SADKProvider.INSTANCE(), keyPair.getPrivate());
        return new KeyPair(pubKey, prvkey);
    }
    
    @Override
    public KeyPair generateKeyPairExternal(Mechanism mechanism, int keyLength) throws Exception
    {
        //1. curveId
        if (mechanism == null)
        {
            throw new IllegalArgumentException("mechanism==null");
        }
        String curveName = mechanism.getCurveName();
        // The curve is read again from the mechanism rather than from the curveId field,
        // defaulting to P-256 when no name is given.
        ECCCurveId curveID = curveName == null ? ECCCurveId.NIST_P256 : ECCCurveId.findECCCurveId(curveName);
        if (curveID == null)
        {
            throw new IllegalArgumentException("do not support curveName==" + curveName);
        }
        
        //2. keyLength
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(mType, provider);
        // Only the three NIST curves pass; the enum's canonical curve name replaces the caller's
        // spelling before it initializes the generator.
        switch (curveID) 
        {
            case NIST_P256: curveName = ECCCurveId.NIST_P256.getCurveName(); break;
            case NIST_P384: curveName = ECCCurveId.NIST_P384.getCurveName(); break;
            case NIST_P521: curveName = ECCCurveId.NIST_P521.getCurveName(); break;
            default:
                throw new IllegalArgumentException("HardLib do not support mechanism#curveName==" + curveName);
        }
        keyPairGen.initialize(new ECGenParameterSpec(curveName));
        KeyPair keypair = formatKeyPairExternal(keyPairGen.generateKeyPair());
        return keypair;
    }
}
