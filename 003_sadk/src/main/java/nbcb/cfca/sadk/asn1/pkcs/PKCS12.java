/*
 * Handles a PKCS#12 file in two steps. load parses the PFX structure. decrypt then checks the MAC
 * with the password, opens each safe, and keeps the first private key it finds plus all
 * certificates, placing those whose localKeyId matches the key's first. The results stay in fields
 * read by getPrivateKey and getCerts, so decrypt must follow load, and a later load clears them.
 * generatePfxData goes the other way: it builds an encrypted certificate bag and a shrouded key
 * bag tagged with one localKeyId, sealed by a password MAC.
 */
package nbcb.cfca.sadk.asn1.pkcs;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import nbcb.cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import nbcb.cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.Attribute;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.ContentInfo;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import nbcb.cfca.sadk.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import nbcb.cfca.sadk.org.bouncycastle.operator.InputDecryptorProvider;
import nbcb.cfca.sadk.org.bouncycastle.operator.OutputEncryptor;
import nbcb.cfca.sadk.org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS12PfxPdu;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS12SafeBag;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;
import nbcb.cfca.sadk.org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import nbcb.cfca.sadk.org.bouncycastle.util.Arrays;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * PKCS#12 (PFX) 密钥文件 (RFC 7292): 一个私钥及其证书, 以口令保护.
 * 
 * 先load数据(DER编码或其Base64编码), 再以口令decrypt, 之后可取私钥与证书;
 * 口令错误(MAC校验失败或无法解密)时抛出PKIException.
 * 私钥与证书袋以pbeWithSHAAnd3-KeyTripleDES-CBC加密, MAC为HMAC-SHA1.
 */
public class PKCS12 {

    /**
     * Holds the PFX from the last successful load; decrypt refuses to run while it is null.
     */
    private PKCS12PfxPdu pfx;

    /**
     * Set only by decrypt; null before decrypt runs, or when the PFX holds no key bag.
     */
    private PrivateKey privateKey;

    /**
     * Set by decrypt with the key's certificates first; load resets it to null.
     */
    private X509Cert[] certs;

    public PKCS12() {
    }

    /**
     * @param pfxData PFX数据: DER编码或其Base64编码
     * @throws PKIException 数据不是PFX时
     */
    public PKCS12(byte[] pfxData) throws PKIException {
        load(pfxData);
    }

    /**
     * 载入PFX数据, 清除先前解出的私钥与证书.
     * 
     * @param pfxData PFX数据: DER编码或其Base64编码
     * @throws PKIException 数据不是PFX时
     */
    public void load(byte[] pfxData) throws PKIException {
        if (pfxData == null) {
            throw new PKIException("PKCS12 load failure: pfxData=null");
        }
        try {
            // Data that is not exactly one DER SEQUENCE is Base64-decoded before parsing.
            byte[] encoding = ASN1Parser.isDERSequence(pfxData) ? pfxData : Base64.decode(pfxData);
            this.pfx = new PKCS12PfxPdu(encoding);
        } catch (Exception e) {
            throw new PKIException("PKCS12 load failure: invalid pfxData", e);
        }
        // These fields are cleared only after a successful parse, so a failed load keeps the
        // previous PFX and its results.
        this.privateKey = null;
        this.certs = null;
    }

