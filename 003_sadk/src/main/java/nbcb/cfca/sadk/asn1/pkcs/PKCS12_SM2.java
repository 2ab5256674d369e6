/*
 * Reads and writes a password-protected SM2 key file that holds one encrypted private scalar and
 * one plain certificate. load accepts the DER bytes or their Base64 text, keeps the ciphertext and
 * the certificate, and drops any key decrypted earlier, so it must run before any decryption.
 * getPrivateKey(password) decrypts with SM4-CBC keyed from the password's SM3 hash, then accepts
 * the result only if its public point equals the certificate's. decrypt stores that key for the
 * no-argument getter, and CombineSM2Data builds the same structure from a certificate, key and
 * password.
 */
package nbcb.cfca.sadk.asn1.pkcs;

import java.security.PrivateKey;
import java.security.PublicKey;

import nbcb.cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PrivateKey;
import nbcb.cfca.sadk.algorithm.sm2.SM3Digest;
import nbcb.cfca.sadk.algorithm.sm2.SM4Engine;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DERSequence;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import nbcb.cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;
import nbcb.cfca.sadk.org.bouncycastle.gmt.GMTObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import nbcb.cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.org.bouncycastle.util.Strings;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * SM2密钥文件(.sm2): SM2私钥及其证书, 私钥以口令保护.
 * 
 * <pre>
 * SM2File ::= SEQUENCE {
 *     version              INTEGER (1),
 *     encryptedPrivateKey  SEQUENCE {
 *         contentType                 OBJECT IDENTIFIER (1.2.156.10197.6.1.4.2.1, data),
 *         contentEncryptionAlgorithm  AlgorithmIdentifier (1.2.156.10197.1.104, SM4),
 *         encryptedContent            OCTET STRING (SM4/CBC/PKCS7Padding(d)) },
 *     certificate          SEQUENCE {
 *         contentType                 OBJECT IDENTIFIER (1.2.156.10197.6.1.4.2.1, data),
 *         content                     OCTET STRING (证书DER编码) } }
 * </pre>
 * 
 * SM4的密钥与IV为SM3(口令UTF-8编码)的前后各16字节. 证书不加密, 无需口令即可取得.
 */
public class PKCS12_SM2 {

    /**
     * Written as the first element by CombineSM2Data; load skips element 0 and never checks it.
     */
    private static final int VERSION = 1;

    /**
     * Stays null until a load succeeds; getPrivateKey uses that null as its "not loaded" test.
     */
    private byte[] encryptedPrivateKey;

    /**
     * After a load this always holds exactly one certificate, and getPrivateKey compares against
     * index 0.
     */
    private X509Cert[] publicCerts;

    /**
     * Set only by decrypt and reset to null by every load.
     */
    private SM2PrivateKey privateKey;

    /**
     * Leaves every field null; load must run before decrypt or getPrivateKey, which otherwise
     * throws "not loaded".
     */
    public PKCS12_SM2() {
    }

    /**
     * @param sm2FileData SM2密钥文件数据: DER编码或其Base64编码
     * @throws PKIException 数据不是SM2密钥文件时
     */
    public PKCS12_SM2(byte[] sm2FileData) throws PKIException {
        load(sm2FileData);
    }

    /**
     * 载入SM2密钥文件数据, 解析出证书, 清除先前解出的私钥.
     * 
     * @param sm2FileData SM2密钥文件数据: DER编码或其Base64编码
     * @throws PKIException 数据不是SM2密钥文件时
     */
    public void load(byte[] sm2FileData) throws PKIException {
        if (sm2FileData == null) {
            throw new PKIException("PKCS12_SM2 load failure: sm2FileData=null");
        }
        byte[] encryptedKey;
        X509Cert cert;
        try {
            // Input that is not already a DER SEQUENCE is treated as Base64 text; if decoding or
            // parsing then fails, the catch below reports invalid data.
            byte[] encoding = ASN1Parser.isDERSequence(sm2FileData) ? sm2FileData : Base64.decode(sm2FileData);
            ASN1Sequence sm2File = ASN1Sequence.getInstance(encoding);
            // Elements are taken by position only: index 1 of the file is the key block and index
            // 2 its ciphertext. The content-type OIDs and the algorithm identifier are not
            // checked.
            ASN1Sequence encryptedKeyInfo = ASN1Sequence.getInstance(sm2File.getObjectAt(1));
            encryptedKey = ASN1OctetString.getInstance(encryptedKeyInfo.getObjectAt(2)).getOctets();
            ASN1Sequence certInfo = ASN1Sequence.getInstance(sm2File.getObjectAt(2));
            cert = new X509Cert(ASN1OctetString.getInstance(certInfo.getObjectAt(1)).getOctets());
        } catch (Exception e) {
            throw new PKIException("PKCS12_SM2 load failure: invalid sm2FileData", e);
        }
        // Fields are assigned only after every parse step succeeds, so a failed load leaves the
        // previous certificate, ciphertext and key in place.
        this.encryptedPrivateKey = encryptedKey;
        this.publicCerts = new X509Cert[] { cert };
        // Clears the old key so a key decrypted from a previous file can never pair with the new
        // certificate.
        this.privateKey = null;
    }

    /**
     * 以口令解出私钥, 之后由getPrivateKey()取得.
     * 
     * @param password SM2密钥文件口令
     * @throws PKIException 未载入数据或口令错误时
     */
    public void decrypt(String password) throws PKIException {
        // If getPrivateKey throws, the assignment does not happen and any key already stored stays
        // as it was.
        this.privateKey = getPrivateKey(password);
    }

