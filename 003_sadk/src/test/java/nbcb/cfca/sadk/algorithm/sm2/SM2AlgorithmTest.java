/*
 * Tests the SM algorithms end to end. SM3 and SM4 are checked against fixed expected outputs. SM2
 * encryption is round-tripped through each cipher layout and checked for tamper detection. SM2
 * signatures are converted between DER and raw r||s and checked both by a hand-computed
 * verification equation and by SM2Signer. Each SM2 test generates a fresh random key pair, so only
 * lengths, layouts and round trips are asserted, never fixed ciphertexts or signatures.
 */
package nbcb.cfca.sadk.algorithm.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;

import org.junit.Test;

import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.crypto.InvalidCipherTextException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.generators.SM2KeyPairGenerator;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import nbcb.cfca.sadk.org.bouncycastle.crypto.signers.SM2Signer;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.org.bouncycastle.util.encoders.Hex;

public class SM2AlgorithmTest {

    @Test
    public void sm3AndSm4GiveTheStandardsSampleResults() {
        SM3Digest sm3 = new SM3Digest();
        byte[] abc = "abc".getBytes();
        sm3.update(abc, 0, abc.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(hash));

        // The same 16 bytes serve as both the SM4 key and the single plaintext block.
        byte[] keyAndPlain = Hex.decode("0123456789abcdeffedcba9876543210");
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(keyAndPlain));
        byte[] cipher = new byte[16];
        sm4.processBlock(keyAndPlain, 0, cipher, 0);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(cipher));
    }

    @Test
    public void sm2EncryptionRoundTripsInEveryCipherFormatAndRejectsChangedData() throws Exception {
        KeyPair keyPair = SM2KeyPairGenerator.SM2GenerateKeyPair();
        // Keys rebuilt from their X.509 and PKCS#8 encodings must still make a matching pair.
        SM2PublicKey publicKey = new SM2PublicKey(keyPair.getPublic().getEncoded());
        // The cross-check here is that the rebuilt private key decrypts what the rebuilt public
        // key encrypted.
        SM2PrivateKey privateKey = new SM2PrivateKey(keyPair.getPrivate().getEncoded());
        byte[] plain = "SM2 encryption, GB/T 32918.4".getBytes("UTF-8");

        SM2Crypto encryptor = new SM2Crypto();
        // Encryption needs only the public point Q; decryption below needs only the private scalar
        // d.
        encryptor.initEncrypt(publicKey.getQ());
        byte[] asn1 = encryptor.encrypt(plain);
        SM2Crypto decryptor = new SM2Crypto();
        decryptor.initDecrypt(privateKey.dBigInteger());
        assertTrue(ASN1SM2Cipher.isASN1EncryptType(asn1));
        assertArrayEquals(plain, decryptor.decrypt(asn1));

        // Both raw layouts are re-encoded from the same ASN.1 ciphertext, so they carry the same
        // C1, C2 and C3.
        byte[] c1c3c2 = new ASN1SM2Cipher(asn1, 1).getEncryptedBytes(4);
        byte[] c1c2c3 = new ASN1SM2Cipher(asn1, 1).getEncryptedBytes(16);
        // 64 bytes of C1 coordinates plus 32 bytes of C3, plus a C2 as long as the plaintext: 96 +
        // 28 = 124 bytes for this message.
        assertEquals(96 + plain.length, c1c3c2.length);
        assertFalse(ASN1SM2Cipher.isASN1EncryptType(c1c3c2));
        // C3 follows C1 in one layout and closes the other.
        assertArrayEquals(Arrays.copyOfRange(c1c3c2, 64, 96), Arrays.copyOfRange(c1c2c3, c1c2c3.length - 32, c1c2c3.length));
        // Converting each raw layout back to ASN.1 and decrypting it shows that the layout
        // conversion loses nothing.
        assertArrayEquals(plain, decryptor.decrypt(new ASN1SM2Cipher(c1c3c2, 4).getEncryptedBytes(1)));
        assertArrayEquals(plain, decryptor.decrypt(new ASN1SM2Cipher(c1c2c3, 16).getEncryptedBytes(1)));

        // The last byte of c1c3c2 lies in C2, so C1 stays a valid point and only the integrity
        // check can fail.
        c1c3c2[c1c3c2.length - 1] ^= 0x01;
        try {
            decryptor.decrypt(new ASN1SM2Cipher(c1c3c2, 4).getEncryptedBytes(1));
            fail("a changed ciphertext must not decrypt");
        } catch (InvalidCipherTextException expected) {
            // C3 no longer matches
        }
    }

    @Test
    public void sm2SignatureConvertsBetweenDerAndRawAndVerifiesWithTheDefaultZ() throws Exception {
        KeyPair keyPair = SM2KeyPairGenerator.SM2GenerateKeyPair();
        SM2PublicKey publicKey = (SM2PublicKey) keyPair.getPublic();
        SM2PrivateKey privateKey = (SM2PrivateKey) keyPair.getPrivate();
        byte[] message = "message digest".getBytes("UTF-8");

        // BouncyCastle's SM2Signer hashes Z of the default ID "1234567812345678" before the message.
        SM2Signer signer = new SM2Signer();
        // The signer gets the private scalar plus the sm2p256v1 domain parameters, not a JCA key.
        signer.init(true, new ECPrivateKeyParameters(privateKey.dBigInteger(), SM2Params.sm2DomainParameters));
        signer.update(message, 0, message.length);
        byte[] der = signer.generateSignature();

        assertTrue(ASN1SM2Signature.isASN1SignType(der));
        // r and s are each padded to 32 bytes, giving 64 bytes whatever their integer sizes.
        byte[] rs = new ASN1SM2Signature(der).getRSRaw64Bytes();
        assertEquals(64, rs.length);
        // Byte-for-byte equality shows that the raw-to-DER conversion rebuilds the same INTEGER
        // encodings the signer produced.
        assertArrayEquals(der, ASN1SM2Signature.convertFrom64SignBytes(rs).getEncoded());

        // e = SM3(Z || M) is rebuilt independently here. If it differed from what the signer
        // hashed, the check at the final equation would fail.
        SM3Digest sm3 = new SM3Digest();
        byte[] z = publicKey.getDefaultZ();
        sm3.update(z, 0, z.length);
        sm3.update(message, 0, message.length);
        byte[] e = new byte[32];
        sm3.doFinal(e, 0);
        // GB/T 32918.2 verification: t = r + s, (x1, y1) = sG + tP, R = e + x1 must equal r (mod n).
        BigInteger n = SM2Params.sm2DomainParameters.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        // normalize is needed before reading the affine x coordinate, since the sum may be held in
        // projective form.
        ECPoint point = SM2Params.sm2DomainParameters.getG().multiply(s)
                .add(publicKey.getQ().multiply(r.add(s).mod(n))).normalize();
        assertEquals(r, new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n));

        // The same SM2Signer object is re-initialised for verification with the public point.
        signer.init(false, new ECPublicKeyParameters(publicKey.getQ(), SM2Params.sm2DomainParameters));
        signer.update(message, 0, message.length);
        // verifySignature expects DER, so the raw 64 bytes are first wrapped back into an
        // ASN1SM2Signature.
        assertTrue(signer.verifySignature(new ASN1SM2Signature(rs).getEncoded()));
    }
}
