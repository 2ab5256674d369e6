/*
 * Converts an RSA public key between a fixed 1028-byte card record and Bouncy Castle's
 * RSAKeyParameters in either direction, keeping the record, the modulus bit length and the
 * parameters in final fields. The record is a 4-byte bit-length header followed by a 512-byte
 * modulus slot and a 512-byte public exponent slot, giving 4 + 512 + 512 = 1028. The parse path
 * and the build path use the same offsets.
 */
package nbcb.cfca.sadk.extend.session.bridge.impl.rsa;

import java.math.BigInteger;

import nbcb.cfca.sadk.extend.session.CryptoException;
import nbcb.cfca.sadk.extend.session.CryptoParameterException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;

final class RSACardRefPublicKeyParams {

    final byte[] keyData;
    final int bitLength;
    final RSAKeyParameters params;

    RSACardRefPublicKeyParams(byte[] keyData) throws CryptoException {
        int bitLength = RSACardBigIntegers.parseBitLength(keyData);

        // Shorter arrays are rejected, and bytes after offset 1028 are never read.
        if (keyData.length < 1028) {
            throw new CryptoParameterException("RSACardRefPublicKeyParams failure with invalid param#keyData");
        }

        int eMaxBitLength = 32;
        int maxLength = 512;
        int offset = 4;
        BigInteger modulus = RSACardBigIntegers.parseBigInteger(keyData, offset, maxLength, bitLength);
        offset += maxLength;
        // The exponent is parsed with an expected bit length of 32 whatever the key size.
        BigInteger exponent = RSACardBigIntegers.parseBigInteger(keyData, offset, maxLength, eMaxBitLength);

        this.keyData = keyData;
        this.bitLength = bitLength;
        // The false flag marks these as public-key parameters.
        this.params = new RSAKeyParameters(false, modulus, exponent);
    }

    RSACardRefPublicKeyParams(RSAKeyParameters params) throws CryptoException {
        if (params == null) {
            throw new CryptoParameterException("RSACardRefPublicKeyParams failure with invalid param#params");
        }

        BigInteger modulus = params.getModulus();
        int bitLength = RSACardBigIntegers.parseModulusBitLength(modulus);
        byte[] keyData = buildKeyData(bitLength, params);

        // The caller's parameters object is stored directly; only the record is newly built.
        this.params = params;
        this.bitLength = bitLength;
        this.keyData = keyData;
    }

    private byte[] buildKeyData(int bitLength, RSAKeyParameters params) throws CryptoException {
        byte[] keyData = new byte[1028];

        int offset = RSACardBigIntegers.copyBitLength(bitLength, keyData, 0);
        int maxLength = 512;
        RSACardBigIntegers.copyBigInteger("params#modulus", params.getModulus(), maxLength,
                                          keyData, offset);
        offset += maxLength;
        RSACardBigIntegers.copyBigInteger("params#exponent", params.getExponent(), maxLength,
                                          keyData, offset);
        offset += maxLength;

        if (offset != keyData.length) {
            throw new CryptoParameterException("RSACardRefPrivateKeyParams buildKeyData failure with invalid offset");
        }

        return keyData;
    }

}
