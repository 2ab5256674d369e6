/*
 * Wraps a provider private key together with the ECC curve and key index it was generated for,
 * passing algorithm, format and encoding through to the wrapped key. Signers unwrap it with
 * getInternalPrivateKey before handing the key to a JCA Signature.
 */
package nbcb.cfca.sadk.lib.crypto.hard.generator;

import java.security.PrivateKey;

import nbcb.cfca.sadk.extend.session.ECCCurveId;

/** 
 * @ClassName: InternalPrivateKey
 * @Description: 扩展PrivateKey
 */
public final class InternalPrivateKey implements PrivateKey
{
    private final static long      serialVersionUID = -5989155975738140758L;

    //1.private
    private final PrivateKey privateKey;
    private final ECCCurveId curveId;
    private final int        keyIndex;
    
    /** 
     * @Description: 构造
     */
    public InternalPrivateKey(PrivateKey privateKey, ECCCurveId curveId, int keyIndex) 
    {
        this.privateKey = privateKey;
        this.curveId    = curveId;
        this.keyIndex   = keyIndex;
    }
    
    /**
     * A key that is already an InternalPrivateKey is returned as is, keeping its own curve and
     * index and ignoring the ones passed here.
     */
    public static InternalPrivateKey from(PrivateKey privateKey, ECCCurveId curveId, int keyIndex)
    {
        InternalPrivateKey internalPrivateKey = null;
        if(privateKey instanceof InternalPrivateKey)
        {
            internalPrivateKey = (InternalPrivateKey)privateKey;
        }
        else
        {
            internalPrivateKey = new InternalPrivateKey(privateKey, curveId, keyIndex);
        }
        return internalPrivateKey;
    }

    @Override
    public String getAlgorithm() {
        return privateKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return privateKey.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return privateKey.getEncoded();
    }

    /** 
     * @return curveId 
     */
    public ECCCurveId getCurveId() {
        return curveId;
    }

    /** 
     * @return keyIndex 
     */
    public int getKeyIndex() {
        return keyIndex;
    }
    
    /**
     * Curve bit length, or 0 when no curve is set, as for keys from the RSA and SM2 generators,
     * which pass null.
     */
    public int eccLength(){
        return curveId == null ? 0 : curveId.getCurveBitLength();
    }
    
    
    public PrivateKey getInternalPrivateKey(){
        return privateKey;
    }

}
