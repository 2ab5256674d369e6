/*
 * Private key whose secret stays on the card. It carries only the handle, public coordinates and
 * metadata inherited from ECCCardKey, and it exposes no encoding.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.security.PrivateKey;

import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

public final class ECCCardPrivateKey extends ECCCardKey implements PrivateKey {
	private static final long serialVersionUID = 1273716620658710015L;

	ECCCardPrivateKey(byte[] defaultZ, long keyHandle, byte[] pubKeyX, byte[] pubKeyY, String CKID, int keyUsage) {
		super(defaultZ, keyHandle, pubKeyX, pubKeyY, CKID, keyUsage);
	}

	/**
	 * Always null, so code that serializes private keys through getEncoded gets nothing to write.
	 */
	public byte[] getEncoded() {
		return null;
	}

	/**
	 * Prints the handle, usage and public data in hex, since no secret material is held here to
	 * print.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ECCardPrivateKey [CKID=");
		builder.append(CKID);
		builder.append(", keyHandle=");
		builder.append(keyHandle);
		builder.append(", keyUsage=");
		builder.append(keyUsage);
		builder.append(", internal=");
		builder.append(internal);
		builder.append(", pubKeyX=");
		builder.append(Hex.toHexString(pubKeyX));
		builder.append(", pubKeyY=");
		builder.append(Hex.toHexString(pubKeyY));
		builder.append(", defaultZ=");
		builder.append(Hex.toHexString(defaultZ));
		builder.append("]");
		return builder.toString();
	}
}
