/*
 * Represents an SM2 private key as a card key, holding the handle, CKID, usage, public coordinates
 * and default Z through SM2CardKey. It is built either from data supplied by the card side or from
 * the public half of a software SM2PrivateKey. It has no encoded form, and its text form prints
 * its stored fields.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.security.PrivateKey;

import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.lib.crypto.card.SM2Key;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

public final class SM2CardPrivateKey extends SM2CardKey implements PrivateKey, SM2Key {

    private static final long serialVersionUID = 1273716620658710015L;


    /**
     * Used when the card supplies the key's handle, CKID, usage, public coordinates and default Z.
     */
    SM2CardPrivateKey(byte[] defaultZ, long keyHandle, byte[] pubKeyX, byte[] pubKeyY, String CKID, int keyUsage) {
        super(defaultZ, keyHandle, pubKeyX, pubKeyY, CKID, keyUsage);
    }


    /**
     * 以SM2私钥的公钥部分构造
     *
     * @param sm2Key
     */
    SM2CardPrivateKey(SM2PrivateKey sm2Key) {
        // Only the public key of sm2Key reaches the superclass; nothing from its private part is
        // kept in this object.
        super(sm2Key.getSM2PublicKey());
    }


    /*
     * (non-Javadoc)
     *
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        // Always null, so callers cannot serialise this key through the standard Key encoding.
        return null;
    }

    /**
     * SDK继承已有结构在JavaBean的规范重载toString方法方便对象信息打印
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardPrivateKey [CKID=");
        builder.append(super.CKID);
        builder.append(", keyHandle=");
        builder.append(super.keyHandle);
        builder.append(", keyUsage=");
        builder.append(super.keyUsage);
        builder.append(", internal=");
        builder.append(super.internal);
        builder.append(", pubKeyX=");
        builder.append(Hex.toHexString(super.pubKeyX));
        builder.append(", pubKeyY=");
        builder.append(Hex.toHexString(super.pubKeyY));
        builder.append(", defaultZ=");
        builder.append(Hex.toHexString(super.defaultZ));

        builder.append("]");
        return builder.toString();
    }

}