    /**
     * 以口令解开已载入的PFX, 取出私钥与证书. 与私钥同localKeyId的证书排在首位.
     * 
     * @param password PFX口令
     * @return 私钥, PFX中无私钥时为null
     * @throws PKIException 未载入数据, 口令错误或数据无法解开时
     */
    public PrivateKey decrypt(char[] password) throws PKIException {
        if (this.pfx == null) {
            throw new PKIException("PKCS12 decrypt failure: pfxData not loaded");
        }
        if (password == null) {
            throw new PKIException("PKCS12 decrypt failure: password=null");
        }
        try {
            // A PFX without a MAC skips this check. For such a file, the password is tested only
            // when encrypted safes or shrouded keys are opened.
            if (this.pfx.hasMac() && !this.pfx.isMacValid(
                    new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password)) {
                throw new PKIException("PKCS12 decrypt failure: mac invalid, wrong password or corrupted pfxData");
            }
        } catch (PKIException e) {
            // Rethrown as it is, so the wrong-password message is not rewrapped by the general
            // catch below.
            throw e;
        } catch (Exception e) {
            throw new PKIException("PKCS12 decrypt failure: mac verify failed", e);
        }

        PrivateKey key = null;
        byte[] keyId = null;
        List<X509Cert> keyCerts = new ArrayList<X509Cert>();
        List<X509Cert> otherCerts = new ArrayList<X509Cert>();
        List<byte[]> otherCertIds = new ArrayList<byte[]>();
        try {
            // One decryptor serves both encryptedData safes and shrouded key bags, so both must
            // have been protected with the same password.
            InputDecryptorProvider decryptor = new BcPKCS12PBEInputDecryptorProviderBuilder().build(password);
            for (ContentInfo contentInfo : this.pfx.getContentInfos()) {
                PKCS12SafeBagFactory factory;
                // Safes of type encryptedData are opened with the decryptor; all other safes are
                // read directly.
                if (PKCSObjectIdentifiers.encryptedData.equals(contentInfo.getContentType())) {
                    factory = new PKCS12SafeBagFactory(contentInfo, decryptor);
                } else {
                    factory = new PKCS12SafeBagFactory(contentInfo);
                }
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    Object value = bag.getBagValue();
                    if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
                        // Only the first key bag is kept, together with its localKeyId; later key
                        // bags are ignored.
                        if (key == null) {
                            key = toPrivateKey(((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor));
                            keyId = localKeyId(bag);
                        }
                    } else if (value instanceof PrivateKeyInfo) {
                        if (key == null) {
                            key = toPrivateKey((PrivateKeyInfo) value);
                            keyId = localKeyId(bag);
                        }
                    } else if (value instanceof X509CertificateHolder) {
                        // Every certificate bag is collected with its localKeyId, which is null
                        // when the bag has none.
                        otherCerts.add(new X509Cert(((X509CertificateHolder) value).toASN1Structure()));
                        otherCertIds.add(localKeyId(bag));
                    }
                }
            }
        } catch (Exception e) {
            // A bad password that has no MAC to catch it, and corrupt data, both end up in this
            // catch.
            throw new PKIException("PKCS12 decrypt failure: wrong password or corrupted pfxData", e);
        }
        // Walking backwards lets remove(i) run without shifting the indices still to be visited,
        // so matches land in keyCerts in reverse file order. For example, certificates A (id k), B
        // and C (id k) give keyCerts [C, A], then B is appended to make [C, A, B].
        for (int i = otherCerts.size() - 1; i >= 0; i--) {
            // With no keyId, nothing matches. A certificate without an id never equals a non-null
            // keyId.
            if (keyId != null && Arrays.areEqual(keyId, otherCertIds.get(i))) {
                keyCerts.add(otherCerts.remove(i));
            }
        }
        keyCerts.addAll(otherCerts);
        // The fields are set only after the whole decrypt succeeds, so a failure leaves any
        // earlier results in place.
        this.privateKey = key;
        this.certs = keyCerts.toArray(new X509Cert[keyCerts.size()]);
        return key;
    }

    /**
     * @return decrypt解出的私钥, 未解开时为null
     */
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * @return decrypt解出的证书, 私钥的证书在首位; 未解开时为null
     */
    public X509Cert[] getCerts() {
        return this.certs;
    }

    /**
     * 由证书与私钥生成口令保护的PFX数据.
     * 
     * @param cert 证书
     * @param privateKey 私钥, 须能编码为PKCS#8
     * @param password PFX口令
     * @return PFX的DER编码
     * @throws PKIException 参数为null或生成失败时
     */
    public static byte[] generatePfxData(X509Cert cert, PrivateKey privateKey, String password) throws PKIException {
        if (cert == null) {
            throw new PKIException("generatePfxData failure: cert=null");
        }
        if (privateKey == null) {
            throw new PKIException("generatePfxData failure: privateKey=null");
        }
        if (password == null) {
            throw new PKIException("generatePfxData failure: password=null");
        }
        char[] passwordChars = password.toCharArray();
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoding());
            // The key's getEncoded output must be a PKCS#8 PrivateKeyInfo; any other encoding
            // fails here and is wrapped below.
            PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(privateKey.getEncoded());
            // localKeyId: SHA-1 of the certificate's public key bits, as keytool and openssl use
            byte[] keyBits = certHolder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            SHA1Digest digest = new SHA1Digest();
            byte[] keyId = new byte[digest.getDigestSize()];
            digest.update(keyBits, 0, keyBits.length);
            digest.doFinal(keyId, 0);
            // The same OCTET STRING tags both bags, which is how decrypt later pairs the key with
            // its certificate.
            ASN1Encodable localKeyId = new DEROctetString(keyId);

            PKCS12SafeBagBuilder certBagBuilder = new PKCS12SafeBagBuilder(certHolder);
            certBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, localKeyId);
            // The PrivateKeyInfo is encrypted into a shrouded key bag, so the key is protected
            // even though its safe is not.
            PKCS12SafeBagBuilder keyBagBuilder = new PKCS12SafeBagBuilder(keyInfo, encryptor(passwordChars));
            keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, localKeyId);

            PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
            // The certificate bag goes into an encryptedData safe, and the shrouded key bag goes
            // into a plain data safe. Each bag gets its own encryptor from encryptor().
            builder.addEncryptedData(encryptor(passwordChars), certBagBuilder.build());
            builder.addData(keyBagBuilder.build());
            // The MAC over the safes is derived from the same password, and decrypt checks it
            // before opening anything.
            return builder.build(new BcPKCS12MacCalculatorBuilder(), passwordChars).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException("generatePfxData failure", e);
        }
    }

    /**
     * Builds a pbeWithSHAAnd3-KeyTripleDES-CBC encryptor: DESede in CBC mode, keyed from the
     * password.
     */
    private static OutputEncryptor encryptor(char[] password) {
        return new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
                new CBCBlockCipher(new DESedeEngine())).build(password);
    }

    /**
     * Returns the first value of the first localKeyId attribute that has any values, or null when
     * the bag has none. A value that is not an OCTET STRING throws, and decrypt reports that as a
     * failure.
     */
    private static byte[] localKeyId(PKCS12SafeBag bag) {
        Attribute[] attributes = bag.getAttributes();
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                if (PKCSObjectIdentifiers.pkcs_9_at_localKeyId.equals(attribute.getAttrType())
                        && attribute.getAttrValues().size() > 0) {
                    return DEROctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
        }
        return null;
    }

    private static PrivateKey toPrivateKey(PrivateKeyInfo keyInfo) throws Exception {
        // The algorithm OID string itself is used as the KeyFactory algorithm name, so the
        // provider must know that OID as an alias.
        String algorithmOID = keyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId();
        KeyFactory keyFactory = KeyFactory.getInstance(algorithmOID, Providers.BC);
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded(ASN1Encoding.DER)));
    }

    /**
     * The provider instance is created on the first use of Providers.BC, which is the first
     * toPrivateKey call. It is passed to KeyFactory directly rather than looked up by name.
     */
    private static final class Providers {
        static final Provider BC = new BouncyCastleProvider();
    }
}
