/*
 * Converts an RSA CRT private key between a fixed 2820-byte card record and Bouncy Castle's
 * RSAPrivateCrtKeyParameters, in either direction. One constructor parses a record into
 * parameters, the other builds a new record from parameters. Both store the record, the modulus
 * bit length and the parameters together in final fields. The record is a 4-byte bit-length
 * header, then three 512-byte slots (modulus, public exponent, private exponent), then five
 * 256-byte slots (p, q, dP, dQ, qInv), so 4 + 3*512 + 5*256 = 2820. Parsing and building must walk
 * the same offsets in the same order.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.math.BigInteger;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

final class RSACardRefPrivateKeyParams {

    /**
     * The record as given or as built here; the array reference is stored directly, not copied.
     */
    final byte[] keyData;
    final int bitLength;
    final RSAPrivateCrtKeyParameters params;

    RSACardRefPrivateKeyParams(byte[] keyData) throws CryptoException {
        int bitLength = RSACardBigIntegers.parseBitLength(keyData);

        // Anything shorter than the full 2820-byte layout is rejected, while longer arrays pass
        // and bytes after offset 2820 are never read.
        if (keyData.length < 2820) {
            throw new CryptoParameterException("RSACardRefPrivateKeyParams failure with invalid param#keyData");
        }

        // The public exponent shares a 512-byte slot but is parsed with an expected bit length of
        // 32, while the modulus and private exponent use the key's own bit length from the header.
        int eMaxBitLength = 32;
        int maxLength = 512;
        int offset = 4;
        BigInteger modulus = RSACardBigIntegers.parseBigInteger(keyData, offset, maxLength, bitLength);
        offset += maxLength;
        BigInteger publicExponent = RSACardBigIntegers.parseBigInteger(keyData, offset, maxLength, eMaxBitLength);
        offset += maxLength;
        BigInteger privateExponent = RSACardBigIntegers.parseBigInteger(keyData, offset, maxLength, bitLength);
        offset += maxLength;

        int othersLength = 256;
        // The CRT components are expected at half the modulus size, so a 2048-bit key gives 1024
        // for p, q, dP, dQ and qInv, each held in a 256-byte slot.
        int othersBitLength = bitLength >> 1;
        BigInteger primeP = RSACardBigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        BigInteger primeQ = RSACardBigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        BigInteger exponentP = RSACardBigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        BigInteger exponentQ = RSACardBigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);
        offset += othersLength;
        // The last slot ends at 4 + 1536 + 4*256 + 256 = 2820, which is the minimum length checked
        // above.
        BigInteger coefficient = RSACardBigIntegers.parseBigInteger(keyData, offset, othersLength, othersBitLength);

        this.keyData = keyData;
        this.bitLength = bitLength;
        this.params = new RSAPrivateCrtKeyParameters(modulus, publicExponent, privateExponent,
                                                     primeP, primeQ, exponentP, exponentQ, coefficient);
    }

    RSACardRefPrivateKeyParams(RSAPrivateCrtKeyParameters params) throws CryptoException {
        if (params == null) {
            throw new CryptoParameterException("RSACardRefPrivateKeyParams failure with invalid param#params");
        }

        BigInteger modulus = params.getModulus();
        // The bit length is taken from the modulus, and the caller's parameters object is kept as
        // is rather than rebuilt from the new record.
        int bitLength = RSACardBigIntegers.parseModulusBitLength(modulus);
        byte[] keyData = buildKeyData(bitLength, params);

        this.params = params;
        this.bitLength = bitLength;
        this.keyData = keyData;
    }

    private byte[] buildKeyData(int bitLength, RSAPrivateCrtKeyParameters params) throws CryptoException {
        // Each field is written at the offset the byte-array constructor reads it from, so a
        // record built here can be parsed back.
        byte[] keyData = new byte[2820];

        int offset = RSACardBigIntegers.copyBitLength(bitLength, keyData, 0);
        int maxLength = 512;
        RSACardBigIntegers.copyBigInteger("params#modulus", params.getModulus(), maxLength,
                                          keyData, offset);
        offset += maxLength;
        RSACardBigIntegers.copyBigInteger("params#publicExponent", params.getPublicExponent(), maxLength,
                                          keyData, offset);
        offset += maxLength;
        RSACardBigIntegers.copyBigInteger("params#privateExponent", params.getExponent(), maxLength,
                                          keyData, offset);
        offset += maxLength;
        int othersLength = 256;
        RSACardBigIntegers.copyBigInteger("params#primeP", params.getP(), othersLength,
                keyData, offset);
        offset += othersLength;
        RSACardBigIntegers.copyBigInteger("params#primeQ", params.getQ(), othersLength,
                keyData, offset);
        offset += othersLength;
        RSACardBigIntegers.copyBigInteger("params#exponentP", params.getDP(), othersLength,
                keyData, offset);
        offset += othersLength;
        RSACardBigIntegers.copyBigInteger("params#exponentQ", params.getDQ(), othersLength,
                keyData, offset);
        offset += othersLength;
        RSACardBigIntegers.copyBigInteger("params#coefficient", params.getQInv(), othersLength,
                keyData, offset);
        offset += othersLength;

        // The offset returned by copyBitLength plus every slot width must land exactly on the end
        // of the 2820-byte buffer, or the layout is refused.
        if (offset != keyData.length) {
            throw new CryptoParameterException("RSACardRefPrivateKeyParams buildKeyData failure with invalid offset");
        }

        return keyData;
    }

}
