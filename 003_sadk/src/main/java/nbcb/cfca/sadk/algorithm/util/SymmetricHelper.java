/*
 * Encrypts and decrypts byte arrays, input streams and byte ranges of files with symmetric
 * ciphers, using either Bouncy Castle engines (RC4, DESede, SM4, AES with PKCS7 padding) or a
 * native JNISymAlg context. Public entry points build SymmetricParams from a Mechanism and key,
 * choose a stream path for RC4 or a block path otherwise, create the cipher through an init
 * method, and push data through it in chunks of up to 64 KiB. Every path calls destroy in a
 * finally block, so a native context that never reached its final call is still closed. StreamFile
 * lets a single read loop take either an InputStream read to its end or a fixed-length slice of a
 * RandomAccessFile. Block encryption output is checked to be a whole number of blocks and no
 * shorter than the input consumed.
 */
package nbcb.cfca.sadk.algorithm.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import nbcb.cfca.sadk.algorithm.common.CBCParam;
import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM4Engine;
import nbcb.cfca.sadk.asn1.parser.ASN1Node;
import nbcb.cfca.sadk.lib.crypto.jni.JNISymAlg;
import nbcb.cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import nbcb.cfca.sadk.org.bouncycastle.crypto.DataLengthException;
import nbcb.cfca.sadk.org.bouncycastle.crypto.StreamCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.AESEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.DESedeEngine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.engines.RC4Engine;
import nbcb.cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.modes.OFBBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import nbcb.cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import nbcb.cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Stateless holder of static methods; each call builds, uses and destroys its own cipher, so
 * nothing is shared between calls.
 */
public class SymmetricHelper {
    /**
     * Upper bound on the read buffer; smaller inputs get a buffer of exactly their length, e.g. a
     * 100-byte slice gets a 100-byte buffer.
     */
    private static final int buffersize = 65536;

    /**
     * Adapter used by the Mechanism-based overload and the public SymmetricParams overloads; it
     * adds nothing beyond delegating.
     */
    private static boolean fileEncrypt(boolean forEncryption, boolean forJNILib, SymmetricParams mechanismKey, InputStream inputStream, OutputStream outputStream) throws PKIException {
        return symmetricEncrypt(forEncryption, forJNILib, mechanismKey, inputStream, outputStream);
    }

