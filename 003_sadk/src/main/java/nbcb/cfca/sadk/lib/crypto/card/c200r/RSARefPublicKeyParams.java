/*
 * Holds an RSA public key both as a 1028-byte block and as a Bouncy Castle RSAKeyParameters marked
 * as not private. One constructor parses the block, the other builds it from the parameters, and
 * both keep the two forms together with the modulus bit length.
 */
package nbcb.cfca.sadk.lib.crypto.card.c200r;

import java.math.BigInteger;

import nbcb.cfca.sadk.lib.crypto.card.CardException;
import nbcb.cfca.sadk.lib.crypto.card.CardParameterException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Java对象格式RSA公钥,包含了其它格式的公钥
 */
final class RSARefPublicKeyParams {
    /**
     * 0-3: bitLength
     * 4-515: modulus
     * 516-1027: exponent
     */
    final byte[] keyData;
    /**
     * RSA密钥位长as bit length
     */
    final int bitLength;
    /**
     * 公钥
     */
    final RSAKeyParameters params;

    RSARefPublicKeyParams(final byte[] keyData) throws CardException {
        // The bit length is read before the size check, as in the private key class.
        final int bitLength = BigIntegers.parseModulusBitLength(keyData);
        // 1028 is 4 bytes of bit length plus a 512-byte modulus and a 512-byte exponent.
        if (keyData.length < 1028) {
            throw new CardParameterException("RSARefPublicKeyParams failure with invalid param#keyData");
        }
        final int eMaxBitLength = 32;
        final int maxLength = 512;

        int offset = 4;
        final BigInteger modulus = BigIntegers.parseBigInteger(keyData, offset, maxLength, bitLength);
        offset += maxLength;
        // The exponent is parsed with a 32-bit bound, while the modulus uses its own bit length.
        final BigInteger exponent = BigIntegers.parseBigInteger(keyData, offset, maxLength, eMaxBitLength);

        this.keyData = keyData;
        this.bitLength = bitLength;
        this.params = new RSAKeyParameters(false, modulus, exponent);
    }

    RSARefPublicKeyParams(final RSAKeyParameters params) throws CardException {
        if (params == null) {
            throw new CardParameterException("RSARefPublicKeyParams failure with invalid param#params");
        }
        final BigInteger modulus = params.getModulus();
        final int bitLength = BigIntegers.parseModulusBitLength(modulus);
        byte[] keyData = buildKeyData(bitLength, params);
        this.params = params;
        this.bitLength = bitLength;
        this.keyData = keyData;
    }

    /**
     * Builds the same layout the byte-array constructor parses.
     */
    private byte[] buildKeyData(int bitLength, RSAKeyParameters params) throws CardException {
        byte[] keyData = new byte[1028];
        //copy bitlength
        int offset = BigIntegers.copyBitLength(bitLength, keyData, 0);
        final int maxLength = 512;
        BigIntegers.copyBigInteger("params#modulus", params.getModulus(), maxLength, keyData, offset);
        offset += maxLength;
        BigIntegers.copyBigInteger("params#exponent", params.getExponent(), maxLength, keyData, offset);
        offset += maxLength;

        // The final offset must equal 1028, so copyBitLength must return 4 and the two 512-byte
        // fields must fit exactly.
        if (offset != keyData.length) {
            throw new CardParameterException("buildKeyData failure with invalid offset");
        }
        return keyData;
    }
}
