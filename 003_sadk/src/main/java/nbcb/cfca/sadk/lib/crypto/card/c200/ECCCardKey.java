/*
 * Holds the public part and card handle of an elliptic-curve key kept on a card, for CardKey
 * implementations. One constructor takes raw coordinate bytes plus a card handle and marks the key
 * internal. The other takes a BouncyCastle public key from outside the card and marks it external,
 * with no handle.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.algorithm.util.BigIntegerUtil;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public abstract class ECCCardKey implements CardKey {

	final byte[] defaultZ;
	/**
	 * Card-side handle, set to -1 when the key is built from an outside public key.
	 */
	final long keyHandle;

	final byte[] pubKeyX;
	final byte[] pubKeyY;
	final BigInteger iPubX;
	final BigInteger iPubY;

	final String CKID;
	final int keyUsage;
	final boolean internal;

	/**
	 * Null defaultZ or coordinates become empty arrays, so the getters never return null. iPubX
	 * and iPubY read the bytes as unsigned, so an empty array yields zero.
	 */
	public ECCCardKey(byte[] defaultZ, long keyHandle, byte[] pubKeyX, byte[] pubKeyY, String CKID, int keyUsage){
		//校验data
		this.defaultZ = (defaultZ==null ? new byte[0] : defaultZ);
		this.keyHandle = keyHandle;
		this.pubKeyX = (pubKeyX==null ? new byte[0] : pubKeyX);
		this.pubKeyY = (pubKeyY==null ? new byte[0] : pubKeyY);
		iPubX = new BigInteger(1, this.pubKeyX);
		iPubY = new BigInteger(1, this.pubKeyY);
		this.CKID = CKID;
		this.keyUsage = keyUsage;
		this.internal = true;
	}

	public ECCCardKey(BCECPublicKey eccKey) throws IOException {
		this.defaultZ = new byte[0];
		this.keyHandle = -1; //卡外公钥没有卡内句柄
		// The point is normalized first so the affine coordinates are the real X and Y. Each one
		// is then re-encoded through BigIntegerUtil.asUnsigned32ByteArray.
		this.iPubX = new BigInteger(1,eccKey.getQ().normalize().getAffineXCoord().getEncoded());
		this.iPubY = new BigInteger(1,eccKey.getQ().normalize().getAffineYCoord().getEncoded());
		this.pubKeyX = BigIntegerUtil.asUnsigned32ByteArray(this.iPubX);
		this.pubKeyY = BigIntegerUtil.asUnsigned32ByteArray(this.iPubY);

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

	public byte[] getPubKeyX(){
		return pubKeyX;
	}

	public byte[] getPubKeyY(){
		return pubKeyY;
	}

	public String getAlgorithm() {
		return "ECC";
	}
	public String getFormat() {
		return "ECCard";
	}
}