    /**
     * Stream entry point: validates arguments, selects RC4, AES or other block handling by
     * mechanismType, and returns true once the whole input has been written to outputStream;
     * neither stream is closed or flushed here.
     */
    private static boolean symmetricEncrypt(boolean forEncryption, boolean forJNILib, SymmetricParams mechanismKey, InputStream inputStream, OutputStream outputStream) throws PKIException {
        if (mechanismKey == null) {
            throw new PKIException("symmetricEncrypt mechanismKey required not null!");
        }
        if (inputStream == null) {
            throw new PKIException("symmetricEncrypt inputStream required not null!");
        }
        if (outputStream == null) {
            throw new PKIException("symmetricEncrypt outputStream required not null!");
        }

        // RC4 is matched exactly, while any type containing "AES" goes to the block path;
        // everything else is handed to the block init, which rejects unknown names.
        String mechanismType = mechanismKey.mechanismType;
        if (mechanismType == null) {
            throw new PKIException("symmetricEncrypt mechanismType required not null!");
        }
        // available() gives only what can be read without blocking, so a stream is read to its end.
        StreamFile streamFile = new StreamFile(inputStream, Long.MAX_VALUE);
        // Stays false only if an exception is thrown, because both processing methods return true
        // on success.
        boolean passed = false;
        // Held outside the try so the finally block can destroy whatever cipher was created before
        // a failure.
        DestroyCipher cipher = null;
        try {
            if ("RC4".equals(mechanismType)) {
                StreamCipher streamCipher = symmetricStreamEncryptInit(forEncryption, forJNILib, mechanismKey);
                cipher = convert(streamCipher);
                passed = symmetricStreamEncrypt(streamCipher, streamFile, outputStream);
            } else if (mechanismType.indexOf("AES") != -1) {
                // AES always uses the Bouncy Castle engine; forJNILib is overridden to false
                // because the native init only maps the DESede and SM4 nid types.
                MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, false, mechanismKey);
                cipher = convert(blockCipher);
                passed = symmetricBlockEncrypt(blockCipher, streamFile, outputStream, true);
            } else {
                // Other block mechanisms may use the native library when forJNILib is set and the
                // params carry a non-zero nidType.
                MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, forJNILib, mechanismKey);
                cipher = convert(blockCipher);

                passed = symmetricBlockEncrypt(blockCipher, streamFile, outputStream, true);
            }
        } finally {
            // Runs after success or failure; for a native cipher whose doFinal already ran,
            // destroy returns without a second final call.
            if (cipher != null) {
                cipher.destroy();
            }
        }
        return passed;
    }

    /**
     * Returns the cipher as DestroyCipher, or null for plain Bouncy Castle engines such as
     * RC4Engine, which need no cleanup; null is skipped by every finally block.
     */
    private static DestroyCipher convert(Object cipher) {
        DestroyCipher destroyCipher = null;
        if (cipher instanceof DestroyCipher) {
            destroyCipher = (DestroyCipher) cipher;
        }
        return destroyCipher;
    }

    /**
     * Chooses between the native and Bouncy Castle block ciphers; the native route needs both the
     * caller's flag and a non-zero nidType, otherwise mechanismType alone decides.
     */
    private static MBlockCipher symmetricBlockEncryptInit(boolean forEncryption, boolean forJNILib, SymmetricParams mechanismKey) throws PKIException {
        if (mechanismKey == null) {
            throw new PKIException("symmetricBlockEncryptInit mechanismKey required not null!");
        }

        MBlockCipher blockCipher = null;
        // The native overload takes key and IV separately and validates their lengths itself.
        if (forJNILib && mechanismKey.nidType != 0) {
            blockCipher = symmetricBlockEncryptInit(forEncryption, mechanismKey.nidType, mechanismKey.symmetricKey, mechanismKey.iv);
        } else {
            blockCipher = symmetricBlockEncryptInit(forEncryption, mechanismKey);
        }
        return blockCipher;
    }

    /**
     * Builds a PaddedBufferedBlockCipher for one of seven exact mechanism strings and wraps it in
     * MBlockCipher with the engine's block size (8 for DESede, 16 for SM4 and AES).
     */
    private static MBlockCipher symmetricBlockEncryptInit(boolean forEncryption, SymmetricParams mechanismKey) throws PKIException {
        if (mechanismKey == null) {
            throw new PKIException("symmetricBlockEncryptInit mechanismKey required not null!");
        }
        String mechanismType = mechanismKey.mechanismType;

        if (mechanismType == null) {
            throw new PKIException("symmetricBlockEncryptInit mechanismType required not null!");
        }
        if (mechanismKey.symmetricKey == null) {
            throw new PKIException("symmetricBlockEncryptInit symmetricKey required not null!");
        }

        // Each branch passes true to buildCipherParameters for the CBC and OFB modes and false for
        // the ECB modes, so the IV is only requested where the chaining mode uses one.
        PaddedBufferedBlockCipher blockCipher = null;
        try {
            if (mechanismType.equals("DESede/CBC/PKCS7Padding")) {
                blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()),
                        new PKCS7Padding());
                CipherParameters params = mechanismKey.buildCipherParameters(true);
                blockCipher.init(forEncryption, params);
            } else if (mechanismType.equals("SM4/CBC/PKCS7Padding")) {
                blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()),
                        new PKCS7Padding());
                CipherParameters params = mechanismKey.buildCipherParameters(true);
                blockCipher.init(forEncryption, params);
            } else if (mechanismType.equals("SM4/OFB/PKCS7Padding")) {
                // OFB is built with a 128-bit feedback size, which matches SM4's 16-byte block.
                blockCipher = new PaddedBufferedBlockCipher(new OFBBlockCipher(new SM4Engine(), 128),
                        new PKCS7Padding());
                CipherParameters params = mechanismKey.buildCipherParameters(true);
                blockCipher.init(forEncryption, params);
            } else if (mechanismType.equals("DESede/ECB/PKCS7Padding")) {
                blockCipher = new PaddedBufferedBlockCipher(new DESedeEngine(),
                        new PKCS7Padding());
                CipherParameters params = mechanismKey.buildCipherParameters(false);
                blockCipher.init(forEncryption, params);
            } else if (mechanismType.equals(Mechanism.SM4_ECB)) {
                blockCipher = new PaddedBufferedBlockCipher(new SM4Engine(),
                        new PKCS7Padding());
                CipherParameters params = mechanismKey.buildCipherParameters(false);
                blockCipher.init(forEncryption, params);
            } else if (mechanismType.equals("AES/CBC/PKCS7Padding")) {
                blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()),
                        new PKCS7Padding());
                CipherParameters params = mechanismKey.buildCipherParameters(true);
                blockCipher.init(forEncryption, params);
            } else if (mechanismType.equals("AES/ECB/PKCS7Padding")) {
                blockCipher = new PaddedBufferedBlockCipher(new AESEngine(),
                        new PKCS7Padding());
                CipherParameters params = mechanismKey.buildCipherParameters(false);
                blockCipher.init(forEncryption, params);
            } else {
                // Unknown names are thrown here and then caught below, so the caller sees the
                // "init failed" message with this exception as its cause.
                throw new PKIException("symmetricBlockEncryptInit not support algorithm:" + mechanismType);
            }
        } catch (Exception e2) {
            // Also wraps key or IV errors raised by buildCipherParameters or init, e.g. a key
            // length the engine rejects.
            throw new PKIException("symmetricBlockEncryptInit init failed for " + mechanismType, e2);
        }


        // blockCipher cannot be null here, because every branch that leaves it null throws first.
        return new MBlockCipher(forEncryption, blockCipher.getBlockSize(), blockCipher, mechanismType);
    }

    /**
     * Native block init: maps the nid type to a mechanism name and block size, checks key and IV
     * lengths, then opens an encrypt or decrypt context in a new JNISymAlg.
     */
    private static MBlockCipher symmetricBlockEncryptInit(boolean forEncrypt, int nid_type, byte[] key, byte[] iv) throws PKIException {
        String mechanismType = null;
        int blockSize = 0;
        switch (nid_type) {
            // ECB takes no IV, so only the 24-byte key is checked and a null IV is passed on to
            // the native init.
            case 33:
                // DESede ECB
                if (key == null || key.length != 24) {
                    throw new PKIException("symmetricBlockEncryptInit required DESedeKey 24-bytes");
                }
                blockSize = 8;
                mechanismType = "DESede/ECB/PKCS7Padding";
                break;
            case 44:
                // DESede CBC
                if (iv == null || iv.length != 8) {
                    throw new PKIException("symmetricBlockEncryptInit required DESedeIV 8-bytes");
                }
                if (key == null || key.length != 24) {
                    throw new PKIException("symmetricBlockEncryptInit required DESedeKey 24-bytes");
                }
                blockSize = 8;
                mechanismType = "DESede/CBC/PKCS7Padding";
                break;
            // SM4 in CBC mode requires both a 16-byte key and a 16-byte IV, and uses a 16-byte
            // block size for the output checks.
            case 923:
                // SM4 CBC
                if (iv == null || iv.length != 16) {
                    throw new PKIException("symmetricBlockEncryptInit required SM4IV 16-bytes");
                }
                if (key == null || key.length != 16) {
                    throw new PKIException("symmetricBlockEncryptInit required SM4Key 16-bytes");
                }
                blockSize = 16;
                mechanismType = "SM4/CBC/PKCS7Padding";
                break;
            default:
                throw new PKIException("symmetricBlockEncryptInit not suportted nid_type=" + nid_type);
        }

        // Throwable is caught as well, so native linkage errors such as a missing library surface
        // as PKIException.
        JNISymAlg jni = null;
        try {
            jni = new JNISymAlg();
            if (forEncrypt) {
                // 初始化加密操作
                jni.encryptInit(nid_type, key, iv);
            } else {
                // 初始化解密操作
                jni.decryptInit(nid_type, key, iv);
            }
        } catch (Exception e) {
            throw new PKIException("symmetricBlockEncryptInit failed", e);
        } catch (Throwable e) {
            throw new PKIException("symmetricBlockEncryptInit failed", e);
        }
        // This constructor sets requiredDestroy, so the native context is finalized in destroy
        // unless doFinal runs first.
        MBlockCipher blockCipher = new MBlockCipher(forEncrypt, blockSize, jni, mechanismType);
        return blockCipher;
    }

    /**
     * Reads up to streamLength bytes from streamFile, writes the cipher output as it is produced,
     * and runs doFinal only when forLastBlock is true, so one cipher can process several
     * consecutive slices as one message.
     */
    private static boolean symmetricBlockEncrypt(MBlockCipher blockCipher, StreamFile streamFile, OutputStream outputStream, boolean forLastBlock) throws PKIException {
        if (blockCipher == null) {
            throw new PKIException("symmetricBlockEncrypt blockCipher required not null!");
        }
        if (streamFile == null) {
            throw new PKIException("symmetricBlockEncrypt streamFile required not null!");
        }
        // A negative length would give a negative array size below; Long.MAX_VALUE is allowed and
        // means "read to end of stream".
        if (streamFile.streamLength < 0) {
            throw new PKIException("symmetricStreamEncrypt streamLength inavailable: " + streamFile.streamLength);
        }
        if (outputStream == null) {
            throw new PKIException("symmetricBlockEncrypt outputStream required not null!");
        }

        // Used only in error messages; a null type prints as empty.
        String algorithmName = blockCipher.mechanismType == null ? "" : blockCipher.mechanismType;
        int blockSize = blockCipher.blockSize;
        long remainLength = streamFile.streamLength;
        // Sized by the smaller of the remaining length and 64 KiB; a zero-length slice gives an
        // empty buffer, the loop reads nothing, and only doFinal produces output.
        byte[] buffer = new byte[remainLength < buffersize ? (int) remainLength : buffersize];
        // One extra block of room, because processBytes can emit a block held back from an earlier
        // call together with the new input, and doFinal writes up to one padded block.
        byte[] outBytes = new byte[buffer.length + blockSize];
        int readLength = 0;
        int onceLength = 0;
        long processTotalLength = 0;

        try {
            // Each read is capped at remainLength so a file slice never reads past its end into
            // neighbouring bytes; a return of 0 or -1 ends the loop, which is how an InputStream
            // given Long.MAX_VALUE stops.
            while ((readLength = streamFile.read(buffer, 0, remainLength < buffer.length ? (int) remainLength : buffer.length)) > 0) {
                onceLength = blockCipher.processBytes(buffer, 0, readLength, outBytes, 0);
                outputStream.write(outBytes, 0, onceLength);
                // remainLength counts input consumed while processTotalLength counts output
                // produced; the two differ by whatever the cipher buffers and by padding.
                remainLength -= readLength;
                processTotalLength += onceLength;

                // Stops exactly at the slice end even if more data could be read.
                if (remainLength <= 0) {
                    break;
                }
            }
        } catch (Exception e2) {
            throw new PKIException(String.format("symmetricBlockEncrypt@%s processBytes failed: remainLength=%s,streamLength=%s",
                    algorithmName, remainLength, streamFile.streamLength), e2);
        }

        try {
            // For intermediate slices, bytes buffered inside the cipher are carried over to the
            // next call instead of being flushed with padding.
            if (forLastBlock) {
                // 执行最后操作
                onceLength = blockCipher.doFinal(outBytes, 0);
                if (onceLength > 0) {
                    outputStream.write(outBytes, 0, onceLength);
                    processTotalLength += onceLength;
                }
            }
        } catch (Exception e2) {
            throw new PKIException(String.format("symmetricBlockEncrypt@%s doFinal failed: remainLength=%s,streamLength=%s",
                    algorithmName, remainLength, streamFile.streamLength), e2);
        }

        // Only file slices must be fully consumed; for an InputStream the length is
        // Long.MAX_VALUE, so remainLength is never zero there.
        if (remainLength != 0 && streamFile.stream == null) {
            throw new PKIException(String.format("symmetricBlockEncrypt@%s check failed: remainLength=%s,streamLength=%s",
                    algorithmName, remainLength, streamFile.streamLength));
        }
        // Decryption skips these checks because padding removal makes the output shorter than the
        // input.
        if (blockCipher.forEncryption) {
            // Encrypted output must be at least as long as the bytes read; e.g. 100000 input bytes
            // with SM4 give 100016 output bytes, since an input that is a whole number of blocks
            // receives a full 16-byte padding block.
            if (processTotalLength < streamFile.streamLength - remainLength) {
                throw new PKIException(String.format("symmetricBlockEncrypt@%s encrypt check failed: processTotalLength=%s,streamLength=%s",
                        algorithmName, processTotalLength, streamFile.streamLength));
            }
            // 最低补一个PKCS7块
            long dv = (processTotalLength % blockSize);
            // PKCS7 output is always whole blocks, so any remainder here means the cipher produced
            // a partial block.
            if (dv != 0) {
                throw new PKIException(String.format("symmetricBlockEncrypt@%s encrypt check failed: processTotalLength=%s,blockSize=%s",
                        algorithmName, processTotalLength, blockSize));
            }
        }

        return true;
    }

    /**
     * Byte-array counterpart of the stream entry point, with the same RC4, AES and other block
     * dispatch and the same destroy-in-finally cleanup.
     */
    private static byte[] symmetricEncrypt(boolean forEncryption, boolean forJNILib, SymmetricParams mechanismKey, byte[] blockData) throws PKIException {
        if (mechanismKey == null) {
            throw new PKIException("symmetricEncrypt mechanismKey required not null!");
        }
        if (blockData == null) {
            throw new PKIException("symmetricEncrypt blockData required not null!");
        }
        String mechanismType = mechanismKey.mechanismType;
        if (mechanismType == null) {
            throw new PKIException("symmetricEncrypt mechanismType required not null!");
        }

        byte[] outData = null;
        DestroyCipher cipher = null;
        try {
            // The RC4 path returns output of exactly the input length, since a stream cipher adds
            // no padding.
            if ("RC4".equals(mechanismType)) {
                StreamCipher streamCipher = symmetricStreamEncryptInit(forEncryption, forJNILib, mechanismKey);
                cipher = convert(streamCipher);
                outData = symmetricStreamEncrypt(streamCipher, blockData);
            } else if (mechanismType.indexOf("AES") != -1) {
                // As in the stream entry point, AES always uses the Bouncy Castle engine
                // regardless of forJNILib.
                MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, false, mechanismKey);
                cipher = convert(blockCipher);
                outData = symmetricBlockEncrypt(blockCipher, blockData);
            } else {
                MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, forJNILib, mechanismKey);
                cipher = convert(blockCipher);

                outData = symmetricBlockEncrypt(blockCipher, blockData);
            }
        } finally {
            if (cipher != null) {
                cipher.destroy();
            }
        }
        return outData;
    }

    /**
     * Processes the whole array in one processBytes call followed by doFinal, then trims the
     * result to the number of bytes actually produced.
     */
    private static byte[] symmetricBlockEncrypt(MBlockCipher blockCipher, byte[] blockData) throws PKIException {
        if (blockCipher == null) {
            throw new PKIException("symmetricBlockEncrypt blockCipher required not null!");
        }
        if (blockData == null) {
            throw new PKIException("symmetricBlockEncrypt blockData required not null!");
        }

        byte[] outData = null;
        // Encryption can grow the data by up to one block of padding; e.g. 20 bytes under SM4 need
        // a 36-byte buffer and yield 32 bytes.
        if (blockCipher.forEncryption) {
            outData = new byte[blockData.length + blockCipher.blockSize];
        } else {
            // Decryption never grows the data; 32 bytes of SM4 ciphertext carrying 12 padding
            // bytes decrypt to 20 bytes, so the result is trimmed.
            outData = new byte[blockData.length];
        }
        int length = 0;

        length += blockCipher.processBytes(blockData, 0, blockData.length, outData, 0);
        // doFinal writes after the bytes already produced, so its offset is the running length.
        length += blockCipher.doFinal(outData, length);

        byte[] returnBytes = null;
        // Copies only when the buffer was oversized; otherwise the working array is returned
        // directly.
        if (length < outData.length) {
            returnBytes = new byte[length];
            System.arraycopy(outData, 0, returnBytes, 0, length);
        } else {
            returnBytes = outData;
        }
        return returnBytes;
    }

    /**
     * Creates an RC4 StreamCipher, either the native one, which needs a non-zero nidType, or
     * RC4Engine, and initializes it with key-only parameters.
     */
    private static StreamCipher symmetricStreamEncryptInit(boolean forEncryption, boolean forJNILib, SymmetricParams mechanismKey) throws PKIException {
        if (mechanismKey == null) {
            throw new PKIException("symmetricStreamEncryptInit mechanismKey required not null!");
        }

        StreamCipher streamCipher = null;
        try {
            if (forJNILib) {
                // Thrown inside the try, but the first catch rethrows PKIException unchanged, so
                // this message reaches the caller as is.
                if (mechanismKey.nidType == 0) {
                    throw new PKIException("symmetricStreamEncryptInit do not support nidType=" + mechanismKey.nidType);
                }
                streamCipher = new JNIStreamCipher(mechanismKey.nidType);
            } else {
                streamCipher = new RC4Engine();
            }
            // false is passed because RC4 takes no IV.
            CipherParameters params = mechanismKey.buildCipherParameters(false);
            streamCipher.init(forEncryption, params);
        } catch (PKIException e) {
            // Keeps PKIException messages from being wrapped a second time by the generic catches
            // below.
            throw e;
        } catch (Exception e) {
            throw new PKIException("symmetricStreamEncryptInit failed", e);
        } catch (Throwable e) {
            throw new PKIException("symmetricStreamEncryptInit failed", e);
        }
        return streamCipher;
    }

    /**
     * Reads up to streamLength bytes and writes the cipher output of the same length as each chunk
     * is read; a stream cipher needs no final step, so several slices can share one cipher in
     * sequence.
     */
    private static boolean symmetricStreamEncrypt(StreamCipher streamCipher, StreamFile streamFile, OutputStream outputStream) throws PKIException {
        if (streamCipher == null) {
            throw new PKIException("symmetricStreamEncrypt streamCipher required not null!");
        }
        if (streamFile == null) {
            throw new PKIException("symmetricStreamEncrypt streamFile required not null!");
        }
        if (streamFile.streamLength < 0) {
            throw new PKIException("symmetricStreamEncrypt streamLength inavailable: " + streamFile.streamLength);
        }
        if (outputStream == null) {
            throw new PKIException("symmetricStreamEncrypt outputStream required not null!");
        }

        // Worked as a countdown; e.g. a 70000-byte slice is read as 65536 bytes and then as 4464
        // bytes.
        long remainLength = streamFile.streamLength;
        byte[] buffer = new byte[remainLength < buffersize ? (int) remainLength : buffersize];
        byte[] outBytes = new byte[buffer.length];

        try {
            int readLength = 0;
            // Starts at the full buffer size and shrinks only once fewer bytes than a buffer
            // remain, so the last read ends exactly at the slice end.
            int symmetricLength = buffer.length;
            while ((readLength = streamFile.read(buffer, 0, symmetricLength)) > 0) {
                // The returned length is not used; output is assumed to be as long as the input,
                // which holds for a stream cipher.
                streamCipher.processBytes(buffer, 0, readLength, outBytes, 0);
                outputStream.write(outBytes, 0, readLength);

                remainLength -= readLength;
                if (remainLength <= 0) {
                    break;
                }
                // Checked after the break, so a slice that ends exactly on a buffer boundary stops
                // without a zero-length read.
                if (remainLength < buffer.length) {
                    symmetricLength = (int) remainLength;
                }
            }
        } catch (Exception e) {
            throw new PKIException(String.format("symmetricStreamEncrypt@RC4 failed: remainLength=%s,streamLength=%s",
                    remainLength, streamFile.streamLength), e);
        } catch (Throwable e) {
            throw new PKIException(String.format("symmetricStreamEncrypt@RC4 failed: remainLength=%s,streamLength=%s",
                    remainLength, streamFile.streamLength), e);
        }


        // As in the block path, only file slices must be read completely; an InputStream ends on
        // EOF with a length left over.
        if (remainLength != 0 && streamFile.stream == null) {
            throw new PKIException(String.format("symmetricStreamEncrypt@RC4 check failed: remainLength=%s,streamLength=%s",
                    remainLength, streamFile.streamLength));
        }

        return true;
    }

    /**
     * Encrypts or decrypts a whole array in one call and requires the cipher to report output as
     * long as the input.
     */
    private static byte[] symmetricStreamEncrypt(StreamCipher streamCipher, byte[] blockData) throws PKIException {
        if (streamCipher == null) {
            throw new PKIException("symmetricStreamEncrypt streamCipher required not null!");
        }
        if (blockData == null) {
            throw new PKIException("symmetricStreamEncrypt blockData required not null!");
        }

        // An empty input gives an empty result, provided the cipher reports zero bytes.
        byte[] outData = new byte[blockData.length];
        int length = streamCipher.processBytes(blockData, 0, blockData.length, outData, 0);

        if (length != outData.length) {
            throw new PKIException(String.format("symmetricStreamEncrypt required inDataLength(%s)=ouDataLength(%s)", length, blockData.length));
        }

        return outData;
    }

    /**
     * Encrypts the whole inputStream into outputStream with a Mechanism and raw key; the IV, if
     * any, comes from the Mechanism's CBCParam.
     */
    public static boolean fileEncrypt(boolean forJNILib, Mechanism mechanism, byte[] key, InputStream inputStream, OutputStream outputStream) throws PKIException {
        return fileEncrypt(true, forJNILib, mechanism, key, inputStream, outputStream);
    }

    /**
     * Encrypts with prepared SymmetricParams, so the caller controls the mechanism type, key, IV
     * and nid type directly.
     */
    public static boolean fileEncrypt(boolean forJNILib, SymmetricParams mechanismKey, InputStream inputStream, OutputStream outputStream) throws PKIException {
        return fileEncrypt(true, forJNILib, mechanismKey, inputStream, outputStream);
    }

    /**
     * Decrypts with a Mechanism and raw key; the IV must match the one used for encryption.
     */
    public static boolean fileDecrypt(boolean forJNILib, Mechanism mechanism, byte[] key, InputStream inputStream, OutputStream outputStream) throws PKIException {
        return fileEncrypt(false, forJNILib, mechanism, key, inputStream, outputStream);
    }

    /**
     * Decrypts with prepared SymmetricParams; it is the same pipeline as fileEncrypt with
     * forEncryption set to false.
     */
    public static boolean fileDecrypt(boolean forJNILib, SymmetricParams mechanismKey, InputStream inputStream, OutputStream outputStream) throws PKIException {
        return fileEncrypt(false, forJNILib, mechanismKey, inputStream, outputStream);
    }

    /**
     * 文件块独立解密
     */
    public static boolean fileDecrypt(boolean forJNILib, SymmetricParams mechanismKey, ASN1Node nodeFile, OutputStream outputStream) throws Exception {
        // Decrypts one ASN1Node value stored in a file: it seeks to valueStartPos, reads exactly
        // valueLength bytes and finishes the cipher, so the node must hold a complete ciphertext.
        if (mechanismKey == null) {
            throw new PKIException("fileDecrypt mechanismKey required not null!");
        }
        if (nodeFile == null) {
            throw new PKIException("fileDecrypt nodeFile required not null!");
        }
        // The node must refer to an existing file on disk; a node parsed only in memory is
        // rejected.
        File file = nodeFile.f;
        if (file == null) {
            throw new PKIException("fileDecrypt nodeFile@file required not null!");
        }
        if (!file.exists()) {
            throw new PKIException("fileDecrypt nodeFile@file not exists: " + file);
        }

        RandomAccessFile raf = null;
        DestroyCipher cipher = null;
        try {
            // The file is opened and closed here, unlike the multi-slice overload, which uses a
            // file opened by the caller.
            raf = new RandomAccessFile(nodeFile.f, "r");
            // The read position set here is where StreamFile starts reading.
            raf.seek(nodeFile.valueStartPos);
            // The slice length comes from the node, which lets the loop stop before the next ASN.1
            // element.
            StreamFile streamFile = new StreamFile(raf, nodeFile.valueLength);
            boolean passed = false;
            // nidType 5: RC4 stream cipher
            if (mechanismKey.nidType == 5) {
                // RC4 is chosen by nidType here, not by mechanismType as in the byte and stream
                // entry points.
                StreamCipher streamCipher = symmetricStreamEncryptInit(false, forJNILib, mechanismKey);
                cipher = convert(streamCipher);
                passed = symmetricStreamEncrypt(streamCipher, streamFile, outputStream);
            } else {
                // Block ciphers are finished with forLastBlock true, so padding is checked and
                // removed at the end of this single slice.
                MBlockCipher blockCipher = symmetricBlockEncryptInit(false, forJNILib, mechanismKey);
                cipher = convert(blockCipher);

                passed = symmetricBlockEncrypt(blockCipher, streamFile, outputStream, true);
            }
            return passed;
        } catch (PKIException pe) {
            // Rethrown unchanged; other exceptions, including native errors, are wrapped in
            // PKIException.
            throw pe;
        } catch (Exception e) {
            throw new PKIException("fileDecrypt failed", e);
        } catch (Throwable e) {
            throw new PKIException("fileDecrypt failed", e);
        } finally {
            // Destroyed before the file is closed; a failure to close the file is ignored, so it
            // cannot hide the result or an earlier exception.
            if (cipher != null) {
                cipher.destroy();
            }

            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 文件块依次解密
     */
    public static boolean fileDecrypt(boolean forJNILib, SymmetricParams mechanismKey, ASN1Node nodeFiles, OutputStream outputStream, RandomAccessFile sourceFile) throws PKIException {
        // Decrypts the values of all child nodes in order as one continuous ciphertext through a
        // single cipher, so slices of one message that are stored apart can be joined; sourceFile
        // is positioned here but not closed.
        if (mechanismKey == null) {
            throw new PKIException("fileDecrypt mechanismKey required not null!");
        }
        if (nodeFiles == null) {
            throw new PKIException("fileDecrypt nodeFiles required not null!");
        }

        if (outputStream == null) {
            throw new PKIException("fileDecrypt outputStream required not null!");
        }
        if (sourceFile == null) {
            throw new PKIException("fileDecrypt sourceFile required not null!");
        }

        boolean isStreamCipher = false;
        StreamCipher streamCipher = null;
        MBlockCipher blockCipher = null;
        DestroyCipher cipher = null;
        // nidType 5: RC4 stream cipher
        if (mechanismKey.nidType == 5) {
            // The stream cipher keeps its keystream position from one slice to the next, which is
            // what makes the slices decrypt as one message.
            isStreamCipher = true;
            streamCipher = symmetricStreamEncryptInit(false, forJNILib, mechanismKey);
            cipher = convert(streamCipher);
        } else {
            // Created before the try, so an init failure is thrown directly and nothing is left to
            // destroy.
            blockCipher = symmetricBlockEncryptInit(false, forJNILib, mechanismKey);
            cipher = convert(blockCipher);
        }
        try {
            // Index of the last child; with no children it is -1, the loop does not run, and
            // nothing is written, so only destroy closes the cipher.
            int childLen = nodeFiles.childNodes.size() - 1;
            ASN1Node nodeFile = null;
            StreamFile streamFile = null;
            for (int i = 0; i <= childLen; i++) {
                nodeFile = nodeFiles.childNodes.get(i);
                // Each child is read from its own offset, so gaps between children, such as ASN.1
                // headers, are skipped.
                sourceFile.seek(nodeFile.valueStartPos);
                streamFile = new StreamFile(sourceFile, nodeFile.valueLength);
                if (isStreamCipher) {
                    symmetricStreamEncrypt(streamCipher, streamFile, outputStream);
                } else {
                    // Only the last child triggers doFinal, so padding is removed once at the end
                    // of the joined ciphertext while earlier slices leave their held-back block
                    // inside the cipher.
                    symmetricBlockEncrypt(blockCipher, streamFile, outputStream, i == childLen);
                }
            }
        } catch (PKIException pe) {
            throw pe;
        } catch (IOException e) {
            throw new PKIException("fileDecrypt failed", e);
        } catch (Exception e) {
            throw new PKIException("fileDecrypt failed", e);
        } finally {
            // A native block cipher that reached doFinal has already cleared requiredDestroy, so
            // this call does nothing in that case.
            if (cipher != null) {
                cipher.destroy();
            }
        }
        // Failures surface only as exceptions; the per-slice results are not inspected.
        return true;
    }

    /**
     * Uses only the mechanism and symmetricKey fields of symmetricParams and rebuilds the
     * parameters from them; symmetricParams itself must not be null, because its fields are read
     * before any check.
     */
    public static byte[] dataEncrypt(boolean forJNILib, SymmetricParams symmetricParams, byte[] data) throws PKIException {
        return dataEncrypt(true, forJNILib, symmetricParams.mechanism, symmetricParams.symmetricKey, data);
    }

    /**
     * Decrypting counterpart of the SymmetricParams overload, with the same rebuilding of
     * parameters from mechanism and key.
     */
    public static byte[] dataDecrypt(boolean forJNILib, SymmetricParams symmetricParams, byte[] data) throws PKIException {
        return dataEncrypt(false, forJNILib, symmetricParams.mechanism, symmetricParams.symmetricKey, data);
    }

    /**
     * Encrypts a byte array with a Mechanism and raw key.
     */
    public static byte[] dataEncrypt(boolean forJNILib, Mechanism mechanism, byte[] key, byte[] data) throws PKIException {
        return dataEncrypt(true, forJNILib, mechanism, key, data);
    }

    /**
     * Decrypts a byte array with a Mechanism and raw key.
     */
    public static byte[] dataDecrypt(boolean forJNILib, Mechanism mechanism, byte[] key, byte[] data) throws PKIException {
        return dataEncrypt(false, forJNILib, mechanism, key, data);
    }

    /**
     * Extracts the IV from a CBCParam, builds SymmetricParams and runs the byte-array pipeline.
     */
    private static byte[] dataEncrypt(boolean forEncryption, boolean forJNILib, Mechanism mechanism, byte[] key, byte[] data) throws PKIException {
        if (mechanism == null) {
            throw new PKIException("fileEncrypt mechanism required not null!");
        }
        if (key == null) {
            throw new PKIException("fileEncrypt key required not null!");
        }
        Object param = mechanism.getParam();
        byte[] iv = null;
        // Mechanisms whose parameter is not a CBCParam, such as ECB or RC4, proceed with a null
        // IV.
        if (param != null && param instanceof CBCParam) {
            iv = ((CBCParam) param).getIv();
        }
        SymmetricParams mechanismKey = new SymmetricParams(mechanism.getMechanismType(), key, iv);
        // Empty data always uses the Java engines even when forJNILib is set; null data passes
        // through and is rejected by symmetricEncrypt with a PKIException.
        boolean enabled = forJNILib && data != null && data.length > 0;
        return symmetricEncrypt(forEncryption, enabled, mechanismKey, data);
    }

    /**
     * Stream counterpart of dataEncrypt, with the same key check and IV extraction but without the
     * empty-data rule, because the stream length is unknown here.
     */
    private static boolean fileEncrypt(boolean forEncryption, boolean forJNILib, Mechanism mechanism, byte[] key, InputStream inputStream, OutputStream outputStream) throws PKIException {
        if (mechanism == null) {
            throw new PKIException("fileEncrypt mechanism required not null!");
        }
        if (key == null) {
            throw new PKIException("fileEncrypt key required not null!");
        }
        Object param = mechanism.getParam();
        byte[] iv = null;
        if (param != null && param instanceof CBCParam) {
            iv = ((CBCParam) param).getIv();
        }
        SymmetricParams mechanismKey = new SymmetricParams(mechanism.getMechanismType(), key, iv);
        return fileEncrypt(forEncryption, forJNILib, mechanismKey, inputStream, outputStream);
    }

    /**
     * Implemented by ciphers that hold native state; the entry points call destroy in finally so
     * that state is released on every exit path.
     */
    static interface DestroyCipher {
        public void destroy();
    }

    /**
     * Adapts the native RC4 context to Bouncy Castle's StreamCipher interface, so the stream loops
     * can treat it like RC4Engine; only processBytes and init are supported.
     */
    static final class JNIStreamCipher implements StreamCipher, DestroyCipher {
        final int nid_type;
        final JNISymAlg jni;
        final String algorithmName;
        /**
         * Set by init and used to choose between the encrypt and decrypt native calls in
         * processBytes and destroy.
         */
        boolean forEncryption;
        /**
         * True between a successful start of init and the first destroy; it prevents a final call
         * on a context that was never opened and prevents a second final call.
         */
        boolean requiredDestroy;

        /**
         * Only nid type 5 is accepted and named RC4; any other value fails before the native
         * object is created.
         */
        JNIStreamCipher(int nid_type) throws PKIException {
            switch (nid_type) {
                case 5:
                    algorithmName = "RC4";
                    break;
                default:
                    throw new PKIException("JNIStreamCipher not support nid_type=" + nid_type);
            }

            this.jni = new JNISymAlg();
            this.nid_type = nid_type;
            requiredDestroy = false;
        }

        /**
         * Accepts only a KeyParameter with a 16-byte key and opens the native context with a null
         * IV; the errors are unchecked so the StreamCipher signature is kept.
         */
        public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
            if (params == null) {
                throw new IllegalArgumentException("JNIStreamCipher missing params");
            }
            if (!(params instanceof KeyParameter)) {
                throw new IllegalArgumentException("JNIStreamCipher required KeyParameter");
            }
            KeyParameter key = (KeyParameter) params;
            byte[] kBytes = key.getKey();
            // The native RC4 path fixes the key at 16 bytes, while RC4Engine would accept other
            // lengths.
            if (kBytes == null || kBytes.length != 16) {
                throw new IllegalArgumentException("JNIStreamCipher required KeyParameter with 16-bytes");
            }

            try {
                // Set before the native call, so a context that failed part way through init is
                // still finalized by destroy.
                requiredDestroy = true;
                if (forEncryption) {
                    // 初始化加密操作
                    jni.encryptInit(nid_type, kBytes, null);
                } else {
                    // 初始化解密操作
                    jni.decryptInit(nid_type, kBytes, null);
                }
            } catch (Exception e) {
                throw new SecurityException("JNIStreamCipher encryptInit/decryptInit failed", e);
            } catch (Throwable e) {
                throw new SecurityException("JNIStreamCipher encryptInit/decryptInit failed", e);
            }

            // Assigned only after a successful init; a failed decrypt init leaves the default
            // false, so destroy would then call encryptFinal.
            this.forEncryption = forEncryption;
        }

        /**
         * Finishes the native context once by calling the final function and discarding its
         * output; failures are logged, never thrown, so cleanup in a finally block cannot mask the
         * real result.
         */
        public void destroy() {
            if (!requiredDestroy) {
                return;
            }

            try {
                LoggerManager.systemLogger.info("JNISymAlg destroy...");
                byte[] outData = new byte[64];
                // Cleared before the native call, so even a failing final call is not retried.
                requiredDestroy = false;
                if (forEncryption) {
                    jni.encryptFinal(outData, 0);
                } else {
                    jni.decryptFinal(outData, 0);
                }
                LoggerManager.systemLogger.info("JNISymAlg destroy okay.");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.warn("JNISymAlg destroy failed", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.warn("JNISymAlg destroy failed", e);
            }
        }

        public String getAlgorithmName() {
            return algorithmName;
        }

        /**
         * Single-byte processing is not provided; the loops in this class use processBytes only.
         */
        public byte returnByte(byte in) {
            throw new UnsupportedOperationException("JNIStreamCipher returnByte");
        }

        /**
         * Returns the number of bytes written by the native call and converts any failure,
         * including errors, into SecurityException, which the stream loops catch as Exception.
         */
        public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws DataLengthException {
            try {
                int returnLength = 0;
                if (forEncryption) {
                    returnLength = jni.encryptProcess(in, inOff, len, out, outOff);
                } else {
                    returnLength = jni.decryptProcess(in, inOff, len, out, outOff);
                }
                return returnLength;
            } catch (Exception e) {
                throw new SecurityException("JNIStreamCipher encryptProcess/decryptProcess failed", e);
            } catch (Throwable e) {
                throw new SecurityException("JNIStreamCipher encryptProcess/decryptProcess failed", e);
            }
        }

        /**
         * Reset is not supported, so a used instance cannot be rewound and a new one must be
         * created.
         */
        public void reset() {
            throw new UnsupportedOperationException("JNIStreamCipher reset");
        }
    }

    /**
     * A block cipher that is either a native JNISymAlg context or a Bouncy Castle
     * PaddedBufferedBlockCipher, exactly one of which is non-null, plus the direction, block size
     * and mechanism name the stream loop needs for its checks.
     */
    final static class MBlockCipher implements DestroyCipher {
        JNISymAlg jni;
        PaddedBufferedBlockCipher blockCipher;
        final boolean forEncryption;
        final int blockSize;
        final String mechanismType;

        /**
         * Native form; requiredDestroy is set to true whenever jni is non-null.
         */
        MBlockCipher(boolean forEncryption, int blockSize, JNISymAlg jni, String mechanismType) throws PKIException {
            this.forEncryption = forEncryption;
            this.blockSize = blockSize;
            this.jni = jni;
            this.blockCipher = null;
            this.mechanismType = mechanismType;
            // Overrides the field initializer, which runs before this constructor body even though
            // it appears later in the class.
            requiredDestroy = null != jni;
        }

        /**
         * Bouncy Castle form; nothing native is held, so destroy has nothing to do.
         */
        MBlockCipher(boolean forEncryption, int blockSize, PaddedBufferedBlockCipher blockCipher, String mechanismType) throws PKIException {
            this.forEncryption = forEncryption;
            this.blockSize = blockSize;
            this.jni = null;
            this.blockCipher = blockCipher;
            this.mechanismType = mechanismType;
            requiredDestroy = false;
        }

        /**
         * Passes the data to whichever backend is present, wrapping every failure in PKIException
         * with the cause attached.
         */
        public int processBytes(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws PKIException {
            int returnLength = 0;
            if (jni != null) {
                try {
                    if (forEncryption) {
                        returnLength = jni.encryptProcess(in, inOff, inLen, out, outOff);
                    } else {
                        returnLength = jni.decryptProcess(in, inOff, inLen, out, outOff);
                    }
                } catch (Exception e) {
                    throw new PKIException("MBlockCipher encryptProcess/decryptProcess failed", e);
                } catch (Throwable e) {
                    throw new PKIException("MBlockCipher encryptProcess/decryptProcess failed", e);
                }
            } else if (blockCipher != null) {
                try {
                    returnLength = blockCipher.processBytes(in, inOff, inLen, out, outOff);
                } catch (Exception e) {
                    throw new PKIException("MBlockCipher processBytes failed", e);
                }
            } else {
                // Reached only if both backends are null, which neither constructor produces.
                throw new PKIException("MBlockCipher required blockCipher/jni");
            }
            return returnLength;
        }

        /**
         * Flushes the remaining block, adding padding when encrypting or removing it when
         * decrypting, and returns the byte count; it must be called at most once, after the last
         * processBytes.
         */
        int doFinal(byte[] out, int outOff) throws PKIException {
            int returnLength = 0;
            if (jni != null) {
                try {
                    // Cleared before the native call, so after a failed final call destroy does
                    // not try again.
                    requiredDestroy = false;
                    if (forEncryption) {
                        returnLength = jni.encryptFinal(out, outOff);
                    } else {
                        returnLength = jni.decryptFinal(out, outOff);
                    }
                } catch (Exception e) {
                    throw new PKIException("MBlockCipher encryptFinal/decryptFinal failed", e);
                } catch (Throwable e) {
                    throw new PKIException("MBlockCipher encryptFinal/decryptFinal failed", e);
                }
            } else if (blockCipher != null) {
                try {
                    // When decrypting, bad or missing padding makes this throw, which is reported
                    // as a PKIException.
                    returnLength = blockCipher.doFinal(out, outOff);
                } catch (Exception e) {
                    throw new PKIException("MBlockCipher doFinal failed", e);
                }
            } else {
                throw new PKIException("MBlockCipher required blockCipher/jni");
            }
            return returnLength;
        }

        /**
         * The initial value applies only until a constructor body runs; both constructors
         * overwrite it.
         */
        private boolean requiredDestroy = true;

        /**
         * Closes a native context whose doFinal was never reached, for example after an exception
         * part way through processing; the output is discarded and errors are only logged.
         */
        public void destroy() {
            if (null == jni || !requiredDestroy) {
                return;
            }

            try {
                LoggerManager.systemLogger.info("JNISymAlg destroy...");
                byte[] outData = new byte[64];
                requiredDestroy = false;
                if (forEncryption) {
                    jni.encryptFinal(outData, 0);
                } else {
                    jni.decryptFinal(outData, 0);
                }
                LoggerManager.systemLogger.info("JNISymAlg destroy okay.");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.warn("JNISymAlg destroy failed", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.warn("JNISymAlg destroy failed", e);
            }
        }
    }

    /**
     * Lets one read method serve either an InputStream or a RandomAccessFile; exactly one source
     * is set, depending on the constructor used.
     */
    final static class StreamFile {
        /**
         * Also used as a flag: when non-null, the loops skip the check that all streamLength bytes
         * were read.
         */
        private InputStream stream;
        private RandomAccessFile file;
        /**
         * For a file this is the exact number of bytes to read from the current position; for a
         * stream the callers pass Long.MAX_VALUE, meaning read until EOF.
         */
        final long streamLength;

        StreamFile(InputStream stream, long streamLength) {
            this.stream = stream;
            this.streamLength = streamLength;
        }

        /**
         * Reads start at the file's current position, so the caller must seek before constructing
         * it.
         */
        StreamFile(RandomAccessFile file, long streamLength) {
            this.file = file;
            this.streamLength = streamLength;
        }

        /**
         * Follows the read contract of the source: it returns -1 at the end and may return fewer
         * bytes than requested.
         */
        int read(byte[] buffer, int offset, int length) throws IOException {
            if (stream != null) {
                return stream.read(buffer, offset, length);
            }
            if (file != null) {
                return file.read(buffer, offset, length);
            }
            // Not reachable through the constructors unless a null source was passed in.
            throw new IOException("missing stream&file");
        }
    }
}
