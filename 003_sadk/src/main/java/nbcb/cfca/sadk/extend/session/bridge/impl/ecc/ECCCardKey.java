/*
 * Common contract for card keys: index and usage, curve identity and lengths, exportable key data,
 * and the public coordinates X, Y and H.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.ecc;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.ECCCurveId;

/**
 * 统一的ECC卡密钥
 */
public interface ECCCardKey{

    boolean isInternalKey();

    int getKeyIndex();

    int getKeyUsage();

    ECCCurveId getCurveId();

    int getCurveBitLength();

    int getCurveByteLength();

    byte[] keyData() throws CryptoException;

    String dumpPublicKey();

    byte[] getPubX();

    byte[] getPubY();

    byte[] getPubH();

}
