/*
 * Holds an RSA CRT private key in two matching forms: a 2820-byte block of fixed-width fields and
 * a Bouncy Castle RSAPrivateCrtKeyParameters. One constructor parses the block into the
 * parameters, the other serializes the parameters into the block, and both keep the two forms plus
 * the modulus bit length in final fields. The BigIntegers helpers do the reading and writing of
 * the bit length and of each number field.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import java.math.BigInteger;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Java对象格式RSA私钥,包含了其它格式的私钥
 */
final class RSARefPrivateKeyParams {
    /**
     * 0-3: bit length
     * 4-515: modulus
     * 516-1027: publicExponent
     * 1028-1539: privateExponent
     * 1540-1795: primeP
     * 1796-2051: primeQ
     * 2052-2307: exponentP
     * 2308-2563: exponentQ
     * 2564-2819: coefficient
     */
    final byte[] keyData;
    /**
     * RSA密钥位长as bit length
     */
    final int bitLength;
    /**
     * BC格式私钥
     */
    final RSAPrivateCrtKeyParameters params;

    /**
     * @param keyData 私钥数据
     */
    RSARefPrivateKeyParams(final byte[] keyData) throws CardException {
        // The bit length is read from the block before its length is checked, so a short array
        // reaches parseModulusBitLength first.
        final int bitLength = BigIntegers.parseModulusBitLength(keyData);
        // 2820 is 4 bytes of bit length, three 512-byte fields and five 256-byte fields: 4 + 1536
        // + 1280.
        if (keyData.length < 2820) {
            throw new CardParameterException("decodePublicKeyParameters failure with invalid param#c200RKeyData");
        }
        // The public exponent field is parsed with a 32-bit bound, while modulus and private
        // exponent use the modulus bit length.
        final int eMaxBitLength = 32;
        final int maxLength = 512;

        int offset = 4;
        final BigInteger modulus = BigIntegers.parseBigInteger(keyData, offset, maxLength, bitLength);
        offset += maxLength;
        final BigInteger publicExponent = BigIntegers.parseBigInteger(keyData, offset, maxLength, eMaxBitLength);
        offset += maxLength;
        final BigInteger privateExponent = BigIntegers.parseBigInteger(keyData, offset, maxLength, bitLength);
        offset += maxLength;
        final int othersLength = 256;
        // The CRT values p, q, dp, dq and qinv are each bounded by half the modulus bit length;
        // for a 2048-bit key that is 1024 bits.
        final int othersBitLength = bitLength >> 1;

        final BigInteger primeP = BigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        final BigInteger primeQ = BigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        final BigInteger exponentP = BigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        final BigInteger exponentQ = BigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        final BigInteger coefficient = BigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);

        // The given array reference is stored, so later changes to it by the caller show through
        // keyData.
        this.keyData = keyData;
        this.bitLength = bitLength;
        this.params = new RSAPrivateCrtKeyParameters(modulus, publicExponent, privateExponent, primeP, primeQ, exponentP, exponentQ, coefficient);
    }

    /**
     * @param params 私钥数据
     */
    RSARefPrivateKeyParams(final RSAPrivateCrtKeyParameters params) throws CardException {
        if (params == null) {
            throw new CardParameterException("RSARefPrivateKeyParams failure with invalid param#params");
        }
        final BigInteger modulus = params.getModulus();
        // The bit length is taken from the modulus, not from any other field of params.
        final int bitLength = BigIntegers.parseModulusBitLength(modulus);
        byte[] keyData = buildKeyData(bitLength, params);
        this.params = params;
        this.bitLength = bitLength;
        this.keyData = keyData;

    }

    /**
     * Writes the same layout the byte-array constructor reads, so the two constructors round-trip.
     */
    private byte[] buildKeyData(int bitLength, RSAPrivateCrtKeyParameters params) throws CardException {
        byte[] keyData = new byte[2820];
        int offset = BigIntegers.copyBitLength(bitLength, keyData, 0);
        final int maxLength = 512;
        BigIntegers.copyBigInteger("params#modulus", params.getModulus(), maxLength, keyData, offset);
        offset += maxLength;
        BigIntegers.copyBigInteger("params#publicExponent", params.getPublicExponent(), maxLength, keyData, offset);
        offset += maxLength;
        BigIntegers.copyBigInteger("params#privateExponent", params.getExponent(), maxLength, keyData, offset);
        offset += maxLength;
        final int othersLength = 256;
        //copy p,q and dp, dq,qinv
        BigIntegers.copyBigInteger("params#primeP", params.getP(), othersLength, keyData, offset);
        offset += othersLength;
        BigIntegers.copyBigInteger("params#primeQ", params.getQ(), othersLength, keyData, offset);
        offset += othersLength;
        BigIntegers.copyBigInteger("params#exponentP", params.getDP(), othersLength, keyData, offset);
        offset += othersLength;
        BigIntegers.copyBigInteger("params#exponentQ", params.getDQ(), othersLength, keyData, offset);
        offset += othersLength;
        BigIntegers.copyBigInteger("params#coefficient", params.getQInv(), othersLength, keyData, offset);
        offset += othersLength;
        // The final offset must land exactly on 2820; this holds only if copyBitLength returns 4
        // and the field widths add up to the layout.
        if (offset != keyData.length) {
            throw new CardParameterException("buildKeyData failure with invalid offset");
        }
        return keyData;
    }
}
