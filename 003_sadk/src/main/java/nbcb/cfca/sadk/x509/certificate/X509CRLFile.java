/*
 * Represents a CRL kept on disk and reads only the parts each operation needs instead of loading
 * the file. The constructor checks the file size and the outer DER length from the first 80 bytes,
 * then builds CRLStructure over a RandomAccessFile that it closes before returning. isRevoke,
 * loadAllRecordsToMemory and hash each reopen the file by path and read at most BUFFER_SIZE bytes
 * at a time. With caching enabled, the revoked serials are loaded once into caches, and isRevoke
 * becomes a set lookup.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.HashSet;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;

/**
 * CRL
 */
public final class X509CRLFile extends X509CRLBase {

  /**
   * Largest accepted file size in bytes, 1600 × 1048576.
   */
  static final int MAX_CRLFILE_SIZE = 1677721600;
  /**
   * Size of each read window and hash buffer: 64 KiB.
   */
  static final int BUFFER_SIZE = 65536;

  /**
   * CRL文件
   */
  final File crlFile;

  /**
   * 是否已建缓存
   */
  boolean cachesFinished = false;

  /**
   * 缓存
   */
  final HashSet caches = new HashSet();

  public X509CRLFile(String crlFilePath, boolean enableCacheCRL) throws PKIException {
    if (crlFilePath == null) {
      throw new PKIException("Required parameter crlFilePath");
    }

    // Starts with no cached digest, so the first verify computes one.
    this.hashValue = null;

    // 读入文件内容字节
    this.crlFile = new File(crlFilePath);
    if (!this.crlFile.exists()) {
      throw new PKIException("Required parameter crlFilePath -->" + this.crlFile);
    }

    RandomAccessFile randomFile = null;
    try {
      randomFile = new RandomAccessFile(this.crlFile, "r");
      // 验证文件长度
      long fileLength = randomFile.length();
      // Rejects oversize files before any parsing.
      if (fileLength > MAX_CRLFILE_SIZE) {
        throw new PKIException("CrlFile verify failure with file too large --> " + fileLength);
      }

      int minLength = 80;
      // A file shorter than the 80-byte header window cannot hold a parsable header.
      if (randomFile.length() < minLength) {
        throw new PKIException("CrlFile too small(fileLength<" + minLength + ") --> "
            + randomFile);
      }
      // 获取前80个字节
      byte[] buffer = new byte[minLength];
      int remain = buffer.length;
      int offset = 0;
      int length = 0;
      // Keeps reading until the 80-byte buffer is full or read returns 0 or -1.
      while ((length = randomFile.read(buffer, offset, buffer.length - offset)) > 0) {
        offset += length;
        remain -= length;
        if (offset == buffer.length || remain <= 0) {
          break;
        }
      }

      // 80长度内计算CRL长度
      CRLLengths crlLentgs =
          CRLLengths.buildLengthsFrom(buffer, 0, 48);

      // 校验长度
      if (crlLentgs.asn1Length != fileLength) {
        throw new PKIException("CrlFile verify failure when invalid asn1Length --> "
            + crlLentgs.asn1Length);
      }

      int position = crlLentgs.headLength;
      // The structure gets the open file and no byte array; the file is closed in the finally
      // block below, so later reads reopen it by path.
      this.crlStructure = new CRLStructure(randomFile, position, fileLength, null);
      // The constructor stores loadAllRecordsToMemory's result, which is false when the CRL has no
      // revoked list.
      if (enableCacheCRL) {
        cachesFinished = loadAllRecordsToMemory();
      }

    } catch (FileNotFoundException e) {
      throw new PKIException("CrlFile verify failure with file not exists --> " + this.crlFile, e);
    } catch (PKIException e) {
      throw e;
    } catch (Exception e) {
      throw new PKIException("CrlFile verify failure --> " + this.crlFile, e);
    } catch (Throwable e) {
      throw new PKIException("CrlFile verify failure --> " + this.crlFile + ": "
          + e.getMessage());
    } finally {
      try {
        if (randomFile != null) {
          randomFile.close();
        }
      } catch (Exception e) {
        throw new PKIException("CrlFile verify failure when calc hashValue", e);
      }
    }
  }

