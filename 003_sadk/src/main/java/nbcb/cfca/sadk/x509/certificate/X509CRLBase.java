/*
 * Shared base for the in-memory and file-backed CRL types. Its getters delegate to crlStructure,
 * which each subclass constructor builds. verify checks the CRL signature against a public key
 * using the subclass's hash of the signed region. The hex-string isRevoke parses the text and
 * defers to the abstract BigInteger form. The digest is cached in hashValue, but on the SM3 path
 * the key-dependent Z value goes into the engine first and the digest is recomputed.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x500.X500NameStyle;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import nbcb.cfca.sadk.util.Base64;
import nbcb.cfca.sadk.util.Signature;

/**
 * CRL的基类.
 * 
 */
abstract class X509CRLBase {

  /**
   * 封装了基本信息等
   */
  CRLStructure crlStructure;

  /**
   * 缓存的摘要值
   */
  byte[] hashValue;

  /**
   * 03.颁发者
   *
   */
  public final String getIssuer() {
    // Renders the issuer name with CFCAStyle.INSTANCE; the overload below takes any X500NameStyle.
    return this.crlStructure.getIssuer(CFCAStyle.INSTANCE);
  }

  public final String getIssuer(X500NameStyle cfcaStyle) {
    return this.crlStructure.getIssuer(cfcaStyle);
  }

  /**
   * 04.当前更新
   * 
   */
  public final Date getThisUpdate() {
    return this.crlStructure.getThisUpdate();
  }

  /**
   * 05.下次更新
   * 
   */
  public final Date getNextUpdate() {
    return this.crlStructure.getNextUpdate();
  }

  /**
   * 06.签名
   * 
   */
  public final byte[] getSignature() {
    return this.crlStructure.getSignature();
  }

  /**
   * 07.签名算法名称
   * 
   */
  public final String getSignatureAlgName() {
    return this.crlStructure.getSignatureAlgName();
  }

  /**
   * 08.签名算法OID
   * 
   */
  public final String getSignatureAlgOID() {
    return this.crlStructure.getSignatureAlgOID();
  }

  /**
   * 09.判断是否存在于吊销列表
   * 
   * @param serialNumber 十六进制序列号
   * @return boolean
   */
  public final boolean isRevoke(String serialNumber) {
    // A null serial gives false. The text is parsed as base 16, so "1A" becomes 26; non-hex text
    // throws BigInteger's unchecked NumberFormatException. A PKIException from the subclass is
    // wrapped in a SecurityException.
    boolean value = false;
    if (serialNumber != null) {
      try {
        value = isRevoke(new BigInteger(serialNumber, 16));
      } catch (PKIException e) {
        throw new SecurityException(e);
      }
    }
    return value;
  }

  /**
   * 09.判断是否存在于吊销列表(实现方实现)
   * 
   * @param serialNumber BigInteger
   * @return boolean
   */
  public abstract boolean isRevoke(BigInteger serialNumber) throws PKIException;

  /**
   * 10.验签
   * 
   * @param publicKey 公钥
   * @return boolean
   * @throws PKIException
   */
  public final boolean verify(PublicKey publicKey) throws PKIException {
    // The signature algorithm OID picks both the signature type name and the digest engine; any
    // exception from these lookups is wrapped in a PKIException naming the algorithm.
    String oid = null;
    String signAlg = null;
    Digest hashEngine = null;
    try {
      oid = this.crlStructure.signatureAlgorithm.getAlgorithm().getId();
      signAlg = CRLSignType.getSignType(oid);
      hashEngine = CRLSignType.getDigestEngine(oid);
    } catch (Exception e) {
      throw new PKIException("CrlFile verify failure with invalid signatureAlgorithm-->"
          + this.crlStructure.signatureAlgorithm.getAlgorithm(), e);
    }
    // SignType与Cert公钥算法无交集
    if (signAlg.toUpperCase().indexOf(publicKey.getAlgorithm().toUpperCase()) < 0) {
      return false;
    }

    // 若采用SM2算法, add Z
    boolean smFlag = false;
    // An SM3 digest requires an SM2 key. The Z value derived from that key is pushed into the
    // engine before the CRL content, so the resulting digest depends on the key.
    if (hashEngine instanceof SM3Digest) {
      if (!"SM2".equalsIgnoreCase(publicKey.getAlgorithm())) {
        throw new PKIException(
            "CrlFile verify failure with cert not match  signatureAlgorithm --> " + oid);
      }

      SM2PublicKey sm2PublicKey;
      try {
        sm2PublicKey = new SM2PublicKey(publicKey.getEncoded());
      } catch (Exception e) {
        throw new PKIException(
            "CrlFile verify failure with invalid encoding of SM2PublicKey", e);
      }
      try {
        byte[] zvalue = sm2PublicKey.getDefaultZ();
        hashEngine.update(zvalue, 0, zvalue.length);
        smFlag = true;
      } catch (Exception e) {
        throw new PKIException("CrlFile verify failure with invalid ZValue", e);
      }

    }

    // 计算摘要
    if (this.hashValue == null || smFlag) {
      this.hashValue = hash(hashEngine);
    }
    byte[] signature = null;
    // On the SM path, a signature that is not already 64 bytes is decoded from its ASN.1 form into
    // raw 64-byte r and s.
    if (smFlag && this.crlStructure.signatureValue.length != 64) {
      try {
        signature = new ASN1SM2Signature(this.crlStructure.signatureValue).getRSRaw64Bytes();
      } catch (Exception e) {
        throw new PKIException("CrlFile verify failure when find invalid SM2Signature encoding", e);
      }
    } else {
      signature = this.crlStructure.signatureValue;
    }


    // 使用软件库会话按摘要验证签名
    boolean passed = false;
    try {
      // Verification runs by hash in a session on the software library device, initialized on
      // every call, with the signature passed Base64-encoded.
      byte[] base64P1SignedData = Base64.encode(signature);

      String deviceName = "JSOFT_LIB";
      JCrypto.getInstance().initialize("JSOFT_LIB", null);
      Session session = JCrypto.getInstance().openSession(deviceName);
      passed =
          new Signature().p1VerifyByHash(signAlg, this.hashValue, base64P1SignedData,
              publicKey,
              session);
    } catch (Exception e) {
      throw new PKIException("CrlFile verify failure when doing verify", e);
    }
    return passed;

  }

  /**
   * 计算摘要算法
   * 
   */
  public abstract byte[] hash(Digest hashEngine) throws PKIException;
}
