package nbcb.cfca.sadk.lib.crypto.hard.encryptor;

import java.io.InputStream;
import java.io.OutputStream;

import nbcb.cfca.sadk.algorithm.common.PKIException;

class Iox
{
  /**
   * Reading fills at most this 10 KiB buffer; nothing is read beyond it.
   */
  private static final int ENCRYPT_BUFFSIZE = 1024 * 10;
  /**
   * Reads above 4096 bytes are rejected, even though the buffer is larger.
   */
  private static final int MAX_LENGTH = 4096;

  private Iox() { }

  static byte[] read(final String optName, final InputStream streamIn) throws PKIException
  {
    byte[] data = null;
    int    readLength = 0;

    if (streamIn == null)
    {
      throw new IllegalArgumentException(optName + ": streamIn = null");
    }
    try
    {
      data = new byte[ENCRYPT_BUFFSIZE];
      // Reads repeatedly until the buffer is full or the stream ends, so a stream that delivers
      // its data in several chunks is read whole.
      int n;
      while (readLength < data.length && (n = streamIn.read(data, readLength, data.length - readLength)) != -1)
      {
        readLength += n; //stream read length
      }
    } catch (Exception e)
    {
      throw new PKIException(optName + ": file read error", e);
    }

    if (readLength > MAX_LENGTH)
    {
      throw new PKIException(optName + ": messageLength=" + readLength + "more than " + MAX_LENGTH);
    }
    // An empty stream gives an empty array.
    final byte[] inBytes = new byte[readLength];
    System.arraycopy(data, 0, inBytes, 0, inBytes.length);
    return inBytes;
  }

  static int write(final String optName, final OutputStream streamOut, final byte[] data) throws PKIException
  {
    if (streamOut == null)
    {
      throw new IllegalArgumentException(optName + ": streamOut = null");
    }
    int dataLength = 0;
    // Null or empty data writes nothing and returns 0.
    if (!(data == null || data.length == 0))
    {
      try
      {
        streamOut.write(data, 0, data.length);
        dataLength = data.length;
      } catch (Exception e)
      {
        throw new PKIException("encrypt stream failure: file write error", e);
      }
    }
    return dataLength;
  }

}
