/*
 * Public elliptic-curve key that serves both as a card key and as a BouncyCastle ECPublicKey.
 * Either constructor rebuilds the point Q on the prime256v1 curve from the coordinate bytes, so
 * code expecting a standard EC public key can use it. getEncoded emits an X.509
 * SubjectPublicKeyInfo. buildExternalData prefixes data with the raw coordinates for card calls.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200;

import java.io.IOException;
import java.math.BigInteger;

import nbcb.cfca.sadk.org.bouncycastle.asn1.sec.SECNamedCurves;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

public final class ECCCardPublicKey extends ECCCardKey implements ECPublicKey {

	private static final long serialVersionUID = 2724282825611671137L;

	/**
	 * Built once at class load and shared by every instance; getParams and getParameters return
	 * this same object.
	 */
	private static final ECParameterSpec ecParameterSpec = createECParameters();
	private final ECPoint q;
	/**
	 * These private fields hide the same-named fields of ECCCardKey, and both constructors fill
	 * them from the coordinate bytes.
	 */
	private final BigInteger iPubX;
	private final BigInteger iPubY;

	static final ECParameterSpec createECParameters() {
		X9ECParameters x9Params = SECNamedCurves.getByOID(X9ObjectIdentifiers.prime256v1);
		ECParameterSpec ecParameterSpec = new ECParameterSpec(x9Params.getCurve(), x9Params.getG(),
				x9Params.getN(), x9Params.getH(), x9Params.getSeed());
		return ecParameterSpec;
	}

	ECCCardPublicKey(byte[] defaultZ, long keyHandle, byte[] pubKeyX, byte[] pubKeyY, String CKID, int keyUsage) {
		super(defaultZ, keyHandle, pubKeyX, pubKeyY, CKID, keyUsage);
		iPubX = new BigInteger(1, pubKeyX);
		iPubY = new BigInteger(1, pubKeyY);
		// normalize puts Q in affine form so that getQ's coordinates match pubKeyX and pubKeyY.
		this.q = ecParameterSpec.getCurve().createPoint(iPubX, iPubY).normalize();
	}

	public ECCCardPublicKey(BCECPublicKey eccKey) throws IOException {
		super(eccKey);
		iPubX = new BigInteger(1, pubKeyX);
		iPubY = new BigInteger(1, pubKeyY);
		this.q = ecParameterSpec.getCurve().createPoint(iPubX, iPubY).normalize();
	}
	
	public final byte[] getEncoded() {
		try {
			AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
					X9ObjectIdentifiers.prime256v1);
			// Uncompressed point: one 0x04 prefix byte followed by X and Y at 32 bytes each,
			// giving 1 + 32 + 32 = 65.
			byte[] encoded = new byte[65];
			encoded[0] = 0x04;
			// Coordinates of any other length, including the empty arrays a null argument leaves,
			// end in a RuntimeException rather than a checked exception.
			if(pubKeyX.length != 32 || pubKeyY.length != 32 ) { 
				throw new Exception("Encoded Failure for BCECPublicKey,pubKeyX length="+pubKeyX.length+" and pubKeyY length="+pubKeyY.length);
			}
			System.arraycopy(pubKeyX, 0, encoded, 1, 32);
			System.arraycopy(pubKeyY, 0, encoded, 33, 32);
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(algorithm, encoded);
			return info.getEncoded("DER");
		} catch (Exception e) {
			throw new RuntimeException("Encoded Failure for BCECPublicKey", e);
		}
	}

	public final ECParameterSpec getParams() {
		return ecParameterSpec;
	}

	public final ECParameterSpec getParameters() {
		return ecParameterSpec;
	}

	public final ECPoint getQ() {
		return q;
	}
	
	public BigInteger getPubXByInt() {
		return this.iPubX;
	}

	public BigInteger getPubYByInt() {
		return this.iPubY;
	}
	
	/**
	 * toByteArray is signed and minimal, so the length varies. An X whose top byte is 0x80 or
	 * higher gives 33 bytes with a leading zero, and one with a leading zero byte gives 31. Use
	 * getPubKeyX for the stored form.
	 */
	public byte[] getPubX(){
		return iPubX.toByteArray();
	}

	public byte[] getPubY(){
		return iPubY.toByteArray();
	}

	final byte[] buildExternalData(byte[] sourceData) {
		// Layout is X|Y|data: a 10-byte input gives 74 bytes, with the data starting at offset 64.
		// Coordinates shorter than 32 bytes make arraycopy throw.
		byte[] sourceCardData = new byte[sourceData.length + 64];//公钥X|公钥Y|原数据
		System.arraycopy(pubKeyX, 0, sourceCardData, 0, 32);
		System.arraycopy(pubKeyY, 0, sourceCardData, 32, 32);
		System.arraycopy(sourceData, 0, sourceCardData, 64, sourceData.length);
		return sourceCardData;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BCECCardPublicKey [CKID=");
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