    /**
     * @return decrypt解出的私钥, 未解开时为null
     */
    public SM2PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * 以口令解出私钥. 解出的私钥须与证书公钥相配, 否则视为口令错误.
     * 
     * @param password SM2密钥文件口令
     * @return SM2私钥
     * @throws PKIException 未载入数据或口令错误时
     */
    public SM2PrivateKey getPrivateKey(String password) throws PKIException {
        if (this.encryptedPrivateKey == null) {
            throw new PKIException("PKCS12_SM2 decrypt failure: sm2FileData not loaded");
        }
        if (password == null) {
            throw new PKIException("PKCS12_SM2 decrypt failure: password=null");
        }
        byte[] d;
        try {
            // With a wrong password the derived key yields random plaintext, whose PKCS7 padding
            // check in doFinal usually throws; any exception here is reported as a wrong password
            // or corrupted data.
            d = sm4Process(false, password, this.encryptedPrivateKey);
        } catch (Exception e) {
            throw new PKIException("PKCS12_SM2 decrypt failure: wrong password or corrupted sm2FileData", e);
        }
        // An SM2 private scalar is 32 bytes, so plaintext of any other length is rejected, even
        // when its padding happened to look valid.
        if (d.length != 32) {
            throw new PKIException("PKCS12_SM2 decrypt failure: wrong password or corrupted sm2FileData");
        }
        // The key is built from d alone; its public point is derived from d and compared
        // coordinate by coordinate with the certificate's key. A certificate whose key is not a
        // GMTPublicKey also fails this check.
        SM2PrivateKey key = new SM2PrivateKey(d, null, null);
        PublicKey certKey = this.publicCerts[0].getPublicKey();
        GMTPublicKey keyPublic = key.getSM2PublicKey();
        if (!(certKey instanceof GMTPublicKey)
                || !keyPublic.getPubX_Int().equals(((GMTPublicKey) certKey).getPubX_Int())
                || !keyPublic.getPubY_Int().equals(((GMTPublicKey) certKey).getPubY_Int())) {
            throw new PKIException("PKCS12_SM2 decrypt failure: private key does not match the certificate, wrong password");
        }
        return key;
    }

    /**
     * @return 载入的证书(一个), 未载入时为null
     */
    public X509Cert[] getPublicCert() {
        // Returns the internal array itself, so writing into it changes the certificate that
        // getPrivateKey checks against.
        return this.publicCerts;
    }

    /**
     * 由SM2证书与SM2私钥生成口令保护的SM2密钥文件数据.
     * 
     * @param cert SM2证书
     * @param privateKey SM2私钥
     * @param password 口令
     * @return SM2密钥文件的DER编码
     * @throws PKIException 参数为null, 私钥不是SM2私钥或生成失败时
     */
    public static byte[] CombineSM2Data(X509Cert cert, PrivateKey privateKey, String password) throws PKIException {
        if (cert == null) {
            throw new PKIException("CombineSM2Data failure: cert=null");
        }
        if (!(privateKey instanceof GMTPrivateKey)) {
            throw new PKIException("CombineSM2Data failure: privateKey is not SM2PrivateKey: "
                    + (privateKey == null ? null : privateKey.getClass()));
        }
        if (password == null) {
            throw new PKIException("CombineSM2Data failure: password=null");
        }
        try {
            // The bytes from getDByBytes are encrypted as given; getPrivateKey later accepts only
            // 32 plaintext bytes, so d must encode to exactly 32 bytes for the file to decrypt.
            byte[] encryptedKey = sm4Process(true, password, ((GMTPrivateKey) privateKey).getDByBytes());

            ASN1EncodableVector keyInfo = new ASN1EncodableVector();
            // Both inner sequences carry the sm2Data content type, matching the layout that load
            // reads by position.
            keyInfo.add(GMTObjectIdentifiers.sm2Data);
            keyInfo.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.SMS_CBC));
            keyInfo.add(new DEROctetString(encryptedKey));

            ASN1EncodableVector certInfo = new ASN1EncodableVector();
            certInfo.add(GMTObjectIdentifiers.sm2Data);
            certInfo.add(new DEROctetString(cert.getEncoding()));

            ASN1EncodableVector sm2File = new ASN1EncodableVector();
            sm2File.add(new ASN1Integer(VERSION));
            sm2File.add(new DERSequence(keyInfo));
            sm2File.add(new DERSequence(certInfo));
            return new DERSequence(sm2File).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("CombineSM2Data failure", e);
        }
    }

    /**
     * SM4/CBC/PKCS7Padding, key = SM3(password)[0..16], iv = SM3(password)[16..32].
     */
    private static byte[] sm4Process(boolean forEncryption, String password, byte[] data) throws Exception {
        // The password is UTF-8 encoded and hashed once with no salt, so the same password always
        // yields the same SM4 key and IV.
        byte[] passwordBytes = Strings.toUTF8ByteArray(password);
        SM3Digest digest = new SM3Digest();
        byte[] hash = new byte[32];
        digest.update(passwordBytes, 0, passwordBytes.length);
        digest.doFinal(hash, 0);

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()));
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(Arrays.copyOfRange(hash, 0, 16)),
                Arrays.copyOfRange(hash, 16, 32)));
        // getOutputSize is only an upper bound, and the copy below trims to the bytes actually
        // produced. For example, a 32-byte d encrypts to 48 bytes because PKCS7 adds a full
        // 16-byte block; decrypting those 48 bytes strips the padding and returns 32.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOfRange(out, 0, length);
    }
}
