/*
 * Marks an SM2 key that supplies the 32-byte Z value hashed ahead of data before signing.
 */
package nbcb.cfca.sadk.lib.crypto.card;

import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

public interface SM2Key extends GMTKey {

    /**
     * 获取签名时使用的默认【ZA值】
     * 
     * @return byte[] ZA值
     */
    byte[] getDefaultZ();

}
