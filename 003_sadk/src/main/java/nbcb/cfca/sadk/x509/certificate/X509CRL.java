/*
 * Holds a whole DER-encoded certificate revocation list in memory and answers revocation queries
 * against it. Each constructor turns its input (byte array, parsed CertificateList, file path or
 * stream) into one byte array and passes it to loadEncoding. loadEncoding checks the outer
 * SEQUENCE length against the array size and builds the CRLStructure that the base-class getters
 * read. isRevoke scans the revoked-certificates block of derCRL directly until
 * loadAllRecordsToMemory has filled caches; after that it does a set lookup. hash digests the
 * contextTag region so the base-class verify can check the signature.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Parser;
import nbcb.cfca.sadk.org.bouncycastle.asn1.x509.CertificateList;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.util.io.Streams;
import nbcb.cfca.sadk.system.FileHelper;

/**
 * 证书吊销列表.
 * 
 */
public class X509CRL extends X509CRLBase {

  /**
   * 完整CRL文件二进制码
   */
  byte[] derCRL;

  /**
   * 是否已建缓存
   */
  boolean cachesFinished = false;

  /**
   * 缓存
   */
  final HashSet caches = new HashSet();



  /**
   * Only rejects null here; every other check, including the 80-byte minimum, happens in
   * loadEncoding.
   */
  public X509CRL(byte[] derCRL) throws PKIException {

    if (derCRL == null) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES + ": missing derCRL");
    }
    loadEncoding(derCRL);
  }

  /**
   * Re-encodes the parsed structure and loads those bytes. This constructor declares no checked
   * exception, so every failure, including a PKIException, surfaces as a SecurityException.
   */
  public X509CRL(final CertificateList certList) {
    if (certList == null) {
      throw new IllegalArgumentException(" missing certList");
    }
    try {
      loadEncoding(certList.getEncoded());
    } catch (PKIException e) {
      throw new SecurityException(e.getMessage());
    } catch (Exception e) {
      throw new SecurityException(PKIException.INIT_CRL_DES + ": " + e.getMessage());
    } catch (Throwable e) {
      throw new SecurityException(PKIException.INIT_CRL_DES + ": " + e.getMessage());
    }
  }

  public X509CRL(String crlFilePath) throws PKIException {
    if (crlFilePath == null) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ": missing crlFilePath");
    }
    byte[] derCRL = null;
    try {
      // validate file size
      File file = new File(crlFilePath);
      // Refuses a file longer than a quarter of the JVM maximum heap before reading it whole; with
      // a 1024 MB maximum heap, anything over 256 MB fails here.
      checkJVMXmxMemory(file.length(), 4);
      derCRL = FileHelper.read(crlFilePath);
    } catch (PKIException e) {
      // A PKIException, such as the memory-check failure, is rethrown unchanged so its message
      // survives; other failures are wrapped.
      throw e;
    } catch (Exception e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES, e);
    } catch (Throwable e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES + ": " + e.getMessage());
    }
    loadEncoding(derCRL);

  }

  /**
   * Reads the stream in two steps: exactly 80 header bytes, from which the outer DER length is
   * decoded, then the remaining derLength - 80 bytes into one array of full size. The stream is
   * not closed here.
   */
  public X509CRL(InputStream crlInputStream) throws PKIException {
    if (crlInputStream == null) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ": missing crlInputStream");
    }
    byte[] data = new byte[80];
    int totalRead = 0;
    int minLength = 80;
    int ret = 0;
    int derLength = 0;
    byte[] content = null;
    try {

      // Loops because read may return fewer bytes than asked; a negative return (end of stream)
      // ends the loop, and the length check below then rejects the input.
      while (totalRead < minLength) {
        int numRead = crlInputStream.read(data, ret + totalRead, minLength - totalRead);
        if (numRead < 0) {
          break;
        }
        totalRead += numRead;
      }
      if (totalRead != minLength) {
        throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
            + ": too shortage of crlFile");
      }
      // asn1Length is used below as the size of the whole array, and loadEncoding later requires
      // it to equal that array's length.
      CRLLengths crlLentgs = CRLLengths.buildLengthsFrom(data, 0, 0);
      derLength = crlLentgs.asn1Length;
    } catch (PKIException e) {
      throw e;
    } catch (Exception e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ": read header of crlFile failure", e);
    } catch (Throwable e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ": read header of crlFile failure-->" + e.getMessage());
    }
    // A declared length under 80 would make remainLength negative, so it is rejected before any
    // allocation.
    if (derLength < minLength) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ": invalid length of crlFile");
    }
    // Checks the declared length, not bytes actually present, before allocating an array of that
    // size.
    checkJVMXmxMemory(derLength, 4);
    try {
      content = new byte[derLength];
      // Puts the 80 header bytes already consumed at the front so the array holds the complete
      // encoding.
      System.arraycopy(data, 0, content, 0, data.length);
      int remainLength = derLength - minLength;
      // readFully returns a short count when the stream ends early, so a truncated CRL is rejected
      // instead of being parsed with trailing zero bytes.
      if (Streams.readFully(crlInputStream, content, minLength, remainLength) != remainLength) {
        throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
            + ": missing content of crlFile");
      }
    } catch (PKIException e) {
      throw e;
    } catch (Exception e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ": read content of crlFile failure", e);
    } catch (Throwable e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ": read header of crlFile failure-->" + e.getMessage());
    } finally {
      data = null;
    }
    loadEncoding(content);
  }

  /**
   * 导入父类数据.
   * 
   * @param derCRL
   * @return derCRL
   * @throws PKIException
   */
  private byte[] loadEncoding(byte[] derCRL) throws PKIException {
    if (derCRL == null) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES + ": missing derCRL");
    }
    // Requires at least 80 bytes and a DER SEQUENCE at the start; the same 80-byte floor is used
    // by the stream constructor's header read.
    if (derCRL.length < 80 || !ASN1Parser.isDERSequence(derCRL)) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES + ": invalid derCRL");
    }
    try {
      CRLLengths crlLentgs;
      try {
        // 计算CRL长度

        crlLentgs = CRLLengths.buildLengthsFrom(derCRL, 0, 48);
      } catch (IOException e) {
        throw new PKIException("CrlFile verify failure when invalid asn1Length --> ", e);
      }
      // The declared outer length must match the array exactly, so both trailing bytes and
      // truncation fail; a 1000-byte array whose header declares 998 is rejected.
      if (crlLentgs.asn1Length != derCRL.length) {
        throw new PKIException("CrlFile verify failure when invalid asn1Length --> "
            + crlLentgs.asn1Length);
      }
      long fileLength = derCRL.length;
      int position = crlLentgs.headLength;
      // The structure is built from the in-memory bytes with a null file handle, starting at
      // offset headLength.
      this.crlStructure = new CRLStructure(null, position, fileLength, derCRL);
      // derCRL is assigned only after parsing succeeded, so a failed load leaves no half-set
      // encoding.
      this.derCRL = derCRL;
      return derCRL;
    } catch (PKIException e) {
      throw e;
    } catch (Exception e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES, e);
    } catch (Throwable e) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES + ": "
          + e.getMessage());
    }
  }

  /**
   * Builds a set of revoked-serial records from the revoked-certificates block so later isRevoke
   * calls become set lookups. It returns true at once when the set is already built, and false
   * with an empty set when the CRL has no revoked list. On any failure the finally block clears
   * partial entries, so cachesFinished stays false.
   */
  public final boolean loadAllRecordsToMemory() throws PKIException {
    boolean success = false;
    if (!cachesFinished) {
      try {
        // Caching needs heap of at least four times the encoding size.
        checkJVMXmxMemory(derCRL.length, 4);

        if (this.crlStructure.isNoneCertTag()) {
          // 无吊销列表,不构建索引,直接返回
          success = false;
          // This return still runs the finally block, where success false clears caches and leaves
          // cachesFinished unset.
          return success;
        }
        int endIndex = this.crlStructure.context.certsTag.begin
            + this.crlStructure.context.certsTag.length;
        int offset = this.crlStructure.context.certsTag.begin;
        CRLFindResult.loadBlock(this.derCRL, offset, endIndex, caches);
        success = true;
      } catch (PKIException e) {
        throw e;
      } catch (Exception e) {
        throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
            + ": load records of crlFile failure", e);
      } catch (Throwable e) {
        throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
            + ": load records of crlFile failure-->" + e.getMessage());
      } finally {
        if (success) {
          this.cachesFinished = true;
        } else {
          caches.clear();
        }
      }
    } else {
      success = true;
    }
    return success;
  }

  /**
   * Parses a new CertificateList from derCRL on every call, after requiring heap of at least 16
   * times the encoding size; any failure becomes a SecurityException.
   */
  public CertificateList getCertificateList() {
    try {
      checkJVMXmxMemory(this.derCRL.length, 16);
    } catch (PKIException e) {
      throw new SecurityException(e.getMessage());
    }
    try {
      return CertificateList.getInstance(derCRL);
    } catch (Exception e) {
      throw new SecurityException("Failure on CertificateList" + e.getMessage());
    } catch (Throwable e) {
      throw new SecurityException("Failure on CertificateList" + e.getMessage());
    }
  }

  /**
   * Returns the field itself, so writes into the result change this object's contents, equality
   * and hash code.
   */
  public byte[] getEncoded() throws PKIException {
    return this.derCRL;
  }


  public byte[] getTBSCertList() throws PKIException {
    return crlStructure.getTBSEncoded(this.derCRL);
  }


  /**
   * Returns false with no serial or no revoked list. Otherwise it uses the cache if built, else
   * findBlock scans derCRL from certsTag.begin to begin + length. Scan errors surface as
   * SecurityException.
   */
  @Override
  public boolean isRevoke(BigInteger serialNumber) {
    if (serialNumber == null || this.crlStructure.isNoneCertTag()) {
      // 无吊销列表
      return false;
    }

    if (this.cachesFinished) {
      // toByteArray gives minimal two's-complement bytes, so serial 255 becomes 00 FF, the same
      // form as DER INTEGER content.
      return this.caches.contains(new CRLRecord(serialNumber.toByteArray()));
    }

    // 目标序列号
    byte[] certsn = serialNumber.toByteArray();
    boolean isRevoke = false;
    try {
      int endIndex = this.crlStructure.context.certsTag.begin
          + this.crlStructure.context.certsTag.length;

      int offset = this.crlStructure.context.certsTag.begin;
      CRLFindResult findResults = CRLFindResult.findBlock(this.derCRL, offset, endIndex, certsn);
      isRevoke = findResults.isRevoke;
    } catch (Exception e) {
      throw new SecurityException("CrlFile verify failure: " + e.getMessage());
    }
    return isRevoke;
  }

  /**
   * 使用证书公钥验证CRL文件的签名
   * 
   * @param crlPath
   * @param certPath
   * @return boolean
   * @throws PKIException
   */
  public static boolean verify(String crlPath, String certPath) throws FileNotFoundException,
      IOException,
      PKIException {
    // Reads the CRL through X509CRLFile with caching off, so the file is read from disk in windows
    // rather than loaded whole; the certificate's public key is passed to the base-class verify.
    X509Cert cert = new X509Cert(certPath);
    X509CRLFile crlFile = new X509CRLFile(crlPath, false);
    return crlFile.verify(cert.getPublicKey());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Same formula and seed as Arrays.hashCode(derCRL), consistent with equals comparing the
    // arrays by content.
    for (int index = 0; index < this.derCRL.length; index++) {
      result = prime * result + this.derCRL[index];
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so a subclass instance is never equal to a plain X509CRL with
    // the same bytes.
    if (getClass() != obj.getClass()) {
      return false;
    }
    X509CRL other = (X509CRL) obj;
    if (!Arrays.equals(this.derCRL, other.derCRL)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuffer builder = new StringBuffer();
    builder.append("X509CRL [");
    if (this.crlStructure != null) {
      this.crlStructure.dump(builder);
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Feeds only the contextTag region (begin, length) of derCRL to the engine and returns its final
   * digest; verify in the base class compares this digest against the signature.
   */
  @Override
  public final byte[] hash(Digest hashEngine) throws PKIException {
    byte[] hashValue = new byte[hashEngine.getDigestSize()];
    // contextTag begin
    hashEngine.update(this.derCRL, this.crlStructure.contextTag.begin,
        this.crlStructure.contextTag.length);
    // contextTag end
    hashEngine.doFinal(hashValue, 0);
    return hashValue;
  }

  /**
   * The limit is maxMemory / times; with a 2 GB maximum heap and times 4, lengths above 512 MB
   * throw.
   */
  final void checkJVMXmxMemory(long fileLength, int times) throws PKIException {
    long maxLength = Runtime.getRuntime().maxMemory() / times;
    if (fileLength > maxLength) {
      throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES
          + ":JVM effective virtual memory MUST BE " + times + " times with the size of crlFile");
    }
  }

}
