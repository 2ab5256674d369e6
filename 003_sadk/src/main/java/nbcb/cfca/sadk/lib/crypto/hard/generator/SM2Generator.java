/*
 * SM2 key generation through the provider's generator: internal pairs keep the public key and wrap
 * the private key with its key index and no curve, while exportable pairs pass through unchanged.
 */
package nbcb.cfca.sadk.lib.crypto.hard.generator;

import java.security.KeyPair;
import java.security.Provider;

import nbcb.cfca.sadk.extend.session.ECCCurveId;

public class SM2Generator extends AbsGenerator
{ 
    
    public SM2Generator(Provider provider, String mType, ECCCurveId curveId) throws Exception
    {
        super(provider, mType, curveId);
    }
    
    @Override
    KeyPair checkKeyPairInternal(KeyPair keyPair, int keyIndex) throws Exception
    {
        return new KeyPair(keyPair.getPublic(), InternalPrivateKey.from(keyPair.getPrivate(), curveId, keyIndex));
    }
    
    @Override
    KeyPair formatKeyPairExternal(KeyPair keyPair) throws Exception 
    {
        return keyPair;
    }
}
