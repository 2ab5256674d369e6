/*
 * Encrypts and decrypts with SM2 over the fixed sm2p256v1 parameters, translating between
 * SM2Engine's 04||x||y||C2||C3 byte layout and the DER SM2Cipher layout. The instance keeps one
 * key for each direction, so initEncrypt must run before encrypt and initDecrypt before decrypt.
 * Each key is reused across calls, while each call makes its own engine.
 */
package nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.math.BigInteger;
import java.security.SecureRandom;

import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.InvalidCipherTextException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.SM2Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithRandom;
import nbcb.cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;

/**
 * SM2公钥加密与解密(GB/T 32918.4), 由SM2Engine计算.
 * 密文为ASN.1格式的SM2Cipher(C1C3C2), 见 {@link ASN1SM2Cipher}.
 */
public class Crypto {

    /** ASN1SM2Cipher: C1_C3_C2_WITH_ASN1 */
    private static final int ASN1_FORMAT = 1;
    /** ASN1SM2Cipher: C1_C2_C3_WITHOUT_0x04, SM2Engine的输出去掉0x04 */
    private static final int RAW_C1C2C3_FORMAT = 16;

    private ECPublicKeyParameters publicKey;
    private ECPrivateKeyParameters privateKey;

    public void initEncrypt(ECPoint q) {
        this.publicKey = new ECPublicKeyParameters(q, SM2Params.sm2DomainParameters);
    }

    public void initDecrypt(BigInteger d) {
        this.privateKey = new ECPrivateKeyParameters(d, SM2Params.sm2DomainParameters);
    }

    /**
     * @param data 明文
     * @return ASN.1格式的SM2密文
     */
    public byte[] encrypt(byte[] data) throws InvalidCipherTextException {
        if (data.length == 0) {
            // SM2Engine never returns on empty input
            throw new InvalidCipherTextException("SM2 cannot encrypt empty data");
        }
        SM2Engine engine = new SM2Engine();
        engine.init(true, new ParametersWithRandom(publicKey, new SecureRandom()));
        byte[] c1c2c3 = engine.processBlock(data, 0, data.length);
        // SM2Engine writes C1 as the uncompressed point 04||x||y.
        byte[] raw = Arrays.copyOfRange(c1c2c3, 1, c1c2c3.length);
        return new ASN1SM2Cipher(raw, RAW_C1C2C3_FORMAT).getEncryptedBytes(ASN1_FORMAT);
    }

    /**
     * @param data ASN.1格式的SM2密文
     * @return 明文; C3校验失败时抛出InvalidCipherTextException
     */
    public byte[] decrypt(byte[] data) throws InvalidCipherTextException {
        // The DER layout is rebuilt as x||y||C2||C3, with x and y padded to 32 bytes.
        byte[] raw = new ASN1SM2Cipher(data, ASN1_FORMAT).getEncryptedBytes(RAW_C1C2C3_FORMAT);
        // The 0x04 prefix is restored so the engine sees its own output layout.
        byte[] c1c2c3 = Arrays.prepend(raw, (byte) 0x04);
        SM2Engine engine = new SM2Engine();
        engine.init(false, privateKey);
        return engine.processBlock(c1c2c3, 0, c1c2c3.length);
    }
}
