/*
 * Base for SM2 card keys, keeping the card handle, public coordinates, defaultZ and usage
 * metadata. Unlike ECCCardKey, it keeps no BigInteger copies of the coordinates. Its external
 * constructor takes an SM2PublicKey.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;

/**
 * 卡内密钥的容器: 持有卡内密钥Handle信息与公钥, 不持有私钥明文.
 * 卡外通过公钥导入构造时为外部密钥.
 */
public abstract class SM2CardKey implements CardKey {
    final byte[] defaultZ;
    final long keyHandle;
    final byte[] pubKeyX;   //理论等同于BigInt
    final byte[] pubKeyY;   //理论等同于BigInt
    final String CKID;
    final int keyUsage;
    final boolean internal;

    /**
     * Package-private, so only classes in this package can create card keys this way; null arrays
     * become empty.
     */
    SM2CardKey(byte[] defaultZ, long keyHandle, byte[] pubKeyX, byte[] pubKeyY, String CKID, int keyUsage){
        //校验data
        this.defaultZ = (defaultZ==null ? new byte[0] : defaultZ);
        this.keyHandle = keyHandle;
        this.pubKeyX = (pubKeyX==null ? new byte[0] : pubKeyX);
        this.pubKeyY = (pubKeyY==null ? new byte[0] : pubKeyY);
        this.CKID = CKID;
        this.keyUsage = keyUsage;
        this.internal = true;
    }


    /**
     * Takes defaultZ and the coordinates from the SM2 key as returned, with handle -1 and CKID
     * "external". A null sm2Key throws NullPointerException.
     */
    SM2CardKey(SM2PublicKey sm2Key){
        this.defaultZ = sm2Key.getDefaultZ();
        this.keyHandle = -1;
        this.pubKeyX = sm2Key.getPubX();
        this.pubKeyY = sm2Key.getPubY();
        this.CKID = "external";
        this.keyUsage = 0;
        this.internal = false;
    }

    public final byte[] getDefaultZ() {
        return defaultZ;
    }
    public final long getKeyHandle() {
        return keyHandle;
    }
    public final String getAlgorithm() {
        return "SM2";
    }
    public final String getFormat() {
        return "SM2Card";
    }

    /**
     * @see CardKey#getPubKeyX()
     */
    public byte[] getPubKeyX(){
        return pubKeyX;
    }

    /**
     * @see CardKey#getPubKeyY()
     */
    public byte[] getPubKeyY(){
        return pubKeyY;
    }
}