  /**
   * Scans the revoked block window by window, starting at certsTag.begin; only the first window
   * skips the block's own tag and length header. position and remain advance by the count
   * findBlock returns, not by the window size. If remain is 150000 and the first window consumes
   * 65500 bytes, the next read starts 65500 bytes later with 84500 left. The loop stops at the
   * first match.
   */
  @Override
  public boolean isRevoke(BigInteger serialNumber) throws PKIException {
    if (serialNumber == null || this.crlStructure.isNoneCertTag()) {
      // 无吊销列表
      return false;
    }

    if (this.cachesFinished) {
      return this.caches.contains(new CRLRecord(serialNumber.toByteArray()));
    }

    // 目标序列号
    byte[] certsn = serialNumber.toByteArray();
    boolean isRevoke = false;

    RandomAccessFile randomFile = null;
    try {
      randomFile = new RandomAccessFile(this.crlFile, "r");
      byte[] encoding = null;
      int position = this.crlStructure.context.certsTag.begin;
      int remain = this.crlStructure.context.certsTag.length;

      CRLLengths lengths = null;
      CRLFindResult findResults = null;
      int expectLength = BUFFER_SIZE;

      int offset = 0;
      while (remain > 0 && !isRevoke) {
        // The last window shrinks to what remains, so no read goes past the end of the block.
        if (remain < expectLength) {
          expectLength = remain;
        }
        encoding = this.crlStructure.valueFrom(randomFile, position, expectLength, null);

        offset = 0;
        if (position == this.crlStructure.context.certsTag.begin) {
          lengths = CRLLengths.buildLengthsFrom(encoding, 0, 0);
          offset += lengths.headLength;
        }
        findResults = CRLFindResult.findBlock(encoding, offset, encoding.length, certsn);
        isRevoke = findResults.isRevoke;
        remain -= findResults.offset;
        position += findResults.offset;
      }
    } catch (Exception e) {
      throw new PKIException("CrlFile verify failure with file too large --> " + this.crlFile, e);
    } finally {
      try {
        if (randomFile != null) {
          randomFile.close();
        }
      } catch (Exception e) {
        throw new PKIException("CrlFile verify failure when calc hashValue", e);
      }
    }
    return isRevoke;
  }


  /**
   * Loads every revoked record into caches using the same windowing as isRevoke, advancing by the
   * offset loadBlock returns. The finally block marks the cache finished on success or clears
   * partial entries on failure. It returns false at once when the CRL has no revoked list.
   */
  boolean loadAllRecordsToMemory() throws PKIException {
    boolean success = false;
    if (!this.cachesFinished) {
      if (this.crlStructure.isNoneCertTag()) {
        //无吊销列表,不构建索引,直接返回
        return success;
      }
      RandomAccessFile randomFile = null;
      try {
        randomFile = new RandomAccessFile(this.crlFile, "r");
        byte[] encoding = null;
        int position = this.crlStructure.context.certsTag.begin;
        int remain = this.crlStructure.context.certsTag.length;
        int expectLength = BUFFER_SIZE;
        int offset = 0;
        CRLLengths lengths = null;


        while (remain > 0) {
          if (remain < expectLength) {
            expectLength = remain;
          }
          encoding = this.crlStructure.valueFrom(randomFile, position, expectLength, null);

          offset = 0;
          // Only the window starting at the block's beginning carries the block header, so its
          // header length is skipped just once.
          if (position == this.crlStructure.context.certsTag.begin) {
            lengths = CRLLengths.buildLengthsFrom(encoding, 0, 0);
            offset += lengths.headLength;
          }

          offset = CRLFindResult.loadBlock(encoding, offset, encoding.length, this.caches);

          remain -= offset;
          position += offset;
        }
        success = true;
      } catch (Exception e) {
        throw new PKIException("CrlFile verify failure with file too large --> " + this.crlFile, e);
      } finally {
        if (success) {
          this.cachesFinished = true;
        } else {
          this.caches.clear();
        }

        try {
          if (randomFile != null) {
            randomFile.close();
          }
        } catch (Exception e) {
          throw new PKIException("CrlFile verify failure when calc hashValue", e);
        }
      }
    }
    return success;
  }

  @Override
  public String toString() {
    StringBuffer builder = new StringBuffer();
    builder.append("X509CRLFile [");

    if (this.crlStructure != null) {
      this.crlStructure.dump(builder);
    }

    builder.append("]");

    return builder.toString();
  }

  /**
   * Streams the contextTag region from disk through the digest in chunks of at most BUFFER_SIZE. A
   * 150000-byte region is read as 65536, 65536 and 18928 bytes. The loop also stops if read
   * returns 0 or -1 before the region is done.
   */
  @Override
  public byte[] hash(Digest hashEngine) throws PKIException {
    // 哈希算法生成器缓存摘要
    byte[] hashValue = null;

    RandomAccessFile randomFile = null;
    try {
      randomFile = new RandomAccessFile(this.crlFile, "r");
      // contextTag begin
      randomFile.seek(this.crlStructure.contextTag.begin);
      byte[] buffer = new byte[BUFFER_SIZE];
      int remain = this.crlStructure.contextTag.length;
      int length = buffer.length < remain ? buffer.length : remain;
      while ((length = randomFile.read(buffer, 0, length)) > 0) {
        hashEngine.update(buffer, 0, length);
        remain -= length;
        if (remain <= 0) {
          break;
        } else if (remain > buffer.length) {
          length = buffer.length;
        } else {
          length = remain;
        }
      }
      // contextTag end
      hashValue = new byte[hashEngine.getDigestSize()];
      hashEngine.doFinal(hashValue, 0);
    } catch (IOException e) {
      throw new PKIException("CrlFile verify failure when calc hashValue", e);
    } finally {
      try {
        if (randomFile != null) {
          randomFile.close();
        }
      } catch (Exception e) {
        throw new PKIException("CrlFile verify failure when calc hashValue", e);
      }
    }
    return hashValue;
  }
}
