/*
 * Part of the stand-in for the HSM's JCE provider (see SwxaProvider): SM2 encryption, handed on
 * to the relocated BouncyCastle's SM2Engine.
 */
package com.sansec.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.InvalidCipherTextException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * Cipher "SM2": encrypts with a public key, decrypts with a private key. The ciphertext is the
 * ASN.1 C1C3C2 form SEQUENCE { x INTEGER, y INTEGER, C3 OCTET STRING, C2 OCTET STRING } (what
 * SM2Format calls C1_C3_C2_WITH_ASN1); BouncyCastle's SM2Engine works on 04||x||y||C2||C3.
 */
public final class SM2CipherSpi extends CipherSpi {

    private static final int COORDINATE_LENGTH = 32;
    private static final int HASH_LENGTH = 32;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean forEncryption;
    private CipherParameters key;

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("SM2 takes no mode: " + mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("SM2 takes no padding: " + padding);
    }

    protected int engineGetBlockSize() {
        return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
        // C1 and C3 with their ASN.1 headers stay well under 128 bytes
        return buffer.size() + inputLen + 128;
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode == Cipher.ENCRYPT_MODE) {
            this.key = new ParametersWithRandom(
                    new ECPublicKeyParameters(SwxaSM2PublicKey.from(key).getQ(), SwxaSM2PublicKey.DOMAIN),
                    random != null ? random : new SecureRandom());
            this.forEncryption = true;
        } else if (opmode == Cipher.DECRYPT_MODE) {
            this.key = new ECPrivateKeyParameters(SwxaSM2PrivateKey.from(key).getD(), SwxaSM2PublicKey.DOMAIN);
            this.forEncryption = false;
        } else {
            throw new InvalidKeyException("SM2 supports ENCRYPT_MODE and DECRYPT_MODE only: " + opmode);
        }
        buffer.reset();
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("SM2 takes no parameters");
        }
        engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("SM2 takes no parameters");
        }
        engineInit(opmode, key, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        buffer.write(input, inputOffset, inputLen);
        return new byte[0];
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        buffer.write(input, inputOffset, inputLen);
        return 0;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        if (input != null && inputLen > 0) {
            buffer.write(input, inputOffset, inputLen);
        }
        byte[] data = buffer.toByteArray();
        buffer.reset();
        if (forEncryption && data.length == 0) {
            // SM2Engine never returns on empty input
            throw new IllegalBlockSizeException("SM2 cannot encrypt empty data");
        }

        SM2Engine engine = new SM2Engine();
        engine.init(forEncryption, key);
        try {
            if (forEncryption) {
                return toASN1(engine.processBlock(data, 0, data.length));
            }
            byte[] raw = fromASN1(data);
            return engine.processBlock(raw, 0, raw.length);
        } catch (InvalidCipherTextException e) {
            throw new BadPaddingException("SM2 decryption failed: " + e.getMessage());
        } catch (IOException e) {
            throw new IllegalBlockSizeException("SM2 ciphertext encoding failed: " + e.getMessage());
        }
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        if (output.length - outputOffset < result.length) {
            throw new ShortBufferException("output too short: required " + result.length);
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    // 04||x||y||C2||C3 -> SEQUENCE { x, y, C3, C2 }
    private static byte[] toASN1(byte[] raw) throws IOException {
        int c2End = raw.length - HASH_LENGTH;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 1 + COORDINATE_LENGTH))));
        v.add(new ASN1Integer(
                new BigInteger(1, Arrays.copyOfRange(raw, 1 + COORDINATE_LENGTH, 1 + 2 * COORDINATE_LENGTH))));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, c2End, raw.length)));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 1 + 2 * COORDINATE_LENGTH, c2End)));
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    // SEQUENCE { x, y, C3, C2 } -> 04||x||y||C2||C3
    private static byte[] fromASN1(byte[] data) throws BadPaddingException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(data);
            byte[] x = BigIntegers.asUnsignedByteArray(COORDINATE_LENGTH,
                    ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
            byte[] y = BigIntegers.asUnsignedByteArray(COORDINATE_LENGTH,
                    ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
            byte[] c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
            byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
            return Arrays.concatenate(new byte[] { 0x04 }, Arrays.concatenate(x, y), c2, c3);
        } catch (RuntimeException e) {
            throw new BadPaddingException("invalid SM2 ciphertext encoding: " + e.getMessage());
        }
    }
}
